/*
 * Drives the real Swing window that Abeona.main opens when given no front end, finding components
 * by type and buttons by their text anywhere in the frame's tree. Buttons are pressed on the event
 * thread through invokeAndWait, and the window is disposed after each test. Exit is tested in a
 * separate JVM running this class's main, so the test can check the process's exit value.
 */
package eu.elnovel.abeona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the window; they need a display (xvfb-run). */
public class GuiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by each test so closeWindow can dispose of the window it opened; it stays null if
	 * startWindow failed.
	 */
	private JFrame frame;

	@After
	public void closeWindow() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** Starts the window as java -jar does, with the Abeona data in the given home. */
	private static JFrame startWindow(File home) {
		// Abeona keeps its data under user.home, so the home must be set before main runs.
		System.setProperty("user.home", home.getAbsolutePath());
		Abeona.main(new String[0]);
		// Returns the first visible frame; frames disposed by earlier tests are not visible and
		// are skipped.
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible()) {
				return (JFrame) f;
			}
		}
		throw new AssertionError("no window");
	}

	/**
	 * Walks the component tree depth first, so the results follow container order and include
	 * components at any depth.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	private static AbstractButton button(JFrame frame, String text) {
		for (AbstractButton b : find(frame, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void click(JFrame frame, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(frame, text).doClick());
	}

	private static List<String> listedProducts(JFrame frame) {
		List<String> names = new ArrayList<String>();
		// Takes the first JList found, which is the product list.
		JList<?> list = find(frame, JList.class).get(0);
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.add(list.getModel().getElementAt(i).toString());
		}
		return names;
	}

	@Test
	public void windowShowsUnlicensedInstallationAndStoredProducts() throws Exception {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		TestFrontEnd.storeProduct(abeona, "Beta", null);
		TestFrontEnd.storeProduct(abeona, "Alpha", null);

		frame = startWindow(folder.getRoot());
		assertEquals("Abeona", frame.getTitle());
		assertTrue(find(frame, JLabel.class).stream().anyMatch(l -> l.getText() != null
				&& l.getText().contains("Unlicensed installation")));
		// Products stored as Beta and then Alpha are listed alphabetically.
		assertEquals(List.of("Alpha", "Beta"), listedProducts(frame));
		for (String action : List.of("New product", "Edit product", "New license", "Exit")) {
			assertTrue(action, button(frame, action).isEnabled());
		}
	}

	@Test
	public void newProductIsSavedAndListed() throws Exception {
		frame = startWindow(folder.getRoot());
		// Records whether a property change of the Save action, such as becoming enabled, was
		// fired on the event thread.
		AtomicReference<Boolean> saveEnabledOnEventThread = new AtomicReference<Boolean>();
		SwingUtilities.invokeAndWait(() -> {
			button(frame, "New product").doClick();
			button(frame, "Save").getAction().addPropertyChangeListener(
					e -> saveEnabledOnEventThread.set(SwingUtilities.isEventDispatchThread()));
		});
		// Waits up to 20 seconds, polling every 50 ms, for Save to become enabled.
		long end = System.currentTimeMillis() + 20000;
		while (!button(frame, "Save").isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {
			// The first text field is taken as the name; every editable text area gets the
			// template, and read-only areas are left alone.
			find(frame, JTextField.class).get(0).setText("Gamma");
			for (JTextArea area : find(frame, JTextArea.class)) {
				if (area.isEditable()) {
					area.setText("Client=Someone");
				}
			}
		});
		// Null here means the action's properties never changed during the wait.
		assertEquals(Boolean.TRUE, saveEnabledOnEventThread.get());
		click(frame, "Save");
		assertEquals(List.of("Gamma"), listedProducts(frame));

		// Restarting on the same home reads the file back; the first product stored gets id 1.
		Product stored = TestFrontEnd.start(folder.getRoot()).getDatabase().getProduct(1);
		assertEquals("Gamma", stored.getName());
		assertEquals("Client=Someone", stored.getLicenseTemplate());
		// The stored private key must be an RSA key that buildPrivateKey accepts.
		assertEquals("RSA", Abeona.buildPrivateKey(stored.getPrivateKey()).getAlgorithm());
	}

	/** The program of {@link #exitButtonEndsTheProgram()}: starts the window and presses Exit. */
	public static void main(String[] arg) throws Exception {
		// arg[0] is the home folder passed by exitButtonEndsTheProgram.
		JFrame window = startWindow(new File(arg[0]));
		click(window, "Exit");
	}

	@Test
	public void exitButtonEndsTheProgram() throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The child uses the same java and class path, so it finds this class and Abeona;
		// inheritIO puts its output in the test log.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				GuiTest.class.getName(), folder.getRoot().getPath()).inheritIO().start();
		try {
			// waitFor returns false if the child is still running after 60 seconds, and an exit
			// value of 0 shows that Exit ended it normally.
			assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		}
		finally {
			// Kills the child if it hung, so it does not outlive the test.
			process.destroyForcibly();
		}
	}
}
