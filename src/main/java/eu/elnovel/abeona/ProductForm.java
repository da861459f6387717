package eu.elnovel.abeona;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Form for adding or updating products in database.
 */
class ProductForm
    extends GuiForm
{
    /**
     * Product which is being edited.
     */
    private Product product;
    
    /**
     * Product name.
     */
    private JTextField name;
    
    /**
     * Generated product identifier (readonly).
     */
    private JLabel id;
    
    /**
     * Generated public key (readonly).
     */
    private JTextArea publicKey;
    
    /**
     * generated private key (readonly).
     */
    private JTextArea privateKey;
    
    /**
     * License template of the product.
     */
    private JTextArea licenseTemplate;
    
    /**
     * Creates a form used to edit existing or create new product.
     *
     * @param product product to be edited or <code>null</code> if created
     * form is used to create new product.
     */
    public ProductForm(Gui gui, Product product) {
        super(gui);
        
        if (product == null) {
            product = new Product();
        }
        this.product = product;
        name = createTextField(30, product.getName());
        addFormComponent("Product name", name, false);
        
        id = new JLabel(" ");
        
        final Integer ident = product.getId();
        if (ident != null) {
            id.setText(ident.toString());
        }
        addFormComponent("Product ID", id, false);
        publicKey = addKeyTextArea("Public key", product.getPublicKey());
        privateKey = addKeyTextArea("Private key", product.getPrivateKey());
        licenseTemplate = createTextArea(true);
        String template = product.getLicenseTemplate();
        if (template != null) {
            licenseTemplate.setText(template);
        }
        addFormComponent("License template", licenseTemplate, true);
        
        if (product.getId() == null) {
            setFormTitle("New product");
        } else {
            setFormTitle("Edit product");
        }
        
        showScrollableForm(saveAction, cancelAction);
        
        if (product.getId() == null) {
            // generate keys
            publicKey.setText("Generating public and private keys, please wait...");
            saveAction.setEnabled(false);
            new Thread(new ComputeKeys()).start();
        }
    }
    
    /**
     * Adds text area for generated keys.
     * @param label label to set above text area (as form item label).
     * @param key key which is assigned to this area.
     * @return new text area.
     */
    private JTextArea addKeyTextArea(String label, String key) {
        JTextArea textArea = createTextArea(false);
        textArea.setWrapStyleWord(false);
        if (key != null) {
            textArea.setText(key);
        }
        addFormComponent(label, textArea, false);
        return textArea;
    }
    
    /**
     * Save action for form, executed when <i>Save</i> button is pressed.
     */
    @Override
    protected void save() {
        String nameString = name.getText();
        if (nameString != null) {
            nameString = nameString.trim();
            if ("".equals(nameString)) {
                nameString = null;
            }
        }
        
        if (nameString == null) {
            showErrorMessage("Incompleted form",
                    "Field 'Product name' must not be empty.");
            return;
        }
        
        // test for name uniqueness:
        
        final List<Product> products = abeona.getDatabase().getProducts();
        for (Product p : products) {
            if (!p.getId().equals(product.getId())) {
                if (p.getName().equalsIgnoreCase(nameString)) {
                    showErrorMessage("Product name error",
                            "Product named '" + nameString +
                            "' already registered.");
                    return;
                }
            }
        }
        
        // store change, done:
        
        product.setName(nameString);
        String template = licenseTemplate.getText();
        product.setLicenseTemplate(template);
        
        try {
            final Database db = abeona.getDatabase();
            db.store(product);
        } catch (Exception e) {
            showErrorMessage("Save error",
                    "Cannot save, exception thrown: " +
                    e.getClass().getName() + " " + e.getMessage());
            return;
        }
        
        closeForm();
    }
    
    /**
     * Runnable <i>thread body</i>, which creates for new product
     * both keys and identifier.
     */
    private class ComputeKeys
        implements Runnable
    {
        public void run() {
            try { Thread.sleep(300); } catch (Throwable e) {}
            
            final Database db = abeona.getDatabase();
            final Product p = db.createProduct();
            
            // the form is changed on the event dispatch thread only:
            SwingUtilities.invokeLater(() -> {
                Integer i = p.getId();
                product.setId(i);
                id.setText(i.toString());
            
                final String publicKeyHex = p.getPublicKey();
                product.setPublicKey(publicKeyHex);
                publicKey.setText(publicKeyHex);
            
                final String privateKeyHex = p.getPrivateKey();
                product.setPrivateKey(privateKeyHex);
                privateKey.setText(privateKeyHex);
            
                // move focus and view back to the name field, once the key
                // areas have scrolled to their new carets:
            
                SwingUtilities.invokeLater(() -> {
                    name.requestFocus();
                    scrollRectToVisible(name.getBounds(null));
                });
            
                repaint();
            
                saveAction.setEnabled(true);
            });
        }
    }
}
