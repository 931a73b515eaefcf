package com.telsalio.billing.iaplibrary;

/**
 * The game's purchase callback, implemented in C# through AndroidJavaProxy and handed to
 * IAPCall.initBill.
 */
public interface PurchaseCallback {
}
