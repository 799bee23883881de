/*
 * Keeps the app's session, profile, payment and trip values as key/value pairs in
 * SharedPreferences so they outlive process restarts. Nearly every method opens the app's default
 * preferences file and then either reads one key with a fallback or edits keys and calls commit(),
 * which writes synchronously on the calling thread. The stored card token is the exception: it
 * lives in a separate private file named "card_token". Typed setters and getters pair up on the
 * same key, while saveString, saveInt, saveBoolean and hasKey work with any key the caller
 * supplies. clearStorage wipes the whole default file, whereas clearDriverData removes only the
 * keys that saveDriverdata wrote.
 */
package com.syvelix.ziptown.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Holds no instance state: every member is static and each call fetches the preferences again, so
 * a value committed by one method is seen by the next call from anywhere in the process.
 */
public class PreferenceStorage {
    /**
     * Key names in the default preferences file. Changing one of these strings leaves any value
     * already stored on a device under the old name where no getter will find it.
     */
    public static final String IS_SIGN_IN = "is_sign_in";
    public static final String APP_RUNNNING = "app_running";
    public static final String IS_REQUEST_COMPLETED = "request_competed_flag";
    public static final String DEVICE_TOKEN = "device_token";


    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REQUSET_ID_CONSTATNT = "request_id_save";

    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "user_id";
    public static final String PROMO_CODE = "promo_code";
    public static final String PAYMENT_TYPE = "payment_type";
    public static final String MAX_SERVICABLE_DISTANCE = "max_serviceable_distance";
    public static final String PHONE_VERIFIED = "phone_verified";
    /**
     * Used only with the separate "card_token" file, never with the default preferences.
     */
    public static final String STORED_CARD_TOKEN = "stored_card_token";
    public static final String PAYTM_STATUS="payTmStatus";
    public static final String PAYTM_REQUESTID="paytm_reuestId";
    public static final String reuestId="";
    public static final String NIGHT_CHARGE_FROM ="night_charge_from_time";
    public static final String NIGHT_CHARGE_TO ="night_charge_to_time";

