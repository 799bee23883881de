package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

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
        new ReferralCodeAsync(getActivity()).execute(Constants.API_URL);
        return view;
    }

    class ReferralCodeAsync extends AsyncTask<String, String, String> {
        Context context;

        public ReferralCodeAsync(Context mcontext) {
            context = mcontext;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override protected String doInBackground(String... params) {
            String output = null;
            HttpURLConnection httpURLConnection = null;
            try {
                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();
                json_input.put(Constants.SERVICE_CONSTANT, Constants.GET_REFERRAL_CODE_SERVICE);
                json_input.put(Constants.USER_ID_CONSTANT, PreferenceStorage.getUserId(context));
                json_input.put(Constants.ACCESS_TOKEN, PreferenceStorage.getAccessToken(context));
                json_data.put(Constants.DATA_CONSTANT, json_input);

                ConnectionClass connectionClass = new ConnectionClass(context);
                httpURLConnection = connectionClass.createConnection();
                connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                return "NO_DATA";
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return output;
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                JSONObject data_object = new JSONObject(result).getJSONObject(Constants.DATA_CONSTANT);
                String status = data_object.getString(Constants.STATUS_CONSTANT);
                Log.e("RupeeBalance", status);
                if (status.equalsIgnoreCase(Constants.SUCCESS_CONSTANT)) {
                    rupeeBalance.setText("Rs." + data_object.getString(Constants.RUPEE_BALANCE));
                    referralCode.setText(data_object.getString(Constants.REFERRAL_CODE));
                    referralPrice.setText("Rs." + data_object.getString(Constants.REFERRAL_PRICE));
                } else {
                    Utils.shoErrorDialogue(context, data_object.getString(Constants.ERROR_CONSTANT), Integer.toString(data_object.getInt(Constants.ERROR_CODE_CONSTANT)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
