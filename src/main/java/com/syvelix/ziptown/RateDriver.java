/*
 * Shows the rider a summary of a finished or cancelled trip and sends the rider's rating of the
 * driver to the server. onCreate fills the screen from the default SharedPreferences (driver id,
 * request id, name, photo, request time) and from the intent (fare or cancel charge). It then
 * wires the reason buttons and rating bar so they write the shared fields rating_reason and
 * ratingval. Tapping the header's rating_done view checks those fields and calls RateDriver(),
 * which starts RateDriverAsync. That task reads the same fields on a background thread to build
 * the JSON request, and on success clears the stored trip and driver data and calls
 * SplashScreenActivity.getUserStatus.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class RateDriver extends AppCompatActivity {


    ImageView done;
    /**
     * All three start empty, and rating_reason stays "" until a reason button is tapped; the
     * submit check reads "" as "no reason chosen", and whatever value is held is sent as is.
     */
    String comment = "", total_fare = "", rating_reason = "";
    ProgressDialog progressDialog;

    Button arrival_time, service, other, trip_route;
    RelativeLayout low_rating_lay;
    /**
     * Text form of the bar's float rating, so four stars is sent as "4.0"; RateDriver() sets it
     * again just before every send.
     */
    String ratingval;
    EditText edtcomment;
    RatingBar ratingbar;
    /**
     * driver_id and request_id are read once in onCreate and read later by RateDriverAsync on its
     * background thread.
     */
    String driver_id, request_id, initiated_by;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View header = HeaderTitle.setHeader(getResources().getString(R.string.thanks), RateDriver.this);
        setContentView(R.layout.rate_driver);
        ImageButton info = (ImageButton) header.findViewById(R.id.info);

        // The header's info button is hidden and its rating_done view is shown, because that view
        // is the submit control for this screen (see its click listener below).
        info.setVisibility(View.GONE);
        TextView rate_done = (TextView) header.findViewById(R.id.rating_done);
        rate_done.setVisibility(View.VISIBLE);

        Utils.setStatusBarColor(RateDriver.this);
        edtcomment = (EditText) findViewById(R.id.comment);
        ratingbar = (RatingBar) findViewById(R.id.rating);
        done = (ImageView) findViewById(R.id.done);
        TextView request_time = (TextView) findViewById(R.id.request_time);
        TextView price = (TextView) findViewById(R.id.price);
        ImageView driver_pic = (ImageView) findViewById(R.id.driver_pic);
        TextView driver_name = (TextView) findViewById(R.id.driver_name);

        arrival_time = (Button) findViewById(R.id.arrival_time);
        service = (Button) findViewById(R.id.service);
        other = (Button) findViewById(R.id.other);
        trip_route = (Button) findViewById(R.id.trip_route);
        low_rating_lay = (RelativeLayout) findViewById(R.id.low_rating_lay);


        // One dialog serves every send: RateDriverAsync shows it in onPreExecute and dismisses it
        // in onPostExecute.
        progressDialog = new ProgressDialog(RateDriver.this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        Intent intent = getIntent();
        String request_status = "";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RateDriver.this);
        // Missing keys give "", and the request is then sent with empty ids.
        driver_id = preferences.getString("driver_id", "");
        request_id = preferences.getString("request_id", "");
        driver_name.setText(preferences.getString("driver_name", ""));
        // Without the extra, request_status stays "", which matches none of the statuses below, so
        // the cancel charge is used.
        if (intent.hasExtra("request_status")) {
            request_status = intent.getStringExtra("request_status");
        }
        Log.e("Status", request_status);
        // The five status strings are compared ignoring case; "completed" or "dp" also pick the
        // trip's total_fare, and every other status, "" included, reads cancel_charge instead.
        if (request_status.equalsIgnoreCase("Completed") || request_status.equalsIgnoreCase("Drop Parcel")
                || request_status.equalsIgnoreCase("RCACTU") || request_status.equalsIgnoreCase("DP") || request_status.equalsIgnoreCase("RPSCBA"))
        {
            total_fare = intent.getStringExtra("total_fare");
            Log.e("Fare1", ":" + total_fare);
        } else {
            total_fare = intent.getStringExtra("cancel_charge");
            Log.e("Fare2", ":" + total_fare);
        }
        Log.e("Fare", ":" + total_fare);
        price.setText("Rs. " + total_fare);

        try {
            // The stored time must be "yyyy-MM-dd HH:mm:ss" and is shown in 12-hour form, so
            // 14:05:00 becomes 02:05 PM. A missing key gives "", parse throws, and the catch
            // leaves request_time with its layout text.
            String request_date = preferences.getString("request_date_time", "");
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = spf.parse(request_date);
            spf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            request_date = spf.format(date);
            request_time.setText(request_date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The photo is loaded only when a URL is stored; otherwise driver_pic keeps its layout
        // image.
        if (!preferences.getString("profile_photo_url", "").equalsIgnoreCase(""))
            Picasso.with(RateDriver.this).load(preferences.getString("profile_photo_url", "")).into(driver_pic);

        // Photo and name heights are counted twice; with rate_done 40, photo 100, name 30, price
        // 30 and rating bar 50 this gives 40 + 260 + 30 + 50 = 380 px of top margin. The bottom
        // margin is a fixed 450 px. The views are measured only after the first layout, so the
        // margins are set in a task posted to run after it.
        low_rating_lay.post(new Runnable() {
            @Override
            public void run() {
                int top_margin = rate_done.getMeasuredHeight() + (driver_pic.getMeasuredHeight() + driver_name.getMeasuredHeight()) * 2 +
                        price.getMeasuredHeight() + ratingbar.getMeasuredHeight();
                Log.e("Top::" + edtcomment.getMeasuredHeight(), top_margin + "");

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) low_rating_lay.getLayoutParams();
                params.setMargins(0, top_margin, 0, 450);
                low_rating_lay.setLayoutParams(params);
            }
        });

        // Validation order: no stars, then a rating below 3 with no reason, then the reason
        // "other" with an empty comment; only input that passes all three reaches RateDriver().
        // For example, two stars with "other" and no text asks for details, while three stars
        // sends at once. rating_reason is not cleared for ratings of 3 or more, so a reason picked
        // while the rating was low is still sent.
        rate_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RateDriver.this);
                // The promo code is removed on every tap, before validation, even when the rating
                // is then rejected; commit() writes it out synchronously.
                if (PreferenceStorage.hasKey("promo_code", RateDriver.this)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("promo_code");
                    editor.commit();
                }
                comment = edtcomment.getText().toString();
                // A RatingBar with no stars selected reports 0.
                if (ratingbar.getRating() == 0) {
                    Utils.shoErrorDialogue(RateDriver.this, "Rating cannot be blank.", "1");
                } else if (ratingbar.getRating() < 3) {
                    // The reasons are shown again here, because a submit below 3 needs a reason
                    // even if the layout had been hidden.
                    low_rating_lay.setVisibility(View.VISIBLE);

                    if (rating_reason.equalsIgnoreCase("")) {
                        Utils.shoErrorDialogue(RateDriver.this, "Please tell us what was wrong?", "1");
                    } else if (rating_reason.equalsIgnoreCase(getResources().getString(R.string.other))
                            && comment.equalsIgnoreCase("")) {
                        Utils.shoErrorDialogue(RateDriver.this, "Please provide details for your review.", "1");
                    } else {
                        RateDriver();
                    }
                } else {
                    ratingval = String.valueOf(ratingbar.getRating());
                    low_rating_lay.setVisibility(View.GONE);
                    RateDriver();
                }
            }
        });

        // The four reason listeners follow one pattern: the tapped button stores its own string
        // resource text in rating_reason and takes the button_online look with color_00a2d0 text,
        // while the other three return to btn_black_selector with black text, so one reason
        // appears selected at a time. The submit check compares against R.string.other, so these
        // stored texts must stay the resource strings.
        arrival_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating_reason = getResources().getString(R.string.arrival_time);
                arrival_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_online));
                arrival_time.setTextColor(getResources().getColor(R.color.color_00a2d0));
                service.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                service.setTextColor(getResources().getColor(R.color.color_000000));
                other.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                other.setTextColor(getResources().getColor(R.color.color_000000));
                trip_route.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                trip_route.setTextColor(getResources().getColor(R.color.color_000000));
            }
        });

        service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating_reason = getResources().getString(R.string.service);
                service.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_online));
                service.setTextColor(getResources().getColor(R.color.color_00a2d0));

                arrival_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                arrival_time.setTextColor(getResources().getColor(R.color.color_000000));
                other.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                other.setTextColor(getResources().getColor(R.color.color_000000));
                trip_route.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                trip_route.setTextColor(getResources().getColor(R.color.color_000000));
            }
        });

        trip_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating_reason = getResources().getString(R.string.trip_route);
                trip_route.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_online));
                trip_route.setTextColor(getResources().getColor(R.color.color_00a2d0));
                arrival_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                arrival_time.setTextColor(getResources().getColor(R.color.color_000000));
                service.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                service.setTextColor(getResources().getColor(R.color.color_000000));
                other.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                other.setTextColor(getResources().getColor(R.color.color_000000));
            }
        });

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rating_reason = getResources().getString(R.string.other);
                other.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_online));
                other.setTextColor(getResources().getColor(R.color.color_00a2d0));
                arrival_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                arrival_time.setTextColor(getResources().getColor(R.color.color_000000));
                service.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                service.setTextColor(getResources().getColor(R.color.color_000000));
                trip_route.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_black_selector));
                trip_route.setTextColor(getResources().getColor(R.color.color_000000));
            }
        });

        // While the user changes the rating, the reason buttons appear below 3 and hide at 3 or
        // more. ratingval is set here only for 3 or more, but RateDriver() sets it again before
        // sending.
        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (ratingbar.getRating() < 3) {
                    low_rating_lay.setVisibility(View.VISIBLE);
                } else {
                    ratingval = String.valueOf(rating);
                    low_rating_lay.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reads the rating again so the value sent matches the bar at send time. A new task is built
     * on each call because an AsyncTask instance can run only once.
     */
    private void RateDriver() {
        ratingval = String.valueOf(ratingbar.getRating());
        if (Utils.isNetworkAvailable(RateDriver.this)) {
            new RateDriverAsync(RateDriver.this, "ratingtodriver").execute(new String[]{"https://api.service.example/APIB"});
        } else {
            Utils.shoErrorDialogue(RateDriver.this, getResources().getString(R.string.network_connection), "1");
        }
    }

    /**
     * Being an inner class, the task reads the activity's comment, driver_id, request_id,
     * ratingval and rating_reason when doInBackground runs, not when the task is created.
     */
    class RateDriverAsync extends AsyncTask<String, String, String> {
        String URLMethod;
        Context context;

        public RateDriverAsync(Context mcontext, String method) {
            this.context = mcontext;
            this.URLMethod = method;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The check keeps show() from being called on a dialog that is already showing.
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the server body, "NO_DATA" when the connection or its streams fail, or null
            // when building the JSON throws first.
            String response = null;
            try {
                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();
                // "service" tells the server which method to run; RateDriver() passes
                // "ratingtodriver".
                json_input.put("service", URLMethod);
                json_input.put("comment", comment);  //@comment (optional)  
                json_input.put("driver_id", driver_id);  //@driver_id  
                json_input.put("requests_id", request_id);  //@request_id  
                json_input.put("rating_value", ratingval);  //@rating_value (eg. 3)  
                json_input.put("rating_reason", rating_reason);  //@rating_reason  
                json_input.put("initiated_by", "User");
                json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                json_input.put("user_id", PreferenceStorage.getUserId(context));
                // The fields are wrapped in an outer object under "data", so the body is
                // {"data":{...}}.
                json_data.put("data", json_input);
                HttpURLConnection httpURLConnection = null;
                try {
                    // The body is written to the output stream before the input stream is read,
                    // since getInputStream sends the request and waits for the reply.
                    ConnectionClass connectionClass = new ConnectionClass(RateDriver.this);
                    httpURLConnection = connectionClass.createConnection();
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    response = connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.e("TAG", "LogOut Output:" + response);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "NO_DATA";
                } finally {
                    // Runs both after a reply is read and after the "NO_DATA" return, so the
                    // connection is released on either path.
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A result that is not JSON with a "data" object, including "NO_DATA" and null, ends
            // in the catch below, which shows the request failure so the user can send it again.
            try {
                // The reply must be {"data":{"status":...}}; any status other than "Success", in
                // any letter case, is treated as an error from the server.
                JSONObject json = new JSONObject(result);
                JSONObject data_object = json.getJSONObject("data");
                String status = data_object.getString("status");
                Log.e("status::::" + data_object, status);

                if (status.equalsIgnoreCase("Success")) {
                    // On success the stored request id and driver data are cleared, so a later
                    // launch does not see this trip as still open. Control then passes to
                    // SplashScreenActivity.getUserStatus with this activity as context.
                    PreferenceStorage.setReuestId(context,"");
                    FlurryAgent.logEvent("Rate Driver.");
                    PreferenceStorage.clearDriverData(RateDriver.this);

                    Toast.makeText(RateDriver.this, "Rating successful", Toast.LENGTH_LONG).show();

                    new SplashScreenActivity();
                    SplashScreenActivity.getUserStatus(RateDriver.this);
                } else {
                    // Shows the server's "Error" text with its integer "ErrorCode" as a string; if
                    // either key is missing, getString or getInt throws and the catch shows
                    // request_failed instead.
                    Utils.shoErrorDialogue(context, data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utils.shoErrorDialogue(context, getString(R.string.request_failed), "1");
            }
        }
    }
}
