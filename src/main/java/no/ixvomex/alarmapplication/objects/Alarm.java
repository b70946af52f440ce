/*
 * Holds one alarm's settings as strings and builds the request paths that add an alarm, update
 * one, or add a training alarm. Flags are kept as "0"/"1" text and copied into the paths without
 * being parsed here. Each request builder walks the kin list and puts only the ids of selected
 * kins into a JSON array segment. Callers fill the object through the full constructor or setters.
 * A non-null kin list must be set before any request method is called, since each one iterates
 * getKins() directly.
 */
package no.ixvomex.alarmapplication.objects;

import android.content.SharedPreferences;

import java.util.ArrayList;

import no.ixvomex.alarmapplication.utils.AppConfig;

import org.json.simple.JSONArray;

/**
 * Alarm class. Object holding data related to an alarm.
 */
public class Alarm {
	 // Private fields.
	private String mAlarmId = "0";
	private String mLongitude = "0";
	private String mLatitude = "0";
	private String mLocationText = " ";
	private String mCommentText = " ";
	/**
	 * Both getTokenId/setTokenId and getAlarmPushId/setAlarmPushId read and write this one field,
	 * so the two pairs always see the same value.
	 */
	private String mPushId = " ";
	private String mAlarmTime = " ";
	private String mStatus = " ";
	private String mIsScheduled = "1";
	private String mUserHasSeenAlarmIsTriggered = "0";
	private String mIsOn = "1"; // If undefined default to 1.
	private String mAlarmSoundName = "Alarm_1"; // If undefined default to Alarm_1.
	/**
	 * Starts null and the no-argument constructor leaves it so; every request method throws
	 * NullPointerException here until setKins or the full constructor supplies a list.
	 */
	private ArrayList<Kin> mAlarmsKins = null;
	private String mAlarmType = "standard";
	/**
	 * The full constructor does not take this, so only setSendPosition changes it from "0", yet
	 * all three request paths send it.
	 */
	private String mSendPosition = "0";
	private String mWarnKinsWhenAlarmIsSet = "1";
	private String mWarnKinsWhenAlarmIsTurnedOff = "0";
	private String mStoppedByUser = "0";
	/**
	 * Reached only through its getter and setter; none of the request paths include it.
	 */
	private String mIsMotionSensor="0";
		
	/**
	 * Leaves every field at its declared default, including the null kin list.
	 */
	public Alarm(){
	}
	
	/**
	 * Class constructor.
	 * @param alarm_id
	 * @param longitude
	 * @param latitude
	 * @param locationText
	 * @param commentText
	 * @param pushId
	 * @param alarmTime
	 * @param status
	 * @param isScheduled
	 * @param alarmSeenByUser
	 * @param isOn
	 * @param sound
	 * @param _kins
	 * @param alarm_type
	 * @param warnKinsWhenAlarmIsSet
	 * @param warnKinsWhenAlarmIsTurnedOff
	 * @param aIsStoppedByUser
	 */
	public Alarm(String alarm_id, String longitude, String latitude, String locationText, String commentText, String pushId, String alarmTime, String status, String isScheduled, String alarmSeenByUser,String isOn,String sound,ArrayList<Kin> _kins,String alarm_type,String warnKinsWhenAlarmIsSet,String warnKinsWhenAlarmIsTurnedOff,String aIsStoppedByUser){
		// Stores each argument as given with no checks, so a null argument replaces the default.
		// Send position and motion sensor are not parameters and keep "0".
		mAlarmId = alarm_id;
		mLongitude = longitude;
		mLatitude = latitude;
		mLocationText = locationText;
		mCommentText = commentText;
		mPushId = pushId;
		mAlarmTime = alarmTime;
		mStatus = status;
		mIsScheduled = isScheduled;
		mUserHasSeenAlarmIsTriggered = alarmSeenByUser;
		mIsOn = isOn;
		mAlarmSoundName = sound;
		mAlarmsKins = _kins;
		mAlarmType = alarm_type;
		mWarnKinsWhenAlarmIsSet = warnKinsWhenAlarmIsSet;
		mWarnKinsWhenAlarmIsTurnedOff = warnKinsWhenAlarmIsTurnedOff;
		mStoppedByUser = aIsStoppedByUser;
	}
	
	/**
	 * Method to return if the alarm was stopped by the user or not.
	 * @return
	 */
	public String getIsStoppedByUser(){
		// Only the full constructor sets this; there is no setter and no request path sends it.
		return mStoppedByUser;
	}
	
