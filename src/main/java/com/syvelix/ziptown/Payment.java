/*
 * Shows a payment-choice screen in a fragment and, at the same time, asks the server how many free
 * deliveries the user has. onCreateView reads the "call" argument, marks the saved payment type
 * from PreferenceStorage, wires the two rows and starts PaymentAsyncTask. The task follows
 * AsyncTask order: onPreExecute shows the shared progress dialog on the UI thread, doInBackground
 * posts a JSON request and returns the raw reply or "NO_DATA", and onPostExecute dismisses the
 * dialog and updates free_ridestxt. Only a "Confirm" caller can change the saved type, and each
 * choice is written to preferences before the screen is left with a back key event.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Payment extends Fragment
{
	/**
	 * Last free-ride count read from the reply; it stays "0" until a successful fetch.
	 */
	String freeRideCount="0";
	private View view;
	TextView done,free_ridestxt;
	ImageView cashSelect,paytmSelect;
	ProgressDialog progressDialog;
	RelativeLayout PayTmLay,CashLay;
	/**
	 * Requires an arguments Bundle with a non-null "call" string, because equalsIgnoreCase is
	 * called on it here and in both click handlers.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.payment, container, false);

		PayTmLay =(RelativeLayout) view.findViewById(R.id.lay_paytm);
		CashLay =(RelativeLayout) view.findViewById(R.id.lay);

		// With "Confirm", the host activity's menu icon is hidden while the choice is made.
		if (getArguments().getString("call").equalsIgnoreCase("Confirm"))
		{
			getActivity().findViewById(R.id.menu_icon).setVisibility(View.INVISIBLE);
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.please_wait));

		cashSelect =(ImageView)view.findViewById(R.id.cash_select);
		paytmSelect =(ImageView)view.findViewById(R.id.paytm_select);
		free_ridestxt =(TextView)view.findViewById(R.id.layFreeRides);

		// The saved value picks the indicator: "Cash" shows cashSelect and "Card" shows
		// paytmSelect. With no saved value, or any other string, both keep their layout defaults.
		if (PreferenceStorage.haspaymentType(getActivity()))
		{
			if (PreferenceStorage.getPaymentType(getActivity()).equalsIgnoreCase("Cash"))
			{
				paytmSelect.setVisibility(View.GONE);
				cashSelect.setVisibility(View.VISIBLE);
			}
			else if (PreferenceStorage.getPaymentType(getActivity()).equalsIgnoreCase("Card"))
			{
				paytmSelect.setVisibility(View.VISIBLE);
				cashSelect.setVisibility(View.GONE);
			}
		}

		PayTmLay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Outside "Confirm" the row ignores taps, so the screen only displays the saved
				// choice.
				if (getArguments().getString("call").equalsIgnoreCase("Confirm"))
				{
					paytmSelect.setVisibility(View.VISIBLE);
					cashSelect.setVisibility(View.GONE);
					PreferenceStorage.setPaymentType("Card", getActivity());
					// Simulates a back press to leave the screen after choosing
					getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
		});

		CashLay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if (getArguments().getString("call").equalsIgnoreCase("Confirm"))
				{
					paytmSelect.setVisibility(View.GONE);
					cashSelect.setVisibility(View.VISIBLE);
					PreferenceStorage.setPaymentType("Cash", getActivity());
					getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
		});
		// Started with no execute arguments; the request body is chosen by the method string given
		// to the constructor.
		new PaymentAsyncTask(getActivity(), "getfreeridedetails").execute();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every onStart, so returning to this fragment logs the event again.
		FlurryAgent.logEvent("Payment Option Cash");
	}

	/**
	 * Each instance runs one request, since an AsyncTask can be executed once. It reads
	 * progressDialog and free_ridestxt from the enclosing fragment.
	 */
	class PaymentAsyncTask extends AsyncTask<String,String,String>
	{
		Context context;
		String URLMethod;
		public PaymentAsyncTask(Context mcontext, String method)
		{
			context =mcontext; URLMethod =method;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (progressDialog !=null && !progressDialog.isShowing())
			{ progressDialog.show(); }
		}

		@Override
		protected String doInBackground(String... strings)
		{
			String output =null;
			HttpURLConnection httpURLConnection =null;
			try
			{
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();
				// Builds {"data":{"service","access_token","user_id"}}; any other method string
				// leaves json_data as an empty object.
				if (URLMethod.equalsIgnoreCase("getfreeridedetails"))
				{
					json_input.put("service", "getfreeridedetails");
					json_input.put("access_token", PreferenceStorage.getAccessToken(context));
					json_input.put("user_id", PreferenceStorage.getUserId(context));
					json_data.put("data", json_input);
				}
				Log.e("TAG", "LogIn Input:" + json_input.optString("service"));

				try
				{
					// If opening, writing or reading the connection fails, the task returns
					// "NO_DATA", and the finally block still disconnects before that return.
					ConnectionClass connectionClass = new ConnectionClass(getActivity());
					httpURLConnection = connectionClass.createConnection(); connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
					output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e("TAG", "LogOut Output:" + output);
				}
				catch (Exception e)
				{ e.printStackTrace();  output = "NO_DATA"; return output; }
				finally
				{ if (httpURLConnection != null) { httpURLConnection.disconnect(); } }
			}
			catch (Exception e){ e.printStackTrace(); }
			// Null here means building the JSON request threw in the outer try.
			return output;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (progressDialog !=null && progressDialog.isShowing())
			{ progressDialog.dismiss(); }

			try
			{
				// Expects {"data":{"status",...}}. "NO_DATA", null or malformed replies throw into
				// the catch, which only prints the stack trace and leaves the text as laid out.
				JSONObject data_object = new JSONObject(result).getJSONObject("data");
				String status = data_object.getString("status"); Log.e("status::::" + data_object, status);
				if (status.equalsIgnoreCase("Success"))
				{
					if (URLMethod.equalsIgnoreCase("getfreeridedetails"))
					{
						freeRideCount =data_object.getString("free_ride_count");
						// An empty or "0" count hides the line. For example, "3" shows "You have 3
						// free deliveries."
						if (freeRideCount.equalsIgnoreCase("") || freeRideCount.equalsIgnoreCase("0"))
						{
							free_ridestxt.setVisibility(View.GONE);
						}
						else
						{
							free_ridestxt.setText("You have "+ freeRideCount +" free deliveries.");
							free_ridestxt.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
					// ErrorCode is read with getInt, so a non-integer value throws into the catch
					// and no dialog appears.
					Utils.shoErrorDialogue(context, data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
				}
			}
			catch (Exception e){ e.printStackTrace(); }
		}
	}
}
