/*
 * Looks up places by typed text with Google's Places autocomplete and details services and hands
 * on the chosen one. Each text change starts an autocomplete task whose answer replaces the two
 * parallel lists behind the ListView. Tapping a row starts a details task with that row's place id
 * and description, and the coordinates it gets go to placePicked. placePicked either forwards them
 * with the caller's pickup data to SetCompleteAddress or returns them as the activity result, then
 * finishes.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches places by name with Google's Places web services. The picked place goes back to the
 * caller, or, for type "drop" started without "edit", on to the delivery address screen.
 */
public class GooglePlacesAutocompleteActivity extends Activity {
    /**
     * Row labels shown by the adapter; index i here matches index i of placeIds, so the two lists
     * are always cleared and filled together.
     */
    ArrayList<String> descriptions = new ArrayList<String>();
    ArrayList<String> placeIds = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_autocomplete);
        EditText search = (EditText) findViewById(R.id.places_search);
        ListView list = (ListView) findViewById(R.id.places_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, descriptions);
        list.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                // Every edit, deletions included, starts its own request with the full current
                // text.
                new PlacesAsync("autocomplete").execute(s.toString());
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both values are read at click time, so a later autocomplete answer that rewrites
                // the lists cannot change which place is looked up.
                new PlacesAsync("details").execute(placeIds.get(position), descriptions.get(position));
            }
        });
    }

    /**
     * Routes by the caller's extras: type drop without edit forwards the pickup data plus the
     * picked place to SetCompleteAddress; every other case returns LOCATION, latitude, longitude
     * and type as RESULT_OK. Either way this screen finishes.
     */
    private void placePicked(String location, double latitude, double longitude) {
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        boolean edit = intent.getBooleanExtra("edit", false);
        if (type.equalsIgnoreCase("drop") && !edit) {
            // The pickup is complete: collect the delivery address next.
            Intent i = new Intent(this, SetCompleteAddress.class);
            i.putExtra("type", type);
            // Pickup fields are copied from this activity's own intent; a missing pickupLat or
            // pickupLongi becomes 0.
            i.putExtra("pickupLat", intent.getDoubleExtra("pickupLat", 0));
            i.putExtra("pickupLongi", intent.getDoubleExtra("pickupLongi", 0));
            i.putExtra("Address", intent.getStringExtra("Address"));
            i.putExtra("address_pickup_house", intent.getStringExtra("address_pickup_house"));
            i.putExtra("ETA", intent.getStringExtra("ETA"));
            i.putExtra("pickup_contact_name", intent.getStringExtra("pickup_contact_name"));
            i.putExtra("LOCATION", location);
            i.putExtra("latitude", latitude);
            i.putExtra("longitude", longitude);
            startActivity(i);
        } else {
            Intent result = new Intent();
            if (type.equalsIgnoreCase("pickup") && edit) {
                // A new pickup from the address form: the request screen takes it on resume, and
                // the form closes.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("call_refresh", true);
                editor.putString("LOCATION", location);
                editor.putString("latitude", String.valueOf(latitude));
                editor.putString("longitude", String.valueOf(longitude));
                // commit writes synchronously, so the values are stored before finish() runs; the
                // coordinates are kept as strings, so readers must parse them.
                editor.commit();
                result.putExtra("closeActivity", true);
            }
            result.putExtra("LOCATION", location);
            result.putExtra("latitude", latitude);
            result.putExtra("longitude", longitude);
            result.putExtra("type", type);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Great-circle distance in kilometres (haversine).
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Example, (0,0) to (1,0): dLat = 0.017453 rad, a = sin²(0.008727) ≈ 7.615e-5, c =
        // 2·atan2(√a, √(1−a)) ≈ 0.017453, times 6371 gives ≈ 111.19 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * "autocomplete" takes the typed text and lists the predictions; "details" takes a place id
     * and its description and hands on the place's coordinates.
     */
    class PlacesAsync extends AsyncTask<String, String, String> {
        /**
         * "autocomplete" in any letter case selects the autocomplete path; any other value takes
         * the details path.
         */
        String URLMethod;
        /**
         * Set in doInBackground only on the details path and read in onPostExecute, which
         * AsyncTask runs after it.
         */
        String description;

        public PlacesAsync(String method) {
            URLMethod = method;
        }

        @Override protected String doInBackground(String... params) {
            try {
                String url;
                if (URLMethod.equalsIgnoreCase("autocomplete")) {
                    // The typed text is URL-encoded, so spaces and symbols survive; "a b" becomes
                    // input=a+b.
                    url = Constants.GOOGLE_API_URL + "/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(params[0], "UTF-8");
                } else {
                    description = params[1];
                    url = Constants.GOOGLE_API_URL + "/maps/api/place/details/json?placeid=" + URLEncoder.encode(params[0], "UTF-8");
                }
                return ConnectionClass.fetchUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
                // Not JSON, so the JSONObject constructor in onPostExecute throws and its catch
                // swallows it: after a network failure the list stays as it was.
                return "NO_DATA";
            }
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Logs the service's status field, or an empty string when it is absent.
                Log.e("Places", URLMethod + ": " + jsonObject.optString("status"));
                if (URLMethod.equalsIgnoreCase("autocomplete")) {
                    JSONArray predictions = jsonObject.getJSONArray("predictions");
                    descriptions.clear();
                    placeIds.clear();
                    for (int i = 0; i < predictions.length(); i++) {
                        descriptions.add(predictions.getJSONObject(i).getString("description"));
                        placeIds.add(predictions.getJSONObject(i).getString("place_id"));
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    JSONObject location = jsonObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    placePicked(description, location.getDouble("lat"), location.getDouble("lng"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
