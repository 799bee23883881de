/*
 * Walks the booking flow from the map screen to ConfirmRequest on the stub server. It covers the
 * GPS fix, nearest drivers, the pickup address from the Geocoder, place search, the pickup and
 * delivery detail forms, the fare, the route and the return option. Geocoder is shadowed so the
 * address for a point is predictable text built from its coordinates. pick drives the place search
 * screen that each step opens, and its result is fed back to the screen that asked. Server values
 * are fetched straight from the stub server and compared with what the screens show.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.syvelix.ziptown.services.GeocodeAddressIntentService;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewRequestTest.PointGeocoder.class)
public class NewRequestTest extends AppTestBase {
    // Two of the stub server's Pune places: Shaniwar Wada (the device's location) and Koregaon Park.
    static final double LAT = 18.5195, LNG = 73.8553, KP_LAT = 18.5362, KP_LNG = 73.8940;
    /**
     * The full address the stub place search returns for a "Koregaon" search; it is checked at
     * each screen it passes through.
     */
    static final String KP = "Koregaon Park, North Main Road, Koregaon Park, Pune, Maharashtra 411001, India";

    /** The device's Geocoder: names a point by its coordinates. */
    @Implements(Geocoder.class)
    public static class PointGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Returns one address with two lines, for example 18.5195, 73.8553 becomes "Near
            // 18.5195 73.8553" and "Pune"; four decimals keep the text stable whatever the input
            // precision.
            Address a = new Address(Locale.US);
            a.setAddressLine(0, String.format(Locale.US, "Near %.4f %.4f", lat, lng));
            a.setAddressLine(1, "Pune");
            return Collections.singletonList(a);
        }
    }

    /** Types in the place search the screen started, picks the first place and returns the search screen. */
    static GooglePlacesAutocompleteActivity pick(Intent search, String text) {
        // The place search is built from the intent the calling screen started, so its extras,
        // such as the type, reach it unchanged.
        GooglePlacesAutocompleteActivity places = Robolectric.buildActivity(GooglePlacesAutocompleteActivity.class, search).setup().get();
        ((EditText) places.findViewById(R.id.places_search)).setText(text);
        ListView list = (ListView) places.findViewById(R.id.places_list);
        // Suggestions come from the stub server asynchronously, so the list is polled until it has
        // at least one row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // Waiting for finishing means the result intent has been set before the caller reads it.
        waitFor(places::isFinishing);
        return places;
    }

    @Test
    public void newRequestShowsLocationAddressDriversAndSearchedPickup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location before the screen starts lets it read the simulated GPS fix
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signedInUser(app);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The same nearest-driver call the screen makes, so markers and ETA can be checked against
        // the server's list.
        JSONArray drivers = post(new JSONObject().put("service", "getnearestdriver").put("user_id", PreferenceStorage.getUserId(app))
                .put("access_token", PreferenceStorage.getAccessToken(app)).put("latitude", LAT).put("longitude", LNG)).getJSONArray("nearest_user");

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        NewRequestFragment fragment = (NewRequestFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        EditText address = (EditText) home.findViewById(R.id.search_location);
        // the map centres on the GPS fix and shows the drivers near it, with the nearest one's ETA
        waitFor(() -> map.getMarkers().size() == drivers.length() && drivers.length() > 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        for (int i = 0; i < drivers.length(); i++) {
            // Markers are expected in the server's order, index for index.
            assertEquals(drivers.getJSONObject(i).getDouble("latitude"), map.getMarkers().get(i).getPosition().latitude, 1e-6);
        }
        // The ETA shows the first driver's duration with spaces turned into line breaks, so "2
        // mins" is displayed as "2\nmins".
        assertEquals(drivers.getJSONObject(0).getString("duration").replace(' ', '\n'),
                ((TextView) home.findViewById(R.id.estimated_time)).getText().toString());

        // no address yet: request pickup asks for one
        home.findViewById(R.id.relative_one).performClick();
        // Before any geocoding the address field is empty, so the request is refused with this
        // toast.
        assertEquals("Please set the pick up address.", ShadowToast.getTextOfLatestToast());
        // the geocoder service names the GPS point
        Robolectric.buildIntentService(GeocodeAddressIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The screen joins the shadow's two address lines with ", ", giving the expected text for
        // the GPS point.
        waitFor(() -> address.getText().toString().equals("Near 18.5195 73.8553, Pune"));

        // pickup search: the picked place comes back to the request screen
        address.performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        // The search is opened in pickup mode; the same screen is later opened with type drop for
        // delivery.
        assertEquals("pickup", search.getStringExtra("type"));
        // The search screen's result is handed back as RESULT_OK, just as the system would on its
        // finish.
        shadowOf(home).receiveResult(search, Activity.RESULT_OK, shadowOf(pick(search, "Koregaon")).getResultIntent());
        waitFor(() -> address.getText().toString().equals(KP));
        // Picking a place also moves the map camera to that place.
        assertEquals(KP_LNG, map.getCameraPosition().target.longitude, 1e-6);

        // request pickup goes on to the pickup details (at night after the night-charge notice)
        int hour = Utils.getCurrentTimestamp();
        home.findViewById(R.id.relative_one).performClick();
        if (hour >= 22 || hour <= 6) {
            assertEquals(home.getString(R.string.night_charges_msg), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_msg)).getText());
            // Confirming the notice lets the request go on to the details screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.status_update).performClick();
        }
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(SetCompleteAddress.class.getName(), details.getComponent().getClassName());
        // The details screen receives the searched address and its latitude, not the GPS point.
        assertEquals(KP, details.getStringExtra("Address"));
        assertEquals(KP_LAT, details.getDoubleExtra("pickupLat", 0), 1e-6);
        controller.pause().stop().destroy(); // ends the nearest-driver timer
    }

    @Test
    public void pickupAndDeliveryDetailsGetTheFareAndOpenLocationSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        // Flat, building and landmark start empty, so the first Done tap below must fail on the
        // missing flat.
        Intent pickup = new Intent(app, SetCompleteAddress.class).putExtra("type", "pickup").putExtra("Flat", "")
                .putExtra("Building", "").putExtra("Landmark", "").putExtra("pickupLat", LAT).putExtra("pickupLongi", LNG)
                .putExtra("Address", "Shaniwar Peth, Pune").putExtra("ETA", "2 mins");
        SetCompleteAddress details = Robolectric.buildActivity(SetCompleteAddress.class, pickup).setup().get();
        details.findViewById(R.id.rating_done).performClick();
        assertEquals("Please enter Flat/House No.", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.flat_no)).setText("12");
        ((EditText) details.findViewById(R.id.building)).setText("Rose Villa");
        ((EditText) details.findViewById(R.id.contact_name)).setText("Asha");
        // With flat, building and contact filled, Done opens the place search for the delivery
        // point.
        details.findViewById(R.id.rating_done).performClick();

        // delivery search, then the delivery details
        Intent search = shadowOf(details).getNextStartedActivity();
        assertEquals("drop", search.getStringExtra("type"));
        // The delivery details screen is the one the search screen starts after a place is picked.
        SetCompleteAddress delivery = next(pick(search, "Koregaon"), SetCompleteAddress.class);
        assertEquals(KP, ((TextView) delivery.findViewById(R.id.complete_address)).getText().toString());
        ((EditText) delivery.findViewById(R.id.flat_no)).setText("4");
        ((EditText) delivery.findViewById(R.id.building)).setText("Lane 5");
        ((EditText) delivery.findViewById(R.id.contact_name)).setText("Ravi");
        delivery.findViewById(R.id.rating_done).performClick();

        // The details screen gets the fare from the server before starting LocationSet, so the
        // test waits for that start.
        waitFor(() -> started(delivery) != null);
        Intent set = started(delivery);
        assertEquals(LocationSet.class.getName(), set.getComponent().getClassName());
        // Same coordinates and no return trip, so these totals must equal the ones passed on.
        JSONObject fare = post(new JSONObject().put("service", "calculatefare").put("user_id", PreferenceStorage.getUserId(app))
                .put("access_token", PreferenceStorage.getAccessToken(app)).put("source_latitude", LAT).put("source_longitude", LNG)
                .put("destination_latitude", KP_LAT).put("destination_longitude", KP_LNG).put("return_flag", "no"));
        assertEquals(fare.getString("total_cost"), set.getStringExtra("total_fare"));
        assertEquals(fare.getString("basic_cost"), set.getStringExtra("base_fare"));
        // Flat and building are joined with ", " and end with a comma: "12" and "Rose Villa" give
        // "12, Rose Villa,".
        assertEquals("12, Rose Villa,", set.getStringExtra("address_pickup_house"));
        assertEquals("4, Lane 5,", set.getStringExtra("address_delivery_house"));
        assertEquals("Asha", set.getStringExtra("pickup_contact_name"));
        assertEquals(KP_LAT, set.getDoubleExtra("delivery_lat", 0), 1e-6);
        // The pickup coordinates travel under the extra names "Lattitude" and "Longitude", spelled
        // as the app reads them.
        assertEquals(LAT, set.getDoubleExtra("Lattitude", 0), 1e-6);
        // The delivery details screen finishes once it hands on to LocationSet.
        assertTrue(delivery.isFinishing());
    }

    @Test
    public void locationSetDrawsTheRouteAndHandsOnToConfirmRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        Intent intent = new Intent(app, LocationSet.class).putExtra("Lattitude", LAT).putExtra("Longitude", LNG)
                .putExtra("Address", "Shaniwar Peth, Pune").putExtra("address_pickup_house", "12, Rose Villa,")
                .putExtra("delivery_address", KP).putExtra("address_delivery_house", "4, Lane 5,")
                .putExtra("delivery_lat", KP_LAT).putExtra("delivery_long", KP_LNG).putExtra("ETA", "2 mins")
                .putExtra("pickup_contact_name", "Asha").putExtra("delivery_contact_name", "Ravi")
                .putExtra("base_fare", "40").putExtra("per_km_fare", "8").putExtra("total_fare", "99")
                .putExtra("google_distance", "5.2").putExtra("display_km_rate", "9.6").putExtra("multiply_factor", "1.2")
                .putExtra("minimum_km", "3");
        LocationSet set = Robolectric.buildActivity(LocationSet.class, intent).setup().get();
        GoogleMap map = ((MapFragment) set.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The route is drawn once directions arrive, so the test waits for exactly one polyline.
        waitFor(() -> map.getPolylines().size() == 1);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route starts at the pickup and ends at the delivery point; the tolerance here is
        // 1e-5.
        assertEquals(LAT, route.get(0).latitude, 1e-5);
        assertEquals(KP_LNG, route.get(route.size() - 1).longitude, 1e-5);
        // One marker each for pickup and delivery.
        assertEquals(2, map.getMarkers().size());
        assertEquals("Pickup in 2 mins", ((TextView) set.findViewById(R.id.pickup_estimated_time)).getText().toString());

        // Tapping return delivery turns on the return flag passed to ConfirmRequest.
        set.findViewById(R.id.return_delivery).performClick();
        set.findViewById(R.id.next).performClick();
        Intent confirm = shadowOf(set).getNextStartedActivity();
        assertEquals(ConfirmRequest.class.getName(), confirm.getComponent().getClassName());
        // Pickup and delivery text are the house part and the address joined with no separator.
        assertEquals("12, Rose Villa,Shaniwar Peth, Pune", confirm.getStringExtra("pickupAddress"));
        assertEquals("4, Lane 5," + KP, confirm.getStringExtra("deliveryAddress"));
        assertEquals(KP_LAT, confirm.getDoubleExtra("deliveryLat", 0), 1e-6);
        assertTrue(confirm.getBooleanExtra("return_flag", false));
        assertEquals("99", confirm.getStringExtra("total_fare"));
        assertEquals("3", confirm.getStringExtra("minimum_km"));
        assertEquals("2 mins", confirm.getStringExtra("ETA"));

        // a flat given as a bare comma leaves the pickup incomplete
        LocationSet odd = Robolectric.buildActivity(LocationSet.class, intent.putExtra("address_pickup_house", ",, Rose Villa,")).setup().get();
        odd.findViewById(R.id.next).performClick();
        assertEquals("Please set complete pickup address", ShadowToast.getTextOfLatestToast());
    }
}
