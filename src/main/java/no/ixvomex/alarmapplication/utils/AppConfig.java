/*
 * Holds the app's global, mutable configuration and builds the relative request paths sent to the
 * alarm server. The static fields start with built-in defaults. InitAppSettings overwrites them
 * from an IAppSettings source and then calls updateUris, which recomputes URIPATH and every
 * versioned path from the new PLATFORM and VERSIONCODE. Each request builder joins a path constant
 * with credentials read from the user-info SharedPreferences and positional arguments separated by
 * "/", then passes the result through URLEncode. getUri turns such a path into an absolute https
 * URI. getCountries uses these pieces to fetch the supported country list and falls back to a
 * bundled raw resource when the server returns nothing.
 */
package no.ixvomex.alarmapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.objects.Kin;

import org.apache.http.client.utils.URIUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Every member is static, so each field is shared by the whole process and every read sees
 * whatever the last InitAppSettings call wrote.
 */
public class AppConfig {

    /**
     * Feeds URIPATH as its version segment. Changing it alone does not alter the path constants;
     * they only pick up a new value when updateUris runs.
     */
    public static String VERSIONCODE = "110";
    public static String CLIENT = "DiabetesGuard";

    public static String IXVOMEX_EMAIL = "post@alertcompany.example";
    public static String SUPPORT_PHONE = "";

    // Ad unit ids keyed by view name
    private static HashMap<String, String> adUnitIdsByView;

    public enum enumRequestCode {
        PICK_CONTACT, LIST_COUNTRIES, LIST_DIABETES, LIST_BLOOD_SUGAR, LIST_TABLETS, LIST_INSULIN_LONG, LIST_INSULIN_SHORT
    }

    public enum enumAlarmEnableStatusAction {
        ENABLE, DISABLE
    }

    public static final String IMAGE_FILE_TYPE_PNG = ".png";

    public static String URL_IXVOMEX_WEB = "http://m.careapp.example/?page_id=4";
    public static String URL_IXVOMEX_WEB_HOME = "http://www.careapp.example/";
    public static String URL_IXVOMEX_WEB_PREMIUM = "http://api.careapp.example/mobile/login/";
    public static String URL_ABOUT = "http://m.careapp.example/?page_id=45";
    public static String URL_EULA = "http://m.careapp.example/?page_id=53";

    public static String URL_SERVER_ADDRESS = "api2.careapp.example";

    public static String MAP_URL = "https://api2.careapp.example:8443/LegacySite/MobileMap.aspx";
    public static String URL_VITUS_MAP = "https://api2.careapp.example:8443/partner/Map.aspx";

    public static String PLATFORM = "android";
    public static final String HTTP_PROTOCOL = "https";
    public static final String SLASH = "/";

    public static final String ACTION_TABVIEW_ALARMS = "alarm_view";
    public static final String ACTION_LOGIN_BACK_WELCOMEVIEW = "login_to_welcome";
    public static final String ACTION_HOME_BACK_EXIT = "home_exit";
    public static final String ACTION_LOGIN_BACK_EXIT = "login_exit";
    public static final String ACTION_WELCOME_BACK_EXIT = "welcome_exit";

    public static int GPS_MAX_SEARCHTIME = 10;

    public static int HTTP_CONNECTION_TIMEOUT = 20000;
    public static int HTTP_SOCKET_TIMEOUT = 20000;

    public static float LOCATION_TIMEOUT = 0.5f;

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    /**
     * Anchored at both ends, so only a string of 8 to 10 digits passes: "12345678" matches, while
     * "+4712345678" fails because of the plus sign and "1234567" fails as too short.
     */
    public static final String REGEX_CELLPHONE = "^[0-9]{8,10}$";

    ///////////////////////////////////////////////////////////////////////////
    // Applies the given app settings and rebuilds the request paths
    ///////////////////////////////////////////////////////////////////////////
    public static void InitAppSettings(IAppSettings _appSettings){
        // VERSIONCODE has to be assigned before the updateUris call at the end of this method,
        // because URIPATH is rebuilt from its current value.
        VERSIONCODE = _appSettings.getVersionCode();
        CLIENT = _appSettings.getClient();
        IXVOMEX_EMAIL = _appSettings.getEmailAddress();
        URL_IXVOMEX_WEB = _appSettings.getWebUrl();
        // Both web URL fields take the same getWebUrl value.
        URL_IXVOMEX_WEB_HOME = _appSettings.getWebUrl();
        URL_ABOUT = _appSettings.getUrlAbout();
        URL_EULA = _appSettings.getUrlEula();
        URL_SERVER_ADDRESS = _appSettings.getUrlServer();
        MAP_URL = _appSettings.getUrlMap();
        URL_VITUS_MAP = _appSettings.getUrlVitusMap();
        SUPPORT_PHONE = _appSettings.getSupportPhoneNumber();
        // The whole map reference is replaced rather than merged. If the settings return null,
        // getAdUnitId goes back to answering null for every view.
        adUnitIdsByView = _appSettings.getAdUnitIdsByView();
        //update uri_request strings
        AppConfig.updateUris();
    }

