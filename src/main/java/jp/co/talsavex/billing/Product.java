/*
 * Holds one product as the billing code passes it around: its definition and store metadata, plus
 * transactionID and receipt, which setTransactionInfo sets together once a purchase exists. Public
 * fields let Gson fill it from the set-up JSON, as CloudiaStart does through ProductCollection.
 */
package jp.co.talsavex.billing;

/**
 * A product with its store details and, once bought, its transaction id and receipt.
 */
public class Product {
    public ProductDefinition definition;
    public ProductMetadata metadata;
    public String transactionID;
    /**
     * Boxed Booleans, so these can be null as well as true or false.
     */
    public Boolean availableToPurchase;
    public String receipt;
    public Boolean enabled;

    public Product(ProductDefinition definition, ProductMetadata metadata, String transactionID, Boolean availableToPurchase, String receipt, Boolean enabled) {
        this.definition = definition;
        this.metadata = metadata;
        this.transactionID = transactionID;
        this.availableToPurchase = availableToPurchase;
        this.receipt = receipt;
        this.enabled = enabled;
    }

    public void setTransactionInfo(String transactionID, String receipt) {
        this.transactionID = transactionID;
        this.receipt = receipt;
    }
}
