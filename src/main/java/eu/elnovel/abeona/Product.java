package eu.elnovel.abeona;

import java.io.Serializable;

/**
 * Product is represented as object in database. This class stores general
 * product informations.
 * <p>
 * Products are stored in database.
 * </p>
 */
public final class Product
    implements Serializable
{
    /**
     * Record serial UID.
     */
    static final long serialVersionUID = 7110175216435025451L;

    /**
     * Unique numeric identifier of product.
     * Once assigned product id cannot be changed.
     */
    private Integer id;

    /**
     * Creation time.
     */
    private long created;

    /**
     * Last modification time.
     */
    private long modified;

    /**
     * Name of product.
     */
    private String name;

    /**
     * Public key used to check signature of license.
     */
    private String publicKey;

    /**
     * Private key used to compute signature of license.
     */
    private String privateKey;

    /**
     * License template, including default values for main fields.
     */
    private String licenseTemplate;

    /**
     * Creates new blank product.
     */
    public Product() {
    }

    /**
     * Creates new product as a copy of given product.
     * @param product existing product to be copied.
     */
    public Product(Product product) {
        this.id = product.id;
        this.created = product.created;
        this.modified = product.modified;
        this.name = product.name;
        this.publicKey = product.publicKey;
        this.privateKey = product.privateKey;
        this.licenseTemplate = product.licenseTemplate;
    }

    /**
     * Returns assigned identifier.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Assigns an id, once.
     * @param id id to be assigned
     */
    void setId(Integer id) {
        if (id == null) {
            throw new RuntimeException("Given argument 'id' cannot be null");
        }
        
        if ((this.id != null) && (!this.id.equals(id))) {
            throw new RuntimeException("Cannot change assigned id of record");
        }
        this.id = id;
    }

    /**
     * Returns creation date and time.
     *
     * @see #getModified()
     */
    public long getCreated() {
        return created;
    }

    /**
     * Assigns creation time to product.
     *
     * @param created creation time
     */
    void setCreated(long created) {
        this.created = created;
    }

    /**
     * Returns last modification date and time.
     *
     * @see #getCreated()
     */
    public long getModified() {
        return modified;
    }

    /**
     * Assigns modification time to product.
     *
     * @param modified modification time
     */
    void setModified(long modified) {
        this.modified = modified;
    }

    /**
     * Returns name of stored record.
     * @return name of record
     */
    public String getName() {
        return name;
    }

    /**
     * Assigns given name to stored record.
     * @param name name of record that is being stored.
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * Returns public key value.
     *
     * @return value of public key
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Assigns given text to public key attribute. Once value is assigned
     * to public key, it can be retrieved with
     * {@link #getPublicKey()} method.
     *
     * @param publicKey value of public key to assign
     */
    void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Returns private key value.
     * @return private key value.
     */
    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Assigns given text to private key.
     *
     * @param privateKey text value (private key) to be assigned
     */
    void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Returns license template for this product.
     * @return license template for this product.
     */
    public String getLicenseTemplate() {
        return licenseTemplate;
    }

    /**
     * Assigns new license template to this product.
     * @param licenseTemplate new template to assign.
     */
    void setLicenseTemplate(String licenseTemplate) {
        this.licenseTemplate = licenseTemplate;
    }

    /**
     * Checks if this record contains valid non-null values.
     *
     * @throws RuntimeException when attributes are invalid.
     */
    void check() {
        if (getName() == null) {
            throw new RuntimeException("Name of product cannot be empty");
        }
        if (publicKey == null) {
            throw new RuntimeException("Public key of product cannot be null");
        }
        if (privateKey == null) {
            throw new RuntimeException("Private key of product cannot be null");
        }
    }

    /**
     * Returns product name or default object <code>toString</code> result.
     * @return product name or default object <code>toString</code> result,
     * if name is currently undefined (<code>null</code>).
     */
    @Override
    public String toString() {
        if (getName() == null) {
            return super.toString();
        } else {
            return getName();
        }
    }
}