    /**
     * Evaluated once at class initialization from the defaults, giving "android/110/". The
     * versioned paths below are built from that value, so "alarm/get/" becomes
     * "alarm/get/android/110/" until updateUris recomputes them.
     */
    public static String URIPATH = PLATFORM + "/" + VERSIONCODE + "/";

    public static String URI_USER_CHECKLOGIN = "user/LoginUserWithPushToken/"+URIPATH;
    public static String URI_UPDATE_USER_INFO = "user/update/"+URIPATH;
    public static String URI_CHANGE_PASSWORD = "user/changePassword/"+URIPATH;
    public static String COMBINED_REGISTER_USER = "user/combinedRegister/"+URIPATH;
    public static String URI_RESET_PASSWORD = "user/resetPassword/" + URIPATH;
    /**
     * These three paths carry no URIPATH suffix, so the app version never changes them.
     */
    public static String URI_IS_EXISTING_USER = "user/IsExistingUser/";
    public static String URI_SHORT_REGISTER_USER = "user/RegisterShort/";
    public static String URI_GET_SUPPORTED_COUNTRIES = "user/GetSupportedCountries";

    public static String URI_ENABLE_ALARM = "alarm/enable/"+URIPATH;
    public static String URI_DISABLE_ALARM = "alarm/disable/"+URIPATH;
    public static String URI_GET_ALARMS = "alarm/get/"+URIPATH;
    public static String URI_DELETE_ALARM = "alarm/remove/"+URIPATH;
    public static String URI_ADD_ALARM = "alarm/add/"+URIPATH;
    public static String URI_UPDATE_ALARM = "alarm/update/"+URIPATH;
    public static String URI_SEND_KIN_REQUEST = "alarm/requestKin/"+URIPATH;
    public static String URI_TRIGGER_ALARM = "alarm/triggerAlarm/"+URIPATH;
    public static String URI_UPDATE_ALARM_POSITION = "alarm/UpdateAlarmPosition/"+URIPATH;
    public static String URI_GET_SOS_ALARM = "alarm/getSOSAlarm/"+URIPATH;
    public static String URI_ADD_TRAINING_ALARM = "alarm/addTraining/"+URIPATH;
    public static String URI_GET_WORKOUT_ALARM = "alarm/getTraining/"+URIPATH;
    public static String URI_ADD_POSITION = "alarm/addPosition/"+URIPATH;

    public static String URL_GET_STATUSLIST = "alarm/getStatusList/"+URIPATH;
    public static String URL_EMPTY_STATUSLIST = "/alarm/emptyStatusList/"+URIPATH;
    public static String URI_ACTIVATED_ALARM_INFO = "alarm/getActivatedAlarmInfo/"+URIPATH;

    public static String URI_REGISTER_KIN = "kin/register/"+URIPATH;
    public static String URI_KIN_REQUEST = "kin/request/"+URIPATH;
    public static String URI_GET_KINS_PATH = "kin/getKin/"+URIPATH;
    public static String URI_PRIORITY_KIN_REQUEST = "kin/updatePriority/"+URIPATH;
    public static String URI_REMOVE_KIN_PATH = "kin/removeKin/"+URIPATH;
    public static String URI_CAN_REMOVE_KIN_PATH = "kin/CanDeleteSponsor/"+URIPATH;

