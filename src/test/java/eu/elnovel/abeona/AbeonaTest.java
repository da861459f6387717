/*
 * Tests starting Abeona through TestFrontEnd, which points the user home at a temporary folder and
 * runs main with a front end. The first test checks the data folder and the unlicensed defaults.
 * The second places a license signed with a product's key where Abeona reads its own license, and
 * expects the start to fail.
 */
package eu.elnovel.abeona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbeonaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void frontEndNamedOnCommandLineGetsAnUnlicensedAbeona() {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		assertEquals(new File(folder.getRoot(), "abeona"), abeona.getAbeonaDirectory());
		assertTrue(abeona.getAbeonaDirectory().isDirectory());
		// With no license file in home/abeona, serial and owner both read "Unlicensed".
		assertEquals("Unlicensed", abeona.getSerial());
		assertEquals("Unlicensed", abeona.getOwner());
	}

	@Test
	public void licenseSignedWithAnotherKeyStopsTheStart() throws Exception {
		Abeona vendor = TestFrontEnd.start(folder.newFolder("vendor"));
		Product product = TestFrontEnd.storeProduct(vendor, "Product", null);
		File home = folder.newFolder("customer");
		// The file is signed with the product's private key, not Abeona's, and is written to
		// abeona/abeona.license under the customer home before that home is started.
		vendor.getLicenseGenerator().storeLicense(
				vendor.getLicenseGenerator().generate("Abeona.Owner=Someone", product), product,
				new File(home, "abeona/abeona.license").getPath());
		try {
			TestFrontEnd.start(home);
			fail("started with a license not signed with Abeona's key");
		}
		catch (RuntimeException e) {
			// The start wraps the LicenseException in a RuntimeException whose message includes
			// the cause's message.
			assertTrue(e.getCause() instanceof LicenseException);
			assertTrue(e.getMessage(), e.getMessage().contains(e.getCause().getMessage()));
		}
	}
}
