package eu.elnovel.abeona;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Used to generate license, which can be distributed with software.
 * </p>
 */
public final class LicenseGenerator {
    /**
     * Holds reference to parent instance of {@link Abeona} class.
     */
    private Abeona abeona;
    
    /**
     * Constructor, only called by {@link Abeona}.
     *
     * @param abeona parent object of this new instance.
     */
    LicenseGenerator(Abeona abeona) {
        if (abeona == null) {
            throw new RuntimeException("Given argument 'abeona' cannot be null.");
        }
        this.abeona = abeona;
    }
    
    /**
     * Generates license file for given product from given properties.
     *
     * @param properties properties, which are used to generate license file.
     *           They are <i>given by reference</i>, when method is finished,
     *           they contain three properties: <pre>
     * Abeona.Serial.Number=SYSTEM-SERIAL-NUMBER
     * Abeona.Signature=BASE-64-SIGNATURE
     * Abeona.Owner=owner of database
     * &lt;given--properties&gt;
     * </pre>.
     *
     * @param product the product, for which license file will be generated.
     * <br><strong>Note:</strong> private key of this product will be used to
     * compute signature.
     *
     * @return output properties to save as license file.
     *          {@link Properties#store(java.io.OutputStream, java.lang.String)} method
     *          can be used to do it.
     *
     * @throws LicenseException is thrown when problems occured.
     */
    public Properties generate(Properties properties, Product product)
    throws LicenseException {
        checkArgument(properties, "properties");
        checkArgument(product, "product");
        
        final String privateKey = product.getPrivateKey();
        if (privateKey == null) {
            throw new LicenseException("Private key of product " +
                    product.getName() + " cannot be null.");
        }
        
        final String serial = abeona.getSerial();
        properties.setProperty("Abeona.Serial.Number", serial);
        
        final String owner = abeona.getOwner();
        properties.setProperty("Abeona.Owner", owner);
        
        properties.remove("Abeona.Signature");
        
        // compute signature of output properties:
        
        try {
            final byte[] md5 = computeSignature(properties);
            final RSAPrivateKey rsaKey = Abeona.buildPrivateKey(privateKey);
            final byte[] encodedArray = Abeona.encrypt(md5, rsaKey);
            final String signature = Abeona.toString(encodedArray);
            
            properties.setProperty("Abeona.Signature", signature);
        } catch(Throwable t) {
            throw new LicenseException("Cannot compute signature", t);
        }
        return properties;
    }
    
    /**
     * Generates new license file from given properties, which are loaded from
     * given input stream.
     *
     * @param input input stream, from which properties are loaded
     * (called by method {@link Properties#load(java.io.InputStream)}).
     *
     * @param product product, which will be used to generate signature.
     * <br><strong>Note:</strong> private key of this product will be used to
     * compute signature.
     *
     * @return output properties, which can be directly saved
     * (with Properties.store method).
     *
     * @throws LicenseException is thrown when problems occured.
     *
     * @see #generate(java.util.Properties, eu.elnovel.abeona.Product) 
     */
    public Properties generate(InputStream input, Product product)
    throws LicenseException {
        checkArgument(input, "input");
        checkArgument(product, "product");
        
        Properties properties = new Properties();
        try {
            properties.load(input);
        } catch(IOException ioe) {
            throw new LicenseException(
                    "Exception thrown while loading properies from input stream",
                    ioe);
        }
        
        return generate(properties, product);
    }
    
