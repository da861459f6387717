/*
 * Base panel for the forms that `Gui` displays. It lays out labeled rows in a `GridBagLayout`:
 * `addFormComponent` puts each label in column 0 and its component in column 1, then moves down a
 * row. A subclass builds its rows and then calls `showForm` or `showScrollableForm`, which hands
 * the panel to `Gui` together with its actions. The shared Save action calls the overridable
 * `save()`, and Cancel calls `closeForm`, which puts a new `ProductsForm` on the same `Gui`.
 * `save(Product)` stores a record through the application's database and reports any failure in a
 * dialog.
 */
package eu.elnovel.abeona;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

class GuiForm extends JPanel {
	
	private static final Color labelColor = new Color(50, 150, 50);
	private static final Insets INSETS = new Insets(10, 10, 10, 10);

	protected Abeona abeona;
	protected Gui gui;
	/**
	 * Shared across `addFormComponent` calls. `gridy` holds the next free row, and every call
	 * resets the other per-row fields except `insets`.
	 */
	protected GridBagConstraints gbc;
	protected Action saveAction;
	protected Action cancelAction;

	public GuiForm(Gui gui) {
		this.gui = gui;
		this.abeona = gui.getAbeona();
		this.setOpaque(false);
		this.setLayout(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(8, 3, 3, 3);
		gbc.gridy = 0;
		saveAction = new SaveAction();
		cancelAction = new CancelAction();
	}
	
	/**
	 * Returns a fixed 10-pixel margin on all sides, regardless of any border.
	 */
	@Override
	public Insets getInsets() {
		return INSETS;
	}

	/**
	 * If `columns` is zero or less, the preferred width is left as is, and a null value leaves the
	 * field empty. Any other value is shown via `toString`, so Integer 42 shows "42".
	 */
	protected JTextField createTextField(int columns, Object value) {
		JTextField textField = new JTextField();
		if (columns > 0) {
			textField.setColumns(columns);
		}
		textField.setBorder(new LineBorder(Color.BLACK));
		if (value != null) {
			textField.setText(value.toString());
		}
		return textField;
	}
	
	/**
	 * Read-only areas wrap lines to fit the form's width, while editable ones keep each line whole
	 * and get a black border. The label font makes both match the labels.
	 */
	protected JTextArea createTextArea(boolean editable) {
		JTextArea textArea = new JTextArea();
		textArea.setFont(new JLabel().getFont());
		textArea.setEditable(editable);
		if (editable) {
			textArea.setBorder(new LineBorder(Color.BLACK));
			textArea.setLineWrap(false);
		}
		else {
			textArea.setBorder(null);
			textArea.setLineWrap(true);
		}
		return textArea;
	}
	
	/**
	 * A true `remainder` gives this row weighty 1 so it takes the spare vertical space. A null
	 * label leaves column 0 empty, and labels are right-aligned against their components.
	 */
	protected void addFormComponent(String label, JComponent component, boolean remainder) {
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		if (label != null) {
			label = label + ": ";
			JLabel labelComponent = new JLabel(label);
			labelComponent.setForeground(labelColor);
			this.add(labelComponent, gbc);
		}
		gbc.gridx = 1;
		gbc.weightx = 1;
		if (remainder) {
			gbc.weighty = 1;
		}
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		this.add(component, gbc);
		gbc.gridy++;
	}

	protected void setFormTitle(String title) {
		gui.setFormTitle(title);
	}
	
	protected void showForm(Action... actions) {
		gui.showForm(this, actions);
	}
		
	protected void showScrollableForm(Action... actions) {
		// Without a horizontal scroll bar, the form's width follows the viewport and only vertical
		// scrolling is possible.
		JScrollPane scrollPane = toScrollPane(this, true);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		gui.showForm(scrollPane, actions);
	}
	
	protected JScrollPane toScrollPane(JComponent component, boolean removeBorder) {
		JScrollPane scrollPane = new JScrollPane(component);
		if (removeBorder) {
			scrollPane.setBorder(null);
		}
		else {
			scrollPane.setBorder(new LineBorder(Color.BLACK));
		}
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		return scrollPane;
	}	

	/**
	 * Called by the Save button. It does nothing here, so a form without an override makes Save a
	 * no-op.
	 */
	protected void save() {
	}

	/**
	 * Returns true once the record is stored. Any exception is caught, shown as an error dialog
	 * with its class and message, and turned into false.
	 */
	protected boolean save(Product record) {
		try {
			Database db = abeona.getDatabase();
			db.store(record);
			return true;
		}
		catch (Exception ex) {
			showErrorMessage("Save error", "Cannot save, exception thrown: " + ex.getClass().getName() +
					" " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Leaves this form by building a new `ProductsForm` on the same `Gui`.
	 */
	protected void closeForm() {
		new ProductsForm(gui);
	}
	
	protected void showInfoMessage(String title, String message) {
		JOptionPane.showMessageDialog(gui.getFrame(), message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	protected void showErrorMessage(String title, String message) {
		JOptionPane.showMessageDialog(gui.getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	protected void showWarningMessage(String title, String message) {
		JOptionPane.showMessageDialog(gui.getFrame(), message, title, JOptionPane.WARNING_MESSAGE);
	}
		
	private class SaveAction extends AbstractAction {
		
		public SaveAction() {
			putValue(NAME, "Save");
		}
		
		public void actionPerformed(ActionEvent e) {
			save();
		}
	}
	
	private class CancelAction extends AbstractAction {
		
		public CancelAction() {
			putValue(NAME, "Cancel");
		}
		
		public void actionPerformed(ActionEvent e) {
			closeForm();
		}
	}
}
