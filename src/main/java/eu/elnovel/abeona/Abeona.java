package eu.elnovel.abeona;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Tool and utilities of the Abeona system.
 */
public final class Abeona {

	/** Serial-owner value when there is no license. [Value = {@value}] */
	static final String UNLICENSED = "Unlicensed";

	/**
	 * RSA public key used to check Abeona's own license.
	 * Hexadecimal String containing the key bytes of the RSA public key in {@link java.security.spec.X509EncodedKeySpec} format.
	 */
	static final String PK =
			"30820122300D06092A864886F70D01010105000382010F003082010A0282010100E02411" +
					"3634FE3AD74CAACA18E8ACAE6838991702C9F2DBF2540BC197735B09082455C94775F469" +
					"E6374C1245ACE8C7A7C8E843784A69A39275C861802712B96B8B3858E0C3C79BC825A7D2" +
					"81B60CBE51D7FB24716A642AC3A7EE3DF847C03FCE941C3961BD61D407F2BE6CF1F736D9" +
					"56CD19B8D828BEC2BEB961CDC8131DFC6CC2E894BEDE1A0A85F9DED90B55FE0D402686B6" +
					"9CE206EBA693C01621F68BB0CBB2342E3FC1D61E24E2FCE8B0F7AED2C103D6CCFFC94C50" +
					"487955D4F5B8A74842914A3F04D6BF7C7BB3FA99106A322264EAD3730677902722F4B2ED" +
					"17A44CA8C5CABFF2765A26B7CAEE7E2D4717B2E4E8125CDD48EDA9D86F308323317B36AA" +
					"950203010001";

	/** Directory containing Abeona and its parameter files. */
	private File abeonaDirectory;

	/** Abeona's license if found. */
	private License abeonaLicense;

	/** The databases manager. */
	private Database database;
	
	/** The licenses manager. */
	private LicenseGenerator licenseGenerator;


	/** Load the license found in the Abeona directory, if any, and create the managers. */
	private Abeona() {
		String homeDirectory = System.getProperty("user.home");
		homeDirectory = homeDirectory.replace('\\', '/');
		if (!homeDirectory.endsWith("/")) {
			homeDirectory += "/";
		}
		String abeonaDirectoryName = homeDirectory + "abeona";
		File file = new File(abeonaDirectoryName);
		if (!file.exists()) {
			file.mkdir();
		}
		abeonaDirectory = file;
		String licenseFileName = new File(abeonaDirectoryName, "abeona.license").getAbsolutePath();
		InputStream is = getInputStream(licenseFileName);
		if (is != null) {
			License license = new License();
			try {
				license.load(is, PK);
				this.abeonaLicense = license;
			}
			catch (LicenseException e) {
				throw new RuntimeException(e);
			}
		}
		this.database = new Database(this);
		this.licenseGenerator = new LicenseGenerator(this);
	}

	/**
	 * @return the directory containing Abeona and its parameter files.
	 */
	public File getAbeonaDirectory() {
		return this.abeonaDirectory;
	}

	/**
	 * @return the system's serial number if there is any ; or {@link Abeona#UNLICENSED} otherwise.
	 */
	final String getSerial() {
		if (abeonaLicense != null) {
			try {
				return abeonaLicense.getProperty("Abeona.Serial.Number");
			}
			catch (LicenseException e) {
				return UNLICENSED;
			}
		}
		return UNLICENSED;
	}

	/**
	 * @return the system's owner if there is any ; or {@link Abeona#UNLICENSED} otherwise.
	 */
	final String getOwner() {
		if (abeonaLicense != null) {
			try {
				return abeonaLicense.getProperty("Abeona.Owner");
			}
			catch (LicenseException e) {
				return UNLICENSED;
			}
		}
		return UNLICENSED;
	}

	/**
	 * @return the licenses manager.
	 */
	public LicenseGenerator getLicenseGenerator() {
		return this.licenseGenerator;
	}

	/**
	 * @return the databases instances manager.
	 */
	public Database getDatabase() {
		return this.database;
	}

