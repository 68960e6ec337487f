// Stand-in for the app store's purchase record: the item bought and the payload sent with it.
package com.teltetro.audoman.billing;

public class Purchase {

    private final String sku, developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
