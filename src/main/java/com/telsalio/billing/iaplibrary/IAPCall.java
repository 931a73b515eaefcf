/*
 * Runs the in-app purchase of one item through IabHelper as an Activity. Either initBill overload
 * stores the SKU, key and consumable flag, then starts the helper's asynchronous setup. A
 * successful setup queries the inventory through consumeItem to restore or consume an earlier
 * purchase, and a delayed runnable launches the purchase flow one second later. Purchase results
 * reach mPurchaseFinishedListener through onActivityResult, and consumable items then go on to
 * mConsumeFinishedListener. The shared isFirstTime flag keeps failures quiet during the setup-time
 * restore and lets them be reported once the purchase flow starts.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.telsalio.billing.iaplibrary.util.IabHelper;
import com.telsalio.billing.iaplibrary.util.IabResult;
import com.telsalio.billing.iaplibrary.util.Inventory;
import com.telsalio.billing.iaplibrary.util.Purchase;

public class IAPCall extends Activity {

    // Debug tag, for logging
    final String TAG = "unity";

    // The helper object
    IabHelper mHelper;

    // Whether the item is owned
    boolean mIsPremiumPaidModules = false;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Set to this activity in onCreate or to the caller's activity by the second initBill; only
     * used for the error Toast.
     */
    Context context;

    // Item Id For Purchase
    String ITEM_SKU = "android.test.purchased";
    /**
     * Handed to the IabHelper constructor; each initBill replaces it with its argument.
     */
    String base64EncodedPublicKey = "";

    // Flag to identify first time restore or purchase
    boolean isFirstTime = false;

    // Flag to identify consumable or non-consumable item
    boolean isConsumable = false;

    /**
     * Stored by the second initBill; the shown code only logs it, via toString.
     */
    PurchaseCallback purchaseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Starts billing with the field defaults: the default SKU and isConsumable false.
        initBill(ITEM_SKU, "", isConsumable);
    }


    //--> Init Function for Inappbilling with consumable flag
    private void initBill(String SKU, String base64EncodedPublicKey, boolean isConsumable) {
        // Fields are overwritten first because every listener reads ITEM_SKU and isConsumable at
        // callback time, not at launch time.
        ITEM_SKU = SKU;
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        this.isConsumable = isConsumable;

        Log.e(TAG, SKU);
        Log.e(TAG, base64EncodedPublicKey);

        try {
            // Exceptions thrown while building the helper or starting setup are caught below and
            // shown only as a Toast.
            mHelper = new IabHelper(this, this.base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "In-app Billing setup failed: " + result);
                    } else {
                        // Set before the restore query so a failed or empty query at startup does
                        // not reach complain.
                        isFirstTime = true;
                        Log.d(TAG, "In-app Billing is set up OK");

                        // Restore item if it was purchased
                        consumeItem();
                    }
                }
            });
            // Posted right after startSetup, whatever setup's result, so the purchase flow starts
            // 1000 ms later even if setup failed; clearing isFirstTime first makes later purchase
            // failures be reported.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFirstTime = false;
                    mHelper.launchPurchaseFlow(IAPCall.this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
                }
            }, 1000);
        } catch (Exception e) {
            Toast.makeText(context, "Error in IabHelper", Toast.LENGTH_SHORT).show();
        }
    }

    //--> Init Funciton for In-app Billing Purchase call back And Consumable flag added.
    private void initBill(PurchaseCallback purchaseCallback, final Activity activity, final String SKU, final String base64EncodedPublicKey, boolean isConsumable) {

        this.context = activity;
        this.purchaseCallback = purchaseCallback;
        this.ITEM_SKU = SKU;
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        this.isConsumable = isConsumable;

        Log.e(TAG, SKU);
        Log.e(TAG, base64EncodedPublicKey);

        // Called outside the try block, so purchaseCallback must be non-null or this overload
        // throws before setup begins.
        Log.e(TAG, purchaseCallback.toString());

        try {
            mHelper = new IabHelper(activity, this.base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e(TAG, "In-app Billing setup failed: " + result);
                    } else {
                        isFirstTime = true;
                        Log.e(TAG, "In-app Billing is set up OK");

                        // Restore item if it was purchased
                        consumeItem();

                        // Unlike the other overload, the delayed purchase launch is scheduled only
                        // after setup succeeds, one second after the restore query starts.
                        final Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFirstTime = false;
                                mHelper.launchPurchaseFlow(activity, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
                            }
                        }, 1000);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, "Error in IabHelper", Toast.LENGTH_SHORT).show();
        }
    }

    //--> Callback for handling purchase result
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // mHelper is null after onDestroy, so late callbacks stop here.
            if (mHelper == null) return;
            // A failure is reported only after the delayed runnable has cleared isFirstTime.
            if (result.isFailure() && !isFirstTime) {
                complain("Your Purchase Failed. " + result);
                Log.e(TAG, "line no 145 Purchase Failed.");
                return;
            }
            if (purchase != null && !verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                Log.e(TAG, "line no 151 Purchase Failed.");
                return;
            }

            // A consumable purchase of this SKU is marked owned and then consumed; a
            // non-consumable one is only marked owned, and a purchase of another SKU changes
            // nothing.
            if (purchase.getSku().equals(ITEM_SKU) && isConsumable) {
                mIsPremiumPaidModules = true;
                try {
                    // An exception from consumeAsync is caught and passed to complain instead of
                    // ending the callback.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                catch (Exception e) {
                    complain("Error consuming gas. Another async operation in progress.");
                    Log.e("Error", e.toString());
                }

            } else if (purchase.getSku().equals(ITEM_SKU)) {
                // bought full premium for non-Consumeable
                Log.e(TAG, "Purchase Success.");
                mIsPremiumPaidModules = true;
            }
        }
    };


    //--> Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {

        // Receives the inventory queried by consumeItem right after setup.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure() && !isFirstTime) {
                complain("Restore Failed. Try Again..!!" + result);
                Log.e(TAG, "line no 186 Purchase Failed.");

            } else if (inventory != null) {

                if (!isConsumable) {
                    Log.e(TAG, "isPurchased : " + inventory.hasPurchase(ITEM_SKU));
                }

                if (isConsumable) {
                    Purchase gasPurchase = inventory.getPurchase(ITEM_SKU);
                    // Ownership needs a purchase for ITEM_SKU in the inventory and a passing
                    // verifyDeveloperPayload.
                    mIsPremiumPaidModules = (gasPurchase != null && verifyDeveloperPayload(gasPurchase));
                    Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));

                    if (mIsPremiumPaidModules) {
                        try {
                            // Looks up the same purchase again as gasPurchase and consumes it, so
                            // a restored consumable is consumed at startup.
                            mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
                        } catch (Exception e) {
                            complain("Error consuming gas. Another async operation in progress.");
                            Log.e("Error", e.toString());
                        }
                    }

                } else {

                    Purchase gasPurchase = inventory.getPurchase(ITEM_SKU);
                    mIsPremiumPaidModules = (gasPurchase != null && verifyDeveloperPayload(gasPurchase));
                    Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));
                    // During the startup restore isFirstTime is true, so a missing non-consumable
                    // purchase stays silent then.
                    if (!mIsPremiumPaidModules && !isFirstTime) {
                        complain("Your Restore Failed.");
                    }

                }

            }
        }
    };


    /**
     * Only logs whether a non-consumable ITEM_SKU is owned; it sets no state.
     */
    IabHelper.QueryInventoryFinishedListener isPurchased
            = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure() && !isFirstTime) {
                complain("Restore Failed. Try Again..!!" + result);
                Log.e(TAG, "line no 241 Purchase Failed.");
            } else if (inventory != null) {
                if (!isConsumable) {
                    Log.e(TAG, "" + inventory.hasPurchase(ITEM_SKU));
                    Log.e(TAG, "Purchased Already.");
                }
            }
        }
    };


    /**
     * Needs a set-up mHelper; in the shown code it is called from the setup-finished callback.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    // The payload is read but not checked; every purchase is accepted
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;

    }

    /**
     * Only logs the consume result; mIsPremiumPaidModules is left as the purchase listener set it.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                Log.e(TAG, "Purchase Success.");

                Log.d(TAG, "In-app Billing " + result.isSuccess());
            } else {
                Log.d(TAG, "In-app handle error");
                Log.e(TAG, "line no 306 Purchase Failed.");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "on Activity Result called");
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (requestCode == RC_REQUEST) {
            // Only RC_REQUEST results are offered to the helper; when it does not handle one,
            // super receives that result a second time.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.e(TAG, "In side mHelper on Activity Result called");
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // Displays a Message Dialog
    void alert(String message) {
        // The OK button has a null listener, so pressing it just closes the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Logs only and shows nothing to the user; an "Item Already Owned" message is logged as an
     * earlier purchase instead of a failure.
     */
    void complain(String message) {
        Log.e("marbles", "Error. Try Again..!!" + message);
        if (message.contains("Item Already Owned"))
            Log.e(TAG, "Purchased Already.");
        else
            Log.e(TAG, " line no 345 Purchase Failed.");
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is nulled after dispose so that every listener's null check ends late
        // callbacks.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
}
