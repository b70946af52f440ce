/*
 * Turns replies from the app's REST server into status codes and parsed lists. Both public entry
 * points send no request when the active network is a failover; otherwise they fetch the URI
 * through RestJsonClient, parse the body as a JSON object and branch on its status field. The
 * caller's TAG string then selects how the rest of the reply is read. getStatusRequest yields one
 * Integer, while getStatusRequestArrayList yields a SparseArray whose key is the outcome and whose
 * value holds the kins or alarms built by getKinList, getAlarmList and ProcessAlarm. Missing
 * fields, JSON errors and I/O errors become ErrorMessages codes, and login replies are stored in
 * shared preferences.
 */
package no.ixvomex.alarmapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ResponsHelper {

    /**
     * Keys of the single entry in the maps that getKinList and getAlarmList return; each key tells
     * the caller which list the value holds, or why it is null.
     */
    private static final Integer KINS_JSON_ARRAY_ = 0;
    private static final Integer ALARM_KINS_FROM_JSON_OBJECT_ = 1;
    private static final Integer ALARMS_FROM_JSON_ARRAY = 2;
    private static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY = 3;
    private static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;

    /**
     * Selectors passed as the type argument of getKinList and getAlarmList; they are compile-time
     * constants, so they can serve as switch labels.
     */
    private static final int KINS_KINLIST = 0;
    private static final int ALARM_KINLIST = 1;
    private static final int ALARM_WITH_KINLIST = 2;



    public ResponsHelper() {
    }


    /**
     * Returns ErrorMessages.OK or an error code, an AppDialog existing-user or new-user message,
     * or, for RegisterKinActivity, the kin_id the server assigned. The result starts as
     * UNKNOWN_ERROR, so a reply with no status key ends with that value.
     */
    public static Integer getStatusRequest(Context context, URI uri, String TAG) {

        int succsessStatus = ErrorMessages.OK;
        Integer returnStatus = ErrorMessages.UNKNOWN_ERROR;

        Log.d("DEBUG", uri.toString());

        // On a failover network no request is sent.
        if(ConnectionUtils.isFailover(context)) {
            returnStatus = ErrorMessages.ERROR_CONNECTING;
        } else {
            try{
                String response = RestJsonClient.connect(uri.toString());
                // A body that is not valid JSON parses to null, and the get below then throws the
                // NullPointerException that is reported as UNKNOWN_ANSWER_FROM_SERVER.
                JSONObject json = (JSONObject) JSONValue.parse(response);

                String jsonStatus = (String) json.get("status");

                if(json.containsKey("status")) {

                    // The checks run in this order, so a non-ok status wins over every other key.
                    // For example, {"status":"ok","canDelete":0} gives ERROR_KIN_IN_USE, while
                    // canDelete 1 gives OK.
                    if (!jsonStatus.equalsIgnoreCase("ok")) {
                        returnStatus = getErrorMessageFromStatus(jsonStatus);
                    } else if (json.containsKey("canDelete")) {
                        Integer canDelete = Integer.valueOf(json.get("canDelete").toString());
                        if(canDelete == 0) {
                            returnStatus = ErrorMessages.ERROR_KIN_IN_USE;
                        } else {
                            returnStatus = succsessStatus;
                        }
                    } else if(json.containsKey("exists")) {
                        // exists must be a JSON boolean; a missing value throws the
                        // NullPointerException mapped below.
                        returnStatus = ((Boolean) json.get("exists")) ? AppDialog.MESSAGE_IS_EXISTING_USER : AppDialog.MESSAGE_IS_NEW_USER;
                    }	else if(TAG.contains("no_extra")) {
                        // fire and forget: this i the default for function calls with empty json object response
                        returnStatus = succsessStatus;
                    }	else if(isUserInfoTag(TAG)) {
                        // Stores the user block, if there is one, before reporting OK.
                        setUserInfo(json, context);
                        returnStatus = succsessStatus;
                    } else if(isKinIdTag(TAG)) {
                        // The new kin's id comes back in place of a status code; a missing kin_id
                        // ends as UNKNOWN_ANSWER_FROM_SERVER.
                        returnStatus = Integer.valueOf(json.get("kin_id").toString());
                    } else {
                        returnStatus = succsessStatus;
                    }
                }
            } catch(NullPointerException e){
                returnStatus = ErrorMessages.UNKNOWN_ANSWER_FROM_SERVER;
            } catch(JSONException e){
                returnStatus = ErrorMessages.MISSING_JSON_TAG;
            } catch(IOException e){
                // The IOException comes from RestJsonClient.connect and is reported as a timeout.
                returnStatus = ErrorMessages.ERROR_REQUEST_TIMEOUT;
            }
        }
        return returnStatus;
    }


    /**
     * Returns a map holding one entry, or none when the reply lacks a status key. The key is OK,
     * an error code or one of the list keys above, and the value is the parsed list or null. The
     * caller's TAG, compared without case, picks the parser.
     */
    public static SparseArray<ArrayList<?>> getStatusRequestArrayList	(Context context, URI uri, String TAG) {

        int succsessStatus = ErrorMessages.OK;
        SparseArray<ArrayList<?>> returnStatus = new SparseArray<ArrayList<?>>();

        if(ConnectionUtils.isFailover(context)){
            returnStatus.put(ErrorMessages.ERROR_CONNECTING, null);
        } else {
            try{
                String response = RestJsonClient.connect(uri.toString());
                JSONObject json = (JSONObject) JSONValue.parse(response);

                String jsonStatus = (String) json.get("status");

                if(json.containsKey("status")) {

                    if (jsonStatus.equalsIgnoreCase("ok")) {

                        if(TAG.contains("no_extra")){
                            //fire and forget: this i the default for function calls with empty json object response
                            returnStatus.put(succsessStatus, null);
                        } else if(TAG.equalsIgnoreCase("ListKinsActivity") ||
                                TAG.equalsIgnoreCase("RegisterAlarm") ||
                                TAG.equalsIgnoreCase("MyWorkoutAlarm") ||
                                TAG.equalsIgnoreCase("SoSAlarm")){
                            // Kin list screens read the positional kins array.
                            returnStatus = getKinList(TAG, json, KINS_KINLIST);
                        } else if(TAG.equalsIgnoreCase("StatusListAlarmInfo status") ||
                                TAG.equalsIgnoreCase("StatusListAlarmDetailsUpdate status") ||
                                TAG.equalsIgnoreCase("StatusAlarmDetails status")){
                            // Alarm status screens read, from the alarm array, the kins that
                            // answered an alarm.
                            returnStatus = getKinList(TAG, json, ALARM_KINLIST);
                        } else if(TAG.equalsIgnoreCase("StatusListAlarmInfo update") ||
                                TAG.equalsIgnoreCase("StatusListAlarmDetailsUpdate update") ||
                                TAG.equalsIgnoreCase("MyAlarm update") ||
                                TAG.equalsIgnoreCase("MyWorkoutAlarm update") ||
                                TAG.equalsIgnoreCase("SosAlarm update") ||
                                TAG.equalsIgnoreCase("RegisterAlarm update") ){
                            // Update tags read full alarms together with their kins; ProcessAlarm
                            // checks the same TAG again to choose the alarm type and fields.
                            returnStatus = getAlarmList(TAG, json, ALARM_WITH_KINLIST);
                        } else {
                            returnStatus.put(succsessStatus, null);
                        }
                    } else {
                        // An error gives a map with the code as key and null as value.
                        returnStatus.put(getErrorMessageFromStatus(jsonStatus), null);
                    }
                }
            } catch(NullPointerException e){
                // This also catches null fields met while building kins or alarms, such as an
                // alarm without a kin array.
                returnStatus.put(ErrorMessages.UNKNOWN_ANSWER_FROM_SERVER, null);
            } catch(JSONException e){
                returnStatus.put(ErrorMessages.MISSING_JSON_TAG, null);
            } catch(IOException e){
                returnStatus.put(ErrorMessages.ERROR_REQUEST_TIMEOUT, null);
            }
        }
        return returnStatus;
    }


    /**
     * Accepts "alarm" as an array or a single object. An empty array, an empty object or any other
     * value gives ALARMS_FROM_JSON_ARRAY_EMPTY. A missing key gives
     * ALARMS_FROM_JSON_ARRAY_MISSING_TAG. Any type other than ALARM_WITH_KINLIST returns an empty
     * map.
     */
    private static SparseArray<ArrayList<?>> getAlarmList(String TAG, JSONObject json, int type){

        SparseArray<ArrayList<?>> alarmDataMap = new SparseArray<ArrayList<?>>();

        ArrayList<Alarm> arrayListAlarms = new ArrayList<Alarm>();

        if(type == ALARM_WITH_KINLIST){
            if (json.containsKey("alarm")) {
                Object alarmData = json.get("alarm");
                if(alarmData instanceof JSONArray) {
                    JSONArray jsonAlarms = (JSONArray) json.get("alarm");
                    int numberOfAlarms = jsonAlarms.size();

                    if (numberOfAlarms > 0) {
                        for (int i = 0; i < numberOfAlarms; i++) {
                            // Each element must be an object. A missing field inside it makes
                            // ProcessAlarm throw, which ends the whole list in the caller's catch.
                            JSONObject jsonAlarm = (JSONObject) jsonAlarms.get(i);
                            Alarm alarm = ProcessAlarm(TAG, jsonAlarm);
                            arrayListAlarms.add(alarm);
                        }

                        alarmDataMap.put(ALARMS_FROM_JSON_ARRAY, arrayListAlarms);
                    } else {
                        alarmDataMap.put(ALARMS_FROM_JSON_ARRAY_EMPTY, null);
                    }
                } else if(alarmData instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)alarmData;
                    if(jsonObject.isEmpty()){
                        alarmDataMap.put(ALARMS_FROM_JSON_ARRAY_EMPTY, null);
                    }else {
                        Alarm alarm = ProcessAlarm(TAG, jsonObject);
                        arrayListAlarms.add(alarm);
                        alarmDataMap.put(ALARMS_FROM_JSON_ARRAY, arrayListAlarms);
                    }
                } else {
                    alarmDataMap.put(ALARMS_FROM_JSON_ARRAY_EMPTY, null);
                }


            } else {
                alarmDataMap.put(ALARMS_FROM_JSON_ARRAY_MISSING_TAG, null);
            }
        }


        return alarmDataMap;
    }

    /**
     * Builds one Alarm from a JSON alarm object and its kin array. A kin whose id, kin_id, name or
     * phone_no is missing is skipped, but a kin without status throws out of this method.
     */
    private static Alarm ProcessAlarm(String TAG, JSONObject jsonAlarm){
        JSONArray jsonKins = (JSONArray) jsonAlarm.get("kin");
        int numberOfKins = jsonKins.size();
        ArrayList<Kin> alKins = new ArrayList<Kin>(numberOfKins);

        for(int j = 0;j < numberOfKins;j++){
            JSONObject jsonKin = (JSONObject) jsonKins.get(j);
            Kin.KinAcceptanceStatus acceptanceStatus = Kin.KinAcceptanceStatus.ACCEPTED;
            // Status is matched with case, unlike in getKinList; any value other than rejected or
            // pending counts as ACCEPTED.
            if(jsonKin.get("status").toString().equals("rejected"))
                acceptanceStatus = Kin.KinAcceptanceStatus.REJECTED;
            else if(jsonKin.get("status").toString().equals("pending"))
                acceptanceStatus = Kin.KinAcceptanceStatus.PENDING;
            try{
                Kin kin = new Kin(jsonKin.get("id").toString(),
                        jsonKin.get("kin_id").toString(),
                        jsonKin.get("name").toString(),
                        jsonKin.get("phone_no").toString(),
                        acceptanceStatus);

                alKins.add(kin);
            } catch (Exception e){}

        }

        // An explicit type wins: training and sos are kept, and any other value stays standard.
        // Only when type is absent does the MyWorkoutAlarm update tag give training.
        String alarmType = "standard";
        if (jsonAlarm.containsKey("type")) {
            String jsonAlarmType = jsonAlarm.get("type").toString();
            if (jsonAlarmType.equals("training")) {
                alarmType = "training";
            } else if (jsonAlarmType.equals("sos")) {
                alarmType = "sos";
            }
        }
        else if(TAG.equalsIgnoreCase("MyWorkoutAlarm update")){
            alarmType = "training";
        }

        Alarm alarm;

        // Status list tags read stopped_by_user and leave both kin alert fields empty; all other
        // tags read the kin alert fields and pass "0" as stopped_by_user.
        if(TAG.equalsIgnoreCase("StatusListAlarmInfo update") ||
                TAG.equalsIgnoreCase("StatusListAlarmDetailsUpdate update")){
            alarm = new Alarm(jsonAlarm.get("id").toString(),
                    jsonAlarm.get("longitude").toString(),
                    jsonAlarm.get("latitude").toString(),
                    jsonAlarm.get("location_text").toString(),
                    jsonAlarm.get("comment_text").toString(),
                    jsonAlarm.get("token_id").toString(),
                    jsonAlarm.get("alarm_time").toString(),
                    jsonAlarm.get("status").toString(),
                    jsonAlarm.get("is_scheduled").toString(),
                    jsonAlarm.get("user_has_seen_alarm_is_triggered").toString(),
                    jsonAlarm.get("is_on").toString(),
                    jsonAlarm.get("alarm_sound_name").toString(),
                    alKins,
                    alarmType,
                    "",
                    "",
                    jsonAlarm.get("stopped_by_user").toString());

        } else {
            alarm = new Alarm(jsonAlarm.get("id").toString(),
                    jsonAlarm.get("longitude").toString(),
                    jsonAlarm.get("latitude").toString(),
                    jsonAlarm.get("location_text").toString(),
                    jsonAlarm.get("comment_text").toString(),
                    jsonAlarm.get("token_id").toString(),
                    jsonAlarm.get("alarm_time").toString(),
                    jsonAlarm.get("status").toString(),
                    jsonAlarm.get("is_scheduled").toString(),
                    jsonAlarm.get("user_has_seen_alarm_is_triggered").toString(),
                    jsonAlarm.get("is_on").toString(),
                    jsonAlarm.get("alarm_sound_name").toString(),
                    alKins,
                    alarmType,
                    jsonAlarm.get("kin_alert_on_alarm_on").toString(),
                    jsonAlarm.get("kin_alert_on_alarm_off").toString(),
                    "0");

        }


        return alarm;
    }

    /**
     * Builds the kin list for KINS_KINLIST or ALARM_KINLIST. A kin whose constructor fields cannot
     * be read is dropped, so the list can be shorter than the JSON array.
     */
    private static SparseArray<ArrayList<?>> getKinList(String TAG, JSONObject json, int type){

        SparseArray<ArrayList<?>> kinsMap = new SparseArray<ArrayList<?>>();
        ArrayList<Kin> arrayListKins = new ArrayList<Kin>();



        switch(type){
            case KINS_KINLIST:
                // Each kin is a JSON array read by position: indexes 0 to 2 feed the constructor,
                // and index 3 holds the acceptance state. For example, an entry whose index 3 is
                // "Pending" gives PENDING, since this match ignores case.
                JSONArray jsonListKins = (JSONArray) json.get("kins");
                int inumberOfKins = jsonListKins.size();
                for(int i = 0;i < inumberOfKins;i++){
                    JSONArray aKin = (JSONArray) jsonListKins.get(i);
                    Kin.KinAcceptanceStatus accepted = Kin.KinAcceptanceStatus.ACCEPTED;
                    if(aKin.get(3).toString().equalsIgnoreCase("rejected"))
                        accepted = Kin.KinAcceptanceStatus.REJECTED;
                    else if(aKin.get(3).toString().equalsIgnoreCase("pending"))
                        accepted = Kin.KinAcceptanceStatus.PENDING;
                    try{
                        Kin kin = new Kin(aKin.get(0).toString(),
                                aKin.get(1).toString(),
                                aKin.get(2).toString(),
                                accepted);
                        arrayListKins.add(kin);
                    }	catch (Exception e){}
                }

                kinsMap.put(KINS_JSON_ARRAY_, arrayListKins);
                break;
            case ALARM_KINLIST:
                // Here the alarm array holds one object per kin, with kin_id, name, phone_no and a
                // response field for acceptance.
                jsonListKins = (JSONArray) json.get("alarm");
                inumberOfKins = jsonListKins.size();
                for(int i = 0;i < inumberOfKins;i++){
                    JSONObject aKin = (JSONObject) jsonListKins.get(i);
                    Kin.KinAcceptanceStatus accepted = Kin.KinAcceptanceStatus.ACCEPTED;
                    if(aKin.get("response").toString().equalsIgnoreCase("rejected"))
                        accepted = Kin.KinAcceptanceStatus.REJECTED;
                    else if(aKin.get("response").toString().equalsIgnoreCase("pending"))
                        accepted = Kin.KinAcceptanceStatus.PENDING;
                    try{
                        Kin kin = new Kin(aKin.get("kin_id").toString(),
                                aKin.get("name").toString(),
                                aKin.get("phone_no").toString(),
                                accepted);
                        arrayListKins.add(kin);
                    }	catch (Exception e){}
                }

                kinsMap.put(ALARM_KINS_FROM_JSON_OBJECT_, arrayListKins);
                break;
            default:
                // should never occur
                kinsMap.put(1, null);
                break;
        }


        return kinsMap;
    }

    /**
     * Only RegisterKinActivity matches, compared without case.
     */
    private static boolean isKinIdTag(String TAG){
        return 	TAG.equalsIgnoreCase("RegisterKinActivity");
    }

    /**
     * LoginActivity matches in any case, but WelcomeActivity only matches exactly.
     */
    private static boolean isUserInfoTag(String TAG){
        return 	TAG.equalsIgnoreCase("LoginActivity") ||
                TAG.equals("WelcomeActivity");
    }


    /**
     * Maps a server status string, ignoring case, to an ErrorMessages code. Several request errors
     * share BAD_REQUEST, and any unknown string gives UNKNOWN_ERROR. A null string throws.
     */
    public static Integer getErrorMessageFromStatus(String jsonStatus) {
        return (jsonStatus.equalsIgnoreCase("error_user_name_password"))? ErrorMessages.WRONG_USERNAME_AND_OR_PASSWORD :
                (jsonStatus.equalsIgnoreCase("bad_request"))? ErrorMessages.BAD_REQUEST :
                        (jsonStatus.equalsIgnoreCase("error_bad_request"))? ErrorMessages.BAD_REQUEST :
                                (jsonStatus.equalsIgnoreCase("alarm_bounds"))? ErrorMessages.ALARM_BOUNDS :
                                        (jsonStatus.equalsIgnoreCase("error_user_exists"))? ErrorMessages.USER_ALREADY_EXIST :
                                                (jsonStatus.equalsIgnoreCase("error_bad_request_kin"))? ErrorMessages.BAD_REQUEST :
                                                        (jsonStatus.equalsIgnoreCase("db_error"))? ErrorMessages.UNKNOWN_ERROR :
                                                                (jsonStatus.equalsIgnoreCase("non_premium"))? -17 :
                                                                        (jsonStatus.equalsIgnoreCase("update_needed"))? ErrorMessages.UPDATE_NEEDED :
                                                                                (jsonStatus.equalsIgnoreCase("not_triggered"))? ErrorMessages.NOT_TRIGGERED :
                                                                                        (jsonStatus.equalsIgnoreCase("existing_kin"))? ErrorMessages.ERROR_KIN_EXIST :
                                                                                                ErrorMessages.UNKNOWN_ERROR;
    }

    /**
     * Copies the user object into the private user-info preferences; with no user key nothing is
     * written. Ad settings default to "1" and "-1" and are replaced only when the reply carries
     * ads_should_display, which then also requires ads_rotation_speed. A missing field throws
     * before commit, so none of the edits are saved.
     */
    private static void setUserInfo(JSONObject json, Context context){
        if(json.containsKey("user")) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = preferences.edit();

            JSONObject userJson = (JSONObject) json.get("user");
            prefEditor.putString("id", userJson.get("id").toString());
            prefEditor.putString("firstname", userJson.get("first_name").toString());
            prefEditor.putString("lastname", userJson.get("last_name").toString());
            prefEditor.putString("phone_no", userJson.get("phone_no").toString());
            prefEditor.putString("country_code", userJson.get("country_code").toString());
            prefEditor.putString("ads_should_display", "1");
            prefEditor.putString("ads_rotation_speed", "-1");

            if(userJson.containsKey("ads_should_display")){
                prefEditor.putString("ads_should_display", userJson.get("ads_should_display").toString());
                prefEditor.putString("ads_rotation_speed", userJson.get("ads_rotation_speed").toString());
            }

            // commit writes synchronously on the calling thread.
            prefEditor.commit();
        }
    }

    public String saveListSelections(ArrayList<String> selectedItems) {
        return "";
    }
}
