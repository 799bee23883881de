/*
 * Holds the fixed strings the app exchanges with its backend: service names, JSON field keys and
 * the values those fields take, plus Android request codes, intent extra keys and result codes.
 * Only API_URL and GOOGLE_API_URL are computed at runtime, from system properties with a built-in
 * fallback. Because they are static final fields, they are read once when the class is first
 * loaded, so the properties must be set before any code touches Constants. Several constants share
 * a value under different names, so changing one leaves the others untouched.
 */
package com.syvelix.ziptown.utils;

/**
 * Class containing constants relevant to the application.
 */
public class Constants {
    /********************URL list:-*******************/

    public static final String API_URL = System.getProperty("ziptown.api.url", "https://www.courier.example/APIB");
    /** Base of Google's web services (Directions, Distance Matrix, Places). */
    public static final String GOOGLE_API_URL = System.getProperty("ziptown.google.url", "https://maps.googleapis.com");


    /**
     * Service names such as this one hold only the endpoint name, without the API_URL base in
     * front of it.
     */
    public static final String FREE_RIDES_SERVICE = "getfreeridedetails";
    /**
     * Application version check request
     */
    public static final String APPLICATION_VERSION_CHECK = "applicationversioncheck";

    /**
     * Social media signup web service
     */
    public static final String SOCIAL_MEDIA_SIGNUP = "socialmediasignup";

    /**
     * forgot password web service
     */
    public static final String FORGOT_PASSWORD_SERVICE = "forgotpassword";

    /**
     * email signup web service
     */
    public static final String EMAIL_SIGNUP = "emailsignup";

    /**
     * verification code verification web service
     */
    public static final String PHONENO_VERIFICATION = "phoneverification";

    /**
     * resend verification code web service
     */
    public static final String RESESND_VERIFICATION_CODE = "resendverificationcode";

    /**
     * The service names are not grouped in one place: they are mixed in with field keys throughout
     * the class and keep going well past the PARAMETER LIST marker.
     */
    public static final String EMAIL_LOGIN_SERVICE = "emaillogin";
    /**
     * logout web service
     */
    public static final String LOGOUT = "logout";
    /**
     * view profile web service
     */
    public static final String VIEW_PROFILE = "viewprofile";

    public static final String UPDATE_PROFILE = "updateprofile";
    /**
     * make a request web service
     */
    public static final String MAKE_REQUEST = "makearequest";

    /**
     * The constant is named REQUEST_HISTORY, but the service string is requestlist.
     */
    public static final String REQUEST_HISTORY = "requestlist";
    /**
     * verify password web service
     */
    public static final String VERIFY_PASSWORD = "verifypassword";

    /**
     * PAYMENT_TYPE_STORED_CARD below is lowercase, while PAYMENT_TYPE_CARD and PAYMENT_TYPE_CASH
     * are capitalised, so the case of each value must be kept as written.
     */
    public static final String PAY_AT = "pay_at";

    public static final String PAYMENT_TYPE_STORED_CARD = "stored_card";

    /**
     * This is a value, not a key, and it uses the spelling kilometre.
     */
    public static final String KILOMETER_CONSTANT = "kilometre";
    /**
     * email availability check web service
     */
    public static final String EMAIL_AVAILABILITY = "checkemailavailability";

    /**
     * Notificationtypes compares its driver argument case-insensitively against this value to
     * choose between the RPSCBA or RC codes and the RCA code.
     */
    public static final String REQUEST_STATUS_CANCELLED = "Cancelled";

    /**
     * phone number availability check web service
     */
    public static final String PHONENO_AVAILABILITY = "checkphonenosavailability";
    /**
     * Service names used for a customer's view of a single request, for changing its status and
     * for the user's request status.
     */
    public static final String REQUEST_DETAILS_FOR_CUSTOMER = "requestdetailsforcustomer";
    public static final String CHANGE_REQUEST_STATUS = "changerequeststatusbyuser";
    public static final String USER_REQUEST_STATUS = "userrequeststatus";
    public static final String PROMO_CODE_SERVICE = "promocodeverification";
    /********************PARAMETER LIST*******************/
    public static final String TRACK_DRIVER = "trackdriverforrequest";