    /**
     * Mirrors the field initializers above one for one. Any new path constant that depends on
     * URIPATH must be added both here and at its declaration, or after InitAppSettings it keeps
     * the default version segment.
     */
    private static void updateUris() {
        URIPATH = PLATFORM + "/" + VERSIONCODE + "/";

        URI_USER_CHECKLOGIN = "user/LoginUserWithPushToken/"+URIPATH;
        URI_UPDATE_USER_INFO = "user/update/"+URIPATH;
        URI_CHANGE_PASSWORD = "user/changePassword/"+URIPATH;
        COMBINED_REGISTER_USER = "user/combinedRegister/"+URIPATH;
        URI_RESET_PASSWORD = "user/resetPassword/" + URIPATH;
        URI_IS_EXISTING_USER = "user/IsExistingUser/";
        URI_SHORT_REGISTER_USER = "user/RegisterShort/";
        URI_GET_SUPPORTED_COUNTRIES = "user/GetSupportedCountries";

        URI_ENABLE_ALARM = "alarm/enable/"+URIPATH;
        URI_DISABLE_ALARM = "alarm/disable/"+URIPATH;
        URI_GET_ALARMS = "alarm/get/"+URIPATH;
        URI_DELETE_ALARM = "alarm/remove/"+URIPATH;
        URI_ADD_ALARM = "alarm/add/"+URIPATH;
        URI_UPDATE_ALARM = "alarm/update/"+URIPATH;
        URI_SEND_KIN_REQUEST = "alarm/requestKin/"+URIPATH;
        URI_TRIGGER_ALARM = "alarm/triggerAlarm/"+URIPATH;
        URI_UPDATE_ALARM_POSITION = "alarm/UpdateAlarmPosition/"+URIPATH;
        URI_GET_SOS_ALARM = "alarm/getSOSAlarm/"+URIPATH;
        URI_ADD_TRAINING_ALARM = "alarm/addTraining/"+URIPATH;
        URI_GET_WORKOUT_ALARM = "alarm/getTraining/"+URIPATH;
        URI_ADD_POSITION = "alarm/addPosition/"+URIPATH;

        URL_GET_STATUSLIST = "alarm/getStatusList/"+URIPATH;
        URL_EMPTY_STATUSLIST = "/alarm/emptyStatusList/"+URIPATH;
        URI_ACTIVATED_ALARM_INFO = "alarm/getActivatedAlarmInfo/"+URIPATH;

        URI_REGISTER_KIN = "kin/register/"+URIPATH;
        URI_KIN_REQUEST = "kin/request/"+URIPATH;
        URI_GET_KINS_PATH = "kin/getKin/"+URIPATH;
        URI_PRIORITY_KIN_REQUEST = "kin/updatePriority/"+URIPATH;
        URI_REMOVE_KIN_PATH = "kin/removeKin/"+URIPATH;
        URI_CAN_REMOVE_KIN_PATH = "kin/CanDeleteSponsor/"+URIPATH;
    }

    /**
     * Returns null when InitAppSettings has not yet supplied a map and when the view name has no
     * entry.
     */
    public static String getAdUnitId(String view) {
        if(adUnitIdsByView == null) {
            return null;
        }
        return adUnitIdsByView.get(view);
    }

    protected static Object enumDefaultSettings;

    public static final String ACTIVATED_ALARM_INFO = "activated_alarm_info";
    public static final String DISABLE_ALARM = "disable_alarm";
    public static final String ENABLE_ALARM = "enable_alarm";
    public static final String JSON_RESPONSE_IS_DONE = "is_done";
    public static final String JSON_RESPONSE_STATUS = "status";
    public static final String JSON_RESPONSE_ALARM_ID = "alarm_id";
    public static final String JSON_RESPONSE_KIN_ID = "kin_id";

    public static final Integer KINS_JSON_ARRAY_ = 0;
    public static final Integer ALARM_KINS_FROM_JSON_OBJECT_ = 1;
    public static final Integer ALARMS_FROM_JSON_ARRAY = 2;
    public static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY = 3;
    public static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;


    /**
     * Builds the URI from the https scheme, the configured server host and the given path. Port -1
     * tells URIUtils to leave the port out, so the scheme's default is used, and query and
     * fragment are null. Pass a path already produced by one of the request builders.
     */
    public static URI getUri(String urlString) throws URISyntaxException {
        return URIUtils.createURI(HTTP_PROTOCOL, URL_SERVER_ADDRESS, -1, urlString, null, null);
    }

