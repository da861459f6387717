import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import eu.elnovel.abeona.Abeona;
import eu.elnovel.abeona.License;
import eu.elnovel.abeona.LicenseException;
import eu.elnovel.abeona.LicenseServer;
import eu.elnovel.abeona.Product;

/**
 * Example of the License library: a vendor makes a license for a product, a protected
 * application checks it from its file, and the vendor's license server hands it to a client.
 * Started as Abeona's front end: java ... eu.elnovel.abeona.Abeona LicenseExample
 */
public class LicenseExample {

	public LicenseExample(Abeona abeona) throws Exception {
		List<Product> products = abeona.getDatabase().getProducts();
		products.sort(Comparator.comparing(Product::getName));
		String name = System.getProperty("product");
		Product product = products.stream().filter(p -> name == null || name.equals(p.getName()))
				.findFirst().orElse(null);
		if (product == null) {
			System.out.println("No product " + (name == null ? "" : name + " ")
					+ "found: first make one in the Abeona window (java -jar target/abeona.jar).");
			return;
		}

		// The vendor generates a license for the product and writes its file
		String mac = License.getMacAddress();
		Properties properties = abeona.getLicenseGenerator().generate(
				new String[] { "Client=Example client", "MacAddress=" + mac }, product);
		String fileName = new File(abeona.getAbeonaDirectory(), "example.license").getAbsolutePath();
		abeona.getLicenseGenerator().storeLicense(properties, product, fileName);
		System.out.println("License of " + product.getName() + " written to " + fileName);

		// The protected application checks the file with the product's public key
		License license = new License();
		try (InputStream is = new FileInputStream(fileName)) {
			license.load(is, product.getPublicKey());
		}
		print("From the file", license);
		System.out.println("Licensed to this computer: " + mac.equals(license.getProperty("MacAddress")));

		// The vendor's license server hands the license to its product's clients
		final String application = product.getName();
		LicenseServer server = new LicenseServer() {
			@Override
			protected Properties getProperties(String app, String user) {
				return application.equals(app) ? properties : null;
			}
		};
		String port = System.getProperty("port", "8090");
		server.start(Integer.parseInt(port));
		try {
			License fetched = new License();
			fetched.load("localhost", port, application, product.getPublicKey());
			print("From the server", fetched);
			try {
				new License().load("localhost", port, "Other application", product.getPublicKey());
			}
			catch (LicenseException e) {
				System.out.println("Other application refused: " + e.getMessage());
			}
		}
		finally {
			server.stop();
		}
	}

	private static void print(String title, License license) throws LicenseException {
		System.out.println(title + ", valid: " + license.isValid());
		for (String key : license.getPropertyNames()) {
			System.out.println("  " + key + "=" + license.getProperty(key));
		}
	}
}