    /**
     * From here on, most entries are JSON field keys, with fixed field values (such as the Android
     * and Customer strings) mixed in among them.
     */
    public static final String INITIATED_BY = "initiated_by";
    /**
     * User id constant
     */
    public static final String USER_ID_CONSTANT = "user_id";
    /**
     * Same text as DEVICE_TYPE_VALUE. The two are separate fields, so editing one does not update
     * the other.
     */
    public static final String DEVICE_TYPE = "Android";

    /**
     * Email id constant
     */
    public static final String EMAILID_CONSTANT = "email_id";
    /**
     * Access token constant
     */
    public static final String ACCESS_TOKEN_CONSTANT = "access_token";
    /**
     * Same key as ACCESS_TOKEN_CONSTANT. Changing either one alone would make code that uses
     * different names send or read different keys.
     */
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * Password Constant
     */
    public static final String PASSWORD_CONSTANT = "password";
    /**
     * The intent keys RECEIVER through RESULT_ADDRESS start with this package name, so a change
     * here should be mirrored there by hand.
     */
    public static final String PACKAGE_NAME = "com.syvelix.ziptown";
    public static final String PUSH_NOTIFICATION_TYPE = "type";
    /**
     * Device token constant
     */
    public static final String DEVICE_TOKEN_CONSTANT = "device_token";
    /**
     * Device type Constant
     */
    public static final String DEVICE_TYPE_CONSTANT = "device_type";
    /**
     * device type value
     */
    public static final String DEVICE_TYPE_VALUE = "Android";
    /**
     * User type constant
     */
    public static final String USER_TYPE_CONSTANT = "user_type";
    /**
     * User type value Customer
     */
    public static final String USER_TYPE_VALUE = "Customer";
    /**
     * Verification code constant
     */
    public static final String VERIFICATION_CODE_CONSTANT = "verification_code";
    /**
     * Status Constant
     */
    public static final String STATUS_CONSTANT = "status";
    /**
     * This value is capitalised, so an exact comparison with a lowercase success string would not
     * match it.
     */
    public static final String SUCCESS_CONSTANT = "Success";
    /**
     * Data Constant
     */
    public static final String DATA_CONSTANT = "data";
    /**
     * Service constant
     */
    public static final String SERVICE_CONSTANT = "service";
    /**
     * Error Constant
     */
    public static final String ERROR_CONSTANT = "Error";
    /**
     * Error code constant
     */
    public static final String ERROR_CODE_CONSTANT = "ErrorCode";
    /**
     * pick up location constant
     */
    public static final String PICKUP_ADDRESS_CONSTANT = "pickup_address";
    /**
     * pick up latitude constant
     */
    public static final String PICKUP_LAT_CONSTANT = "pickup_latitude";
    /**
     * pick up longitude constant
     */
    public static final String PICKUP_LONG_CONSTANT = "pickup_longitude";
    /**
     * delivery address constant
     */
    public static final String DELIVERY_ADDRESS_CONSTANT = "delivery_address";
    /**
     * delivery latititude constant
     */
    public static final String DELIVERY_LAT_CONSTANT = "delivery_latitude";
    /**
     * Pickup and delivery each come as an address, latitude and longitude triple with parallel key
     * names.
     */
    public static final String DELIVERY_LONG_CONSTANT = "delivery_longitude";
    /**
     * Parcel details Constant
     */
    public static final String PARCEL_DETAILS_CONSTANT = "parcel_details";
    /**
     * Return flag constant
     */
    public static final String RETURN_FLAG_CONSTANT = "return_flag";
    /**
     * PICKUP_CONTACT_NAME pairs with DELIVERY_CONTACT_NAME, which is declared much further down.
     */
    public static final String PICKUP_CONTACT_NAME = "pickup_contact_name";
    public static final String PAYMENT_STATUS = "payment_status";
    /**
     * Notificationtypes matches this value case-insensitively against its payment_status argument.
     * Paid together with a driver value of Cancelled yields the RPSCBA code.
     */
    public static final String PAYMENT_STATUS_PAID = "Paid";
    /**
     * The name has a stray letter, but the value is Unpaid, the counterpart of
     * PAYMENT_STATUS_PAID.
     */
    public static final String PAYMENT_STATUS_UNAPAID = "Unpaid";
    public static final String PAYMENT_TYPE = "payment_type";
    public static final String PAYMENT_TYPE_CARD = "Card";
    public static final String PAYMENT_TYPE_CASH = "Cash";

