/*
 * Tests the request history list and its paging, the detail screen's sections for each way a
 * request can end, and the RequestConfirmed screen. request() creates a cash request on the server
 * and ends it, either with one status update or with three bare driverupdate posts, which the
 * detail test shows as Completed. settle() advances the main looper's clock while polling, so
 * delayed posts and layout passes run, and openHistory() reaches the history through the drawer as
 * a user would. The first test shifts the default time zone, and restoreTimeZone puts it back
 * after each test.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.StubServer;

/** Request history with paging, its detail screen, and the RequestConfirmed screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends AppTestBase {

    /** A cash request Koregaon Park -> Pune Railway Station, ended by the driver's app stand-in. */
    private static String request(JSONObject user, String ending, String reason) throws Exception {
        // makearequest's reply gives the id that the following driverupdate posts act on.
        String id = post(new JSONObject().put("service", "makearequest").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("pickup_latitude", 18.5362).put("pickup_longitude", 73.894)
                .put("delivery_latitude", 18.5289).put("delivery_longitude", 73.8744).put("payment_type", "Cash")
                .put("pickup_address", "Koregaon Park").put("delivery_address", "Pune Railway Station")).getString("requests_id");
        JSONObject update = new JSONObject().put("service", "driverupdate").put("requests_id", id);
        // With an ending, one update sets its status, reason and comment; with none, three updates
        // without a status carry the request on to Completed.
        if (ending != null) {
            post(update.put("request_status", ending).put("reason", reason).put("comment", "Sorry"));
        } else {
            for (int i = 0; i < 3; i++) {
                post(update);
            }
        }
        return id;
    }

    /** Runs the main looper with its clock moving (delayed posts, layout frames) until cond holds. */
    private static void settle(java.util.function.BooleanSupplier cond) {
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 50 ms, so posts delayed on the looper
            // also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        });
    }

    /** Picks the drawer's first row, as the user does, and returns the history's list. */
    private static ListView openHistory(HomeActivity home) {
        ListView drawer = (ListView) home.findViewById(R.id.list_drawer);
        // The fragment in the container before the click is kept, so the wait only succeeds once a
        // different RequestHistoryFragment has replaced it.
        Object before = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        settle(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RequestHistoryFragment
                && home.getSupportFragmentManager().findFragmentById(R.id.frame_container) != before);
        return (ListView) home.findViewById(R.id.list_request_history);
    }

    /**
     * The default zone is captured when the test instance is made, before any test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void historyPagesToTheEndAndOpensARequest() throws Exception {
        // the server's and the app's clocks read 12:30 now, the hour that "hh" would read as 00
        long day = 24 * 3600000L;
        // 45000000 ms is 12 h 30 min past midnight; the offset shifts now to that time of day,
        // folded into −12 h…+12 h. Example: 10:00 UTC is 36000000 ms into the day,
        // floorMod(45000000 − 36000000 + 43200000, 86400000) − 43200000 = 9000000, i.e. +2 h 30
        // min.
        long offset = Math.floorMod(45000000L - System.currentTimeMillis() + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));
        JSONObject user = signedInUser(RuntimeEnvironment.getApplication());
        HomeActivity home = start(HomeActivity.class, null);
        openHistory(home);
        // With no requests yet, the history shows its empty-state view.
        settle(() -> home.findViewById(R.id.no_request).getVisibility() == View.VISIBLE);

        List<String> ids = new ArrayList<>();
        // Twelve requests fill one page of ten and part of a second.
        for (int i = 0; i < 12; i++) {
            ids.add(request(user, null, null));
        }
        ListView list = openHistory(home);
        settle(() -> list.getCount() == 10);
        // Selecting the last row of the first page triggers the next page's request.
        list.setSelection(9);
        settle(() -> list.getCount() == 12);
        // the next page keeps the user's place instead of jumping back to the top
        settle(() -> list.getLastVisiblePosition() == 11);
        RequestHistoryFragment history = (RequestHistoryFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The end of the last page asks for one more: "EOL" adds nothing (an empty page would show no_request).
        list.setSelection(11);
        // At least 500 ms of wall time passes so the extra request after the last page has time to
        // reply before the count is checked.
        long until = System.currentTimeMillis() + 500;
        settle(() -> System.currentTimeMillis() > until && !history.progressDialog.isShowing());
        assertEquals(12, list.getCount());
        assertEquals(View.GONE, home.findViewById(R.id.no_request).getVisibility());

        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
        RequestHistory_Detail detail = next(home, RequestHistory_Detail.class);
        assertEquals("Request No.:" + ids.get(11), text(detail, R.id.req_no));
        // The pattern needs the hour to read 12, not 00.
        assertTrue(text(detail, R.id.request_time), text(detail, R.id.request_time).matches(".* 12:\\d\\d PM"));
        assertEquals("Completed", text(detail, R.id.req_status));
        assertEquals("Koregaon Park", text(detail, R.id.address_pickup_txt));
        assertEquals("Pune Railway Station", text(detail, R.id.address_delivery_txt));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.request_complete_lay).getVisibility());

        // the history's view made again (as on a return through the back stack) starts from the first page
        FragmentManager fm = home.getSupportFragmentManager();
        // Detaching and reattaching the same fragment rebuilds its view while keeping the fragment
        // instance, so the list is looked up again afterwards.
        fm.beginTransaction().detach(history).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(history).commit();
        fm.executePendingTransactions();
        ListView again = (ListView) home.findViewById(R.id.list_request_history);
        settle(() -> again.getCount() == 10);
        // a later page that fails is shown as failed and asked for again at the next scroll to the end
        ShadowDialog.reset();
        StubServer.down = true;
        again.setSelection(9);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null);
        assertEquals(home.getString(R.string.request_failed), dialogText());
        StubServer.down = false;
        // With the server back, scrolling to the end again fetches the failed page, bringing the
        // list to 12.
        again.setSelection(9);
        settle(() -> again.getCount() == 12);
    }

    @Test
    public void detailShowsTheSectionOfHowTheRequestEnded() throws Exception {
        JSONObject user = signedInUser(RuntimeEnvironment.getApplication());
        request(user, null, null);
        request(user, "Cancelled", "");
        request(user, "Denial", "Parcel too big,Wrong address");
        request(user, "No Show", "Nobody at pickup");
        HomeActivity home = start(HomeActivity.class, null);
        ListView list = openHistory(home);
        // Rows appear in the order the requests were made: completed, cancelled, denied, no show.
        settle(() -> list.getCount() == 4);

        int[] sections = {R.id.request_complete_lay, R.id.request_cancelled_lay, R.id.request_denied_lay};
        for (int position = 0; position < 4; position++) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            RequestHistory_Detail detail = next(home, RequestHistory_Detail.class);
            // Denial and no show share the denied section, so positions 2 and 3 both map to
            // section index 2.
            int shown = Math.min(position, 2);
            for (int s = 0; s < sections.length; s++) {
                assertEquals("position " + position + " section " + s, s == shown ? View.VISIBLE : View.GONE,
                        detail.findViewById(sections[s]).getVisibility());
            }
            if (position == 0) {
                assertEquals(true, text(detail, R.id.ride_distance).endsWith(" kms"));
            } else if (position == 1) {
                assertEquals("0", text(detail, R.id.cancellation_charges));
                assertEquals(View.GONE, detail.findViewById(R.id.request_cancel_lay).getVisibility());
            } else {
                assertEquals(detail.getString(position == 2 ? R.string.denial_service : R.string.noshow_reason), text(detail, R.id.denied_txt_heading));
                // The comma-separated reasons are shown on separate lines with a blank line
                // between them.
                assertEquals(position == 2 ? "Parcel too big\n\nWrong address" : "Nobody at pickup", text(detail, R.id.denied_reason));
                assertEquals("Sorry", text(detail, R.id.denied_comment));
            }
        }
    }

    @Test
    public void requestConfirmedShowsTheDriverAndRouteAndCalls() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestConfirmed.class).putExtra("driver_name", "Ravi Kumar")
                .putExtra("biography", "Bike courier, driver no. 1.").putExtra("phone_nos", "9000000001");
        RequestConfirmed confirmed = Robolectric.buildActivity(RequestConfirmed.class, intent).setup().get();
        assertEquals("Ravi Kumar", text(confirmed, R.id.driver_name));
        assertEquals("Bike courier, driver no. 1.", text(confirmed, R.id.driver_info));
        GoogleMap map = ((MapFragment) confirmed.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The route is drawn as one polyline, with two markers on the map.
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(2, map.getMarkers().size());

        confirmed.findViewById(R.id.call_btn).performClick();
        // The call button starts ACTION_CALL with a tel: URI built from the phone_nos extra.
        assertEquals(Intent.ACTION_CALL, started(confirmed).getAction());
        assertEquals("tel:9000000001", started(confirmed).getDataString());
    }
}