	/**
	 * Method to return if kins should be notified when alarm is turned on.
	 * @return
	 */
	public String getWarnKinsWhenAlarmIsSet() {
		return mWarnKinsWhenAlarmIsSet;
	}
	
	/**
	 * Method to set if kins should be notified when alarm is turned on.
	 * @param warnKinsWhenAlarmIsSet
	 */
	public void setWarnKinsWhenAlarmIsSet(String warnKinsWhenAlarmIsSet) {
		this.mWarnKinsWhenAlarmIsSet = warnKinsWhenAlarmIsSet;
	}

	/**
	 * Method to return if kins should be notified when alarm is turned off.
	 * @return
	 */
	public String getWarnKinsWhenAlarmIsTurnedOff() {
		return mWarnKinsWhenAlarmIsTurnedOff;
	}

	/**
	 * Method to set if kins should be notified when alarm is turned off.
	 * @param warnKinsWhenAlarmIsTurnedOff
	 */
	public void setWarnKinsWhenAlarmIsTurnedOff(String warnKinsWhenAlarmIsTurnedOff) {
		this.mWarnKinsWhenAlarmIsTurnedOff = warnKinsWhenAlarmIsTurnedOff;
	}
	
	/**
	 * Method to set if the alarm was triggered by a motion sensor event.
	 * @param aIsMotionSensor
	 */
	public void setMotionSensor(String aIsMotionSensor){
		mIsMotionSensor = aIsMotionSensor;
	}
	
	/**
	 * Method to get if the alarm was triggered by a motion sensor event.
	 * @return
	 */
	public String getMotionSensor(){
		return mIsMotionSensor;
	}
	
	//************************ Getter and Setters ************************//

	public String getAlarmId() {
		return mAlarmId;
	}
	
	public void setAlarmId(String aAlarmId){
		mAlarmId = aAlarmId;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		this.mLongitude = longitude;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		this.mLatitude = latitude;
	}

	public String getLocationText() {
		return mLocationText;
	}

	public void setLocationText(String locationText) {
		this.mLocationText = locationText;
	}

	public String getCommentText() {
		return mCommentText;
	}

	public void setCommentText(String comment) {
		this.mCommentText = comment;
	}

	public String getTokenId() {
		return mPushId;
	}

	public void setTokenId(String tokenId) {
		this.mPushId = tokenId;
	}