    /**
     * User ID
     */
    public static final String USERID = "user_id";
    /**
     * Same key as USER_ID_CONSTANT.
     */
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    /**
     * DRIVER_PHONE_NO_CONSTANT uses the same plural phone_nos key, so customer and driver phone
     * numbers read from one field name.
     */
    public static final String PHONE_NO = "phone_nos";
    public static final String USER_MSG = "user_msg";
    public static final String AMOUNT = "amount";
    public static final String LATTITUDE_CONSTANT = "latitude";
    public static final String LONGITUDE_CONSTANT = "longitude";
    /**
     * The constant name is misspelt, but the key it holds is comment_by_driver.
     */
    public static final String COOMENT_BY_DRIVER = "comment_by_driver";
    public static final String COMMENT = "comment";
    public static final String DRIVER_PROFILE_PHOTO_URL_CONSTANT = "driver_profile_photo_url";
    public static final String PROFILE_PHOTO = "profile_photo";
    public static final String PROFILE_PHOTO_URL = "profile_photo_url";
    public static final String REQUEST_STATUS = "request_status";
    public static final String REQUEST_IMAGE_URL_CONSTANT = "request_image_url";
    /**
     * The balance key names rupees, so amounts read through it are in that currency.
     */
    public static final String RUPEE_BALANCE = "rupee_balance";
    public static final String REQUEST_IMAGE_CONSTANT = "request_image";
    public static final String RATE_DRIVER = "ratingtodriver";
    public static final String RATING_VALUE_CONSTANT = "rating_value";
    public static final String RATING_REASON = "rating_reason";
    /**
     * Key of the status text that Notificationtypes.getsetPushNotificationType receives as
     * jsonAlert. Its value can be Pending, Cancelled and so on.
     */
    public static final String REQUEST_ALERT = "alert";
    public static final String OFFSET_CONSTANT = "offset";
    /**
     * Kept as the text 0, not an int, unlike the request codes below.
     */
    public static final String OFFSET_VALUE = "0";
    public static final String REQUEST_DATE = "request_date_time";
    /**
     * TOTAL_FARE further down holds the same key.
     */
    public static final String TOTAL_FARE_CONSTANT = "total_fare";
    public static final String TOTAL_COST_CONSTANT = "total_cost";
    public static final String DRIVER_ID_CONSTANT = "driver_id";
    public static final String DRIVER_FNAME_CONSTANT = "driver_first_name";
    public static final String DRIVER_LNAME_CONSTANT = "driver_last_name";
    /**
     * DRIVER_PHONE_NO_CONSTANT and DRIVER_PHOTO_URL_CONSTANT reuse the generic phone_nos and
     * profile_photo_url keys rather than driver-prefixed ones.
     */
    public static final String DRIVER_PHONE_NO_CONSTANT = "phone_nos";
    public static final String DRIVER_PHOTO_URL_CONSTANT = "profile_photo_url";
    public static final String DRIVER_BIOGRAPHY_CONSTANT = "biography";
    /**
     * requests_id and requests_status use a plural prefix, unlike request_id (REQUEST_ID_CONSTANT)
     * and request_status (REQUEST_STATUS). The keys differ by one letter, so each must be used
     * exactly where its field appears.
     */
    public static final String REQUESTS_ID = "requests_id";
    public static final String REQUESTS_STATUS = "requests_status";
    /**
     * The constant is named REQUEST_PRICE, but the key is total_amount_paid, which
     * TOTAL_AMOUNT_PAID also holds.
     */
    public static final String REQUEST_PRICE = "total_amount_paid";
    public static final String SOURCE_LATTITUDE_CONSTANT = "source_latitude";
    public static final String SOURCE_LONGITUDE_CONSTANT = "source_longitude";
    public static final String DESTINATION_LATTITUDE_CONSTANT = "destination_latitude";
    public static final String DESTINATION_LONGITUDE_CONSTANT = "destination_longitude";
    public static final String USE_REFERRAL_CODE_SERVICE = "usereferralcode";
    public static final String MAX_SERVICABLE_DISTANCE = "max_serviceable_distance";

