// Stand-in for the app store's billing service, which can't be had here. It answers unpaid: setup
// succeeds, the inventory holds no purchase and a purchase flow ends as a failure. Only a test's own
// call to recordPurchase makes a purchase known to it.
package com.teltetro.audoman.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static final Map<String, Purchase> purchases = new HashMap<>();

    public BillingHelper(Context context, String key) {
    }

    // For tests only: the store then reports this purchase as made.
    public static void recordPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public static void clearPurchases() {
        purchases.clear();
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
    }

    public void queryInventory(boolean querySkuDetails, InventoryListener listener) {
        listener.onInventoryLoaded(new BillingResult(BillingResult.OK, "Inventory loaded"), new Inventory(new HashMap<>(purchases)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        Purchase purchase = purchases.get(sku);
        if (purchase == null) listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User cancelled"), null);
        else listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase successful"), purchase);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