	/**
	 * Open a stream on the desired resource.
	 * 
	 * @param fileName
	 *            name of the resource.
	 * @return a new input stream on the resource.
	 */
	public static InputStream getInputStream(String fileName) {
		InputStream is = null;
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			try {
				is = new FileInputStream(file);
			}
			catch (FileNotFoundException e) {
			}
		}
		if (is == null) {
			is = Abeona.class.getResourceAsStream(fileName);
			if (is == null) {
				String alternativeName = null;
				if (fileName.startsWith("/")) {
					alternativeName = fileName.substring(1);
				}
				else {
					alternativeName = "/" + fileName;
				}
				is = Abeona.class.getResourceAsStream(alternativeName);
			}
		}
		return is;
	}

	/**
	 * Open a stream on the desired file for writing.
	 * 
	 * @param fileName
	 *            name of the file.
	 * @return a new output stream on the file.
	 */
	public static OutputStream getOutputStream(String fileName) {
		OutputStream os = null;
		File file = new File(fileName);
		if (file.exists()) {
			if (file.isFile()) {
				try {
					os = new FileOutputStream(file);
				}
				catch (FileNotFoundException e) {
				}
			}
		}
		else {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				if (parent.mkdirs()) {
					try {
						os = new FileOutputStream(file);
					}
					catch (FileNotFoundException e) {
					}
				}
			}
			else {
				try {
					os = new FileOutputStream(file);
				}
				catch (FileNotFoundException e) {
				}
			}
		}
		return os;
	}

	/**
	 * Calculate a MD5 signature.
	 * 
	 * @param data
	 *            data to sign.
	 * @return the signature.
	 */
	public static byte[] computeSignature(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, data.length);
			return md.digest();
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot compute MD5 signature", e);
		}
	}

	/**
	 * Obtain an RSA public key from a hexadecimal String representation of its bytes.
	 * 
	 * @param data
	 *            key data in hexadecimal format.
	 * @return the key as an object.
	 */
	public static RSAPublicKey buildPublicKey(String data) {
		try {
			byte[] bytes = toBytes(data);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(bytes);
			return (RSAPublicKey) keyFactory.generatePublic(pubSpec);
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot create RSA public key from " + data, e);
		}
	}

	/**
	 * Obtain an RSA private key from a hexadecimal String representation of its bytes.
	 * 
	 * @param data
	 *            key data in hexadecimal format.
	 * @return the key as an object.
	 */
	public static RSAPrivateKey buildPrivateKey(String data) {
		byte[] bytes = toBytes(data);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(bytes);
			return (RSAPrivateKey) keyFactory.generatePrivate(privSpec);
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot create RSA private key from " + data, e);
		}
	}

	/**
	 * Encrypt using a RSA key (public or private key).
	 * 
	 * @param data
	 *            bytes to encrypt.
	 * @param key
	 *            RSA key (public or private key).
	 * @return the encrypt of the bytes using the key.
	 */
	public static byte[] encrypt(byte[] data, Key key) {
		try {
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, key);
			return rsaCipher.doFinal(data);
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot encrypt, RSA error", e);
		}
	}

	/**
	 * Decrypt using a RSA key (public or private key).
	 * 
	 * @param data
	 *            bytes to decrypt.
	 * @param key
	 *            RSA key (public or private key).
	 * @return the decrypted bytes.
	 */
	public static byte[] decrypt(byte[] data, Key key) {
		try {
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, key);
			return rsaCipher.doFinal(data);
		}
		catch (Exception e) {
			try {
				// Fall back to the provider's default RSA transformation
				Cipher rsaCipher = Cipher.getInstance("RSA");
				rsaCipher.init(Cipher.DECRYPT_MODE, key);
				return rsaCipher.doFinal(data);
			}
			catch (Exception f) {
				throw new RuntimeException("Cannot decrypt, RSA error", f);
			}
		}
	}

	/**
	 * Create a String containing in hexadecimal the provided bytes.
	 * 
	 * @param array
	 *            bytes to convert to String.
	 * @return the hexadecimal String representation of the bytes.
	 */
	public static String toString(byte[] array) {
		StringBuilder hex = new StringBuilder();
		bytesToHex(array, hex);
		return hex.toString();
	}

	/**
	 * Convert bytes to a hexadecimal String.
	 * 
	 * @param array
	 *            bytes to convert to hexadecimal String.
	 * @param hex
	 *            {@link StringBuilder} in which to place the hexadecimal String.
	 */
	private static void bytesToHex(byte[] array, StringBuilder hex) {
		for (int i = 0; i < array.length; i++) {
			int value = array[i];
			byteToHex(value, hex);
		}
	}

	/**
	 * Convert a byte in hexadecimal (2 characters).
	 * 
	 * @param value
	 *            the value of the byte.
	 * @param hex
	 *            {@link StringBuilder} in which to place the hexadecimal String.
	 */
	private static void byteToHex(int value, StringBuilder hex) {
		nibbleToHex(value >> 4, hex);
		nibbleToHex(value, hex);
	}

	/**
	 * Convert a nibble (4 bits) to a hexadecimal character.
	 * 
	 * @param value
	 *            value of the nibble. Only its four least significant bits are used.
	 * @param sb
	 *            {@link StringBuilder} in which to place the hexadecimal digit.
	 */
	private static void nibbleToHex(int value, StringBuilder sb) {
		value = value & 0x0F;
		if (value < 10) {
			value += '0';
		}
		else {
			value += 'A' - 10;
		}
		sb.append((char) value);
	}

	/**
	 * Create bytes from a hexadecimal String.
	 * 
	 * @param hexadecimalString
	 *            hexadecimal String to convert.
	 * @return the bytes represented by the String.
	 */
	public static byte[] toBytes(String hexadecimalString) {
		int len = hexadecimalString.length();
		byte[] array = new byte[len / 2];
		int outIndex = 0;
		for (int i = 0; i < len;) {
			char c = hexadecimalString.charAt(i);
			int hi = hexToNibble(c, true);
			c = hexadecimalString.charAt(i + 1);
			int lo = hexToNibble(c, false);
			int b = hi | lo;
			array[outIndex] = (byte) b;
			i += 2;
			outIndex++;
		}
		return array;
	}

	/**
	 * Convert a hexadecimal digit to a nibble.
	 * 
	 * @param c
	 *            hexadecimal digit to convert.
	 * @param upper
	 *            <tt>true</tt> if the character is to be included in the 4 most significant bits.
	 * @return representation of the hexadecimal digit in a byte.
	 */
	private static int hexToNibble(char c, boolean upper) {
		int nibble = 0;
		switch (c) {
			case '0':
				break;
			case '1':
				nibble = 1;
				break;
			case '2':
				nibble = 2;
				break;
			case '3':
				nibble = 3;
				break;
			case '4':
				nibble = 4;
				break;
			case '5':
				nibble = 5;
				break;
			case '6':
				nibble = 6;
				break;
			case '7':
				nibble = 7;
				break;
			case '8':
				nibble = 8;
				break;
			case '9':
				nibble = 9;
				break;
			case 'A':
			case 'a':
				nibble = 10;
				break;
			case 'B':
			case 'b':
				nibble = 11;
				break;
			case 'C':
			case 'c':
				nibble = 12;
				break;
			case 'D':
			case 'd':
				nibble = 13;
				break;
			case 'E':
			case 'e':
				nibble = 14;
				break;
			case 'F':
			case 'f':
				nibble = 15;
				break;
			default:
				throw new RuntimeException("Invalid hexadecimal character '" + c + "'");
		}
		if (upper) {
			nibble = (nibble << 4) & 0xF0;
		}
		return nibble;
	}

	/**
	 * Start Abeona.
	 * 
	 * @param arg
	 *            execution arguments.
	 */
	public static void main(String[] arg) {
		Abeona abeona = new Abeona();
		String className = "eu.elnovel.abeona.Gui";
		if ((arg != null) && (arg.length > 0)) {
			className = arg[0];
		}
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> constructor = clazz.getDeclaredConstructor(Abeona.class);
			constructor.setAccessible(true);
			constructor.newInstance(abeona);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
