/*
 * Shows the stored user's past delivery requests as a list that grows one page at a time as the
 * user scrolls. onCreateView empties the static mArrayList, resets the paging counters and starts
 * the first RequestHistoryAsync; the scroll listener raises offset and starts another task
 * whenever a new end of the list comes into view. Each task posts the current offset to the
 * requestlist service on a background thread. On the main thread it parses the reply, appends one
 * RequestHistoryInfosets per entry and rebuilds the adapter over the whole list. A tapped row
 * opens RequestHistory_Detail with only its index, and that screen reads the entry from the same
 * static list.
 */
package com.syvelix.ziptown;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvelix.ziptown.adapters.RequestHistoryAdapter;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.infosets.RequestHistoryInfosets;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestHistoryFragment extends Fragment{
    private ListView listView;

    /**
     * Static so that RequestHistory_Detail can read the tapped entry by index; it is replaced with
     * an empty list on every onCreateView, which also starts the paging again from the first page.
     */
    public static ArrayList<RequestHistoryInfosets> mArrayList;
    JSONObject data_object;
    JSONArray jarr;
    TextView no_request;
    ProgressDialog progressDialog ;
    private int totalCounts=0;

    /**
     * Page index sent to the service as a string; 0 is the first page, and it is raised by one
     * before each further fetch, because the task reads it only when it builds the body.
     */
    private int offset=0;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Value of lastItem at the most recent page request; onScroll fetches only when the end
     * position differs from it, so one reach of the end makes one request.
     */
    private int preLast=0;
    private int currentPage=0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_history,container,false);
        listView = (ListView) view.findViewById(R.id.list_request_history);
        no_request = (TextView) view.findViewById(R.id.no_request);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // The list, offset and preLast are reset each time the view is built, so a returning user
        // loads again from page 0 instead of appending to old rows.
        mArrayList = new ArrayList<>();
        offset = 0;
        preLast = 0;

        // Without a network the first page is not requested and the list stays empty until a later
        // scroll succeeds.
        if(Utils.isNetworkAvailable(getActivity())) {

            new RequestHistoryAsync(getActivity(), "requestlist").execute("https://api.delivery.example/APIB", "requestlist");
        }
        else {
            Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.network_connection),"1");
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.e("JSON:::" + position, "" + mArrayList.size());

                        Log.e("Request No.:",mArrayList.get(position).toString());
                        // Only the index travels in the intent; the detail screen looks it up in
                        // mArrayList, so the list must still hold that entry when the screen
                        // opens.
                        Intent intent = new Intent(getActivity(), RequestHistory_Detail.class);
                        intent.putExtra("position", position);
                        startActivity(intent);


                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("TAG","onScrollChanged"+scrollState);

                if(totalCounts>offset){

                    if(Utils.isNetworkAvailable(getActivity())) {
                        offset++;
                        new RequestHistoryAsync(getActivity(), "requestlist").execute("https://api.delivery.example/APIB", "requestlist");
                    }
                    else {
                        Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.network_connection), "1");
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // lastItem counts rows up to the last visible one; e.g. first visible 10 and 6
                // visible with 16 rows gives 16 == 16, so the end is on screen. With an empty list
                // all three are 0, lastItem equals the reset preLast of 0, and the first layout
                // starts no second request.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        if(Utils.isNetworkAvailable(getActivity())) {
                            preLast = lastItem;
                            offset++;
                            new RequestHistoryAsync(getActivity(), "requestlist").execute("https://api.delivery.example/APIB", "requestlist");
                        }
                        else {
                            // preLast is left unchanged here, so scrolling to the same end again
                            // retries once the network is back.
                            Utils.toastString(getActivity(), R.string.network_connection);
                        }
                    }
                }

                Log.e("Request History", "Last" + lastItem + ";" + preLast);
                Log.e("Request History", "..onScroll" + totalItemCount + ";" + firstVisibleItem + ";" + visibleItemCount);

            }
        });



                return view;
    }

    /**
     * Builds a title-less dialog from the error_dialogue layout whose OK button only dismisses it;
     * the service text "Request unavailable" is shown as "No data available", and any other text
     * is shown as given.
     */
    public void shoErrorDialogue(Context context, String error_data) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);
        EditText text = (EditText) dialog.findViewById(R.id.reenter_phone);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        title.setText("Error!");
        if(error_data.equalsIgnoreCase("Request unavailable")){
            error_msg.setText("No data available");
        }
        else {
            error_msg.setText(error_data);
        }
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        btn.setText("OK");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Fetches and shows one page; the method name passed in picks the request body, and only
     * "requestlist" builds one.
     */
    class RequestHistoryAsync extends AsyncTask<String,String,String>{

        Context context ;
        String URLMethod;
        public RequestHistoryAsync(Context mcontext ,String method){

            context = mcontext;
            URLMethod = method;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown only if not already up, because a scroll can start a second task while another
            // runs; whichever task finishes first dismisses it.
            if(progressDialog!=null && !progressDialog.isShowing()){
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            try {


                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();


                // Body shape is {"data":{service, user_id, access_token, offset, user_type}}, with
                // offset as text, e.g. "2" for the third page.
                if(URLMethod.equalsIgnoreCase("requestlist")){
                    json_input.put("service", "requestlist");
                    json_input.put("user_id",PreferenceStorage.getUserId(getActivity()));
                    json_input.put("access_token",PreferenceStorage.getAccessToken(getActivity()));
                    json_input.put("offset",Integer.toString(offset));
                    json_input.put("user_type","Customer");
                    json_data.put("data", json_input);
                }

                HttpURLConnection httpURLConnection = null;
                try {
                    ConnectionClass connectionClass = new ConnectionClass(getActivity());
                    httpURLConnection = connectionClass.createConnection();
                    // The body is written before the reply is read; getInputStream waits for the
                    // server's answer.
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    response = connectionClass.fetchOutput(httpURLConnection.getInputStream());

                    Log.e("REQUSET HISTORY","********REQUSET HISTORY Output:***********"+response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any connection or IO failure yields this marker. onPostExecute cannot parse
                    // it; its catch leaves the list unchanged, gives the page back and shows the
                    // failure.
                    return "NO_DATA";
                } finally {
                    // Runs on success and on the "NO_DATA" return alike, so the connection is
                    // released either way.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays null when building the body throws; the JSON parse in onPostExecute then fails
            // and lands in its catch.
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before parsing so the dialog closes even when the reply is unusable.
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(s);

                data_object = jsonObject.getJSONObject("data");
                String status = data_object.getString("status");

                if (status.equalsIgnoreCase("Success")) {




                    jarr = data_object.getJSONArray("request_list");

                    // An empty page shows the no_request text and a non-empty page hides it,
                    // whatever page number this is.
                    if(jarr.length()==0){
                        no_request.setVisibility(View.VISIBLE);
                    }
                    else {

                        no_request.setVisibility(View.GONE);
                    }


                    for (int i = 0; i < jarr.length(); i++) {


                        JSONObject jsonObj = jarr.getJSONObject(i);
                        Log.e("JSONOBJECT:", "" + jsonObj.toString());
                        String driver_name = jsonObj.getString("driver_first_name") + " " + jsonObj.getString("driver_last_name");
                        Log.e("JSONOBJECT: " + driver_name, "" + jsonObj.toString());
                        String request_date = jsonObj.getString("request_date_time");

                        // Server time in "yyyy-MM-dd HH:mm:ss" is shown as day, short month name,
                        // year and 12-hour time with AM/PM. A value that does not match throws
                        // into the catch; rows already added from this page stay in mArrayList,
                        // but the adapter is not rebuilt for them.
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date newDate = dt.parse(request_date);
                        dt = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                        request_date = dt.format(newDate);
                        String request_status = jsonObj.getString("request_status");
                        String driver_pic = jsonObj.getString("driver_profile_photo_url");
                        String req_id = jsonObj.getString("request_id");
                        String req_status = jsonObj.getString("request_status");
                        String pickup_address = jsonObj.getString("pickup_address");
                        String delivery_address = jsonObj.getString("delivery_address");
                        String return_flag = jsonObj.getString("return_flag");
                        String reason_by_admin = jsonObj.getString("reason_by_admin");

                        // Keys checked with has() fall back to empty strings; keys read with plain
                        // getString must be present, or a JSONException ends the page in the
                        // catch.
                        String pickupContactname = "" ;
                        String deliveryContactname = "";
                        String comment, reason, cancellation_charge = "", ditsance = "", time = "";
                        if (jsonObj.has("comment_by_driver")) {
                            comment = jsonObj.getString("comment_by_driver");
                        }
                        else {
                            comment = "";
                        }
                        if (jsonObj.has("reason_id_by_driver")) {
                            reason = jsonObj.getString("reason_id_by_driver");
                        }
                        else {
                            reason = "";
                        }

                        if (jsonObj.has("cancel_charge")) {
                            cancellation_charge = jsonObj.getString("cancel_charge");
                        }


                        if (jsonObj.has("total_distance_travelled")) {

                            // The distance text gets " kms" appended, e.g. "12.5" becomes "12.5
                            // kms".
                            ditsance = jsonObj.getString("total_distance_travelled") + " kms";

                        }

                        if (jsonObj.has("total_time_taken")) {
                            // Seconds become whole minutes by integer division: "125" gives "2
                            // mins", and anything under 60 gives "0 mins". A value that is not an
                            // integer throws NumberFormatException into the catch.
                            int mins_val = Integer.parseInt(jsonObj.getString("total_time_taken"))/60;
                            time  = mins_val+" mins";
                            Log.e("Time:",jsonObj.getString("total_time_taken"));
                        }


                        Log.e("Status", driver_pic);
                        if(jsonObj.has("pickup_contact_name")){

                            pickupContactname = jsonObj.getString("pickup_contact_name");

                        }

                        if(jsonObj.has("delivery_contact_name")){
                            deliveryContactname = jsonObj.getString("delivery_contact_name");

                        }

                        Log.e("PICKUP: "+pickupContactname, "Del: " + deliveryContactname);
                        /**
                         * If total amount paid exists get total_amount_paid key else initialise the request_price with empty string
                         */
                        String request_price;
                        if (jsonObj.has("total_amount_paid")) {

                            request_price = jsonObj.getString("total_amount_paid");
                        } else {
                            request_price = "";
                        }

                        String driver_status = jsonObj.getString("driver_status");

                        /**
                         * Data set for listview for request history as object
                         */
                        mArrayList.add(new RequestHistoryInfosets(driver_name, request_date, request_price, driver_pic, request_status, req_id, req_status,
                                 delivery_address, pickup_address,ditsance,time,return_flag,comment,cancellation_charge,reason,driver_status,reason_by_admin,pickupContactname,deliveryContactname));
                    }

                    // A fresh adapter over the entire list is set for every page, which places the
                    // view back at the top; setSelection below moves it again.
                    RequestHistoryAdapter adapter = new RequestHistoryAdapter(getActivity(), mArrayList);
                    listView.setAdapter(adapter);

                    // From the second page on, the list jumps to position preLast+1; e.g. after
                    // the end was reached at 10 rows, position 11 is selected.
                    if(offset>=1){
                        listView.setSelection(preLast+1);
                    }

                } else {
                    // "EOL" is the service's end-of-list reply and only clears loading; no dialog
                    // is shown, and the list is not changed for this or any other error status.
                    String Error = data_object.getString("Error");
                    if(Error.equalsIgnoreCase("EOL")){
                        loading = false;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                // The failed page is asked for again when the user next scrolls to the end.
                if ("NO_DATA".equals(s) && offset >= 1) {
                    offset--;
                    preLast = 0;
                }
                // Uses the context captured when the task was created, not getActivity() at finish
                // time.
                shoErrorDialogue(context, context.getString(R.string.request_failed));
            }


        }
    }

}
