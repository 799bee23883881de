package com.syvelix.ziptown.classes;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvelix.ziptown.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Driving route between two points from the Directions web service. DownloadTask hands the route
 * to the MapDirectionInterface given to the constructor; the route's length is kept for every
 * instance, so returnDistance() on one instance reports the route another instance downloaded.
 */
public class MapDirectionClass {

    private static final String TAG = "MapDirectionClass";

    /**
     * Length in km of the last route that came back.
     */
    private static float distance = 0;

    private MapDirectionInterface mapDirectionInterface;

    public interface MapDirectionInterface {
        /**
         * points is null (and lineOptions too) when no route came back.
         */
        void onPolyLineComplted(PolylineOptions lineOptions, ArrayList<LatLng> points);
    }

    public MapDirectionClass(MapDirectionInterface mapDirectionInterface) {
        this.mapDirectionInterface = mapDirectionInterface;
    }

    public String getDirectionsUrl(LatLng origin, LatLng dest) {
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        return Constants.GOOGLE_API_URL + "/maps/api/directions/json?" + str_origin + "&" + str_dest
                + "&sensor=false&mode=driving";
    }

    public float returnDistance() {
        return distance;
    }

    /**
     * Downloads the route of the URL given to execute() and decodes its points off the main
     * thread; onPostExecute draws nothing itself but hands the line to the interface.
     */
    public class DownloadTask extends AsyncTask<String, Void, ArrayList<LatLng>> {

        private float routeDistance;

        @Override
        protected ArrayList<LatLng> doInBackground(String... url) {
            try {
                JSONObject jObject = new JSONObject(ConnectionClass.fetchUrl(url[0]));
                JSONArray routes = jObject.getJSONArray("routes");
                if (routes.length() == 0) {
                    Log.e(TAG, "No route: " + jObject.optString("status"));
                    return null;
                }
                JSONObject route = routes.getJSONObject(0);
                routeDistance = route.getJSONArray("legs").getJSONObject(0)
                        .getJSONObject("distance").getLong("value") / 1000f;
                return decodePoly(route.getJSONObject("overview_polyline").getString("points"));
            } catch (Exception e) {
                Log.e(TAG, "Route download failed: " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> points) {
            super.onPostExecute(points);
            if (points == null || points.isEmpty()) {
                mapDirectionInterface.onPolyLineComplted(null, null);
                return;
            }
            distance = routeDistance;
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(points);
            lineOptions.width(8);
            lineOptions.color(Color.parseColor("#009ec9"));
            mapDirectionInterface.onPolyLineComplted(lineOptions, points);
        }
    }

    /**
     * Decodes Google's encoded polyline format (5 decimal places per coordinate).
     */
    private static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
