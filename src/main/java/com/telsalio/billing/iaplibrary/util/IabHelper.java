/*
 * Wraps the in-app billing service behind a listener-based API for in-app items. startSetup binds
 * the service, and it must report success before launchPurchaseFlow, queryInventoryAsync or
 * consumeAsync will run; the shared flags mSetupDone and mAsyncInProgress gate them. A purchase
 * leaves through the caller's activity and comes back through handleActivityResult, which that
 * activity must forward. Inventory queries and consumption run on a background thread named
 * "IabHelper" and post their listener call back to the main looper through deliver. verifyPurchase
 * checks each purchase JSON before a Purchase is built from it.
 */
package com.telsalio.billing.iaplibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API 3, in-app items): setup, the owned items,
 * the purchase flow and consumption. Purchases count only when Play's signature verifies with
 * the app's public key. One asynchronous operation runs at a time; listeners are called on the
 * main thread, and none after dispose().
 */
public class IabHelper {
  /**
   * Codes 0 and above come from the billing service, and the negative codes are made here.
   * IabResult.describe names the negative codes by their distance below -1001, so they must stay
   * consecutive and in this order.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_NOT_SET_UP_OR_BUSY = -1007;

  static final int API_VERSION = 3;
  static final String ITEM_TYPE_INAPP = "inapp";
  static final String RESPONSE_CODE = "RESPONSE_CODE";

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  Context mContext;
  String mSignatureBase64;
  /**
   * Bound to the main looper, so deliver runs listeners on the main thread whatever thread did the
   * work.
   */
  Handler mHandler = new Handler(Looper.getMainLooper());
  IInAppBillingService mService;
  ServiceConnection mServiceConn;
  /**
   * mSetupDone is true only after isBillingSupported answered OK. mAsyncInProgress stays set while
   * a purchase screen, a query or a consume is outstanding, and it allows one of these at a time.
   */
  boolean mSetupDone = false;
  boolean mDisposed = false;
  boolean mAsyncInProgress = false;
  /**
   * The request code and listener of the outstanding purchase, kept until handleActivityResult
   * sees a matching code.
   */
  int mRequestCode;
  OnIabPurchaseFinishedListener mPurchaseListener;

  public IabHelper(Context ctx, String base64PublicKey) {
    // The application context is used, so the service binding is not tied to one activity.
    mContext = ctx.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  /**
   * Binding is asynchronous: the listener is normally called later from onServiceConnected, but it
   * is called synchronously from here when bindService refuses.
   */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    mServiceConn = new ServiceConnection() {
      public void onServiceDisconnected(ComponentName name) {
        mService = null;
      }

      public void onServiceConnected(ComponentName name, IBinder service) {
        // A connection that arrives after dispose is ignored, so no listener fires.
        if (mDisposed) return;
        mService = IInAppBillingService.Stub.asInterface(service);
        IabResult result;
        try {
          // asInterface gives null for a null binder, which is reported as billing unavailable
          // instead of being dereferenced.
          int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
              : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
          mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
          result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing not supported.");
        } catch (RemoteException e) {
          result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
        }
        listener.onIabSetupFinished(result);
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    // On refusal the connection is dropped, so dispose will not try to unbind it.
    if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
      mServiceConn = null;
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device."));
    }
  }

  public void dispose() {
    // Unbinds only when startSetup actually bound. mDisposed then stops onServiceConnected and
    // deliver from calling any listener.
    if (mServiceConn != null) mContext.unbindService(mServiceConn);
    mDisposed = true;
    mSetupDone = false;
    mServiceConn = null;
    mService = null;
    mPurchaseListener = null;
  }

  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener) {
    IabResult result;
    // A helper that is not set up or already busy fails at once through the listener, not by
    // exception as flagStartAsync does.
    if (!mSetupDone || mAsyncInProgress) {
      result = new IabResult(IABHELPER_NOT_SET_UP_OR_BUSY, "Can't start the purchase flow.");
    } else {
      try {
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
            ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
          PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
          // State is stored before the screen starts, because its result comes back only through
          // handleActivityResult and this method returns without calling the listener.
          mRequestCode = requestCode;
          mPurchaseListener = listener;
          mAsyncInProgress = true;
          act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
          return;
        }
        result = new IabResult(response, "Unable to buy item.");
      } catch (SendIntentException e) {
        // Clears the busy flag and the listener, so a failed send does not block later operations.
        mAsyncInProgress = false;
        mPurchaseListener = null;
        result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
      } catch (RemoteException e) {
        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
      }
    }
    // Every path that did not open the purchase screen reports here, with a null purchase.
    listener.onIabPurchaseFinished(result, null);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes are left to the caller by returning false. A matching code
    // returns true even when no listener is waiting.
    if (requestCode != mRequestCode) return false;
    // The listener and the flag are cleared before the listener runs, so it may start another
    // operation.
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    mPurchaseListener = null;
    mAsyncInProgress = false;
    if (listener == null) return true;

