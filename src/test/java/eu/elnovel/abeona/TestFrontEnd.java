package eu.elnovel.abeona;

import java.io.File;

/**
 * Front end that keeps the Abeona which {@link Abeona#main(String[])} makes, so that tests get
 * the real one the way the program makes it.
 */
final class TestFrontEnd {

	private static Abeona started;

	private TestFrontEnd(Abeona abeona) {
		started = abeona;
	}

	/**
	 * Starts Abeona with the given folder as user home.
	 *
	 * @param home the user home, whose folder abeona holds the data.
	 * @return the started Abeona.
	 */
	static Abeona start(File home) {
		System.setProperty("user.home", home.getAbsolutePath());
		started = null;
		Abeona.main(new String[] { TestFrontEnd.class.getName() });
		return started;
	}

	/**
	 * Creates and stores a product, as the New product form does.
	 *
	 * @return the stored product.
	 */
	static Product storeProduct(Abeona abeona, String name, String template) {
		Product product = abeona.getDatabase().createProduct();
		product.setName(name);
		product.setLicenseTemplate(template);
		abeona.getDatabase().store(product);
		return product;
	}
}