    /**
     * URLEncoder does form encoding: a space becomes "+", "/" becomes "%2F", and "*" is left as
     * is. The replacements then restore "/" so segments stay separate, turn "+" into "%20" (a
     * literal plus was already encoded as %2B, so it is not affected), and encode "*" as "%2A".
     * For example, "a b/c*" becomes "a+b%2Fc*" and then "a%20b/c%2A". Because "/" is restored, a
     * slash inside any argument also ends up as a segment separator.
     */
    public static String URLEncode(String uri) throws UnsupportedEncodingException {
        return URLEncoder.encode(uri, "UTF-8").replace("%2F", "/").replace("+", "%20").replace(":", "%3A").replace("*", "%2A");
    }

    /**
     * Places kinID between the password and the country code, giving the path followed by
     * "user/pass/kinID/cc/".
     */
    public static String getDeleteKinRequest(Context context, String kinID) throws UnsupportedEncodingException {
        String url = URI_REMOVE_KIN_PATH +
                AppConfig.getCredentials(context, kinID);
        return AppConfig.URLEncode(url);
    }

    /**
     * kinType is appended directly after the trailing slash of the credentials and gets no slash
     * of its own.
     */
    public static String getCanDeleteKinRequest(Context context, String kinType) throws UnsupportedEncodingException {
        String url = URI_CAN_REMOVE_KIN_PATH +
                AppConfig.getCredentials(context) +
                kinType ;
        return AppConfig.URLEncode(url);
    }

    public static String getSendKinRequest(Context context, Kin kin) throws UnsupportedEncodingException {
        String url = URI_SEND_KIN_REQUEST +
                AppConfig.getCredentials(context, kin.getKinId());
        return AppConfig.URLEncode(url);
    }

    public static String getKinRequest(Context context, String kinID) throws UnsupportedEncodingException {
        String url = URI_KIN_REQUEST +
                AppConfig.getCredentials(context, kinID);
        return AppConfig.URLEncode(url);
    }

    /**
     * Reads no stored credentials; it uses only the phone number, the country code and the device
     * language, e.g. ".../12345678/47/en".
     */
    public static String getResetPasswordRequest(String mPhoneNumber, String mCountryCode) throws UnsupportedEncodingException {
        String url = URI_RESET_PASSWORD +
                mPhoneNumber + "/" +
                mCountryCode + "/" +
                Locale.getDefault().getLanguage();
        return AppConfig.URLEncode(url);
    }

    /**
     * The new password takes the slot between the stored password and the country code that other
     * requests use for an id.
     */
    public static String getChangePasswordRequest(Context context, String newPassword) throws UnsupportedEncodingException {
        String url = URI_CHANGE_PASSWORD +
                AppConfig.getCredentials(context, newPassword);
        return AppConfig.URLEncode(url);
    }

    /**
     * The argument order after the login path is fixed: username, password, platform, country
     * code, language, locale, timezone offset, client, token. PLATFORM therefore appears twice,
     * once inside URIPATH and once as the third argument. The locale is Locale.toString(), e.g.
     * "en_US", while the language is just "en".
     */
    public static String getLoadLoginRequest(Context context, String mUsername, String mPassword, String mCountryCode, String tokenId) throws UnsupportedEncodingException {
        int timezone = Util.getTimeZoneOffsetFromGmt();
        String language = Locale.getDefault().getLanguage();
        String locale = Locale.getDefault().toString();
        // Both values are written to logcat under the "DEBUG" tag on every login request.
        Log.d("DEBUG", "Language: " + language);
        Log.d("DEBUG", "Locale:" + locale);



        String url = URI_USER_CHECKLOGIN +
                mUsername + "/" +
                mPassword + "/" +
                PLATFORM + "/" +
                mCountryCode + "/" +
                language + "/" +
                locale + "/" +
                timezone + "/" +
                CLIENT  + "/" +
                tokenId;

        return AppConfig.URLEncode(url);
    }

    public static String getExistingUserCheckRequest(String phoneNumber, String countryCode) throws UnsupportedEncodingException {
        String url = URI_IS_EXISTING_USER +
                phoneNumber + "/" +
                countryCode;
        return AppConfig.URLEncode(url);
    }

    /**
     * The kin ids are added to the array in list order, so the order of the incoming list becomes
     * the priority order sent. The array's text form, e.g. ["3","7"] or [] for an empty list, has
     * its brackets, quotes and commas percent-encoded by URLEncode. Unlike getCredentials, the
     * country code comes last here with no trailing slash.
     */
    public static String getKinsPriorityRequest(Context context, ArrayList<Kin> kins) throws UnsupportedEncodingException {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        JSONArray kinsArray = new JSONArray();
        for (Kin kin : kins) {
            kinsArray.add(kin.getKinId());
        }

        String url = URI_PRIORITY_KIN_REQUEST +
                sharedPref.getString("username", "") + "/" +
                sharedPref.getString("password", "") + "/" +
                kinsArray + "/" +
                sharedPref.getString("country_code", "");
        return AppConfig.URLEncode(url);
    }

