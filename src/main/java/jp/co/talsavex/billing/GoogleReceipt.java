package jp.co.talsavex.billing;

/**
 * A purchase's receipt: the store's purchase JSON and its signature.
 */
public class GoogleReceipt {
    public String json;
    public String signature;

    public GoogleReceipt(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }
}
