// Stand-in for Google Play's in-app billing service. It answers unpaid: in-app billing is
// supported, nothing is owned and every buy is cancelled (response 1). Only a test's own call to
// setPaid, with the test's own private key, lets it sell: each buy is then recorded as owned and
// signed with that key, and its buy intent carries the purchase screen's answer.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the billing calls in-process from a map of owned SKUs, where Play serves them from the
 * Play Store. Purchases are signed with the key given to setPaid rather than Play's key, and
 * before that call each buy returns response 1. getPurchases ignores type and never returns a
 * continuation token. consumePurchase drops the SKU so it can be bought again.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private PrivateKey signingKey;
    // sku -> {purchase data, signature, purchase token}
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void setPaid(PrivateKey testKey) {
        signingKey = testKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
        } else if (signingKey == null) {
            answer.putInt("RESPONSE_CODE", 1);
        } else {
            try {
                long now = System.currentTimeMillis();
                String token = UUID.randomUUID().toString();
                String data = new JSONObject().put("orderId", "GPA." + now).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", now).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                owned.put(sku, new String[] {data, signature, token});
                Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                        .putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(context, 0, screen,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception e) {
                answer.putInt("RESPONSE_CODE", 6);
            }
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            skus.add(item.getKey());
            data.add(item.getValue()[0]);
            signatures.add(item.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(item -> item[2].equals(purchaseToken)) ? 0 : 8;
    }
}
