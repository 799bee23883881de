package com.syvelix.ziptown.classes;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.paytm.pgsdk.PaymentGateway;
import com.syvelix.ziptown.HomeActivity;
import com.syvelix.ziptown.R;
import com.syvelix.ziptown.SplashScreenActivity;
import com.syvelix.ziptown.utils.PreferenceStorage;

/**
 * Pays a request through the payment gateway, the request id being the order id. A cancelled,
 * no-show or denied request is charged its cancellation charge, any other its total fare. Once
 * paid, the status routing runs again and reports the payment to the server; otherwise the user
 * is told and taken back to the home screen.
 */
public class PayTMIntegration {

    private static final String TAG = "PayTMIntegration";
    private static PayTMIntegration instance;

    public static PayTMIntegration getInstance() {
        if (instance == null) {
            instance = new PayTMIntegration();
        }
        return instance;
    }

    /**
     * type is a request status ("Cancelled", "No Show", "Denial", ...) or the notification code
     * NewRequestFragment maps it to (RC, RCA, RNS, RD, ...).
     */
    public static void onStartTransaction(Activity activity, String type, String totalFare, String cancelCharge,
                                          String requestId, String email, String phone) {
        String amount;
        if (type.equalsIgnoreCase("Cancelled") || type.equalsIgnoreCase("No Show") || type.equalsIgnoreCase("Denial")
                || type.equalsIgnoreCase("RC") || type.equalsIgnoreCase("RCA") || type.equalsIgnoreCase("RNS")
                || type.equalsIgnoreCase("RD")) {
            amount = cancelCharge;
        } else {
            amount = totalFare;
        }
        Log.e(TAG, "Paying " + amount + " for request " + requestId);
        if (PaymentGateway.startTransaction(requestId, amount, email, phone)) {
            PreferenceStorage.setPaytmStatus(activity, "Paid", requestId);
            SplashScreenActivity.getUserStatus(activity);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.paytm_payment_not_done), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }
}
