/*
 * Builds the application's single window and the area where forms are swapped in and out. The left
 * column holds fixed HTML text, an image loaded from the classpath next to this class, and a
 * license line built from the serial and owner that `Abeona` reports. The right side holds a red
 * title and a form panel, with a button row along the bottom. Near the end, the constructor
 * creates a `ProductsForm` for this `Gui`, and forms then call `setFormTitle` and `showForm` to
 * replace the title, the form and the buttons. Only after that is the frame packed, centered and
 * made visible.
 */
package eu.elnovel.abeona;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class Gui {
	
	private static final String topText = "<html><center>" + 
			"<i><br><br>Abeona was Roman Goddess<br>who protects children<br>when they leave the parents' home.<br><br>" +
			"This <b><font color=green>Abeona</b> protects your applications<br>when they leave your computers... <br><br>" +
			"We hope it will be good protector.<br><br</i></center></html>"
	;
	private static final String bottomTextStart = "<html><center><br><br>" +
			"<b>Abeona</b>" +
			"<br><br>" +
			"Version 2010.03<br>" +
			"(C) 2010 Example Vendor (R)<br>" +
			"www.vendor.example<br><br>" +
			"<font color=green>"
	;
	private static final String bottomTextEnd = "</font><br><br></center></html>";
	
	/**
	 * Supplies the serial, the owner and, to forms through `getAbeona`, the shared application
	 * state.
	 */
	private Abeona abeona;

	private JFrame frame;
	private JLabel formTitle;
	private JPanel formPanel;
	private JPanel buttonPanel;
	/**
	 * A single instance is reused, so every `showForm` call ends its button row with the same Exit
	 * button action.
	 */
	private ExitAction exitAction = new ExitAction();

	public Gui(Abeona abeona) {
		this.abeona = abeona;
		// The look and feel is set before any component is created so that all of them pick it up.
		try {
			String plaf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(plaf);
		}
		catch (Exception ex) {
			// The system look and feel is optional; keep the default one
		}
		
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		content.setOpaque(true);
		content.setBackground(Color.WHITE);
		
		// Left panel
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.setOpaque(false);
		content.add(leftPanel, BorderLayout.WEST);
		
		// Top html label
		JLabel topHtmlLabel = new JLabel(topText);
		topHtmlLabel.setVerticalAlignment(SwingConstants.TOP);
		topHtmlLabel.setHorizontalAlignment(SwingConstants.CENTER);
		leftPanel.add(topHtmlLabel, BorderLayout.NORTH);
		
		// Image
		URL imageUrl = getClass().getResource("Persephone.jpg");
		ImageIcon image = new ImageIcon(imageUrl);
		JLabel imageLabel = new JLabel(image);
		leftPanel.add(imageLabel, BorderLayout.CENTER);
		
		// Bottom html label

		StringBuilder sb = new StringBuilder();
		sb.append(bottomTextStart);
		String serial = abeona.getSerial();
		// A null serial and the literal serial "Unlicensed" both produce the unlicensed line, so
		// owner data is shown only for a real serial.
		if (serial != null && ! "Unlicensed".equals(serial)) {
			sb.append("<b>License:</b> ");
			sb.append(serial);
			sb.append("<br><b>Owner:</b> ");
			sb.append(abeona.getOwner());
		}
		else {
			sb.append("<b>Unlicensed installation</b>");
		}
		sb.append(bottomTextEnd);
		
		JPanel leftBottom = new JPanel();
		leftBottom.setOpaque(false);

		leftPanel.add(leftBottom, BorderLayout.SOUTH);
		JLabel bottomHtmlLabel = new JLabel(sb.toString());
		bottomHtmlLabel.setVerticalAlignment(SwingConstants.TOP);
		bottomHtmlLabel.setHorizontalAlignment(SwingConstants.CENTER);
		leftBottom.add(bottomHtmlLabel, BorderLayout.SOUTH);
		
		// Right panel
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		rightPanel.setOpaque(false);
		content.add(rightPanel, BorderLayout.CENTER);
		
		formTitle = new JLabel();
		formTitle.setForeground(Color.RED);
		formTitle.setBorder(new EmptyBorder(10, 10, 25, 10));
		Font formTitleFont = formTitle.getFont();
		// Keeps the label's default font family but makes it bold and 5 points larger.
		formTitle.setFont(new Font(formTitleFont.getName(), Font.BOLD, formTitleFont.getSize() + 5));
		formTitle.setHorizontalAlignment(SwingConstants.CENTER);
		rightPanel.add(formTitle, BorderLayout.NORTH);

		formPanel = new JPanel();
		formPanel.setLayout(new BorderLayout());
		formPanel.setOpaque(false);
		rightPanel.add(formPanel, BorderLayout.CENTER);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel = new JPanel();
		// A default `GridLayout` has one row, so each added button gets an equal-width column,
		// with 5 pixels between columns.
		GridLayout gridLayout = new GridLayout();
		gridLayout.setHgap(5);
		buttonPanel.setLayout(gridLayout);
		bottomPanel.add(buttonPanel);
		content.add(bottomPanel, BorderLayout.SOUTH);
		
		// The form is created while `frame` is still null, so `getFrame` returns null to anything
		// the form does during its construction.
		new ProductsForm(this);
		
		frame = new JFrame("Abeona");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(content);
		frame.pack();

		// Determine desktop screen size and put a window so that it is centered on screen.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int width = frame.getWidth();
		int height = frame.getHeight();
		// Centering example: on a 1920x1080 screen, an 800x600 frame gets x = 560 and y = 240.
		int x = (screen.width - width) / 2;
		int y = (screen.height - height) / 2;
		frame.setBounds(x, y, width, height);		
		frame.setVisible(true);		
	}
	
	Abeona getAbeona() {
		return abeona;
	}
	
	JFrame getFrame() {
		return frame;
	}
	
	/**
	 * Puts a space after every character, so "Edit" becomes "E d i t " with a trailing space. The
	 * title must not be null.
	 */
	public void setFormTitle(String title) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			sb.append(c);
			sb.append(' ');
		}
		title = sb.toString();
		formTitle.setText(title);
		formTitle.revalidate();
		formTitle.repaint();
	}
	
	/**
	 * Replaces the current form and the whole button row. `actions` may be null or empty, and Exit
	 * is always added last.
	 */
	public void showForm(JComponent formComponent, Action... actions) {
		formPanel.removeAll();
		// Clears opacity on the form and all of its nested components so the white content
		// background shows through.
		setComponentOpaque(formComponent);
		formPanel.add(formComponent);
		buttonPanel.removeAll();
		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				Action action = actions[i];
				JButton button = new JButton(action);
				buttonPanel.add(button);
			}
		}
		JButton button = new JButton(exitAction);
		buttonPanel.add(button);
		buttonPanel.revalidate();
		buttonPanel.repaint();
		formComponent.revalidate();
		formComponent.repaint();
	}	
	
	/**
	 * Walks the component tree depth-first. Children that are plain AWT components, and their
	 * subtrees, are left unchanged.
	 */
	private void setComponentOpaque(JComponent component) {
		component.setOpaque(false);
		Component[] children = component.getComponents();
		if (children != null) {
			for (Component child : children) {
				if (child instanceof JComponent) {
					JComponent jComponent = (JComponent) child;
					setComponentOpaque(jComponent);
				}
			}
		}
	}

	private class ExitAction extends AbstractAction {
		
		public ExitAction() {
			putValue(NAME, "Exit");
		}
		
		/**
		 * Ends the JVM with status 0 straight away, without disposing of the frame.
		 */
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}

}
