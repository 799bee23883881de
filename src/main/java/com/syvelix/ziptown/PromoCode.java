/*
 * Lets the user type a promo code and checks it with the server before saving it. The Apply
 * handler rejects empty input with a toast, stores the text in promo_code, checks the network and
 * starts PromoAsync. PromoAsync shows the progress dialog and posts the code with the stored user
 * id and access token. Back on the UI thread, it either saves the code to preferences and shows a
 * success dialog, or clears the field and shows the server's error.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PromoCode extends Activity 
{
	EditText edtpromo_code;
	/**
	 * Shared with PromoAsync: the click handler writes it before execute, and doInBackground and
	 * onPostExecute read it. The value sent and saved is therefore the one set by the latest
	 * click.
	 */
	String promo_code="";
	ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_code);
		edtpromo_code =(EditText) findViewById(R.id.promo_code);
		Button apply =(Button) findViewById(R.id.apply_promo);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		
		apply.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only zero-length text is refused; whitespace-only codes are sent as typed.
				if (edtpromo_code.getText().toString().length()==0)
				{ Toast.makeText(PromoCode.this, "Please enter your promo code.", Toast.LENGTH_LONG).show(); }
				else
				{
					promo_code =edtpromo_code.getText().toString();
					if (Utils.isNetworkAvailable(PromoCode.this))
					{
						new PromoAsync(PromoCode.this, "promocodeverification").execute("https://www.delivery-service.example/APIB", "promo_code");
					}
					else
					{
						// The network check runs before any task starts, so no progress dialog
						// appears when offline.
						Utils.shoErrorDialogue(PromoCode.this, getResources().getString(R.string.network_connection), "1");
					}
				}
			}
		});
	}

	class PromoAsync extends AsyncTask<String,String,String>
	{
		Context context;
		String URLMethod;
		public PromoAsync(Context mcontext, String method)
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
		protected String doInBackground(String... params)
		{
			String output =null; HttpURLConnection httpURLConnection =null;
			try
			{
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();
				// Builds {"data":{"service","user_id","access_token","promo_code"}}; other method
				// strings send an empty object.
				if (URLMethod.equalsIgnoreCase("promocodeverification"))
				{
					json_input.put("service", "promocodeverification");
					json_input.put("user_id", PreferenceStorage.getUserId(PromoCode.this));
					json_input.put("access_token", PreferenceStorage.getAccessToken(PromoCode.this));
					json_input.put("promo_code", promo_code);
					json_data.put("data", json_input);
				}
				Log.e("REQUSET HISTORY", "REQUSET HISTORY Input:" + json_input.optString("service"));

				try
				{
					// On a connection failure the reply becomes "NO_DATA". onPostExecute cannot
					// parse it and shows the request-failed message.
					ConnectionClass connectionClass = new ConnectionClass(PromoCode.this);
					httpURLConnection = connectionClass.createConnection(); connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
					output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e("REQUSET HISTORY", "********REQUSET HISTORY Output:***********" + output);
				}
				catch (Exception e)
				{ e.printStackTrace();  output = "NO_DATA"; return output; }
				finally
				{ if (httpURLConnection != null) { httpURLConnection.disconnect(); } }
			}
			catch (Exception e){ e.printStackTrace(); }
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
				// Any exception here, such as a missing discount_text or a non-JSON reply, falls
				// to the catch and shows the request-failed dialog.
				JSONObject data_object = new JSONObject(result).getJSONObject("data");
				String status = data_object.getString("status");
				if (status.equalsIgnoreCase("Success"))
				{
					// The code is stored only after the server reports Success, so a rejected code
					// never replaces a saved one.
					PreferenceStorage.setPromoCode(promo_code, context);
					String message =data_object.getString("discount_text");
					Utils.shoErrorDialogue(context, "Promo code applied successfully.\n"+message, "1");
				}
				else
				{ edtpromo_code.setText(""); Utils.shoErrorDialogue(context, data_object.getString("Error"), "1"); }
			}
			catch (Exception e){ e.printStackTrace(); Utils.shoErrorDialogue(context, getResources().getString(R.string.request_failed), "1"); }
		}
	}
}
