/*
 * Subclasses give only the service name and onSuccess, and execute() does the rest. onPreExecute
 * shows the dialog on the main thread. doInBackground posts {"data": {service, user id, access
 * token}} through ConnectionClass on a worker thread. onPostExecute closes the dialog and sends
 * the reply to onSuccess or to the error dialog. Every failure, whether network, parse or JSON,
 * ends in printStackTrace with nothing shown to the user.
 */
package com.syvelix.ziptown.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one service with the signed-in user's id and access token while the progress dialog
 * shows. A "Success" answer's data object goes to onSuccess; any other status shows the
 * server's error in the error dialog.
 */
public abstract class UserServiceAsync extends AsyncTask<String, String, String> {
    /**
     * Protected so subclasses can use it in onSuccess; it is also what PreferenceStorage reads the
     * session from.
     */
    protected final Context context;
    private final String service;
    private final ProgressDialog progressDialog;

    public UserServiceAsync(Context mcontext, String service, ProgressDialog progressDialog) {
        this.context = mcontext;
        this.service = service;
        this.progressDialog = progressDialog;
    }

    /**
     * Called on the main thread from onPostExecute; a JSONException thrown here is caught there
     * and only printed.
     */
    protected abstract void onSuccess(JSONObject data_object) throws JSONException;

    @Override protected void onPreExecute() {
        super.onPreExecute();
        // A null dialog runs the task without one; the isShowing check keeps an already visible
        // dialog from being shown again.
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
            json_input.put(Constants.SERVICE_CONSTANT, service);
            json_input.put(Constants.USER_ID_CONSTANT, PreferenceStorage.getUserId(context));
            json_input.put(Constants.ACCESS_TOKEN, PreferenceStorage.getAccessToken(context));
            json_data.put(Constants.DATA_CONSTANT, json_input);

            ConnectionClass connectionClass = new ConnectionClass(context);
            httpURLConnection = connectionClass.createConnection();
            // The body must be written before getInputStream, because reading the input sends the
            // request and the output can no longer be written.
            connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
            output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns this marker rather than JSON, so onPostExecute's parse throws,
            // gets printed, and neither onSuccess nor an error dialog runs; the finally still
            // disconnects.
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
        // Closed before parsing so the dialog goes away even when the reply cannot be read.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // For a reply {"data":{"status":"Success",...}}, onSuccess gets the inner object.
            JSONObject data_object = new JSONObject(result).getJSONObject(Constants.DATA_CONSTANT);
            String status = data_object.getString(Constants.STATUS_CONSTANT);
            Log.e(service, status);
            if (status.equalsIgnoreCase(Constants.SUCCESS_CONSTANT)) {
                onSuccess(data_object);
            } else {
                // error_code is read as a number and passed on as text; a missing error or
                // error_code throws and is only printed, so no dialog appears.
                Utils.shoErrorDialogue(context, data_object.getString(Constants.ERROR_CONSTANT), Integer.toString(data_object.getInt(Constants.ERROR_CODE_CONSTANT)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
