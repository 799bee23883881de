/*
 * Fetches the referral data on each view creation through UserServiceAsync, aimed at
 * GET_REFERRAL_CODE_SERVICE with a please-wait dialog, and writes the balance, code and reward
 * into three text views.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvelix.ziptown.classes.UserServiceAsync;
import com.syvelix.ziptown.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's rupee balance and his referral code with what it earns.
 */
public class RupeeBalanceFragment extends Fragment {
    TextView rupeeBalance, referralCode, referralPrice;
    ProgressDialog progressDialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rupee_balance, container, false);
        rupeeBalance = (TextView) view.findViewById(R.id.rupee_balance);
        referralCode = (TextView) view.findViewById(R.id.referral_code);
        referralPrice = (TextView) view.findViewById(R.id.referral_price);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        new UserServiceAsync(getActivity(), Constants.GET_REFERRAL_CODE_SERVICE, progressDialog) {
            // The anonymous subclass supplies the success step; getString throws JSONException
            // when any of the three keys is missing, and the method passes it on, so views filled
            // before that key keep their new text.
            @Override protected void onSuccess(JSONObject data_object) throws JSONException {
                // Balance and reward get a "Rs." prefix; the code is shown as sent.
                rupeeBalance.setText("Rs." + data_object.getString(Constants.RUPEE_BALANCE));
                referralCode.setText(data_object.getString(Constants.REFERRAL_CODE));
                referralPrice.setText("Rs." + data_object.getString(Constants.REFERRAL_PRICE));
            }
        }.execute(Constants.API_URL);
        return view;
    }
}