    IabResult result;
    Purchase purchase = null;
    // Cancel is checked first; any other non-OK result code, or missing data, counts as an unknown
    // response. Example: RESULT_OK with null data gives -1006.
    if (resultCode == Activity.RESULT_CANCELED) {
      result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
    } else if (resultCode != Activity.RESULT_OK || data == null) {
      result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
    } else {
      // A missing response extra reads as -1002, a bad response.
      int response = data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      if (response != BILLING_RESPONSE_RESULT_OK) {
        result = new IabResult(response, "Problem purchasing item.");
      } else if (purchaseData == null || signature == null) {
        result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
      } else if (!verifyPurchase(purchaseData, signature)) {
        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
      } else {
        try {
          purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
          result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
        } catch (JSONException e) {
          result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
      }
    }
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
    // Throws IllegalStateException on the caller's thread when the helper is not set up or is
    // busy. Otherwise the flag stays set until deliver clears it on the main thread.
    flagStartAsync();
    new Thread(() -> {
      Inventory inventory = null;
      // Starts as success and is replaced by the exception's result if the query fails, in which
      // case the inventory stays null.
      IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
      try {
        inventory = queryInventory();
      } catch (IabException e) {
        result = e.getResult();
      }
      final Inventory inv = inventory;
      final IabResult res = result;
      deliver(() -> listener.onQueryInventoryFinished(res, inv));
    }, "IabHelper").start();
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    flagStartAsync();
    new Thread(() -> {
      // Works like queryInventoryAsync: the result is success unless consume throws, and the
      // listener gets the purchase back either way.
      IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
      try {
        consume(purchase);
      } catch (IabException e) {
        result = e.getResult();
      }
      final IabResult res = result;
      deliver(() -> listener.onConsumeFinished(purchase, res));
    }, "IabHelper").start();
  }

  Inventory queryInventory() throws IabException {
    try {
      // A synchronous service call that runs on the background thread. It passes no continuation
      // token and reads one answer.
      Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
      int response = owned.getInt(RESPONSE_CODE);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(response, "Error refreshing inventory (querying owned items).");
      }
      ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // Both lists are required; purchase data and signatures are paired by index.
      if (purchaseDataList == null || signatureList == null) {
        throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items answer lacks its lists.");
      }
      Inventory inventory = new Inventory();
      for (int i = 0; i < purchaseDataList.size(); i++) {
        // A purchase whose signature fails is skipped, not treated as a failure of the whole
        // query.
        if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
          inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
        }
      }
      return inventory;
    } catch (RemoteException e) {
      throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
    } catch (JSONException e) {
      throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing owned items.", e);
    }
  }

  void consume(Purchase purchase) throws IabException {
    try {
      // The call is given the purchase token, not the SKU.
      int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(response, "Error consuming sku " + purchase.getSku());
      }
    } catch (RemoteException e) {
      throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
    }
  }

  // SHA1withRSA over the purchase JSON, with the base64 X.509 public key; an empty key verifies nothing.
  boolean verifyPurchase(String purchaseData, String signature) {
    if (TextUtils.isEmpty(mSignatureBase64)) return false;
    // A malformed key or signature makes Base64.decode throw IllegalArgumentException, which is
    // caught below, so every failure reads as false.
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
      // The signature covers the exact UTF-8 bytes of the JSON as received, so Purchase keeps the
      // original string.
      sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  void flagStartAsync() {
    // The check and the set happen on the caller's thread without locking.
    if (!mSetupDone || mAsyncInProgress) {
      throw new IllegalStateException("IAB helper is not set up, or another async operation is in progress.");
    }
    mAsyncInProgress = true;
  }

  // Hands a result to its listener on the main thread, unless the helper was disposed of.
  void deliver(final Runnable callListener) {
    mHandler.post(() -> {
      // The busy flag is cleared even after dispose, and only then is the listener skipped.
      // Clearing it first lets a listener start the next operation.
      mAsyncInProgress = false;
      if (!mDisposed) callListener.run();
    });
  }
}
