/*
 * Shared constants for push handling: alarm push extra keys, a notification id, the C2DM sender,
 * and preference keys for the stored registration id and forced re-registration flag.
 */
package no.ixvomex.alarmapplication.push;

public interface Config {
	
	String PUSH_ALARM_ID = "alarm_id";
	String PUSH_ALARM_IS_TRIGGERED = "alarm_is_triggered";
	String PUSH_ALARM_BODY = "body";
	String PUSH_ALARM_SOUND = "sound";
	
	String PUSH_NOTIFY_ALARM_ID = "notify_alarm_id";
	
	int NOTIFY_ALARM_ID = 0;
	
	String C2DM_SENDER = "YOUR_C2DM_SENDER_ID";
	String C2DM_REGISTRATION_ID = "no.redrock.ixvomex.registration_key";
	
	String FORCE_REGISTRATION = "no.ixvomex.diabetes.force_register";
}
