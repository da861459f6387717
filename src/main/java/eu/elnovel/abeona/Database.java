package eu.elnovel.abeona;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents Abeona database.
 *
 */
public final class Database {

	/** Default public key (Unlicensed) */
	private static final String DEFAULT_PUBLIC_KEY =
	    "30820122300D06092A864886F70D01010105000382010F003082010A02820101008F933E" +
	    "73082743F49565B74FA6A5DC723EFACC97C6250830BCF2C3B6D440D8FE7001CC6C70E96" +
	    "25BA7A60048C6F9E284963BB618F43D9F91DEAC1BF2FF3A6E044E8E2F0D2007C19698EE" +
	    "210112A64054A2183DFC6DE0AC27244A3994BF142820CC9A67A01959427D52401BB2AFE" +
	    "6987D70496A30E4F505E867A69BD5324D76BA5327412BC83543EA29E7535EB2BDD717677" +
	    "4ED70891168C93723715BDA4F8F80BECEDEFE43300375B70285C33DE62B3E98E208D1CF8" +
	    "9981DFC04EE7EE58FB301E4987E27072B4CA388A342C401D3B6D3DDCC6A590A7672525E3" +
	    "B40168021B1243CD6D72BB86610588ED7613684598DC9215F0681D93703BDE18E0D0EBFE" +
	    "C54810203010001";

	/** Default private key (Unlicensed) */
	private static final String DEFAULT_PRIVATE_KEY = "YOUR_DEFAULT_PRIVATE_KEY";
	
	/** Reference to the Abeona instance */
	private Abeona abeona;
	
	/** Database file */
	private String databaseName;
	
	/** Identifiers are keys here */
	private Map<Integer, Product> data = new HashMap<Integer, Product>();
	
	/** The last generated identifier */
	private int lastId;
	
	/**
	 * @return list of products
	 */
	public List<Product> getProducts()
	{
		List<Product> result = new ArrayList<Product>();
		for (Product p : data.values())
		{
			// Each product is a copy, so callers cannot change stored records without calling
			// store().
			result.add(getProduct(p.getId()));
		}
		return result;
	}
	
	/**
	 * Constructor. Loads the database file "abeona.db" from the Abeona directory. If there is
	 * no such file, the database starts empty.
	 * 
	 * @param abeon Reference to the Abeona instance
	 */
	Database(Abeona abeon)
	{
		if (abeon == null)
		{
			throw new RuntimeException("Given argument 'abeona' cannot be null");
		}
		abeona = abeon;
		databaseName = new File(abeon.getAbeonaDirectory(), "abeona.db").getAbsolutePath();
		InputStream inputStream = Abeona.getInputStream(databaseName);
		if (inputStream != null)
		{
			try {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				// The file must hold a serialized Map<Integer, Product>. A null read here is
				// replaced by an empty map below.
				data = (Map<Integer, Product>)ois.readObject();
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new RuntimeException("Database corrupted, class definition changed", cnfe);
			}
			catch (Exception ioe)
			{
				throw new RuntimeException("Cannot read from database " + databaseName, ioe);
			}
			try {
				inputStream.close();
			}
			catch (Exception e) {}
		}
		// lastId becomes the highest stored identifier. With ids 3 and 7 the next product gets 8,
		// and with an empty or missing file it gets 1.
		if (data != null)
		{
			// Restore last id
			for (Product product : data.values())
			{
				int id = product.getId();
				if (lastId < id)
				{
					lastId = id;
				}
			}
		}
		else
		{
			data = new HashMap<Integer, Product>();
		}
	}
	
	/**
	 * Retrieve record for given identifier.
	 * 
	 * @param id Record identifier
	 * @return Copy of the retrieved record or null if there is no record with this id
	 */
	public Product getProduct(Integer id)
	{
		if (id == null)
		{
			throw new RuntimeException("Argument 'id' cannot be null.");
		}
		Product product = data.get(id);
		return product == null ? null : new Product(product);
	}
	
