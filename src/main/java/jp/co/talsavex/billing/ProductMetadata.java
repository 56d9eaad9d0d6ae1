package jp.co.talsavex.billing;

/**
 * A product's details from the store: price text, title, description, currency and price in micros.
 */
public class ProductMetadata {
    public String price;
    public String title;
    public String description;
    public String priceCurrencyCode;
    public long priceAmountMicros;

    public ProductMetadata(String price, String title, String description, String priceCurrencyCode, long priceAmountMicros) {
        this.price = price;
        this.title = title;
        this.description = description;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }
}