	public String getAlarmTime() {
		return mAlarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.mAlarmTime = alarmTime;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getIsScheduled() {
		return mIsScheduled;
	}

	public void setIsScheduled(String alarm_scheduled) {
		mIsScheduled = alarm_scheduled;
	}

	public String getUserHasSeenAlarmIsTriggered() {
		return mUserHasSeenAlarmIsTriggered;
	}

	public void setUserHasSeenAlarmIsTriggered(String alarmSeenByUser) {
		this.mUserHasSeenAlarmIsTriggered = alarmSeenByUser;
	}

	public String getIsOn() {
		return mIsOn;
	}

	public void setIsOn(String alarmIsOn) {
		this.mIsOn = alarmIsOn;
	}
	
	public String getSendPosition() {
		return mSendPosition;
	}

	public void setSendPosition(String alarmSendPosition) {
		this.mSendPosition = alarmSendPosition;
	}

	public String getAlarmSoundName() {
		return mAlarmSoundName;
	}

	public void setAlarmSoundName(String alarmSound) {
		this.mAlarmSoundName = alarmSound;
	}
	
	public ArrayList<Kin> getKins() {
		return mAlarmsKins;
	}

	public void setKins(ArrayList<Kin> mAlarmsKins) {
		this.mAlarmsKins = mAlarmsKins;
	}
	
	public String getAlarmType() {
		return mAlarmType;
	}

	public void setAlarmType(String alarmType) {
		this.mAlarmType = alarmType;
	}
	
	public void setAlarmPushId(String alarmPushId){
		mPushId = alarmPushId;
	}
	
	public String getAlarmPushId(){
		return mPushId;
	}
	
	//************************ Request Methods ************************//
	
	/**
	 * Method to return a uri request to add an alarm into oauth database.
	 * @param sharedPreference
	 * @return
	 */
	public String getAddTimeAlarmToUriRequest(SharedPreferences sharedPreference) {	
		
		JSONArray jsonAlarmKins = new JSONArray();
				
		// Keeps selected kins only: with kin "5" selected and kin "7" not, the segment text is
		// ["5"]; with none selected it is [].
		for (Kin kin: getKins()){
			if(kin.isSelected()){
				jsonAlarmKins.add(kin.getKinId());
			}
		}

		// Segments go in a fixed order: username, password and country code from preferences
		// (empty when missing), then time, push id, longitude, latitude, texts, sound, kin array,
		// platform, type and the flags. Each value is appended as-is, so the segment count holds
		// only while no value contains a slash.
		StringBuilder uriAddALarmRequest = new StringBuilder(AppConfig.URI_ADD_ALARM).append(sharedPreference.getString("username", "")).append("/").append(sharedPreference.getString("password", "")).
		append("/").append(sharedPreference.getString("country_code", "")).append("/").append(this.mAlarmTime).append("/").append(this.mPushId).append("/").append(this.mLongitude).append("/").append(this.mLatitude).
		append("/").append(this.mLocationText).append("/").append(this.mCommentText).append("/").append(this.mAlarmSoundName).append("/").append(jsonAlarmKins.toString()).append("/").append(AppConfig.PLATFORM).append("/").append(this.mAlarmType).
		append("/").append(this.mIsOn).append("/").append(this.mSendPosition).append("/").append(this.mWarnKinsWhenAlarmIsSet).append("/").append(this.mWarnKinsWhenAlarmIsTurnedOff);
		return uriAddALarmRequest.toString();
	}
	
	/**
	 * Method to return a uri request to update an alarm in oauth database.
	 * @param sharedPreference
	 * @return
	 */
	public String getUpdateAlarmToUriRequest(SharedPreferences sharedPreference) {
		
		JSONArray jsonAlarmKins = new JSONArray();
				
		// Same selected-kin filter as the add path.
		for (Kin kin: getKins()){
			if(kin.isSelected()){
				jsonAlarmKins.add(kin.getKinId());
			}
		}

		// Uses the add path's fields, but the alarm id follows the country code and the push id
		// moves to after the platform. Callers must not swap the two orders.
		StringBuilder uriUpdateAlarmRequest = new StringBuilder(AppConfig.URI_UPDATE_ALARM).append(sharedPreference.getString("username", "")).append("/").append(sharedPreference.getString("password", "")).
		append("/").append(sharedPreference.getString("country_code", "")).append("/").append(this.mAlarmId).append("/").append(this.mAlarmTime).append("/").append(this.mLongitude).append("/").
		append(this.mLatitude).append("/").append(this.mLocationText).append("/").append(this.mCommentText).append("/").append(this.mAlarmSoundName).append("/").append(jsonAlarmKins.toString()).append("/").
		append(AppConfig.PLATFORM).append("/").append(this.mPushId).append("/").append(this.mAlarmType).append("/").append(this.mIsOn).append("/").append(this.mSendPosition).append("/").append(this.mWarnKinsWhenAlarmIsSet).append("/").append(this.mWarnKinsWhenAlarmIsTurnedOff);
		return uriUpdateAlarmRequest.toString();
	}
	
	/**
	 * Method to create uri to add training alarm to.
	 * @param sharedPreference
	 * @return
	 */
	public String getAddTrainingAlarmToUriRequest(SharedPreferences sharedPreference) {

		JSONArray jsonAlarmKins = new JSONArray();
				
		// Same selected-kin filter as the other request paths.
		for (Kin kin: getKins()){
			if(kin.isSelected()){
				jsonAlarmKins.add(kin.getKinId());
			}
		}
		
		// Shorter order than the other paths: alarm id, push id, position, comment, sound, kins,
		// on flag, send position, and the platform last. Location text, time, type and both warn
		// flags are left out.
		StringBuilder uriAddTrainingALarmRequest = new StringBuilder(AppConfig.URI_ADD_TRAINING_ALARM).append(sharedPreference.getString("username", "")).append("/").append(sharedPreference.getString("password", "")).
		append("/").append(sharedPreference.getString("country_code", "")).append("/").append(mAlarmId).append("/").append(this.mPushId).append("/").append(this.mLongitude).append("/").append(this.mLatitude).
		append("/").append(this.mCommentText).append("/").append(this.mAlarmSoundName).append("/").append(jsonAlarmKins.toString()).append("/").append(this.mIsOn).append("/").append(this.mSendPosition).append("/").append(AppConfig.PLATFORM);
		
		return uriAddTrainingALarmRequest.toString();
	}

}