    /**
     * kinName takes the credentials' middle slot, and the phone number and country code follow
     * after the trailing slash.
     */
    public static String getRegisterKinRequest(Context context, String kinName, String phoneNumber, String countryCode) throws UnsupportedEncodingException {
        String url = URI_REGISTER_KIN +
                AppConfig.getCredentials(context, kinName) +
                phoneNumber + "/" +
                countryCode;
        return AppConfig.URLEncode(url);
    }

    /**
     * Generic builder for any path that needs only the stored credentials, such as URI_GET_ALARMS:
     * path + "user/pass/cc/".
     */
    public static String getLoadRequest(Context context, String uri_request) throws UnsupportedEncodingException {
        String url = uri_request +
                AppConfig.getCredentials(context);
        return AppConfig.URLEncode(url);
    }

    /**
     * Location preferences that were never stored are sent as the literal text "(null)". The
     * segment order is alarm id, latitude, longitude, accuracy.
     */
    public static String getUpdateAlarmLocationRequest(Context context, String alarmID) throws UnsupportedEncodingException {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        String url = URI_UPDATE_ALARM_POSITION +
                AppConfig.getCredentials(context) +
                alarmID + "/" +
                sharedPref.getString("latitude", "(null)") + "/" +
                sharedPref.getString("longitude", "(null)") + "/" +
                sharedPref.getString("location_accuracy", "(null)");
        return AppConfig.URLEncode(url);
    }

    /**
     * Here longitude comes before latitude, the reverse of the position update, and missing
     * coordinates default to "0". A missing sos_alarm_id leaves an empty segment, producing "//".
     */
    public static String getTriggerAlarmRequest(Context context) throws UnsupportedEncodingException {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        String url = URI_TRIGGER_ALARM +
                AppConfig.getCredentials(context) +
                sharedPref.getString("sos_alarm_id", "") + "/" +
                sharedPref.getString("longitude", "0") + "/" +
                sharedPref.getString("latitude", "0");
        return AppConfig.URLEncode(url);
    }

    /**
     * registerData is appended as is after the path, so the caller must already have joined its
     * fields with "/".
     */
    public static String getCombinedRegisterRequest(String registerData) throws UnsupportedEncodingException {
        String url = COMBINED_REGISTER_USER +
                registerData;
        return AppConfig.URLEncode(url);
    }

    public static String getShortRegisterRequest(String registerData) throws UnsupportedEncodingException {
        String url = URI_SHORT_REGISTER_USER +
                registerData;
        return AppConfig.URLEncode(url);
    }

    public static String getUpdateUserInfoRequest(Context context, String newUserData) throws UnsupportedEncodingException {
        String url = URI_UPDATE_USER_INFO +
                AppConfig.getCredentials(context) + newUserData;
        return AppConfig.URLEncode(url);
    }

    public static String getSupportedCountries() throws UnsupportedEncodingException {
        String url = URI_GET_SUPPORTED_COUNTRIES;
        return AppConfig.URLEncode(url);
    }

    /**
     * lastId must not be null, since length() is called on it. With an empty lastId the result is
     * path + credentials + alarmID. With "42" it becomes path + credentials + alarmID +
     * "/42/android", so the platform suffix is only sent together with a last id.
     */
    public static String getAlarmStatusDataRequest(Context context,
                                                   String requestType,
                                                   String alarmID,
                                                   String lastId) throws UnsupportedEncodingException {
        String lastIdSegment = "";
        String platform = "";
        if (lastId.length() > 0) {
            if(lastId.length()==0){
                lastIdSegment = "";
            } else {
                lastIdSegment = "/"+lastId;
            }
            platform = "/" + PLATFORM;
        }

        String url = requestType +
                AppConfig.getCredentials(context) +
                alarmID +
                lastIdSegment +
                platform;
        return AppConfig.URLEncode(url);
    }

    /**
     * No path prefix is added; alarmData must already contain the full path with its arguments.
     */
    public static String getAddAlarmRequest(String alarmData) throws UnsupportedEncodingException {
        return AppConfig.URLEncode(alarmData);
    }