    /**
     * Generates new license file from attributes and values given in form of
     * text to be stored in license properties.
     *
     * @param text string (ISO-8859-1), containing text to be stored in
     * properties of license file.
     *
     * @param product product record, which contains private key, on which
     * our license file will be generated.
     *
     * @return generated license file (with signature).
     *
     * @throws LicenseException is thrown when problems occured.
     */
    public Properties generate(String text, Product product)
    throws LicenseException {
        checkArgument(text, "text");
        checkArgument(product, "product");
        
        byte[] array = null;
        try {
            array = text.getBytes("ISO-8859-1");
        } catch (Throwable t) {
            t.printStackTrace();
            throw new LicenseException("Cannot convert given String " +
                    "to byte array", t);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        
        return generate(bais, product);
    }
    
    /**
     * Generates new license file from given list of attribute-value pairs,
     * to be stored in license properties.
     *
     * @param lines list of lines, each containing one attribute-value pair
     * (used to fulfill to-be-generated-properties). For example:
     * <pre>
     * Client=Client name
     * MainWebPage=http://www.client.example
     * </pre>
     * becomes
     * <pre>
     * Client=Client name
     * MainWebPage=http://www.client.example
     * Abeona.Serial.Number=SYSTEM-SERIAL-NUMBER
     * Abeona.Owner=owner of database
     * Abeona.Signature=BASE64-signature
     * </pre>
     * 
     * @param product product, which will be used to generate signature.
     * <br><strong>Note:</strong> private key of this product will be used to
     * compute signature.
     *
     * @return output properties, which can be directly saved
     * (with Properties.store method).
     *
     * @throws LicenseException is thrown when problems occured.
     */
    public Properties generate(List<String> lines, Product product)
    throws LicenseException {
        checkArgument(lines, "lines");
        checkArgument(product, "product");
        
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line);
            sb.append("\r\n");
        }
        return generate(sb.toString(), product);
    }
    
    /**
     * Generates new license file from given list of attribute-value pairs,
     * to be stored in license properties.
     *
     * @param lines list of lines, each containing one attribute-value pair
     * (used to fulfill to-be-generated-properties). For example:
     * <pre>
     * Client=Client name
     * MainWebPage=http://www.client.example
     * </pre>
     * becomes
     * <pre>
     * Client=Client name
     * MainWebPage=http://www.client.example
     * Abeona.Serial.Number=SYSTEM-SERIAL-NUMBER
     * Abeona.Owner=owner of database
     * Abeona.Signature=BASE64-signature
     * </pre>
     * 
     * @param product product, which will be used to generate signature.
     * <br><strong>Note:</strong> private key of this product will be used to
     * compute signature.
     *
     * @return output properties, which can be directly saved
     * (with Properties.store method).
     *
     * @throws LicenseException is thrown when problems occured.
     */
    public Properties generate(String[] lines, Product product)
    throws LicenseException {
        checkArgument(lines, "lines");
        checkArgument(product, "product");
        
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line);
            sb.append("\r\n");
        }
        return generate(sb.toString(), product);
    }
    
    /**
     * Tests given argument for 'not-nullity'.
     */
    private void checkArgument(Object value, String name)
    throws LicenseException {
        if (value == null) {
            throw new LicenseException("Given argument '" + name + "' cannot be null");
        }
    }
    
    /**
     * Computes signature, which is MD5 hash value of given properties
     * sorted by names. Existing value for property <code>Abeona.Signature</code>
     * is ignored, it is not added to list of considered lines.
     * <p>
     * Example of computed "pattern":
     * <pre>
     * Abeona.Serial.Number=XX-XX
     * Abeona.User=owner
     * Client=client
     * License=Abeona
     * </pre>
     * Note that property value for <code>Abeona.Signature</code> in
     * <code>properties</code> is ignored.
     * </p>
     *
     * @param properties properties, on which the signature will be computed.
     * @return signature of given properties, Byte array right after MD5 hash.
     */
    static byte[] computeSignature(Properties properties) {
        List<String> names = new ArrayList<>();
        for (Object o : properties.keySet()) {
            String name = (String) o;
            if (!"Abeona.Signature".equals(name)) {
                names.add(name);
            }
        }
        
        Collections.sort(names);
        
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = properties.getProperty(name);
            
            sb.append(name);
            sb.append("=");
            sb.append(value);
            sb.append("\n");
        }
        final String pattern = sb.toString();
        
        byte[] md5hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(pattern.getBytes("iso-8859-1"), 0,
                    pattern.length());
            md5hash = md.digest();
        } catch (Exception e) {
            throw new RuntimeException("Cannot compute MD5 hash", e);
        }
        
        return md5hash;
    }
    
    /**
     * Stores given properties as license file.
     *
     * @param properties properties, which are to be stored.
     * @param product product, which license is being stored.
     * @param fileName full path to file, to which license is being stored.
     * @throws java.io.IOException when the file cannot be created or written
     */
    public void storeLicense(Properties properties, Product product, String fileName)
    throws IOException {
        final OutputStream os = Abeona.getOutputStream(fileName);
        if (os == null) {
            throw new IOException("Cannot create file " + fileName);
        }
        
        final String name = product.getName();
        try {
            properties.store(os, name +
                    " license file, protected by Abeona signature system, (C) Exemplar 2009");
        } finally {
            try { os.close(); } catch (Exception e) {}
        }
    }
}
