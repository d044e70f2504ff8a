package com.cydevan.beacon.billing;

/**
 * Implemented on the Unity side and handed to GooglePlayBillingProvider. Unity's proxy receives
 * strings, so every argument is a string.
 */
public interface GooglePlayBillingListener {
    void onInitialized(String productsJson);

    void onInitializeError(String message);

    void onPurchase(String purchaseJson);

    /**
     * status is the name of a PurchaseStatus constant, such as CANCELLED.
     */
    void onPurchaseFailed(String productId, String status);

    void onRestoreSuccess();

    void onRestoreError();
}
