package eu.elnovel.abeona;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Form listing the products in database, the first form of the window.
 */
class ProductsForm
    extends GuiForm
{
    /**
     * List of products.
     */
    private JList<Product> list;
    
    /**
     * Creates the form listing all products of database.
     *
     * @param gui the given GUI
     */
    public ProductsForm(Gui gui) {
        super(gui);
        
        final List<Product> products = abeona.getDatabase().getProducts();
        // alphabetical sorting:
        products.sort(Comparator.comparing(Product::getName));
        
        list = new JList<Product>(products.toArray(new Product[products.size()]));
        final JScrollPane scrollPane = toScrollPane(list, false);
        // the frame is packed around this form, leave room for the other forms:
        scrollPane.setPreferredSize(new Dimension(520, 400));
        addFormComponent(null, scrollPane, true);
        setFormTitle("Products");
        
        showForm(new NewProductAction(), new EditProductAction(), new NewLicenseAction());
    }
    
    /**
     * Action which opens the form for a new product.
     */
    private class NewProductAction
        extends AbstractAction
    {
        public NewProductAction() {
            putValue(NAME, "New product");
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
            new ProductForm(gui, null);
        }
    }
    
    /**
     * Action which opens the form editing the selected product.
     */
    private class EditProductAction
        extends AbstractAction
    {
        public EditProductAction() {
            putValue(NAME, "Edit product");
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
            final Product selected = list.getSelectedValue();
            if (selected == null) {
                showWarningMessage("Edit product", "No product is selected.");
                return;
            }
            new ProductForm(gui, selected);
        }
    }
    
    /**
     * Action which opens the form generating a license for the selected product.
     */
    private class NewLicenseAction
        extends AbstractAction
    {
        public NewLicenseAction() {
            putValue(NAME, "New license");
        }
        
        @Override
        public void actionPerformed(ActionEvent event) {
            if (list.getModel().getSize() == 0) {
                showWarningMessage("New license", "There is no product, create one first.");
                return;
            }
            new LicenseForm(gui, list.getSelectedValue());
        }
    }
}
