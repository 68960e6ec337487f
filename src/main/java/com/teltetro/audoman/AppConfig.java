/*
 * Hands out the fixed strings used for the remove-ads purchase, its payload, the exit interstitial
 * and billing, one getter per private constant. Nothing is computed or read from elsewhere, so
 * each getter always returns the same value.
 */
package com.teltetro.audoman;

/**
 * The values that the billing and ad services are set up with.
 */
public class AppConfig {

    private static final String REMOVE_ADS_SKU = "remove_ads";
    private static final String PURCHASE_PAYLOAD = "audoman-remove-ads";
    private static final String INTERSTITIAL_UNIT_ID = "audoman-exit-interstitial";
    private static final String BILLING_KEY = "audoman-billing-key";

    public String getRemoveAdsSku() {
        return REMOVE_ADS_SKU;
    }

    public String getPurchasePayload() {
        return PURCHASE_PAYLOAD;
    }

    public String getInterstitialUnitId() {
        return INTERSTITIAL_UNIT_ID;
    }

    public String getBillingKey() {
        return BILLING_KEY;
    }
}
