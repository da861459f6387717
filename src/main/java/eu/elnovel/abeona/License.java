package eu.elnovel.abeona;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Represents PKI License data.
 */
public final class License {
	
	/**
	 * Signature key name used in properties loaded from the license file
	 */
    public static final String SIGNATURE = "Abeona.Signature";
    
	/**
	 * Serial number name used in properties loaded from the license file
	 */    
    public static final String SERIAL_NUMBER = "Abeona.Serial.Number";
    
	/**
	 * Owner key name used in properties loaded from the license file
	 */     
    public static final String OWNER = "Abeona.Owner";

	/**
	 * Application name key name used in client request property
	 */     
    static final String APPLICATION = "Abeona.Application";

	/**
	 * User name key name used in client request property
	 */     
    static final String USER = "Abeona.User";
    
    private Properties properties = new Properties();

    /**
     * Loads the input stream with given Base64 encoded public KEY
     * and validates of the signature.<br>
     * When validation fails or it is not possible to load the file
     * then the license is invalid (empty<br>After won call to the method <i>isValid<i> returns false)
     * 
     * @param inputStream the given input stream to be read.
     * @param publicKey the given public KEY in Base64 encoding
     * @throws LicenseException when loading from the given input stream
     * is impossible or signature is not valid or given <i>inputStream</i> is null.
     */
    public void load(InputStream inputStream, String publicKey) throws LicenseException {
        properties = null;
        if (inputStream == null) {
            throw new LicenseException("Given inputStream cannot be null");
        }
        Properties p = new Properties();
        try {
        	p.load(inputStream);
        }
        catch (IOException ioe) {
            throw new LicenseException("Cannot load properties from given InputStream", ioe);
        }
        load(p, publicKey);
    }

    /**
     * Loads the Java Properties object with given Base64 encoded public KEY
     * and validation of the signature.<br>
     * The properties are accepted only when the signature is valid.
     *         
     * @param properties the Properties object to load.
     * @param publicKey the given public KEY in Base64 encoding
     * @throws LicenseException in case of security violation.
     */
    public void load(Properties properties, String publicKey) throws LicenseException {
        this.properties = null;
        if (publicKey == null) {
            throw new LicenseException("Given publicKey cannot be null");
        }
        String encodedSignature = properties.getProperty(SIGNATURE);
        if (encodedSignature == null) {
            throw new LicenseException("Loaded properties are not signed (no property " + SIGNATURE + " found)");
        }
        String decodedSignatureString = null;
        String md5String = null;
        try {
            byte[] encodedSignatureArray = Abeona.toBytes(encodedSignature);
            RSAPublicKey key = Abeona.buildPublicKey(publicKey);
            byte[] decodedSignatureArray = Abeona.decrypt(encodedSignatureArray, key);
            decodedSignatureString = Abeona.toString(decodedSignatureArray);
            byte[] md5Array = LicenseGenerator.computeSignature(properties);
            md5String = Abeona.toString(md5Array);
        }
        catch (RuntimeException re) {
            throw new LicenseException(re.getMessage(), re);
        }
        if (! md5String.equals(decodedSignatureString)) {
            throw new LicenseException("License signature violation");
        }
        this.properties = properties;
    }

    /**
     * Loads the Java Properties object from the Server according to
     * given <i>serverHost</i>, <i>serverPort</i> and <i>applicationName</i> with given 
     * Base64 encoded public KEY and validation of the signature.<br>
     * When validation fails then the license is invalid 
     * (empty, after won call to the method <i>isValid<i> returns false)
     * 
     * @param serverHost the Abeona server host name or IP address.
     * @param serverPort the port number.
     * @param applicationName application that want obtain license.
     * @param publicKey the given public KEY in Base64 encoding
     * @throws LicenseException when loading from the server is impossible or signature is not valid.
     */
    public void load(
            final String serverHost, final String serverPort,
            final String applicationName, final String publicKey) throws LicenseException {
    	
        this.properties = null;
        String connectionString = "http://" + serverHost + ":" + serverPort;
        HttpURLConnection conn = null;
        byte[] array = null;
        try {
            URL url = new URL(connectionString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Content-Type", "application/abeona");
            conn.addRequestProperty("Content-Length", "0");
            conn.addRequestProperty(APPLICATION, applicationName);
            conn.addRequestProperty(USER, getUserName());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                  throw new LicenseException("Cannot connect to license server: " 
                        + connectionString + ", response code = " + responseCode);
            }
            InputStream input = conn.getInputStream();
            int available = Integer.parseInt(conn.getHeaderField("Content-Length"));
            array = new byte[available];
            int pos = 0;
            while (true) {
                int c = input.read();
                if (c == -1) {
                    break;
                }
                array[pos] = (byte) c;
                pos++;
            }
        }
        catch (IOException ioe) {
            throw new LicenseException("Cannot connect to server: " + connectionString, ioe);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(array);
        if (publicKey == null) {
            this.properties = new Properties();
            try {
                properties.load(stream);
            }
            catch (IOException ioe) {
                throw new LicenseException("Cannot fill properties from server data", ioe);
            }
        }
        else {
            load(stream, publicKey);
        }
    }

	/**
	 * Checks whether the license is valid.
	 *         
	 * @return true if license is Valid
	 */
    public boolean isValid() {
        if (properties != null) {
            return true;
        }
        return false;
    }
    
    private void checkValidity() throws LicenseException {
        if (! isValid()) {
            throw new LicenseException("Invalid license");
        }
    }

	/**
	 * Obtain property by the key.
	 *         
	 * @return string value of the property
	 */
    public String getProperty(String name) throws LicenseException {
        checkValidity();
        return properties.getProperty(name);
    }

	/**
	 * Obtain property value or default given value.
	 *         
	 * @return string value of the property or given default value
	 */
    public String getProperty(String name, String defaultValue) throws LicenseException {
        checkValidity();
        return properties.getProperty(name, defaultValue);
    }

	/**
	 * Obtain list of all property names.
	 *                
	 * @return list of names
	 */
    public List<String> getPropertyNames() throws LicenseException {
        checkValidity();
        List<String> result = new ArrayList<String>();
        for (Enumeration<?> enumeration = properties.propertyNames(); enumeration.hasMoreElements(); ) {
            String name = (String) enumeration.nextElement();
            result.add(name);
        }
        return result;
    }

	/**
	 * Obtain the current user name from the java property.
	 *                
	 * @return user name as retrieved from the java property
	 */
    public static String getUserName() {
        return System.getProperty("user.name");
    }
    
	/**
	 * Obtain the first network interface MAC address.
	 *                
	 * @return MAC address of the first network interface
	 */
    public static String getMacAddress() {
    	String mac = getJavaMacAddress();
        if (mac == null) {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.startsWith("windows")) {
                mac = getWindowsMacAddress();
            }
            else if (os.startsWith("linux")) {
                mac = getLinuxMacAddress();
            }
            if (mac == null) {
                throw new RuntimeException(  
                        "Cannot obtain MAC address in operating system: " +  os
                        + " and java " + System.getProperty("java.version"));
            }
        }
        // normalize
        mac = normalize(mac);
        return mac;
    }
    
