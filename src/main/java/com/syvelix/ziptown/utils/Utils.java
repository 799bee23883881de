package com.syvelix.ziptown.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syvelix.ziptown.R;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.MapDirectionClass;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    private static final String TAG = "Utils";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the message with a single OK button that dismisses the dialog. The code is the
     * server's error code (or "1"); it does not change what is shown.
     */
    public static void shoErrorDialogue(Context context, String error_data, String code) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        title.setText("Error!");
        error_msg.setText(error_data);
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        btn.setText("OK");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void toastString(Context context, int resId) {
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color));
        }
    }

    /**
     * Decodes a Base64 encoded image; null when the text is missing or is no image.
     */
    public static Bitmap stringToBitmap(Context context, String encodedString) {
        try {
            byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, "stringToBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Current hour of the day, 0 to 23, compared with the night charge hours.
     */
    public static int getCurrentTimestamp() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Road distance from the pickup point to the delivery point in metres, as text, from the
     * Distance Matrix web service. The travel time in whole seconds is left in
     * Constants.jsonObjecttime.
     */
    public static String getDistanceAndTime(Context context, double deliveryLat, double deliveryLongi,
                                            double pickupLat, double pickupLongi) throws IOException, JSONException {
        String url = Constants.GOOGLE_API_URL + "/maps/api/distancematrix/json?origins=" + pickupLat + "," + pickupLongi
                + "&destinations=" + deliveryLat + "," + deliveryLongi;
        JSONObject element = new JSONObject(ConnectionClass.fetchUrl(url)).getJSONArray("rows").getJSONObject(0)
                .getJSONArray("elements").getJSONObject(0);
        long distance = element.getJSONObject("distance").getLong("value");
        long duration = element.getJSONObject("duration").getLong("value");
        Constants.jsonObjecttime = "" + duration;
        return "" + distance;
    }

    /**
     * Converts a size in dp to pixels.
     */
    public static int getPadding(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Zoom for the last route's length in km: up to 5 gives 14, up to 15 gives 13, up to 25
     * gives 11, anything longer 9.
     */
    public static float getZoomLevel(MapDirectionClass parser) {
        float distance = parser.returnDistance();
        if (distance <= 5) {
            return 14;
        } else if (distance <= 15) {
            return 13;
        } else if (distance <= 25) {
            return 11;
        } else {
            return 9;
        }
    }

    /**
     * Moves the marker to toPosition over half a second; hides it at the end when hideMarker.
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker, GoogleMap map) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Next step in about 16 ms
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }
}