    public static final String TOTAL_DISTANCE_TRAVELLED_CONSTANT = "total_distance_travelled";
    public static final String TOTAL_TIME_TAKEN_CONSTANT = "total_time_taken";


    /**
     * MAP
     */
    public static final int REQUEST_ACCESS_MYLOCATION = 4;
    public static final String DRIVER_DISTANCE = "driver_distance";
    public static final String DELIVERY_CONTACT_NAME = "delivery_contact_name";
    public static final String DRIVER_DURATION = "driver_duration";
    public static final String DRIVER_STATUS = "driver_status";
    public static final String DRIVER_NAME_CONSTANT = "driver_name";
    public static final String DRIVER_LATITUDE = "driver_latitude";
    public static final String DRIVER_LONGITUDE = "driver_longitude";
    /**
     * Unlike every other field here it is neither final nor upper-case, so any class can reassign
     * it at runtime. The value seen then depends on what code has run before.
     */
    public static String jsonObjecttime = "time";

    /**
     * Fare calculation service name. The keys that follow carry the distance, duration and cost
     * components that go with it.
     */
    public static final String CALCULATE_FARE_ESTIMATION = "calculatefare";
    public static final String DISTANCE_KM = "google_distance";
    /**
     * Same key as DISTANCE_KM, under a second name.
     */
    public static final String DISTANCE_KM_local = "google_distance";
    public static final String DISTANCE_KMS = "kms";
    public static final String DURATION = "duration";
    /**
     * BASE_FARE and PER_KM_FARE hold different keys from BASIC_COST_CONSTANT and
     * PER_KM_COST_CONSTANT below, so the two pairs are not interchangeable.
     */
    public static final String BASE_FARE = "base_fare";
    public static final String PER_KM_FARE = "per_km_fare";
    public static final String DISCOUNT_TEXT = "discount_text";
    public static final String DRIVER_INT_DISTANCE = "driver_int_distance";
    public static final String BASIC_COST_CONSTANT = "basic_cost";
    public static final String PER_KM_COST_CONSTANT = "per_km_cost";
    public static final String NEAREST_USERS = "nearest_user";
    public static final String TOTAL_MINIMUM_KM = "minimum_km";

    /**
     * Keys and service names for cancellation charges and referral codes.
     */
    public static final String CANCELLATION_CHARGE = "cancel_charge";
    public static final String GET_REFERRAL_CODE_SERVICE = "getreferralcode";
    public static final String REFERRAL_PRICE = "referral_price";


    public static final String REFERRAL_CODE = "referral_code";
    public static final String PROMO_CODE = "promo_code";