	/**
	 * Normalize given text in such a way that it leaves only 0-9 and A-F
	 * digits and letters.
	 *                
	 * @param text orignal text
	 * @return normalized value containing only 0-9 and A-F characters
	 */
    private static String normalize(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
            else if (c >= 'A' && c <= 'F') {
                sb.append(c);
            }
            else if (c >= 'a' && c <= 'f') {
            	c = Character.toUpperCase(c);
                sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Obtain the first network interface MAC address using java.
	 *                
	 * @return MAC address of the first network interface
	 */
    private static String getJavaMacAddress() {
        String out = null;
        try {

            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();

            if (ifs != null) {
                 while (ifs.hasMoreElements()) {
                     NetworkInterface iface = ifs.nextElement();
                     byte[] hardware = null;
                     try {
                          Class<?> clazz = iface.getClass();
                          Method method = clazz.getDeclaredMethod("getHardwareAddress", null);
                          if (method == null) {
                              break;
                          }
                          hardware = (byte[]) method.invoke(iface, null);
                     }
                     catch (Throwable t) {
                         break;
                     }
                     if (hardware != null && hardware.length == 6 && hardware[1] != (byte) 0xff) {
                         out = Abeona.toString(hardware);
                         break;
                     }
                 }
            }
        }
        catch (Throwable e) {}
        return out;
    }
    
	/**
	 * Obtain the localhost ip address.
	 *                
	 * @return localhost address
	 */
    private static String getLocalHostAddress() {
        String localHost = null;
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
        return localHost;
   }

	/**
	 * Run given command ans return its output as a string.
	 *                
	 * @param command command to be run
	 * @return output from the command
	 */
    private static String runCommand(String command) {
        String result = null;
        InputStream stdoutStream = null;
        try {
            Process p = Runtime.getRuntime().exec(command);
            stdoutStream = new BufferedInputStream(p.getInputStream());
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int c = stdoutStream.read();
                if (c == -1) {
                    break;
                }
                buffer.append((char) c);
            }
            result = buffer.toString();
         }
         catch (Throwable e) {
             return null;
         }
         finally {
             if (stdoutStream != null) {
                 try {
                     stdoutStream.close();
                 } catch (Throwable e) {}
             }
         }
         return result;
    }

	/**
	 * Obtain in Windows the MAC address of the network interface
	 * carrying the local host address.
	 *                
	 * @return MAC address of that network interface
	 */
    private static String getWindowsMacAddress() {
        String ipConfigResponse = runCommand("ipconfig /all");
        if (ipConfigResponse == null) {
            return null;
        }
        String localHost = getLocalHostAddress();
        if (localHost == null) {
        	return null;
        }
        String lastMacAddressCandidate = null;
        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            boolean containsLocalHost = line.indexOf(localHost) >= 0;
            if (containsLocalHost && lastMacAddressCandidate != null) {
                return lastMacAddressCandidate;
            }
            int colon = line.indexOf(":");
            if (colon <= 0) {
                continue;
            }
            String candidate = line.substring(colon + 1).trim();
            if (candidate.length() != 17) {
                continue;
            }
            lastMacAddressCandidate = candidate;
        }
        return null;
    }

	/**
	 * Obtain in Linux the MAC address of the network interface
	 * carrying the local host address.
	 *                
	 * @return MAC address of that network interface
	 */
    private static String getLinuxMacAddress() {
        String ipConfigResponse = runCommand("ifconfig");
        if (ipConfigResponse == null) {
            return null;
        }
        String localHost = getLocalHostAddress();
        if (localHost == null) {
        	return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n");
        String lastMacAddress = null;
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            boolean containsLocalHost = line.indexOf(localHost) >= 0;
            if (containsLocalHost && lastMacAddress != null) {
                return lastMacAddress;
            }
            int macAddressPosition = line.indexOf("HWaddr");
            if (macAddressPosition <= 0) {
                continue;
            }
            String macAddressCandidate = line.substring(macAddressPosition + 6).trim();
            if (macAddressCandidate.length() == 17) {
                lastMacAddress = macAddressCandidate;
            }
        }
        return null;
    }
}