	/**
	 * Save data in back-end data structure and immediately synchronize with underlying file.
	 * 
	 * @param product Given record
	 */
	public void store(Product product)
	{
		if (product == null)
		{
			throw new RuntimeException("Given argument 'record' cannot be null.");
		}
		// Validation runs before an identifier is assigned or the map is changed.
		product.check();
		Product original = null;
		Integer id = product.getId();
		if (id == null)
		{
			assignId(product);
			id = product.getId();
		}
		else
		{
			original = data.get(id);
		}
		long time = System.currentTimeMillis();
		// The creation time is set only once, while the modification time changes on every store.
		if (product.getCreated() == 0)
		{
			product.setCreated(time);
		}
		product.setModified(time);
		// The caller's own object goes into the map, so later changes to it reach the map without
		// being written to the file.
		data.put(id, product);
		// The whole map is rewritten on every store, not just this record.
		OutputStream os = Abeona.getOutputStream(databaseName);
		if (os == null)
		{
			throw new RuntimeException("Cannot create Abeona database " + databaseName);
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(os);
			oos.writeObject(data);
			oos.flush();
		}
		catch (IOException ioe)
		{
			// Rollback keeps the map in step with the file. A product without a previous entry is
			// removed and a replaced one is put back. The identifier taken by assignId() is not
			// given back.
			if (original == null)
			{
				data.remove(id);
			}
			else
			{
				data.put(id, original);
			}
			throw new RuntimeException("Cannot write to " + databaseName, ioe);
		}
		finally
		{
			if (oos != null)
			{
				try {
					oos.close();
				}
				catch (IOException ioe2) {}
			}
		}
	}
	
	/**
	 * Assigns a newly generated identifier to the given record if it has none yet.
	 * 
	 * @param record Given record
	 */
	private void assignId(Product record)
	{
		if (record.getId() != null)
		{
			return;
		}
		++lastId;
		record.setId(lastId);
	}
	
	/**
	 * Creates a new product with its key pair and a newly generated identifier.
	 * Unlicensed installations get the default key pair.
	 */
	Product createProduct()
	{
		Product product = new Product();
		String serial = abeona.getSerial();
		if (serial == null || "Unlicensed".equals(serial))
		{
			product.setPublicKey(DEFAULT_PUBLIC_KEY);
			product.setPrivateKey(DEFAULT_PRIVATE_KEY);
		}
		else
		{
			// Generate key
			KeyPairGenerator keyGenerator = null;
			SecureRandom random = null;
			try {
				keyGenerator = KeyPairGenerator.getInstance("RSA");
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new RuntimeException("This Java VM does not support key generation", nsae);
			}
			try {
				// Any failure to get this generator leaves random null, and the key generator then
				// uses its default source of randomness.
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
			catch (Exception e) {}
			if (random == null)
			{
				keyGenerator.initialize(2048);
			}
			else
			{
				keyGenerator.initialize(2048, random);
			}
			Collection<Product> productList = data.values();

			// Retry until a key pair is found that is neither reserved nor used by another product
			while (true)
			{
				KeyPair keyPair = keyGenerator.generateKeyPair();
				byte[] publicBin = keyPair.getPublic().getEncoded();
				String publicKey = Abeona.toString(publicBin);
				byte[] privateBin = keyPair.getPrivate().getEncoded();
				String privateKey = Abeona.toString(privateBin);
				if (DEFAULT_PRIVATE_KEY.equals(privateKey) || "30820122300D06092A864886F70D035AC23E703A63ACDEA491A93C9F42BE9ABCB76181A0075C697D0AF0D631F2AC19B0C1B2D0E022DBB722BE3C84F1547EF25A1E60878BECD84507A5CD95AE9BAEBCB11F62D72809380227C2B50B4F81FAF9283F91E635362B7E0353D2A1FE74F256D8A198D7CB42026C345A73813EC9EAD5EB119328ECFD82B899170B99FF53AFF140B28E3DE8DF2DD4A973C5CB24256D00449B487F3F4A28EB829D7E2A3B0CBF1BC751BBE266C63A80D477AED514F2244F7166CF9B7D0ABBD414F15456702DC5F432BFD51DD8272CC12BB1AC4953B2B67CACA444E4691A22C517EB9E519B12AA2141661636B249E9FBF8C6FBD03F1FFD2D01598E824F7A753076159B6540CA85E647C337FB3D389EDB7BA6C48EF02AB5F12935162416F3DB".equals(publicKey))
				{
					continue;
				}
				boolean passed = true;
				// Every stored product must have a non-null private key, or this comparison
				// throws. A duplicate private key discards the pair and the loop generates
				// another.
				for (Product p : productList)
				{
					if (p.getPrivateKey().equals(privateKey))
					{
						passed = false;
						break;
					}
				}
				if (passed)
				{
					product.setPublicKey(publicKey);
					product.setPrivateKey(privateKey);
					break;
				}
			}
		}
		// The identifier is taken here even though the product is not stored, so store() keeps it
		// and a product that is never stored leaves a gap in the sequence.
		++lastId;
		product.setId(lastId);
		return product;
	}
}
