/*
 * Builds a Swing form that lets the user pick a product, edit license text and choose a target
 * path, then writes a signed license file. The constructor fills a combo box with the database's
 * products sorted by name, preselects the requested one and shows the form with a template button
 * plus the inherited save and cancel actions. UseTemplateAction copies the selected product's
 * template into the text area. save checks the product and path, passes the text to the
 * LicenseGenerator and stores the signed properties, closing the form only after a successful
 * write.
 */
package eu.elnovel.abeona;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * GUI form for generating new license file.
 */
class LicenseForm
    extends GuiForm
{
    /**
     * Selected product.
     */
    private JComboBox product;
    
    /**
     * Name of generated file.
     */
    private JTextField file;
    
    /**
     * Data (template).
     */
    private JTextArea data;
    
    /**
     * Creates a new form for generating license.
     *
     * @param gui the given GUI
     * @param selectedProduct the product, which license we want to create,
     * or <code>null</code> if user selected none
     */
    public LicenseForm(Gui gui, Product selectedProduct) {
        super(gui);
        
        final List<Product> products = abeona.getDatabase().getProducts();
        // alphabetical sorting:
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product n1, Product n2) {
                return n1.getName().compareTo(n2.getName());
            }
        });
        
        final Product[] array = new Product[products.size()];
        products.toArray(array);
        product = new JComboBox(array);
        addFormComponent("Product", product, false);
        
        // setup already selected product:
        
        if ((selectedProduct == null) || (selectedProduct.getId() == null)) {
            // With no product given, or one without an id, the alphabetically first product is
            // preselected.
            selectedProduct = array[0];
        } else {
            // Looks up the combo box's own instance by id, because Product does not override
            // equals, so setSelectedItem needs that exact object to select an item.
            for (int i = 0; i < products.size(); ++i) {
                Product p = array[i];
                if (p.getId().equals(selectedProduct.getId())) {
                    // found, copy
                    selectedProduct = p;
                    break;
                }
            }
        }
        
        product.setSelectedItem(selectedProduct);
        
        // target file:
        
        file = new JTextField();
        // The default target is "new.license" inside the Abeona directory, as an absolute path the
        // user can edit.
        final String targetFile = new File(abeona.getAbeonaDirectory(), "new.license")
                .getAbsolutePath();
        file.setText(targetFile);
        addFormComponent("Generated file", file, false);
        
        data = createTextArea(true);
        addFormComponent("License", data, true);
        setFormTitle("New license");
        
        // action to use:
        
        showScrollableForm(new UseTemplateAction(), saveAction, cancelAction);
    }

    /**
     * Save action for form, executed when
     * <i>Save</i> button is pressed.
     */
    @Override
    protected void save() {
        Product selectedProduct = (Product) product.getSelectedItem();
        if (selectedProduct == null) {
            showErrorMessage("Error",
                    "No product is selected for this license");
            return;
        }
        
        String targetFileName = file.getText();
        if (targetFileName != null) {
            // Surrounding whitespace is dropped, so a field holding only spaces counts as empty
            // and is rejected below.
            targetFileName = targetFileName.trim();
            if ("".equals(targetFileName)) {
                targetFileName = null;
            }
        }
        
        if (targetFileName == null) {
            showErrorMessage("Incompleted form",
                    "Field 'Generated file' must not be empty.");
            return;
        }
        
        // A null stream means the file could not be opened, so nothing is generated.
        final OutputStream os = Abeona.getOutputStream(targetFileName);
        if (os == null) {
            showErrorMessage("Error",
                    "Cannot create license file " + targetFileName);
            return;
        }
        
        final String text = data.getText();
        
        final LicenseGenerator generator = abeona.getLicenseGenerator();
        try {
            // Parses the text as ISO-8859-1 properties and adds the serial number, owner and
            // signature before returning them.
            Properties p = generator.generate(text, selectedProduct);
            
            String comment = selectedProduct.getName();
            if (comment == null) {
                comment = "Application";
            } else {
                comment = comment.trim();
            }
            
            // For a product named "Editor " the header becomes "Editor license file, protected by
            // Abeona signature system"; a nameless product uses "Application".
            comment += " license file, protected by Abeona signature system";
            
            p.store(os, comment);
            showInfoMessage("New license",
                    "License was successfully stored to " + targetFileName);
            // On any failure the form stays open with its input intact, so the user can correct it
            // and save again.
            closeForm();
        } catch (Exception e) {
            showErrorMessage("Error",
                    "Cannot save license to file " + targetFileName +
                    " (" + e.getMessage() + ")");
        } finally {
            // Closes the stream on both the success and the failure path.
            try { os.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Action which is used to assign license template to editing area.
     */
    private class UseTemplateAction
        extends AbstractAction
    {
        /**
         * Creates new action.
         */
        public UseTemplateAction() {
            putValue(NAME, "Use template");
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
            final Product p = (Product) product.getSelectedItem();
            if (p != null) {
                String template = p.getLicenseTemplate();
                data.setText(template);
                data.repaint();
            }
        }
    }
}