    /**
     * Returns "" when no status has been stored, for example before the first setPaytmStatus call
     * or after clearStorage.
     */
    public static String getPaytmStatus(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PAYTM_STATUS, "");

    }

    public static String getPaytmRequestId(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PAYTM_REQUESTID, "");

    }

    /**
     * Status and request id go into one editor and one commit, so a reader never sees a new status
     * paired with an older request id.
     */
    public static void setPaytmStatus(Context context, String PaytmStatus,String requestId)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PAYTM_STATUS, PaytmStatus);
        editor.putString(PAYTM_REQUESTID, requestId);
        Log.e("reuestId" , "");
        editor.commit();

    }

    public static String getReuestId(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Uses the literal key "reuestId", which is a different entry from PAYTM_REQUESTID.
        // setReuestId and setPaytmStatus therefore keep two request ids that change independently.
        return sharedPreferences.getString("reuestId", "");

    }

    public static void setReuestId(Context context, String requestId)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("reuestId", requestId);
        Log.e("reuestId" , "");
        editor.commit();

    }

    /**
     * Returns "" until setDeviceToken has run at least once since the last clearStorage.
     */
    public static String getDeviceToken(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String token = sharedPreferences.getString(DEVICE_TOKEN, "");
        return token;

    }

    /**
     * Takes no token argument: it stores the platform's Settings.Secure.ANDROID_ID under
     * DEVICE_TOKEN, so the stored value comes from the platform and not from the caller.
     */
    public static final void setDeviceToken(Context context){
        String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(DEVICE_TOKEN, androidId);

        Log.e("DEVICE TOKEN" , androidId);

        editor.commit();

    }

    /**
     * The flag is kept as text, so callers compare strings. "" means it was never set or was
     * cleared.
     */
    public static String getPhoneVerified(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String flag = sharedPreferences.getString(PHONE_VERIFIED, "");
        return flag;

    }

    public static final void setPhoneVerified(String verified, Context context){
        String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Only the verified argument is written under PHONE_VERIFIED.
        editor.putString(PHONE_VERIFIED, verified);

        editor.commit();

    }

    /**
     * Defaults to true, so a fresh install or a cleared store reads as completed. It turns false
     * only after something writes false under IS_REQUEST_COMPLETED, for example
     * saveBoolean(context, false, IS_REQUEST_COMPLETED).
     */
    public static boolean isRequestCompletd(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(IS_REQUEST_COMPLETED, true);

    }

    /**
     * Always writes IS_SIGN_IN, whatever the caller means by the value. The argument is a Boolean
     * object, so passing null throws NullPointerException when it is unboxed for putBoolean,
     * before anything is committed.
     */
    public static void saveBoolean(Context context, Boolean value){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_SIGN_IN, value);
        editor.commit();

    }



    /**
     * False until saveBoolean(context, true) has committed; clearStorage returns it to false.
     */
    public static boolean isSignIn(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(IS_SIGN_IN, false);

    }
    /**
     * Overwrites any earlier token. getAccessToken gives back this exact string, or "" when none
     * is stored.
     */
    public static final void setAccessToken(String token, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(ACCESS_TOKEN, token);

        editor.commit();

    }

    /**
     *
     * @param context
     * @return User token
     */
    public static String getAccessToken(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The "" fallback lets callers test for a missing token with isEmpty() rather than a null
        // check.
        String token = sharedPreferences.getString(ACCESS_TOKEN, "");
        return token;

    }
    /**
     * The id is kept as text, not a number. getUserId returns it unchanged, or "" when absent.
     */
    public static final void setUserID(String id, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(USER_ID, id);

        Log.e("id:::", id);

        editor.commit();

    }

    public static String getUserId(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String id = sharedPreferences.getString(USER_ID, "");
        return id;

    }

    public static String getUserFname(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // First and last names use the literal keys "first_name" and "last_name", which have no
        // constants, so any other reader of these values has to spell them exactly this way.
        String name = sharedPreferences.getString("first_name", "");
        return name;

    }
    public static final void setUserFname(String Fname, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("first_name", Fname);

        Log.e("id:::", Fname);

        editor.commit();

    }

    public static String getUserLname(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String name = sharedPreferences.getString("last_name", "");
        return name;

    }
    public static final void setUserLname(String lname, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("last_name", lname);

        Log.e("id:::", lname);

        editor.commit();

    }

    public static String getUserPhone(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // "phone_nos" is a literal key. Among the methods here only clearStorage removes it;
        // clearDriverData does not.
        return sharedPreferences.getString("phone_nos", "");

    }
    public static final void setUserPhone(String phone, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("phone_nos", phone);

        Log.e("id:::", phone);

        editor.commit();

    }
    public static final void setUserEmail(String email, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The email lives under the literal key "email_id", which only this setter, getUserEmail
        // and clearStorage touch.
        editor.putString("email_id", email);

        Log.e("email:::", email);

        editor.commit();

    }

    public static String getUserEmail(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String email = sharedPreferences.getString("email_id", "");
        return email;

    }

    public static final void setPromoCode(String promo_code, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Replaces any earlier code. getPromoCode returns "" when none is stored, the same result
        // as after an empty code has been saved.
        editor.putString(PROMO_CODE, promo_code);

        Log.e("promo:::", promo_code);

        editor.commit();

    }

    public static String getPromoCode(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PROMO_CODE, "");

    }
    public static boolean haspaymentType(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
       // Tells "never set" apart from "set", which getPaymentType cannot do, because that getter
       // returns "" both when the key is missing and when "" was saved.
       return (sharedPreferences.contains(PAYMENT_TYPE));

    }

    public static final void setPaymentType(String type, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Stored as whatever text the caller passes. No list of allowed payment types is enforced
        // here.
        editor.putString(PAYMENT_TYPE, type);

        Log.e("promo:::", type);

        editor.commit();

    }

    public static String getPaymentType(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PAYMENT_TYPE, "");

    }

    public static String getMaxServicableDistance(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Kept as a String, so callers parse it themselves. "25" parses to 25.0, while the ""
        // fallback throws NumberFormatException in Double.parseDouble.
        String distance = sharedPreferences.getString(MAX_SERVICABLE_DISTANCE, "");
        return distance;

    }

    public static final void setMaxServicableDistance(String distance, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(MAX_SERVICABLE_DISTANCE, distance);

        Log.e("promo:::", distance);

        editor.commit();

    }


    public static String getNightChargeFrom(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Night-charge bounds are stored as whatever text setNightChargeFrom and setNightChargeTo
        // received. This class does not check that the from and to values form a valid window.
        return sharedPreferences.getString(NIGHT_CHARGE_FROM, "");

    }

    public static final void setNightChargeFrom(String hour, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(NIGHT_CHARGE_FROM, hour);

        Log.e("promo:::", hour);

        editor.commit();

    }

    public static String getNightChargeTo(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.getString(NIGHT_CHARGE_TO, "");

    }

    public static final void setNightChargeTo(String hour, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The From and To bounds use separate keys and separate commits, so a reader between two
        // calls can see a new To with an old From.
        editor.putString(NIGHT_CHARGE_TO, hour);

        Log.e("promo:::", hour);

        editor.commit();

    }

    /**
     * Save User Image into Preference
     * @param baseval
     * @param context
     */
    public static final void setUserPhoto(String baseval, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The user's photo goes under "profile_photo", a different key from "profile_photo_url"
        // that saveDriverdata and clearDriverData use for the driver. Clearing driver data
        // therefore keeps the user's photo.
        editor.putString("profile_photo", baseval);

        Log.e("id:::", baseval);

        editor.commit();

    }

    /***
     * get user photo from preference.
     * @param context
     * @return user photo.
     */
    public static String getUserPhoto(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns "" when no photo has been saved.
        return sharedPreferences.getString("profile_photo", "");

    }

    public static final void clearStorage(Context context)
    {
        // Only the default preferences file is cleared. The token in the "card_token" file
        // survives this call, and so does getStoredcardToken's result.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() is applied before any puts made on the same editor. There are none here, so
        // commit leaves the default file empty, and every getter falls back to its default
        // (isRequestCompletd reads true, isSignIn false).
        editor.clear();
        editor.commit();

    }

    public static boolean isAppRunning(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false. No typed setter here writes APP_RUNNNING, so it changes only through
        // saveBoolean with that key.
        return sharedPreferences.getBoolean(APP_RUNNNING, false);

    }

    /**
     * The value comes before the key here, while hasKey takes the key first. A key stored as a
     * String must be read back as a String: calling getBoolean or getInt on it throws
     * ClassCastException.
     */
    public static void saveString(Context context, String value, String key){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);

        editor.commit();
    }

    public static void saveInt(Context context, int value, String key){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // There is no int getter in this class. Callers read the value with getInt on the default
        // preferences and the same key, because a String or boolean getter on it throws
        // ClassCastException.
        editor.putInt(key, value);

        editor.commit();
    }

    public static void saveBoolean(Context context, Boolean value,String key){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The general form of the two-argument saveBoolean: saveBoolean(context, true, IS_SIGN_IN)
        // has the same effect. A null value fails in the same way when it is unboxed.
        editor.putBoolean(key, value);
        editor.commit();

    }

    /**
     * Stores one request's driver and trip details in a single commit, so readers see either all
     * of the new values or none of them. The driver's phone has its own key, "driver_phone_nos",
     * so the user's own phone under "phone_nos" stays as it is.
     */
    public static void saveDriverdata(Context context,String request_id, String driver_id, String driver_name, String driver_biography, String driver_phone, String driver_photo,double pickup_lat, double pickup_longi,double delivery_lat, double delivery_long, String confirm_req, String cancellation_charge, String request_date_time){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("request_id", request_id);
        editor.putString("driver_id", driver_id);
        editor.putString("driver_name", driver_name);
        editor.putString("biography", driver_biography);
        editor.putString("driver_phone_nos", driver_phone);
        editor.putString("profile_photo_url", driver_photo);
        // Coordinates are stored as text through Double.toString: 12.9716 becomes "12.9716", but
        // 0.0001 becomes "1.0E-4". Readers should parse them with Double.parseDouble rather than
        // by splitting on the decimal point.
        editor.putString("pickup_latitude", Double.toString(pickup_lat));
        editor.putString("pickup_longitude", Double.toString(pickup_longi));
        editor.putString("delivery_latitude", Double.toString(delivery_lat));
        editor.putString("delivery_longitude", Double.toString(delivery_long));
        // The cancellation charge and the request time are kept exactly as the caller's strings,
        // with no parsing or formatting here.
        editor.putString("cancel_charge", cancellation_charge);
        editor.putString("request_date_time", request_date_time);
        // "confirm_request" is stored as text like every other driver field, so callers compare
        // its string value.
        editor.putString("confirm_request", confirm_req);
        editor.commit();

    }
    /**
     * Removes the driver and trip keys that saveDriverdata writes, in a single commit, while
     * keeping sign-in, token and profile keys (the user's own phone among them).
     */
    public static void clearDriverData(Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // remove() on an absent key has no effect. Calling this before any saveDriverdata, or
        // twice in a row, commits without error.
        editor.remove("request_id");
        editor.remove("driver_id");
        editor.remove("driver_name");
        editor.remove("biography");
        // Only the driver's phone key is removed. The user's own "phone_nos" entry is left in
        // place.
        editor.remove("driver_phone_nos");
        editor.remove("profile_photo_url");
        editor.remove("pickup_latitude");
        editor.remove("pickup_longitude");
        editor.remove("delivery_latitude");
        editor.remove("delivery_longitude");
        editor.remove("cancel_charge");
        editor.remove("request_date_time");
        editor.remove("confirm_request");
        editor.commit();
    }

    /**
     * contains() reports presence whatever type the value was stored as. It only looks in the
     * default file, so it stays false for the card token kept in the "card_token" file.
     */
    public static boolean hasKey(String key, Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPreferences.contains(key);
    }

    public static void saveStoredCardToken(Context context, String value){
        // Context.MODE_PRIVATE keeps this file readable only by the app itself. Because it is a
        // separate file, neither clearStorage nor hasKey reaches this value.
        SharedPreferences sharedPreferences = context.getSharedPreferences("card_token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(STORED_CARD_TOKEN, value);
        editor.commit();
    }

    public static String getStoredcardToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("card_token", Context.MODE_PRIVATE);
       // Returns "" until saveStoredCardToken has committed a value. No method in this class
       // removes it.
       return sharedPreferences.getString(STORED_CARD_TOKEN, "");
    }

}
