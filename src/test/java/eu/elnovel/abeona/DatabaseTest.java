/*
 * Tests Database through a real Abeona whose data lives in a temporary home. Each check reloads by
 * starting Abeona again on the same folder, so the assertions see what store() wrote to the file,
 * not only the in-memory map.
 */
package eu.elnovel.abeona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void productsLastAndNextIdFollowsTheHighest() {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		TestFrontEnd.storeProduct(abeona, "First", "A=1");
		abeona.getDatabase().createProduct(); // never stored: its id 2 is a gap
		TestFrontEnd.storeProduct(abeona, "Third", "C=3");

		Database restarted = TestFrontEnd.start(folder.getRoot()).getDatabase();
		List<String> names = new ArrayList<String>();
		for (Product p : restarted.getProducts()) {
			names.add(p.getName());
		}
		// The order of getProducts is not asserted, so the names are sorted before comparing.
		names.sort(null);
		assertEquals(List.of("First", "Third"), names);
		assertEquals("C=3", restarted.getProduct(3).getLicenseTemplate());
		// The next id is 4, one past the highest stored id 3, not one past the count of two
		// products.
		assertEquals(Integer.valueOf(4), restarted.createProduct().getId());
	}

	@Test
	public void editedProductKeepsIdKeysAndCreatedTime() throws Exception {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		Product stored = TestFrontEnd.storeProduct(abeona, "Name", "A=1");
		Product edited = abeona.getDatabase().getProduct(stored.getId());
		// The 5 ms pause keeps the second store from sharing the first one's modified time, so the
		// greater-than check at the end can hold.
		Thread.sleep(5);
		edited.setName("New name");
		edited.setLicenseTemplate("B=2");
		abeona.getDatabase().store(edited);

		Product reloaded = TestFrontEnd.start(folder.getRoot()).getDatabase().getProduct(stored.getId());
		assertEquals("New name", reloaded.getName());
		assertEquals("B=2", reloaded.getLicenseTemplate());
		assertEquals(stored.getPublicKey(), reloaded.getPublicKey());
		assertEquals(stored.getPrivateKey(), reloaded.getPrivateKey());
		assertEquals(stored.getCreated(), reloaded.getCreated());
		assertTrue(reloaded.getModified() > stored.getModified());
	}

	@Test
	public void storeKeepsTheMapInStepWithTheFile() {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		Database db = abeona.getDatabase();

		Product nameless = new Product();
		try {
			db.store(nameless);
			fail("stored a product without name");
		}
		catch (RuntimeException e) {
			// A rejected nameless product gets no id.
			assertNull(nameless.getId());
		}

		// a change to the stored object does not reach the database without store()
		Product product = TestFrontEnd.storeProduct(abeona, "Name", "A=1");
		product.setName("Changed");
		assertEquals("Name", db.getProduct(product.getId()).getName());

		// when the file cannot be opened, nothing is stored
		File file = new File(abeona.getAbeonaDirectory(), "abeona.db");
		// Replacing abeona.db with a directory of the same name makes the file impossible to open
		// while the map still holds one product.
		assertTrue(file.delete() && file.mkdir());
		Product other = db.createProduct();
		other.setName("Other");
		try {
			db.store(other);
			fail("stored without a file");
		}
		catch (RuntimeException e) {
			// The map keeps only the first product and has no entry for other's id, so a failed
			// file write leaves the map unchanged.
			assertEquals(1, db.getProducts().size());
			assertNull(db.getProduct(other.getId()));
		}
	}
}
