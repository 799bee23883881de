// Working replacement of the courier server's logic and state (one instance per StubServer.start):
// accounts with base64 passwords, access tokens, verification codes (the SMS goes to System.out),
// referral credit, promo codes, a fixed tariff with night rates, drivers placed among the Google
// stand-in's places, requests assigned to the nearest free driver, statuses, payments, ratings.
// "driverupdate" stands in for the driver's app (see StubServer). Answers carry every key the app reads.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Holds all server state in memory for one run; answer parses a body and hands it to serve, which
 * either fills the out object or throws a Refusal, and helpers such as makeRequest, driverUpdate
 * and details share the users, tokens, drivers and requests lists. Nothing is ever removed from
 * users, drivers or requests, so ids made from list sizes stay unique.
 */
final class Courier {
    // Tariff (rupees, km): fare = basic + per_km * max(minimum_km, factor * road km [* 2 for a return]).
    static final int BASIC_COST = 40, PER_KM_COST = 8, NIGHT_BASIC_COST = 60, NIGHT_PER_KM_COST = 12;
    /**
     * CANCEL_CHARGE is applied when the user cancels FREE_CANCEL_MINUTES or more after requesting,
     * and on every driver No Show; REFERRAL_PRICE is credited to the owner of a used referral
     * code.
     */
    static final int MINIMUM_KM = 3, CANCEL_CHARGE = 30, FREE_CANCEL_MINUTES = 5, REFERRAL_PRICE = 50;
    /**
     * Kept as strings because they are sent to the app as given and parsed only when used; night
     * runs from hour 22 through hour 5.
     */
    static final String FACTOR = "1.2", NIGHT_FROM = "22", NIGHT_TO = "06";
    /**
     * Only reported by getnearestdriver; no service here checks the time of day against them.
     */
    static final String OPENING = "07:00 AM", CLOSING = "11:00 PM";
    /**
     * MAX_SERVICEABLE_KM is the road-km radius within which a free driver counts as near;
     * DRIVER_SPEED_KMH feeds eta.
     */
    static final double MAX_SERVICEABLE_KM = 10, DRIVER_SPEED_KMH = 30;
    /**
     * Requests per requestlist page; the app's offset counts pages, not items.
     */
    static final int PAGE = 10;
    /** code, discount text, rupees off, percent off */
    static final String[][] PROMOS = {
            {"ZIP50", "Rs.50 off on this delivery.", "50", "0"},
            {"FIRST20", "20% off on this delivery.", "0", "20"},
    };
    /** first name, last name, phone; driver i starts near place i of GoogleServices.PLACES. */
    static final String[][] DRIVERS = {
            {"Ravi", "Kumar", "9000000001"},
            {"Suresh", "Patil", "9000000002"},
            {"Anil", "Jadhav", "9000000003"},
            {"Manoj", "Shinde", "9000000004"},
    };

    /**
     * email and phone start as "" so lookups can compare them without null checks; password stays
     * null for social sign-ups, so emaillogin refuses those accounts; code holds the pending
     * verification code and is null once verified.
     */
    static final class User {
        String id, email = "", phone = "", firstName = "", lastName = "", password, socialId, code, referralCode;
        boolean phoneVerified, referralUsed;
        int rupeeBalance, freeRides;
    }

    /**
     * job is non-null while the driver is busy, which keeps freeDriversNear from offering the
     * driver again; driverUpdate moves lat and lng to the pickup and delivery points.
     */
    static final class Driver {
        String id, firstName, lastName, phone;
        double lat, lng;
        Request job;
    }

    /**
     * id is the 1-based position in requests; km is the one-way road distance from pickup to
     * delivery.
     */
    static final class Request {
        String id, paymentType, returnFlag, pickupAddress, deliveryAddress, pickupContact, deliveryContact, parcel;
        User user;
        Driver driver;
        double pickupLat, pickupLng, deliveryLat, deliveryLng, km;
        int fare;
        /** -1 until the request ends as Cancelled, No Show or Denial; then the charge applied. */
        int cancelCharge = -1;
        /** paymentStatus "" while in progress (nothing due yet), then Unpaid/Paid; rating "" until delivered, then No/Yes. */
        String status = "Pending", paymentStatus = "", rating = "", ratingValue = "", ratingReason = "", comment = "";
        /**
         * Set only when the driver forces an end.
         */
        String driverReason = "", driverComment = "";
        /**
         * Milliseconds; pickedUp is set on reaching Fulfilment and completed on reaching
         * Completed.
         */
        long requested, pickedUp, completed;
    }

