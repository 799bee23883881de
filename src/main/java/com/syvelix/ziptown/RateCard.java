/*
 * Shows day and night fare rates in a fragment by fetching them from the server. onCreateView
 * inflates the payment layout, hides its payment rows, reveals four fare rows and starts the inner
 * task with the "getbasefare" method. The task shows the shared progress dialog, posts a JSON
 * request built from the stored access token and user id, and returns the raw reply or "NO_DATA".
 * onPostExecute dismisses the dialog and then either writes each fare as "Rs.<value>/-" into its
 * text view or shows an error dialog.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RateCard extends Fragment
{
	String freeRideCount = "0";
	private View view;
	TextView done, free_ridestxt;
	ProgressDialog progressDialog;
	TextView perKmChargeTextView;
	/**
	 * PayTmLay and paytmLayout are found by the same id, as are CashLay and cashLayout, so each
	 * pair refers to one view.
	 */
	RelativeLayout PayTmLay, CashLay, cashLayout, paytmLayout,baseFareLayout,nightbaseFareLayout,perKmfareLayout,nightperKmfareLayout;
	TextView baseFareChargeTextView;
	TextView nightbaseFareChargeTextView;
	TextView nightperKmChargeTextView;


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.payment, container, false);

		PayTmLay = (RelativeLayout) view.findViewById(R.id.lay_paytm);
		CashLay = (RelativeLayout) view.findViewById(R.id.lay);

		// Created before the task starts, because onPreExecute shows this dialog and onPostExecute
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		cashLayout = (RelativeLayout) view.findViewById(R.id.lay);
		paytmLayout = (RelativeLayout) view.findViewById(R.id.lay_paytm);
		baseFareLayout = (RelativeLayout) view.findViewById(R.id.lay_base_fare);
		perKmfareLayout = (RelativeLayout) view.findViewById(R.id.lay_rate_per_km);

		nightbaseFareLayout = (RelativeLayout) view.findViewById(R.id.lay_night_base_fare);
		nightperKmfareLayout = (RelativeLayout) view.findViewById(R.id.lay_night_rate_per_km);

		// These four views are written only by onPostExecute on success; until then they show the
		// layout's own text.
		perKmChargeTextView = (TextView) view.findViewById(R.id.rate_per_km_charge);
		baseFareChargeTextView = (TextView) view.findViewById(R.id.base_fare_charge);
		nightperKmChargeTextView= (TextView) view.findViewById(R.id.night_rate_per_km_charge);
		nightbaseFareChargeTextView= (TextView) view.findViewById(R.id.night_base_fare_charge);


		// The payment layout is reused: hide payment options, show fare rows
		cashLayout.setVisibility(View.GONE);
			paytmLayout.setVisibility(View.GONE);
			baseFareLayout.setVisibility(View.VISIBLE);
			nightbaseFareLayout.setVisibility(View.VISIBLE);
			perKmfareLayout.setVisibility(View.VISIBLE);
			nightperKmfareLayout.setVisibility(View.VISIBLE);

		// A new task is created in each onCreateView, so the fares are fetched again whenever the
		// view is recreated.
		new PaymentAsyncTask(getActivity(), "getbasefare").execute("https://www.delivery-service.example/APIB");
		return view;
	}

	/**
	 * Only the "getbasefare" method builds a request body. The task uses the enclosing fragment's
	 * dialog and text views.
	 */
	class PaymentAsyncTask extends AsyncTask<String, String, String> {
		Context context;
		String URLMethod;

		public PaymentAsyncTask(Context mcontext, String method) {
			context = mcontext;
			URLMethod = method;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			String output = null;
			HttpURLConnection httpURLConnection = null;
			try {
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();

				// Builds {"data":{"service":"getbasefare","access_token","user_id"}}. Preferences
				// are read through getActivity(), so the fragment must still be attached while
				// this runs.
				if (URLMethod.equalsIgnoreCase("getbasefare")) {
					json_input.put("service", "getbasefare");
					json_input.put("access_token", PreferenceStorage.getAccessToken(getActivity()));
					json_input.put("user_id", PreferenceStorage.getUserId(getActivity()));
					json_data.put("data", json_input);
				}
				Log.e("TAG", "LogIn Input:" + json_input.optString("service"));

				try {
					// The request body is written before the reply is read, and the finally block
					// disconnects on success and failure alike.
					ConnectionClass connectionClass = new ConnectionClass(getActivity());
					httpURLConnection = connectionClass.createConnection();
					connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
					output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e("TAG", "LogOut Output:" + output);
				} catch (Exception e) {
					e.printStackTrace();
					// "NO_DATA" fails the JSON parse in onPostExecute, which catches it, leaves
					// the fare texts unchanged and shows the request-failed message.
					output = "NO_DATA";
					return output;
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null only when building the JSON request threw in the outer try.
			return output;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				// The reply must be {"data":{"status","fares":{...}}}; a missing field or a
				// non-JSON reply throws to the catch.
				JSONObject data_object = new JSONObject(result).getJSONObject("data");
				String status = data_object.getString("status");
				Log.e("status::::" + data_object, status);
				if (status.equalsIgnoreCase("Success")) {
					// All four fares are read before any text is set, so a missing key leaves
					// every view unchanged. For example, per_km_cost "12" displays "Rs.12/-".
					JSONObject fares = data_object.getJSONObject("fares");
					String base_fare = fares.getString("basic_cost");
					String per_km_cost = fares.getString("per_km_cost");
					String night_base_fare = fares.getString("night_basic_cost");
					String night_per_km_cost = fares.getString("night_per_km_cost");

					perKmChargeTextView.setText("Rs." + per_km_cost + "/-");
					baseFareChargeTextView.setText("Rs." + base_fare + "/-");
					nightperKmChargeTextView.setText("Rs." + night_per_km_cost + "/-");
					nightbaseFareChargeTextView.setText("Rs." + night_base_fare + "/-");
				} else {
					// ErrorCode must be an integer. Otherwise getInt throws into the catch, which
					// shows the request-failed message.
					Utils.shoErrorDialogue(context, data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Uses the Activity passed to the constructor, so the message still resolves if
				// the fragment has detached.
				Utils.shoErrorDialogue(context, context.getString(R.string.request_failed), "1");
			}
		}
	}
}
