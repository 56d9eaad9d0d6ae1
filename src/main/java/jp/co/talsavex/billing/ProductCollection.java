package jp.co.talsavex.billing;

/**
 * All products with store details, as sent to Unity after set-up.
 */
public class ProductCollection {
    public Product[] all;
}