    /**
     * Unchecked, so any helper can throw it mid-service; answer turns it into a Failure carrying
     * code and message.
     */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    final List<User> users = new ArrayList<>();
    /**
     * Each sign-in adds a new token, so one user may hold several at once; logout removes only the
     * token it is given.
     */
    final Map<String, User> tokens = new HashMap<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<Request> requests = new ArrayList<>();
    final Random random = new Random();

    /**
     * Driver i starts just off place i (wrapping around if there are fewer places), with columns 2
     * and 3 of the place read as latitude and longitude.
     */
    Courier() {
        for (int i = 0; i < DRIVERS.length; i++) {
            String[] place = GoogleServices.PLACES[i % GoogleServices.PLACES.length];
            Driver d = new Driver();
            d.id = "" + (i + 1);
            d.firstName = DRIVERS[i][0];
            d.lastName = DRIVERS[i][1];
            d.phone = DRIVERS[i][2];
            // The small offset keeps a driver's road distance to its place above zero, so eta
            // never sees an exact zero there.
            d.lat = Double.parseDouble(place[2]) + 0.004;
            d.lng = Double.parseDouble(place[3]) + 0.003;
            drivers.add(d);
        }
    }

    /** The answer {"data":{...}} to one request body {"data":{"service":...}}. */
    JSONObject answer(String body) throws JSONException {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(body).optJSONObject("data");
            // A body without a data object gives service "", which skips every open service and
            // then fails the token check with code 2.
            serve(in == null ? "" : in.optString("service"), in == null ? new JSONObject() : in, out);
            // Put after serve returns, so a Refusal still leaves any keys serve already put;
            // getnearestdriver's opening times, for example, remain in its failure answer.
            out.put("status", "Success");
        } catch (Refusal r) {
            out.put("status", "Failure").put("Error", r.getMessage()).put("ErrorCode", r.code);
        } catch (JSONException e) {
            // A malformed body or a JSON error while building the answer discards every partial
            // key and answers code 3.
            out = new JSONObject().put("status", "Failure").put("Error", "Bad request.").put("ErrorCode", 3);
        }
        return new JSONObject().put("data", out);
    }

    /**
     * The first switch takes the services that need no access token; every other service falls
     * through its default to the token check.
     */
    void serve(String service, JSONObject in, JSONObject out) throws JSONException {
        User u;
        Request r;
        switch (service) {
            case "checkemailavailability":
                // byEmail finds no one for a blank email, so an empty email_id counts as
                // available.
                if (byEmail(in.optString("email_id")) != null) throw new Refusal(4, "Email already exists.");
                return;
            case "checkphonenosavailability":
                if (byPhone(in.optString("phone_nos")) != null) throw new Refusal(5, "Phone number already exists.");
                return;
            case "emailsignup":
                if (byEmail(in.optString("email_id")) != null) throw new Refusal(4, "Email already exists.");
                if (byPhone(in.optString("phone_nos")) != null) throw new Refusal(5, "Phone number already exists.");
                u = newUser(in.optString("email_id").trim());
                u.phone = in.optString("phone_nos").trim();
                u.password = in.optString("password");
                // The new account is unverified, so signIn reports phone_verified No until
                // phoneverification succeeds.
                sendCode(u);
                signIn(u, out);
                return;
            case "emaillogin":
                u = byEmail(in.optString("email_id"));
                if (u == null || u.password == null || !u.password.equals(in.optString("password"))) {
                    throw new Refusal(6, "Invalid email or password.");
                }
                signIn(u, out);
                return;
            case "socialmediasignup":
                u = null;
                // A social id that matches no account falls back to the email, which links the
                // social id to an existing email account.
                for (User each : users) if (in.optString("social_media_id").equals(each.socialId)) u = each;
                if (u == null) u = byEmail(in.optString("email_id"));
                if (u == null) {
                    u = newUser(in.optString("email_id").trim());
                    u.firstName = in.optString("first_name");
                    u.lastName = in.optString("last_name");
                }
                u.socialId = in.optString("social_media_id");
                signIn(u, out);
                return;
            case "forgotpassword":
                u = byEmail(in.optString("email_id"));
                if (u == null) throw new Refusal(8, "Email is not registered.");
                System.out.println("StubServer mail to " + u.email + ": a password reset link for your account.");
                return;
            case "driverupdate":
                driverUpdate(in, out);
                return;
            default:
                break;
        }
        // The token must exist and belong to the same user_id the request names; a valid token
        // with another user's id is refused too.
        u = tokens.get(in.optString("access_token"));
        if (u == null || !u.id.equals(in.optString("user_id"))) {
            throw new Refusal(2, "Invalid access token. Please sign in again.");
        }
        switch (service) {
            case "phoneverification":
                if (u.code == null || !u.code.equals(in.optString("verification_code").trim())) {
                    throw new Refusal(7, "Invalid verification code.");
                }
                u.phoneVerified = true;
                // Clearing the code means the same code cannot verify twice; a second try answers
                // code 7.
                u.code = null;
                out.put("user_id", u.id).put("phone_verified", "Yes");
                return;
            case "resendverificationcode":
                sendCode(u);
                return;
            case "updateprofile":
                String mail = in.optString("email_id").trim();
                // A blank email matches no one here and is then ignored, so the old email stays.
                if (byEmail(mail) != null && byEmail(mail) != u) throw new Refusal(4, "Email already exists.");
                if (!mail.isEmpty()) u.email = mail;
                String phone = in.optString("phone_nos").trim();
                // A new phone, or the same phone while still unverified, marks the phone
                // unverified and sends a fresh code; the same phone already verified changes
                // nothing.
                if (!phone.isEmpty() && (!phone.equals(u.phone) || !u.phoneVerified)) {
                    User owner = byPhone(phone);
                    if (owner != null && owner != u) throw new Refusal(5, "Phone number already exists.");
                    u.phone = phone;
                    u.phoneVerified = false;
                    sendCode(u);
                }
                out.put("user_id", u.id).put("access_token", in.optString("access_token"));
                out.put("phone_verified", u.phoneVerified ? "Yes" : "No");
                return;
            case "usereferralcode":
                User owner = null;
                // Matching ignores case and trimming; referralCode is never null because newUser
                // always sets it.
                for (User each : users) if (each.referralCode.equalsIgnoreCase(in.optString("referral_code").trim())) owner = each;
                if (owner == null || owner == u) throw new Refusal(9, "Invalid referral code.");
                // Code validity is checked before reuse, so a wrong code answers the first message
                // even for a user who has used one.
                if (u.referralUsed) throw new Refusal(9, "You have already used a referral code.");
                u.referralUsed = true;
                u.freeRides++;
                // The new user gets one free ride and the code's owner gets REFERRAL_PRICE rupees.
                owner.rupeeBalance += REFERRAL_PRICE;
                out.put("free_ride_count", "" + u.freeRides);
                return;
            case "viewprofile":
                out.put("user_id", u.id).put("email_id", u.email).put("first_name", u.firstName).put("last_name", u.lastName);
                out.put("phone_nos", u.phone).put("profile_photo_url", "").put("phone_verified", u.phoneVerified ? "Yes" : "No");
                return;
            case "logout":
                tokens.remove(in.optString("access_token"));
                return;
            case "getreferralcode":
                out.put("referral_code", u.referralCode).put("rupee_balance", "" + u.rupeeBalance).put("referral_price", "" + REFERRAL_PRICE);
                return;
            case "getfreeridedetails":
                out.put("free_ride_count", "" + u.freeRides);
                return;
            case "getbasefare":
                out.put("fares", new JSONObject().put("basic_cost", "" + BASIC_COST).put("per_km_cost", "" + PER_KM_COST)
                        .put("night_basic_cost", "" + NIGHT_BASIC_COST).put("night_per_km_cost", "" + NIGHT_PER_KM_COST)
                        .put("minimum_km", "" + MINIMUM_KM).put("DISTANCE_NORMALISING_FACTOR_FOR_FARE_CALC", FACTOR)
                        .put("night_charge_from_time", NIGHT_FROM).put("night_charge_to_time", NIGHT_TO)
                        .put("cancel_charge", "" + CANCEL_CHARGE));
                return;
            case "promocodeverification":
                String[] promo = promo(in.optString("promo_code"));
                if (promo == null) throw new Refusal(10, "Invalid promo code.");
                out.put("promo_code", promo[0]).put("discount_text", promo[1]);
                return;
            case "calculatefare":
                // The night rate follows the server's clock at the moment of the call.
                boolean night = night();
                double km = GoogleServices.roadKm(in.optDouble("source_latitude"), in.optDouble("source_longitude"),
                        in.optDouble("destination_latitude"), in.optDouble("destination_longitude"));
                int perKm = night ? NIGHT_PER_KM_COST : PER_KM_COST;
                out.put("basic_cost", "" + (night ? NIGHT_BASIC_COST : BASIC_COST)).put("per_km_cost", "" + perKm);
                // With return_flag yes the road km is doubled before the minimum applies; see fare
                // for worked numbers.
                out.put("total_cost", "" + fare(km, "yes".equalsIgnoreCase(in.optString("return_flag")), night));
                out.put("DISTANCE_NORMALISING_FACTOR_FOR_FARE_CALC", FACTOR).put("minimum_km", "" + MINIMUM_KM);
                // The per-km cost after the distance factor: by day 8 * 1.2 gives "9.6", by night
                // 12 * 1.2 gives "14.4".
                out.put("display_per_km_cost", String.format(Locale.US, "%.1f", perKm * Double.parseDouble(FACTOR)));
                out.put("google_distance", String.format(Locale.US, "%.1f", km));
                return;
            case "getnearestdriver":
                out.put("service_opening_time", OPENING).put("service_closing_time", CLOSING);
                out.put("night_charge_from_time", NIGHT_FROM).put("night_charge_to_time", NIGHT_TO);
                out.put("max_serviceable_distance", String.format(Locale.US, "%.0f", MAX_SERVICEABLE_KM));
                double lat = in.optDouble("latitude"), lng = in.optDouble("longitude");
                JSONArray near = new JSONArray();
                // Distances here run from each free driver to the user, nearest first.
                for (Driver d : freeDriversNear(lat, lng)) {
                    double dkm = GoogleServices.roadKm(d.lat, d.lng, lat, lng);
                    near.put(new JSONObject().put("driver_id", d.id).put("latitude", coord(d.lat)).put("longitude", coord(d.lng))
                            .put("distance", String.format(Locale.US, "%.1f", dkm)).put("duration", eta(dkm)));
                }
                // The keys put above stay in the failure answer, as answer adds the status
                // afterwards.
                if (near.length() == 0) throw new Refusal(46, "No drivers are available near you right now.");
                out.put("nearest_user", near);
                return;
            case "makearequest":
                makeRequest(u, in, out);
                return;
            case "trackdriverforrequest":
                r = request(u, in);
                out.put("requests_id", r.id).put("request_status", r.status).put("driver_status", r.status);
                out.put("payment_status", r.paymentStatus).put("payment_type", r.paymentType).put("user_msg", message(r));
                out.put("total_fare", "" + due(r)).put("cancel_charge", cancelCharge(r)).put("go_payment", goPayment(r));
                // r.driver is always set, since makeRequest refuses when no driver is free.
                out.put("driver_latitude", coord(r.driver.lat)).put("driver_longitude", coord(r.driver.lng));
                return;
            case "changerequeststatusbyuser":
                r = request(u, in);
                // Only a Pending request can be cancelled by the user, and only when
                // requests_status is Cancelled in any letter case.
                if (!r.status.equals("Pending") || !"Cancelled".equalsIgnoreCase(in.optString("requests_status"))) {
                    throw new Refusal(12, "This request can no longer be cancelled.");
                }
                // Whole minutes, truncated: 4 min 59 s gives 4 and a free cancel; exactly 5 min
                // gives 5 and CANCEL_CHARGE.
                long minutes = (System.currentTimeMillis() - r.requested) / 60000;
                end(r, "Cancelled", minutes < FREE_CANCEL_MINUTES ? 0 : CANCEL_CHARGE);
                out.put("requests_id", r.id).put("request_status", r.status).put("payment_status", r.paymentStatus);
                out.put("cancel_charge", cancelCharge(r)).put("go_payment", goPayment(r));
                return;
            case "changerequestpaymentstatus":
                r = request(u, in);
                // Marks Paid whatever the request's status or amount.
                r.paymentStatus = "Paid";
                out.put("requests_id", r.id).put("payment_status", r.paymentStatus);
                return;
            case "ratingtodriver":
                r = request(u, in);
                r.rating = "Yes";
                r.ratingValue = in.optString("rating_value");
                r.ratingReason = in.optString("rating_reason");
                r.comment = in.optString("comment");
                out.put("requests_id", r.id).put("rating", r.rating);
                return;
            case "requestdetailsforcustomer":
                details(request(u, in), out, false);
                return;
            case "userrequeststatus":
                r = null;
                // The last of the user's requests that closed finds still open.
                for (Request each : requests) if (each.user == u && !closed(each)) r = each;
                if (r == null) throw new Refusal(38, "No open request.");
                out.put("requests_id", r.id).put("request_status", r.status).put("driver_status", r.status);
                out.put("payment_status", r.paymentStatus).put("payment_type", r.paymentType).put("user_msg", message(r));
                out.put("total_fare", "" + due(r)).put("cancel_charge", cancelCharge(r)).put("go_payment", goPayment(r));
                return;
            case "requestlist":
                List<Request> own = new ArrayList<>();
                for (Request each : requests) if (each.user == u) own.add(each);
                // offset 1 gives items 10 to 19; offset 0 never answers EOL, so a user with no
                // requests gets an empty list.
                int from = Integer.parseInt(in.optString("offset", "0").trim()) * PAGE;
                if (from > 0 && from >= own.size()) throw new Refusal(39, "EOL");
                JSONArray list = new JSONArray();
                for (int i = from; i < Math.min(from + PAGE, own.size()); i++) {
                    JSONObject item = new JSONObject();
                    details(own.get(i), item, true);
                    list.put(item);
                }
                // total_count counts all the user's requests, not the page.
                out.put("request_list", list).put("total_count", "" + own.size());
                return;
            default:
                throw new Refusal(3, "Unknown service.");
        }
    }

    void makeRequest(User u, JSONObject in, JSONObject out) throws JSONException {
        Request r = new Request();
        r.pickupLat = in.optDouble("pickup_latitude");
        r.pickupLng = in.optDouble("pickup_longitude");
        r.deliveryLat = in.optDouble("delivery_latitude");
        r.deliveryLng = in.optDouble("delivery_longitude");
        // The nearest free driver within reach of the pickup is taken; the driver becomes busy
        // right away through job.
        List<Driver> near = freeDriversNear(r.pickupLat, r.pickupLng);
        if (near.isEmpty()) throw new Refusal(46, "No drivers are available near your pickup address right now.");
        // Ids come from the list size, which only grows, so the first request is "1".
        r.id = "" + (requests.size() + 1);
        r.user = u;
        r.driver = near.get(0);
        r.driver.job = r;
        r.pickupAddress = in.optString("pickup_address");
        r.deliveryAddress = in.optString("delivery_address");
        r.pickupContact = in.optString("pickup_contact_name");
        r.deliveryContact = in.optString("delivery_contact_name");
        r.parcel = in.optString("parcel_details");
        r.paymentType = in.optString("payment_type");
        // Anything but yes in any case is stored as no.
        r.returnFlag = "yes".equalsIgnoreCase(in.optString("return_flag")) ? "yes" : "no";
        r.km = GoogleServices.roadKm(r.pickupLat, r.pickupLng, r.deliveryLat, r.deliveryLng);
        r.fare = fare(r.km, r.returnFlag.equals("yes"), night());
        // A free ride makes the fare 0 and takes precedence: the promo code and rupee balance are
        // then neither applied nor spent.
        if (u.freeRides > 0) {
            u.freeRides--;
            r.fare = 0;
        } else {
            String[] promo = promo(in.optString("promo_code"));
            if (promo != null) {
                // Rupees off, then percent off the original fare with integer division, floored at
                // 0: FIRST20 on 88 gives 88 - 1760 / 100 = 88 - 17 = 71; ZIP50 on 40 gives 0.
                r.fare = Math.max(0, r.fare - Integer.parseInt(promo[2]) - r.fare * Integer.parseInt(promo[3]) / 100);
            }
            if ("Yes".equalsIgnoreCase(in.optString("rupee_balance"))) {
                // Only as much balance as the fare needs is spent: fare 71 with balance 50 leaves
                // fare 21 and balance 0.
                int used = Math.min(r.fare, u.rupeeBalance);
                r.fare -= used;
                u.rupeeBalance -= used;
            }
        }
        // The free-cancel window in changerequeststatusbyuser counts from this time.
        r.requested = System.currentTimeMillis();
        requests.add(r);
        Driver d = r.driver;
        out.put("request_id", r.id).put("requests_id", r.id).put("request_status", r.status).put("total_fare", "" + r.fare);
        out.put("driver_id", d.id).put("driver_name", d.firstName + " " + d.lastName).put("driver_first_name", d.firstName);
        out.put("driver_last_name", d.lastName).put("biography", biography(d)).put("phone_nos", d.phone);
        out.put("profile_photo_url", "").put("driver_profile_photo_url", "");
        out.put("cancel_charge", cancelCharge(r)).put("request_date_time", date(r.requested));
    }

    /** The driver's app: next status, or a forced end (Cancelled, No Show, Denial). */
    void driverUpdate(JSONObject in, JSONObject out) throws JSONException {
        Request r = null;
        // Found across all users' requests, since the driver's side carries no user token.
        for (Request each : requests) if (each.id.equals(in.optString("requests_id"))) r = each;
        if (r == null) throw new Refusal(11, "Request not found.");
        // end and completion both clear the driver's job, so once a request has ended it no longer
        // matches and is refused.
        if (r.driver.job != r) throw new Refusal(12, "The request has already ended.");
        Driver d = r.driver;
        String forced = in.optString("request_status");
        // A forced end is accepted at any step; No Show costs CANCEL_CHARGE, Cancelled and Denial
        // cost nothing.
        if (forced.equals("Cancelled") || forced.equals("No Show") || forced.equals("Denial")) {
            r.driverReason = in.optString("reason");
            r.driverComment = in.optString("comment");
            end(r, forced, forced.equals("No Show") ? CANCEL_CHARGE : 0);
        } else if (!forced.isEmpty()) {
            throw new Refusal(3, "Unknown request status.");
        } else if (r.status.equals("Pending")) {
            r.status = "Fulfilment";
            r.pickedUp = System.currentTimeMillis();
            d.lat = r.pickupLat;
            d.lng = r.pickupLng;
        } else if (r.status.equals("Fulfilment")) {
            r.status = "Reached Destination";
            d.lat = r.deliveryLat;
            d.lng = r.deliveryLng;
        } else {
            r.status = "Completed";
            r.completed = System.currentTimeMillis();
            // On a return trip the driver ends back at the pickup point.
            if (r.returnFlag.equals("yes")) {
                d.lat = r.pickupLat;
                d.lng = r.pickupLng;
            }
            // Cash counts as paid on delivery, any other type leaves it Unpaid; a status already
            // set, for example by changerequestpaymentstatus, is kept.
            if (r.paymentStatus.isEmpty()) r.paymentStatus = r.paymentType.equalsIgnoreCase("Cash") ? "Paid" : "Unpaid";
            if (r.rating.isEmpty()) r.rating = "No";
            // Freeing the driver here ends the request for driverUpdate and makes the driver
            // available to freeDriversNear again.
            d.job = null;
        }
        out.put("requests_id", r.id).put("request_status", r.status);
        out.put("driver_latitude", coord(d.lat)).put("driver_longitude", coord(d.lng));
        // Each status maps to its own push type; Denial is the one status left for the last
        // branch.
        String type = r.status.equals("Pending") ? "RN" : r.status.equals("Fulfilment") ? "RIN"
                : r.status.equals("Reached Destination") ? "DRD" : r.status.equals("Completed") ? "RCACTU"
                : r.status.equals("Cancelled") ? "RC" : r.status.equals("No Show") ? "RNS" : "RD";
        // The push payload is built into the answer for the caller to deliver; it carries the same
        // payment keys as tracking.
        out.put("push", new JSONObject().put("alert", message(r)).put("requests_id", r.id).put("type", type)
                .put("payment_type", r.paymentType).put("driver_status", r.status).put("payment_status", r.paymentStatus)
                .put("go_payment", goPayment(r)).put("total_fare", "" + due(r)).put("cancel_charge", cancelCharge(r)));
    }

    /** The request's keys as requestdetailsforcustomer and requestlist give them. */
    void details(Request r, JSONObject o, boolean inList) throws JSONException {
        Driver d = r.driver;
        o.put("request_id", r.id).put("requests_id", r.id).put("request_status", r.status).put("driver_status", r.status);
        o.put("payment_status", r.paymentStatus).put("payment_type", r.paymentType).put("go_payment", goPayment(r));
        o.put("total_amount_paid", "" + due(r)).put("total_fare", "" + due(r)).put("cancel_charge", cancelCharge(r));
        o.put("rating", r.rating).put("request_date_time", date(r.requested)).put("user_msg", message(r));
        o.put("driver_id", d.id).put("driver_first_name", d.firstName).put("driver_last_name", d.lastName);
        o.put("driver_biography", biography(d)).put("driver_phone_nos", d.phone).put("driver_profile_photo_url", "");
        o.put("pickup_latitude", "" + r.pickupLat).put("pickup_longitude", "" + r.pickupLng);
        o.put("delivery_latitude", "" + r.deliveryLat).put("delivery_longitude", "" + r.deliveryLng);
        o.put("pickup_address", r.pickupAddress).put("delivery_address", r.deliveryAddress);
        o.put("pickup_contact_name", r.pickupContact).put("delivery_contact_name", r.deliveryContact);
        o.put("parcel_details", r.parcel).put("return_flag", r.returnFlag).put("request_image", "");
        o.put("reason_by_admin", "").put("reason_id_by_driver", r.driverReason).put("comment_by_driver", r.driverComment);
        // The distance travelled doubles on a return trip: 5 km becomes "10.0".
        if (r.status.equals("Completed")) {
            o.put("total_distance_travelled", String.format(Locale.US, "%.1f", r.km * (r.returnFlag.equals("yes") ? 2 : 1)));
            // seconds: the history divides it by 60; the tracking screen would print it as minutes
            if (inList) o.put("total_time_taken", "" + (r.completed - r.pickedUp) / 1000);
        }
    }

    /**
     * The first user gets id "1" and referral code "ZT1001"; each later user counts on by one.
     */
    User newUser(String email) {
        User u = new User();
        u.id = "" + (users.size() + 1);
        u.email = email;
        u.referralCode = "ZT" + (1000 + users.size() + 1);
        users.add(u);
        return u;
    }

    void signIn(User u, JSONObject out) throws JSONException {
        // A fresh token on every sign-in; earlier tokens of the same user stay valid.
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        out.put("user_id", u.id).put("access_token", token).put("phone_verified", u.phoneVerified ? "Yes" : "No");
        out.put("email_id", u.email).put("first_name", u.firstName).put("last_name", u.lastName).put("phone_nos", u.phone);
    }

    void sendCode(User u) {
        // Always four digits, 1000 to 9999; it is also put into StubServer.CODES under the user's
        // phone.
        u.code = "" + (1000 + random.nextInt(9000));
        StubServer.CODES.put(u.phone, u.code);
        System.out.println("StubServer SMS to " + u.phone + ": Your verification code is " + u.code);
    }

    User byEmail(String email) {
        // Trimmed and case-insensitive; a blank email matches no one, even users whose email is
        // still "".
        for (User u : users) if (!email.trim().isEmpty() && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User byPhone(String phone) {
        // Trimmed, exact match; a blank phone matches no one.
        for (User u : users) if (!phone.trim().isEmpty() && u.phone.equals(phone.trim())) return u;
        return null;
    }

    /**
     * Only the user's own requests are found; another user's id gives the same code 11 as a
     * missing one.
     */
    Request request(User u, JSONObject in) {
        for (Request r : requests) if (r.user == u && r.id.equals(in.optString("requests_id"))) return r;
        throw new Refusal(11, "Request not found.");
    }

    /** Free drivers within reach of the point, nearest first. */
    List<Driver> freeDriversNear(final double lat, final double lng) {
        List<Driver> near = new ArrayList<>();
        for (Driver d : drivers) {
            if (d.job == null && GoogleServices.roadKm(d.lat, d.lng, lat, lng) <= MAX_SERVICEABLE_KM) near.add(d);
        }
        // Sorts by road km to the given point, recomputing the distance for each comparison.
        near.sort((a, b) -> Double.compare(GoogleServices.roadKm(a.lat, a.lng, lat, lng), GoogleServices.roadKm(b.lat, b.lng, lat, lng)));
        return near;
    }

    /**
     * The status and charge are recorded, a request with nothing due yet becomes Unpaid, and the
     * driver is freed.
     */
    void end(Request r, String status, int charge) {
        r.status = status;
        r.cancelCharge = charge;
        if (r.paymentStatus.isEmpty()) r.paymentStatus = "Unpaid";
        r.driver.job = null;
    }

    /** Nothing left for the user to do: ended or delivered, nothing owed, and a delivery rated. */
    static boolean closed(Request r) {
        boolean delivered = r.status.equals("Completed");
        return (r.cancelCharge >= 0 || delivered) && (r.paymentStatus.equals("Paid") || due(r) == 0) && (!delivered || r.rating.equals("Yes"));
    }

    /** What the user owes: the fare, or the charge once the request ended without delivery. */
    static int due(Request r) {
        // cancelCharge is -1 until the request ends without delivery, so before that the fare is
        // what is owed.
        return r.cancelCharge >= 0 ? r.cancelCharge : r.fare;
    }

    /** The charge applied, or before the request ends the charge a late cancellation would cost. */
    static String cancelCharge(Request r) {
        // Before the request ends this shows CANCEL_CHARGE, 30, even if cancelling now would be
        // free.
        return "" + (r.cancelCharge >= 0 ? r.cancelCharge : CANCEL_CHARGE);
    }

    static String goPayment(Request r) {
        // Yes only for a positive charge still unpaid; an unpaid delivery fare never sets it, as
        // cancelCharge stays -1 on delivery.
        return r.cancelCharge > 0 && r.paymentStatus.equals("Unpaid") ? "Yes" : "No";
    }

    /**
     * Denial falls to the default message.
     */
    static String message(Request r) {
        switch (r.status) {
            case "Pending": return "Your driver is on the way.";
            case "Fulfilment": return "Your parcel has been picked up and is on its way.";
            case "Reached Destination": return "Your driver has reached the delivery address.";
            case "Completed": return "Your parcel has been delivered.";
            case "Cancelled": return "Your request has been cancelled.";
            case "No Show": return "The driver could not find you at the pickup address.";
            default: return "The driver has declined your request.";
        }
    }

    static String biography(Driver d) {
        return "Bike courier, driver no. " + d.id + ".";
    }

    static String[] promo(String code) {
        for (String[] p : PROMOS) if (p[0].equalsIgnoreCase(code.trim())) return p;
        return null;
    }

    /**
     * Uses the server's default time zone: hour 22 or 5 is night, hour 6 is day.
     */
    static boolean night() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= Integer.parseInt(NIGHT_FROM) || hour < Integer.parseInt(NIGHT_TO);
    }

    /**
     * By day 5 km one way charges max(3, 6) = 6 km for 40 + 48 = 88; a return charges 12 km for
     * 136; 2 km one way charges the minimum 3 km for 64; by night 5 km gives 60 + 72 = 132.
     */
    static int fare(double km, boolean returnTrip, boolean night) {
        double chargedKm = Math.max(MINIMUM_KM, Double.parseDouble(FACTOR) * km * (returnTrip ? 2 : 1));
        return (int) Math.round((night ? NIGHT_BASIC_COST : BASIC_COST) + (night ? NIGHT_PER_KM_COST : PER_KM_COST) * chargedKm);
    }

    /** "5 mins" or "1 hour 5 mins" at the drivers' average speed. */
    static String eta(double km) {
        // Rounded to whole minutes, never below 1: 2.5 km gives "5 mins", 32.5 km gives 65 and "1
        // hour 5 mins".
        long mins = Math.max(1, Math.round(km / DRIVER_SPEED_KMH * 60));
        if (mins < 60) return mins + " mins";
        return mins / 60 + (mins / 60 == 1 ? " hour " : " hours ") + mins % 60 + " mins";
    }

    static String coord(double degrees) {
        // Rounds to six decimal places: 18.5204123 gives "18.520412".
        return "" + Math.round(degrees * 1e6) / 1e6;
    }

    static String date(long time) {
        // Formats in the server's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
