package no.ixvomex.alarmapplication.utils;

/**
 * Holds an hour and minute pair.
 */
public class TimeUtil {

	private int _hours;
	private int _minutes;

	public TimeUtil(int hours, int minutes) {
		this._hours = hours;
		this._minutes = minutes;
	}

	/**
	 * Converts a number of minutes to a object containing the equal number again, but in terms of a number of hours and a number of minutes.
	 * @param minutesToConvert The minutes to convert.
	 * @return A object with hours and minutes, with the equal number of minutes as in minutesToConvert.
	 */
	public static TimeUtil convertMinutesToMinutesAndHours(int minutesToConvert) {

		// Integer division truncates toward zero: 135 gives 2 h 15 min, and -75 gives -1 h -15
		// min.
		int hours = minutesToConvert / 60;
		int minutes = minutesToConvert % 60;

		return new TimeUtil(hours, minutes);
	}

	public int getHours() {
		return _hours;
	}

	public void setHours(int hours) {
		this._hours = hours;
	}

	public int getMinutes() {
		return _minutes;
	}

	public void setMinutes(int minutes) {
		this._minutes = minutes;
	}
}
