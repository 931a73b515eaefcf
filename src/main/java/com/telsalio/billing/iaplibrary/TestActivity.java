/*
 * Runs one Google Play in-app billing transaction inside a transparent, full-screen activity and
 * reports the outcome before closing. One second after creation it reads the SKU, key and
 * consumable flag from the launching intent, builds an IabHelper, starts its asynchronous setup
 * and then queries the owned inventory. If a purchase of the SKU is already owned, it is consumed
 * (for consumable items) or reported as a restore. Otherwise the purchase flow is launched, and
 * its result comes back through onActivityResult to the purchase listener. Outcomes end in success
 * or fail, which post a delayed InAppTest call and finish the activity; onDestroy disposes the
 * helper.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.telsalio.billing.iaplibrary.util.IabHelper;
import com.telsalio.billing.iaplibrary.util.IabResult;
import com.telsalio.billing.iaplibrary.util.Inventory;
import com.telsalio.billing.iaplibrary.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class TestActivity extends Activity {

  Activity activity;
  // SKU of the product to buy or restore, replaced by the "item_sku" intent extra
  String ITEM_SKU = "android.test.purchased";
  // (arbitrary) request code for the purchase flow
  static final int RC_REQUEST = 10001;
  IabHelper mHelper;

  /**
   * Replaced by the "base64Key" extra before the helper is built; IabHelper uses it to verify
   * purchase signatures.
   */
  String base64EncodedPublicKey = "";
  // Debug tag, for logging
  final String TAG = "unity";
  /**
   * Set when an accepted purchase of ITEM_SKU is found or just completed; it decides between
   * consuming or restoring and launching the purchase flow.
   */
  boolean mIsPremiumPaidModules = false;

  /**
   * Set true once setup succeeds and cleared when the purchase flow starts. While it is true, a
   * failed result is not treated as a failure by the inventory and purchase listeners.
   */
  boolean isFirstTime = false;
  /**
   * Chooses the consume path over the restore path in both the inventory and purchase listeners.
   */
  boolean isConsumable = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Window features must be requested before any content is added. Together with the full-screen
    // flag and the transparent background, the activity shows no visible UI of its own.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
        .LayoutParams.FLAG_FULLSCREEN);
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    Log.e(TAG, "onCreate called");

    Handler h = new Handler();
    // Billing starts one second after creation. Without an "item_sku" extra nothing runs, and the
    // activity stays open without reporting any outcome.
    h.postDelayed(new Runnable() {
      public void run() {

        if (getIntent() != null && getIntent().hasExtra("item_sku")) {
          ITEM_SKU = getIntent().getStringExtra("item_sku");
          base64EncodedPublicKey = getIntent().getStringExtra("base64Key");
          // Defaults to false, so a missing extra selects the non-consumable (restore) path.
          isConsumable = getIntent().getBooleanExtra("isConsumable", false);
          initBill(ITEM_SKU, base64EncodedPublicKey, isConsumable);
        }
      }
    }, 1000);
  }

  /**
   * Copies its arguments into the fields that every later listener reads, then starts asynchronous
   * setup. An exception thrown while building or starting the helper is only logged, and no
   * success or fail is sent.
   */
  private void initBill(String productId, String key, boolean isConsumable) {

    Log.e(TAG, "initBill called");
    ITEM_SKU = productId;
    base64EncodedPublicKey = key;
    this.isConsumable = isConsumable;

    Log.e(TAG, ITEM_SKU);
    Log.e(TAG, base64EncodedPublicKey);
    try {

      // Create the helper, passing it our context and the public key to verify signatures with
      mHelper = new IabHelper(this, base64EncodedPublicKey);

      // Start setup. This is asynchronous and the specified listener
      // will be called once setup completes.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {

          if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.d(TAG, " initBill In-app Billing setup failed: " + result);
          } else {
            // Hooray, IAB is fully set up!
            isFirstTime = true;
            Log.d(TAG, "consumeItem start In-app Billing is set up OK");
            consumeItem();
          }
        }
      });
    } catch (Exception e) {
      Log.d(TAG, e.toString());
    }
  }

  /**
   * Only starts an asynchronous inventory query; mReceivedInventoryListener decides whether to
   * consume, restore or buy.
   */
  public void consumeItem() {

    mHelper.queryInventoryAsync(mReceivedInventoryListener);
  }

  /**
   * Listener that's called when we finish querying the items and subscriptions we own
   */

  IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        // Example decision: a consumable SKU that is owned is consumed, and one that is not owned
        // is bought. A non-consumable SKU that is owned yields success("restore"). If inventory is
        // null, nothing is reported.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

          // if we were disposed of in the meantime, quit.
          if (mHelper == null) {
            return;
          }

          // Is it a failure?
          if (result.isFailure() && !isFirstTime) {
            complain("Restore Failed. Try Again..!!" + result);
            Log.e(TAG, "line no 117 Purchase Failed.");

            Log.e(TAG, "No payload detailed received for SKU " + ITEM_SKU);
            fail("InventoryListener");
            return;
          }

          if (inventory != null) {

            if (!isConsumable) {
              Log.e(TAG, "isPurchased : " + inventory.hasPurchase(ITEM_SKU));
            }

            if (isConsumable) {

              Purchase pur = inventory.getPurchase(ITEM_SKU);

              Log.d(TAG, "BEFORE " + printPayLoad(pur));

              // Because verifyDeveloperPayload returns true, any non-null purchase of ITEM_SKU
              // makes this true.
              mIsPremiumPaidModules =
                  pur != null && verifyDeveloperPayload(pur);

              Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT "
                  + "PREMIUM"));

              if (!mIsPremiumPaidModules) {
                launchPurchaseFlow();
              } else {

                try {
                  // The outcome arrives in mConsumeFinishedListener, which calls success or fail.
                  // If consumeAsync throws, the error goes only to complain, and no outcome is
                  // sent.
                  mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                      mConsumeFinishedListener);
                } catch (Exception e) {
                  complain("Error consuming gas. Another async operation " +
                      "in" +
                      " progress.");
                  Log.e("Error", e.toString());
                }
              }
            } else {

              Purchase pur = inventory.getPurchase(ITEM_SKU);

              Log.d(TAG, "BEFORE " + printPayLoad(pur));

              mIsPremiumPaidModules =
                  pur != null && verifyDeveloperPayload(pur);

              Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT "
                  + "PREMIUM"));

              Log.d(TAG, "Received purchased detailed is SKU " + ITEM_SKU);
              if (!mIsPremiumPaidModules) {
                launchPurchaseFlow();
              } else {
                Log.d(TAG, "calling success restore " + ITEM_SKU);
                success("restore");
              }
            }
          }
        }
      };

  /**
   * Joins labels and values with no separators, for logging only. A null purchase gives an empty
   * result, so the "BEFORE" and "AFTER" lines still print.
   */
  public String printPayLoad(Purchase pur) {

    String data = "";
    if (pur != null) {
      data = "purchase.getItemType" + pur.getItemType()
          + "purchase.mOrderId" + pur.getOrderId()
          + "purchase.getPackageName" + pur.getPackageName()
          + "purchase.getSku" + pur.getSku()
          + "purchase.getPurchaseTime" + pur.getPurchaseTime()
          + "purchase.getPurchaseState" + pur.getPurchaseState()
          + "purchase.getDeveloperPayload" + pur.getDeveloperPayload()
          + "purchase.getToken" + pur.getToken()
          + "purchase.getOriginalJson" + pur.getOriginalJson()
          + "purchase.getSignature" + pur.getSignature();
    }

    return data;
  }


  /**
   * Waits one second, then clears isFirstTime so that purchase failures are reported. RC_REQUEST
   * lets onActivityResult route the returned result to the helper, which calls
   * mPurchaseFinishedListener.
   */
  public void launchPurchaseFlow() {

    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        isFirstTime = false;

        Log.d(TAG, "start launchPurchaseFlow");
        mHelper.launchPurchaseFlow(TestActivity.this, ITEM_SKU, RC_REQUEST,
            mPurchaseFinishedListener);
      }
    }, 1000);
  }


  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper
      .OnIabPurchaseFinishedListener() {
    // Checks run in order: a disposed helper, then a reported failure, then a rejected payload,
    // and only then the SKU match.
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

      // if we were disposed of in the meantime, quit.
      if (mHelper == null) {
        return;
      }

      if (result.isFailure() && !isFirstTime) {
        complain("Your Purchase Failed. " + result);
        Log.e(TAG, "line no 212 Purchase Failed.");
        Log.d(TAG, "AFTER " + printPayLoad(purchase));
        fail("PurchaseFinishedListener");
        return;
      }

      if (purchase != null && !verifyDeveloperPayload(purchase)) {
        Log.e(TAG, "Error purchasing. Authenticity verification failed.");
        Log.e(TAG, "line no 219 Purchase Failed.");
        Log.d(TAG, "AFTER " + printPayLoad(purchase));
        fail("PurchaseFinishedListener");
        return;
      }

      // For consumables, success is reported as soon as consumption starts.
      // mConsumeFinishedListener then calls success or fail again when the consumption completes.
      if (purchase.getSku().equals(ITEM_SKU) && isConsumable) {

        // consume the purchased item
        mIsPremiumPaidModules = true;
        try {
          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
          Log.d(TAG, "AFTER " + printPayLoad(purchase));
          success("PurchaseFinishedListener");
        } catch (Exception e) {

          complain("Error consuming gas. Another async operation in" +
              " progress.");
          Log.e("Error", e.toString());
        }
      } else if (purchase.getSku().equals(ITEM_SKU)) {
        Log.e(TAG, "Purchase Success.");
        mIsPremiumPaidModules = true;
        Log.d(TAG, "AFTER " + printPayLoad(purchase));
        success("PurchaseFinishedListener");
      }
    }
  };

  // Called when consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper
      .OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {

      // Both branches end the activity through success or fail.
      if (result.isSuccess()) {
        Log.e(TAG, "Consume Purchase Success.");
        Log.e(TAG, "AFTER" + printPayLoad(purchase));
        Log.d(TAG, "In-app Billing " + result.isSuccess());
        success("ConsumeFinishedListener");

      } else {
        // handle error
        Log.d(TAG, "In-app handle error");
        Log.e(TAG, "AFTER" + printPayLoad(purchase));
        Log.e(TAG, "line no 264 Purchase Failed.");
        fail("ConsumeFinishedListener");
      }
    }
  };

  // The developer payload is read but not checked; every purchase is accepted.
  boolean verifyDeveloperPayload(Purchase p) {

    p.getDeveloperPayload();

    return true;
  }


  /**
   * Callback for when the purchase activity returns a result
   */

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.e(TAG, "on Activity Result called");
    // Pass on the activity result to the helper for handling
    if (requestCode == RC_REQUEST && (!mHelper.handleActivityResult(requestCode,
        resultCode, data))) {

      Log.e(TAG, "In side mHelper on Activity Result called");

      // Only results carrying RC_REQUEST are offered to the helper, and super runs only when the
      // helper does not handle them. Results with other request codes are not passed on.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  void alert(String message) {

    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    Log.d(TAG, "Showing alert dialog: " + message);
    bld.create().show();
  }

  /**
   * Only logs and shows no dialog. The message text is checked for "Item Already Owned" to tell an
   * already-owned item apart from other failures.
   */
  void complain(String message) {

    Log.e("marbles", "Error. Try Again..!!" + message);

    if (message.contains("Item Already Owned")) {
      Log.e(TAG, "Purchased Already.");
    } else {
      Log.e(TAG, " line no 345 Purchase Failed.");
    }
  }

  /**
   * finish() runs immediately. The Handler is bound to the main looper, so the InAppTest call
   * still runs two seconds later, after the activity has started closing.
   */
  public void success(String fromPoint) {

    Log.e(TAG, "success fromPoint Failed.");
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        InAppTest.success("success");

      }
    }, 2000);
    finish();
  }

  /**
   * Mirrors success: it finishes now and posts InAppTest.fail to run two seconds later.
   */
  public void fail(String fromPoint) {

    Log.e(TAG, "fail fromPoint Failed.");
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        InAppTest.fail("fail");

      }
    }, 2000);
    finish();
  }

  @Override
  protected void onStart() {

    super.onStart();
    Log.e(TAG, "onStart called");
  }


  @Override
  protected void onResume() {

    super.onResume();
    Log.e(TAG, "onResume called");
  }

  @Override
  protected void onPause() {

    super.onPause();
    Log.e(TAG, "onPause called");
  }

  @Override
  protected void onStop() {

    super.onStop();
    Log.e(TAG, "onStop called");
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();
    Log.e(TAG, "onDestroy called");

    // Disposing releases the billing service. Nulling the field makes any listener that fires
    // later return at its mHelper == null check.
    if (mHelper != null) {
      mHelper.dispose();
    }
    mHelper = null;

  }

  /**
   * After four seconds, sends the "success" message with argument "success" to the Unity
   * GameObject named "ScriptManager".
   */
  public void testMethod() {

    Log.e("Unity", "Test Method called");

    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      public void run() {
        UnityPlayer.UnitySendMessage("ScriptManager", "success", "success");
      }
    }, 4000);
  }
}
