/*
 * Runs a LicenseServer subclass that hands out a signed license only when MyApp is asked for by
 * the current user. The test fetches that license over localhost with the product's public key and
 * checks the refusal for another application. It then starts the server again on the same port to
 * show that stop released it.
 */
package eu.elnovel.abeona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A hung connection fails the test after 30 seconds instead of blocking the run.
	 */
	@Test(timeout = 30000)
	public void clientGetsSignedLicenseAndServerStops() throws Exception {
		Abeona abeona = TestFrontEnd.start(folder.getRoot());
		Product product = TestFrontEnd.storeProduct(abeona, "MyApp", null);
		final Properties license = abeona.getLicenseGenerator().generate("Client=Someone", product);
		LicenseServer server = new LicenseServer() {
			@Override
			protected Properties getProperties(String application, String user) {
				return "MyApp".equals(application) && License.getUserName().equals(user) ? license : null;
			}
		};
		int port;
		// Opening and closing a ServerSocket on port 0 picks a port that is free at that moment.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server.start(port);
		try {
			License fetched = new License();
			fetched.load("localhost", String.valueOf(port), "MyApp", product.getPublicKey());
			assertEquals("Someone", fetched.getProperty("Client"));
			try {
				new License().load("localhost", String.valueOf(port), "OtherApp", product.getPublicKey());
				fail("got a license for an application without one");
			}
			catch (LicenseException e) {
				// For OtherApp, getProperties returns null and the client reports the license as
				// not signed.
				assertTrue(e.getMessage(), e.getMessage().contains("not signed"));
			}
		}
		finally {
			server.stop();
		}
		// the port is free again
		server.start(port);
		server.stop();
	}
}
