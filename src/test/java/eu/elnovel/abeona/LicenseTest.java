/*
 * Tests License and the license generator on a product whose template holds Client and Seats;
 * before each test, Abeona is started in a temporary home and the product is stored. Licenses are
 * written as the New license form writes them, read back as Properties, sometimes changed, and
 * loaded again. The tests check which licenses are accepted and which messages the refusals carry.
 */
package eu.elnovel.abeona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Abeona abeona;

	private Product product;

	@Before
	public void storeProduct() {
		abeona = TestFrontEnd.start(folder.getRoot());
		// The template holds one key=value pair per line.
		product = TestFrontEnd.storeProduct(abeona, "Product", "Client=Someone\nSeats=5\n");
	}

	/** Writes a license from the product's template as the New license form does. */
	private File writeLicense() throws Exception {
		Properties properties = abeona.getLicenseGenerator().generate(product.getLicenseTemplate(), product);
		File file = new File(abeona.getAbeonaDirectory(), "new.license");
		try (OutputStream os = Abeona.getOutputStream(file.getPath())) {
			// Properties.store writes the header as a comment line, and License.load must accept
			// it.
			properties.store(os, product.getName() + " license file, protected by Abeona signature system");
		}
		return file;
	}

	private static Properties read(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			properties.load(is);
		}
		return properties;
	}

	/**
	 * A refused load must throw with the given text in its message and leave the license invalid.
	 */
	private void assertRefused(Properties properties, String publicKey, String message) {
		License license = new License();
		try {
			license.load(properties, publicKey);
			fail("accepted " + properties);
		}
		catch (LicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
		assertFalse(license.isValid());
	}

	@Test
	public void newLicenseIsAcceptedWithTheProductsPublicKey() throws Exception {
		License license = new License();
		try (InputStream is = new FileInputStream(writeLicense())) {
			license.load(is, product.getPublicKey());
		}
		assertTrue(license.isValid());
		assertEquals("Someone", license.getProperty("Client"));
		assertEquals("5", license.getProperty("Seats"));
		// Serial number and owner read "Unlicensed" although the template sets neither.
		assertEquals("Unlicensed", license.getProperty(License.SERIAL_NUMBER));
		assertEquals("Unlicensed", license.getProperty(License.OWNER));
		// Five names: the template's two keys, the serial number, the owner and one more.
		assertEquals(5, license.getPropertyNames().size());
	}

	@Test
	public void changedUnsignedOrOtherKeyLicenseIsRefused() throws Exception {
		Properties changed = read(writeLicense());
		// Changing a value after signing must break the signature check.
		changed.setProperty("Seats", "50");
		assertRefused(changed, product.getPublicKey(), "License signature violation");

		Properties unsigned = read(writeLicense());
		unsigned.remove(License.SIGNATURE);
		assertRefused(unsigned, product.getPublicKey(), "not signed");

		// Loading with Abeona's own key PK instead of the product's key fails with a message
		// naming RSA.
		assertRefused(read(writeLicense()), Abeona.PK, "RSA");
	}

	@Test
	public void licenseGeneratedFromCodeIsStoredSigned() throws Exception {
		File file = new File(folder.getRoot(), "code/app.license");
		// The code folder does not exist yet under the temporary root, so storeLicense must create
		// it; here the lines are passed as a List.
		abeona.getLicenseGenerator().storeLicense(
				abeona.getLicenseGenerator().generate(List.of("Client=Code", "Seats=1"), product), product,
				file.getPath());
		License license = new License();
		license.load(read(file), product.getPublicKey());
		assertEquals("Code", license.getProperty("Client"));

		// A copy without the private key must fail with a message naming the private key.
		Product keyless = new Product(product);
		keyless.setPrivateKey(null);
		try {
			abeona.getLicenseGenerator().generate(new Properties(), keyless);
			fail("signed without private key");
		}
		catch (LicenseException e) {
			assertTrue(e.getMessage().contains("Private key"));
		}
		try {
			// The cast selects the String[] overload; null lines give a LicenseException that
			// mentions lines.
			abeona.getLicenseGenerator().generate((String[]) null, product);
			fail("generated from null");
		}
		catch (LicenseException e) {
			assertTrue(e.getMessage().contains("lines"));
		}
	}

	@Test
	public void userNameAndMacAddress() {
		assertEquals(System.getProperty("user.name"), License.getUserName());
		// The MAC address is twelve upper-case hex digits with no separators.
		assertTrue(License.getMacAddress().matches("[0-9A-F]{12}"));
	}
}