    /**
     * The int codes 3, 4 (REQUEST_ACCESS_MYLOCATION) and 5 are all different, so a result handler
     * can tell which request it got. A new code should avoid these three values.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 3;
    public static final int CALL_PHONE = 5;
    /**
     * Unlike the lowercase keys around it, this value is an upper-case name, so it must match the
     * source it is looked up in exactly.
     */
    public static final String MULTYPLY_FACTOR = "DISTANCE_NORMALISING_FACTOR_FOR_FARE_CALC";
    public static final String SERVICE_CLOSING_TIME = "service_closing_time";
    public static final String SERVICE_OPENING_TIME = "service_opening_time";
    public static final String FREE_RIDE_COUNT = "free_ride_count";
    /**
     * Night keys mirror the daytime basic and per-kilometre cost keys, and NIGHT_CHARGE_FROM and
     * NIGHT_CHARGE_TO give the bounds of the window they apply to.
     */
    public static final String NIGHT_CHARGES_CONSTANT = "night_charges";
    public static final String NIGHT_CHARGE_FROM = "night_charge_from_time";
    public static final String NIGHT_CHARGE_TO = "night_charge_to_time";
    public static final String NIGHT_BASIC_COST_CONSTANT = "night_basic_cost";
    public static final String NIGHT_PER_KM_COST_CONSTANT = "night_per_km_cost";
    /**
     * These intent keys are prefixed with the package name so they cannot clash with keys defined
     * by other apps or libraries.
     */
    public static final String RECEIVER = "com.syvelix.ziptown.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.syvelix.ziptown.RESULT_DATA_KEY";
    public static final String LOCATION_LATITUDE_DATA_EXTRA = "com.syvelix.ziptown.LOCATION_LATITUDE_DATA_EXTRA";
    public static final String LOCATION_LONGITUDE_DATA_EXTRA = "com.syvelix.ziptown.LOCATION_LONGITUDE_DATA_EXTRA";
    public static final String LOCATION_NAME_DATA_EXTRA = "com.syvelix.ziptown.LOCATION_NAME_DATA_EXTRA";
    public static final String FETCH_TYPE_EXTRA = "com.syvelix.ziptown.FETCH_TYPE_EXTRA";
    /**
     * SUCCESS_RESULT is 0 and FAILURE_RESULT is 1.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RESULT_ADDRESS = "com.syvelix.ziptown.RESULT_ADDRESS";
    /**
     * USE_ADDRESS_NAME has the same value, 1, as FAILURE_RESULT, so a field meant for result codes
     * must not be read as a fetch type, or the other way round.
     */
    public static final int USE_ADDRESS_NAME = 1;
    public static final int USE_ADDRESS_LOCATION = 2;
    public static final String CHECK_DELIVERY_ZIPCODE = "checkdeliveryzipcode";
    /**
     * The support contact details and web links are compile-time constants, so unlike API_URL and
     * GOOGLE_API_URL they cannot be changed through system properties.
     */
    public static final String Customer_Care_Number = "5550100123";
    public static final String Customer_Care_Email = "support@courier.example";
    public static final String WebSite = "https://courier.example/";
    /**
     * The id in this store link must match PACKAGE_NAME.
     */
    public static final String PlayStoreUrl = "https://play.google.com/store/apps/details?id=com.syvelix.ziptown";
    public static final String FaceBookURL = "https://www.facebook.com/courierapp";
    public static final String APP_VERSION = "app_version";
    public static final String Privacy = "https://courier.example/privacy-policy-user.html";
    public static final String TermCondition = "https://courier.example/terms-of-use.html";
    /**
     * Same link as TermCondition, under a second name.
     */
    public static final String TERMS_CONDITIONS = "https://courier.example/terms-of-use.html";

    public static final String GET_BASEFARE = "getbasefare";
    public static final String CHANGE_PAYMENT_STATUS = "changerequestpaymentstatus";
    public static final String SOCIAL_MEDIA_ID = "social_media_id";
    public static final String SOCIAL_MEDIA_TYPE = "social_media_type";
    /**
     * This is the value sent under the SOCIAL_MEDIA_TYPE key.
     */
    public static final String SOCIAL_MEDIA_TYPE_FB = "facebook";
    public static final String SOCIAL_MEDIA_PROFILE_URL = "social_media_profile_url";


    /**
     * The constant is named REQUEST_ID_CONSTANT and holds request_id, which differs from
     * REQUESTS_ID (requests_id).
     */
    public static final String REQUEST_ID_CONSTANT = "request_id";

    public static final String TOTAL_FARE = "total_fare";

    public static final String TOTAL_AMOUNT_PAID = "total_amount_paid";

    /**
     * Unlike the other service names this one is in mixed case, so its case must be kept as
     * written.
     */
    public static final String GET_PAYU_HASHKEY = "GetPayUHashkey";

    public static final String GET_NEAREST_DRIVER = "getnearestdriver";

    public static final String REASON_BY_ADMIN = "reason_by_admin";

    /**
     * The constant is named REASON_BY_DRIVER, but its key carries _id, which REASON_BY_ADMIN does
     * not.
     */
    public static final String REASON_BY_DRIVER = "reason_id_by_driver";

}