    /**
     * Produces "username/password/countrycode/" with a trailing slash, so callers can append the
     * next segment directly. Missing preferences become empty segments, e.g. "//" when both
     * username and password are unset.
     */
    public static String getCredentials(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        String credentials = sharedPref.getString("username", "") + "/" +
                sharedPref.getString("password", "") + "/" +
                sharedPref.getString("country_code", "") + "/";
        return credentials;
    }

    /**
     * Same layout as the one-argument version, but the given string is inserted between the
     * password and the country code: "user/pass/string/cc/".
     */
    public static String getCredentials(Context context, String string) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        String credentials = sharedPref.getString("username", "") + "/" +
                sharedPref.getString("password", "") + "/" +
                string + "/" +
                sharedPref.getString("country_code", "") + "/";
        return credentials;
    }

    /**
     * Tries the server's supported-countries path first. Any exception, a null result or an empty
     * string makes it read the bundled supported_countries raw resource instead. The JSON is
     * expected to be an object whose values are country objects. validation_length defaults to -1
     * when absent, and validation_begins may be either a single string or an array of strings. The
     * list is sorted by English name with String.compareTo, which is case-sensitive, so the result
     * order does not depend on the key order of the JSON object.
     */
    public static ArrayList<Country> getCountries(Context context) {
        ArrayList<Country> countryAL = new ArrayList<Country>();

        String json = null;
        URI url;
        try {
            url = AppConfig.getUri(AppConfig.getSupportedCountries());
            json = loadJsonFromUrl(url);
        } catch (UnsupportedEncodingException | URISyntaxException e) {
            json = null;
        } catch (Exception e) {
            json = null;
        }
        if (json == null || json.equals("")) json = readJsonData(context, R.raw.supported_countries);

        Log.d("JSON", json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // JSON text that cannot be parsed as an object yields an empty list rather than an
            // exception.
            return countryAL;
        }
        Iterator<?> keys = jsonObject.keys();
        try {
            while ( keys.hasNext() ) {
                String key = (String)keys.next();
                JSONObject jsonCountryObj = jsonObject.getJSONObject(key);

                int validationLength = -1;
                ArrayList<String> validationObjects = new ArrayList<>();

                if (jsonCountryObj.has("validation_length")) {
                    validationLength = jsonCountryObj.getInt("validation_length");
                }

                if (jsonCountryObj.has("validation_begins")) {
                    org.json.JSONArray jArray = jsonCountryObj.optJSONArray("validation_begins");
                    if (jArray == null) {
                        String value = jsonCountryObj.getString("validation_begins");
                        validationObjects.add(value);
                    } else {
                        for(int i = 0; i < jArray.length(); i ++) {
                            String value = jArray.getString(i);
                            validationObjects.add(value);
                        }
                    }
                }

                // The four string fields are required. If one is missing, getString throws, the
                // loop stops, and only the countries parsed before that point are kept.
                Country country = new Country(jsonCountryObj.getString("display_name_english"),
                        jsonCountryObj.getString("dialing_code"),
                        jsonCountryObj.getString("display_name_native"),
                        jsonCountryObj.getString("country_code"),
                        validationLength,
                        validationObjects);
                countryAL.add(country);
            }
        } catch (JSONException e) {
            // Any partial list collected before the failure still goes on to be sorted and
            // returned.
            e.printStackTrace();
        }

        Collections.sort(countryAL, new Comparator<Country>() {
            @Override
            public int compare(Country c1, Country c2) {
                return c1.getEnglishName().compareTo(c2.getEnglishName());
            }
        });

        return countryAL;
    }

    /**
     * Reads the whole raw resource into a buffer sized by available() and decodes it with the
     * platform default charset. Returns null when an IOException occurs.
     */
    public static String readJsonData(Context context, int id){
        String mResponse = null;
        try {
            InputStream is;
            is = context.getResources().openRawResource(id);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            mResponse = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mResponse;
    }

    /**
     * Turns NullPointerException, JSONException and IOException into a null result. Other
     * exceptions propagate to the caller, which getCountries catches with its general Exception
     * branch.
     */
    public static String loadJsonFromUrl(URI url){
        String data = null;
        try {
            data = RestJsonClient.connect(url.toString());
        } catch (NullPointerException e) {
            data = null;
        } catch (JSONException e) {
            data = null;
        } catch (IOException e) {
            data = null;
        }
        return data;
    }
}
