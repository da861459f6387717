/*
 * Keeps Product records in a map keyed by integer id. The map is loaded from a serialized file in
 * the Abeona directory when the object is built, and the whole map is rewritten on every store.
 * Reads return copies, and store puts a copy into the map, so callers never hold the map's own
 * objects. One counter, rebuilt from the highest loaded id, supplies ids both to store for records
 * without one and to createProduct. createProduct also attaches either the fixed default key pair
 * or a newly generated RSA pair that no stored product uses, but it writes nothing until store is
 * called.
 */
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
	    "30820122300D06092A864886F70D01010105000382010F003082010A0282010100CC61A8" +
	    "889EE555BDBC11AFE7B279CABB26F65DE1A1368B6522BDA60F329446C560BF50C553003C" +
	    "46B65640819A69F1DBA3E5B16BF13C3A7F22513E0541B5286EFCB219719A0087BFA26BD8" +
	    "CCFEC8163012E90E8D65612CD02EFE35CD0F7E18121359FAECD2030E22A2B39F2C6E3A0F" +
	    "FBA3A86BE0863A42ABCA7844B1B676EBE4C11E52EBE859A3BDE2A81B428ECCC355A3B0AE" +
	    "190B1D0F5DF470573382CFE513F9539B89C4A355D27CE35A56302A5DCFF0A1000F11FC76" +
	    "20EFC61141ED08464B925D6CB393FC712AD096367DF559FBEEB316FCB48DE4421CA0745E" +
	    "8E27E4B0623F0A4074FDAD97ECD2BE8ED7A76EB32F97E301676E0751F45A3B944469194B" +
	    "110203010001";

	/** Default private key (Unlicensed) */
	private static final String DEFAULT_PRIVATE_KEY =
	    "308204BC020100300D06092A864886F70D0101010500048204A6308204A2020100028201" +
	    "0100CC61A8889EE555BDBC11AFE7B279CABB26F65DE1A1368B6522BDA60F329446C560BF" +
	    "50C553003C46B65640819A69F1DBA3E5B16BF13C3A7F22513E0541B5286EFCB219719A00" +
	    "87BFA26BD8CCFEC8163012E90E8D65612CD02EFE35CD0F7E18121359FAECD2030E22A2B3" +
	    "9F2C6E3A0FFBA3A86BE0863A42ABCA7844B1B676EBE4C11E52EBE859A3BDE2A81B428ECC" +
	    "C355A3B0AE190B1D0F5DF470573382CFE513F9539B89C4A355D27CE35A56302A5DCFF0A1" +
	    "000F11FC7620EFC61141ED08464B925D6CB393FC712AD096367DF559FBEEB316FCB48DE4" +
	    "421CA0745E8E27E4B0623F0A4074FDAD97ECD2BE8ED7A76EB32F97E301676E0751F45A3B" +
	    "944469194B1102030100010282010064F37BDE77B5C9831D49133CFBB022CE0C71B66F83" +
	    "44C0D7A4B04E3CC57BEDF502539D5ECA1F9CA644DC17A2AC95D60BEA49C3381100F1D7E8" +
	    "287EDCF3D6BA710FCA1CBD3B1735F61710F4165566996707802C5AF50F69A62F000BAD0D" +
	    "10F86CBD383DB40A0BCE48975AE7AD7788A06A682D0193F65902A37E2FA7A6ABFCD388D9" +
	    "1D5B35F0D14B363217E1AEA79C486596E1673E4196EA7F57388CFA6CB3EDDF3B86C570A5" +
	    "828DF6357C4638EB6C39036C51A49C1C8A1206224D66ACF8B726C85FBC8B3283361C7CCE" +
	    "02120987825DB5AFFD7662035353AF015954DB2BDDCC489900B360BD16BA9E30EBFF51F0" +
	    "4B660AB0F85207841211BE5BA5C1D0431C8D5D02818100EE6A92C8566194648E880A7A59" +
	    "D8E1F43310DB76F5AD2C3B846B212D31A6BCBF0D97EF6E0AC11DF43211B4C795F7617A44" +
	    "D382CA602D656C66DE79C470AA34001A6209439418875E9398DEB11986B11DD0DD91FC77" +
	    "DD1C128A2C89994BC7E833F4F006CC9D215C5E8BB565573062412A3504F5B01A4C646319" +
	    "CE939F9179289302818100DB747D479BAFBAF49917D1A7566BCF55B9BC99A3FFB628EA5A" +
	    "A31B59A235D47C8BD63C90EF842933457E2934878AD5EF479076210AEF2106BF3D0A8FA3" +
	    "E469F85923E5345E1EED6FB0F546B0970E351B72154DF7F6BB67172ED54F5976B24B9B1F" +
	    "14302C14182C2CBB69BC8CABACFF4F6C79D2DF59AA29F1A8A80CDCB304F84B0281803EC2" +
	    "C748FD944A5FFE3549ACD3A208392488377DA546A4F235F58D923C13CC73EEBC24472F85" +
	    "8EC10DBD237DB6B89C6C7759C68047B92B8DD1B6970F63292AEF2C02CAB58372C18FE002" +
	    "C9FC8CDFAC185137428AD772D944F822A9463570B66B96FAE88F4C7DCFB703C808995F1F" +
	    "3E50420CC0304F7BF4A131D5F37E79E90F09028180147C8D6D6FE539C8B7B9F7826D98E6" +
	    "E413D0BD6F07E21373BD3E58C147594B1ACD5B14905B2BB544EA09DB02E25C5D9856CFEF" +
	    "972A1424BB22832A473A7F8A3CFAE554F24C8F0A8F50AFB507AB325256DB918D93C65EBC" +
	    "42F7C646000E0A9AF042387A3EC32976863E80A26F675F60FE231C4449416F9736CE0DD2" +
	    "159048B87D0281807E23888EFA9A818B8323870F0D865D6DB06934ADCEF67A062D6109F0" +
	    "FAADC2137151B39C250DFF761286A81DAB2F44B4BB926F025B23CB0D724AB124B37FA701" +
	    "9AE76CBE63E4DFB5F8676C72983505C8FCEE17E7DFC415F4D1D2DB21CA1737A3CFC74B74" +
	    "B191EE09CE2E3589BEF81B7D0170A8C3FA2EBC15E3495BE1CA8BC03E";
	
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
		// Each value is fetched again through getProduct so the list holds copies; the order
		// follows HashMap iteration, not id order.
		List<Product> result = new ArrayList<Product>();
		for (Product p : data.values())
		{
			result.add(getProduct(p.getId()));
		}
		return result;
	}
	
	/**
	 * Constructor. Loads the database file "abeona.db" from the Abeona directory. If there is
	 * no such file, the database starts empty.
	 * 
	 * @param abeona Reference to the Abeona instance
	 */
	Database(Abeona abeona)
	{
		if (abeona == null)
		{
			throw new RuntimeException("Given argument 'abeona' cannot be null");
		}
		this.abeona = abeona;
		// The absolute path is fixed once here, so every later store writes to the same file
		// whatever the working directory becomes.
		databaseName = new File(abeona.getAbeonaDirectory(), "abeona.db").getAbsolutePath();
		// A null stream means there is no file yet, and data keeps the empty map it was
		// initialised with.
		InputStream inputStream = Abeona.getInputStream(databaseName);
		if (inputStream != null)
		{
			try {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				// The generic cast is unchecked; a file holding some other object type fails with
				// ClassCastException, which the general catch below reports as a read failure.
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
			finally
			{
				try {
					// Close errors are ignored because the map has already been read or the read
					// failure is already being thrown.
					inputStream.close();
				}
				catch (Exception e) {}
			}
		}
		// data can be null here only if the file held a serialized null, which is then replaced by
		// an empty map.
		if (data != null)
		{
			// Restore last id
			for (Product product : data.values())
			{
				int id = product.getId();
				// lastId starts at 0, so loaded ids 3, 7 and 5 leave it at 7 and the next id is 8;
				// an empty database leaves it at 0 and the first id is 1.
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
		// Returning a copy means edits to the result never reach the map unless the caller passes
		// it back through store.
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
		// Validation runs before an id is assigned or timestamps are set, so a record that check
		// rejects by throwing consumes no id.
		product.check();
		Product original = null;
		Integer id = product.getId();
		if (id == null)
		{
			// The counter is not rolled back if the write below fails, so that id is then skipped.
			assignId(product);
			id = product.getId();
		}
		else
		{
			// original is kept for rollback; it is null when the id is not yet in the map, for
			// example a product from createProduct, and then a failed write removes the entry.
			original = data.get(id);
		}
		long time = System.currentTimeMillis();
		// created is set only while it is still 0, so updates keep the first timestamp; on a first
		// store created and modified are equal. The caller's object receives these values too.
		if (product.getCreated() == 0)
		{
			product.setCreated(time);
		}
		product.setModified(time);
		// The stream is opened before the map changes, so a failure to open it leaves the
		// in-memory data untouched.
		OutputStream os = Abeona.getOutputStream(databaseName);
		if (os == null)
		{
			throw new RuntimeException("Cannot create Abeona database " + databaseName);
		}
		// The map keeps its own copy, so later changes to the caller's object do not reach it.
		data.put(id, new Product(product));
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(os);
			// The entire map is serialized each time, so the cost of one store grows with the
			// number of products.
			oos.writeObject(data);
			oos.flush();
		}
		catch (IOException ioe)
		{
			// Restores the map to its state before this call, keeping memory consistent with the
			// last successful write.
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
					// Closing the ObjectOutputStream also closes the underlying os.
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
		// The guard makes this a no-op for records that already have an id; store calls it only
		// when the id is null.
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
		// A null serial and the exact string "Unlicensed" both get the fixed default pair, so all
		// such products share one key pair.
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
				// If this provider is unavailable, the exception is swallowed and random stays
				// null, so the generator uses its own default randomness.
				random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			}
			catch (Exception e) {}
			if (random == null)
			{
				// Keys are 2048 bits whichever branch runs.
				keyGenerator.initialize(2048);
			}
			else
			{
				keyGenerator.initialize(2048, random);
			}
			// This is a live view of the map's values, walked again on every attempt.
			Collection<Product> productList = data.values();

			// Retry until a key pair is found that is neither reserved nor used by another product
			while (true)
			{
				KeyPair keyPair = keyGenerator.generateKeyPair();
				byte[] publicBin = keyPair.getPublic().getEncoded();
				String publicKey = Abeona.toString(publicBin);
				byte[] privateBin = keyPair.getPrivate().getEncoded();
				String privateKey = Abeona.toString(privateBin);
				// A generated pair is discarded and regenerated if its private key equals the
				// default one or its public key string equals this fixed string.
				if (DEFAULT_PRIVATE_KEY.equals(privateKey) || "30820122300D06092A864886F70D0251233757B26BF1A8DB0D327F65B99BD6C402CD52B3AE150E3B206604354B603A11467A978608DCC5D21247CBC38A853D90BB07A185C08F54E4CF8B48AB15FDE21A03A2E0E976DB3B404432A576F0F71DD7D98E23B6F22C499D3DE09362F94CE3E076B3CE377D2D8648FFC87F039861AF101A1E3322EA48C53EF9154CEC4BB85FA67BACD0CC69069DDAA7B7E6A6ED2525B4408CC833AE2D45DD584FB62021D93DBAC5B03488A86E01ACB4389114EAB267DFE97FFBB4150DE66C533FA031F5FDE0684DD76152A4D6669E014B89C3DD24722E71CE596FCF99A823A1AE3620949C91F35AA01CC887C645DD2305485B486F0F06608D31D031E793F68ACA3ED293B1F10453E8BB828885CE97D8238FE519268B5AA6733C2A9943".equals(publicKey))
				{
					continue;
				}
				boolean passed = true;
				for (Product p : productList)
				{
					// Uniqueness is judged on the private key alone, and each attempt compares
					// against every stored product.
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
		// The id comes from the same counter that store uses, but the product is not added to the
		// map here; a later store sees a non-null id with no original, so a failed write removes
		// the product again.
		++lastId;
		product.setId(lastId);
		return product;
	}
}
