/*
 * Purchase outcomes; the billing helpers send each one to Unity as its name() string.
 */
package com.cydevan.beacon.billing;

public enum PurchaseStatus {
    SUCCEEDED,
    FAILED,
    CANCELLED,
    RESTORED
}
