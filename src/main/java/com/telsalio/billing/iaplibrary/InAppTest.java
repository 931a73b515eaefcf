/*
 * Unity player activity that passes purchase requests and results between Unity and native code.
 * initBill puts the SKU, key and consumable flag into an Intent as the extras item_sku, base64Key
 * and isConsumable and starts TestActivity. The static success and fail methods send a result
 * string to the Unity object PurchaseBinder as onSuccess or onFailed.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class InAppTest extends UnityPlayerActivity {

    final static String TAG = "unity";
    Activity activity;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate called");
        this.activity = this;


	}


    //--> Starts the purchase screen with the item details and consumable flag.
    private void initBill(final Activity activity, final String SKU, final String base64EncodedPublicKey, final boolean isConsumable) {
        // The passed activity replaces the one stored in onCreate, and it both builds and starts
        // the Intent.
        this.activity = activity;
        Intent intent = new Intent(this.activity, TestActivity.class);
        intent.putExtra("item_sku",SKU);
        intent.putExtra("base64Key",base64EncodedPublicKey);
        intent.putExtra("isConsumable",isConsumable);
        activity.startActivity(intent);
    }

    //--> Callback Function for Success and Fail
    public static void success(String value) {
        Log.e(TAG, " success called.");
        UnityPlayer.UnitySendMessage("PurchaseBinder", "onSuccess", value);
    }

    public static void fail(String value) {
        Log.e(TAG, " fail called.");
        UnityPlayer.UnitySendMessage("PurchaseBinder", "onFailed", value);
    }

}
