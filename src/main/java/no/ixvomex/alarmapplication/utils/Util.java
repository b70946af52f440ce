package no.ixvomex.alarmapplication.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Country;

public class Util {

    public static final String COUNTRY_NORWAY = "47";
    public static final String COUNTRY_SWEDEN = "46";
    public static final String COUNTRY_DENMARK = "45";
    public static final String COUNTRY_FINLAND = "358";
    public static final String URI_ALARMSOUND_PATH = "alarmsounds/";
    public static int[] listItemBackground = {R.drawable.list_background_1, R.drawable.list_background_2};

    public static PowerManager.WakeLock wakeLock;
    static MediaPlayer player;

    /**
     * Clears the application-specific cache.
     *
     * @param context Context
     */
    public static void trimCache(Context context) {
        // Deletes the cache directory itself as well as its contents. Every exception is
        // swallowed, so a failed trim is silent.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first delete that stops at the first child that cannot be deleted, leaving the
     * remaining entries in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Converts a date and time from format yyyy-MM-dd hh:mm:ss to a more pretty format.
     *
     * @param date   The date to convert.
     * @param isLong Whether it is a long format or not
     * @return The date in a nice format.
     */
    public static String getDateFormat(String date, boolean isLong) {

        String[] dateTime = date.split(" ");
        String dataFormat = dateTime[0].replace("-", ".");
        // Input must be "yyyy-MM-dd hh:mm:ss" with exactly one space and zero-padded fields.
        // "2015-03-07 14:05:30" gives "07.03.2015", and the short form is "07.03.2015, 14.05".
        String dateString = dataFormat.substring(8, 10) + dataFormat.substring(4, 8) + dataFormat.substring(0, 4);
        String timeString = dateTime[1].replace(":", ".").substring(0, 5);

        if (isLong) {
            dateString = "Dato: " + dateString + " \u00ef Klokken " + timeString;
        } else {
            dateString += ", " + timeString;
        }

        return dateString;
    }

    /**
     * Translates a country code to a country name.
     *
     * @param countryCode The country code of the country to find name on.
     * @param context     The context, which is needed to fetch the values of arrays.
     * @return The name of the country, matching the country code.
     */
    public static String getCountryNameFromCountryCode(String countryCode, Context context) {

        String[] countries = context.getResources().getStringArray(R.array.countryArray);
        // Unknown codes fall back to this literal, not to an array entry.
        String countryName = "Norge";

        if (COUNTRY_NORWAY.equals(countryCode)) {
            // Indices 0 to 3 of countryArray must stay in the order Norway, Sweden, Denmark,
            // Finland.
            countryName = countries[0];
        } else if (COUNTRY_SWEDEN.equals(countryCode)) {
            countryName = countries[1];
        } else if (COUNTRY_DENMARK.equals(countryCode)) {
            countryName = countries[2];
        } else if (COUNTRY_FINLAND.equals(countryCode)) {
            countryName = countries[3];
        }

        return countryName;
    }

    /**
     * Converts micro degrees to degrees (microDegrees / 10^6).
     *
     * @param microDegrees The amount of micro degrees.
     * @return The amount of degrees.
     */
    public static double microDegreesToDegrees(int microDegrees) {
        // Example: 59913900 gives 59.9139.
        return microDegrees / 1000000.0d;
    }

    /**
     * Plays the alarm sound with the given name from the assets.
     *
     * @param context    The context from where the method is launched, need if there is a need to find resources.
     * @param alarmSound The name of the alarm sound asset to be played.
     * @param loop       Specifies if the song should be looped or not.
     * @return true if successful, false if not.
     */
    public static boolean playAlarm(Context context, String alarmSound, boolean loop) {

        if (player == null) {
            player = new MediaPlayer();
        }

        //The playback was unsuccessful
        boolean success = false;

        try {
            // One shared player is reset before each new source, so any sound already playing
            // stops.
            player.reset();
            // openFd only works on assets stored uncompressed. A missing or compressed asset
            // throws an IOException, and false is returned.
            AssetFileDescriptor afd = context.getAssets().openFd(URI_ALARMSOUND_PATH + alarmSound);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.setLooping(loop);
            player.start();

            //The playback was successful
            success = true;
        } catch (IOException e1) {
            //Ignore this exception, success is already set to false.
        }

        return success;
    }

    /**
     * Stops an alarm if it is playing.
     *
     * @param context      The context from where the method is launched, need if there is a need to find resources.
     * @param tryToRelease Whether the player should also be released.
     */
    public static void stopAlarm(Context context, boolean tryToRelease) {

        if (player != null) {
            // Reset keeps the player reusable for the next playAlarm.
            player.reset();
        }

        if (tryToRelease) {//Check if release is wanted
            if (player != null) {
                player.release();
                // Cleared so that the next playAlarm creates a fresh player.
                player = null;
            }
        }
    }

    /**
     * Adds a zero before given number if that number is below 10
     *
     * @param number The number to be checked.
     * @return The number as String, with added zero if the input was below 10.
     */
    public static String addZeroIfBelowTen(int number) {

        String returnNumber = "";

        //If the number is below 10, it has only one digit.
        if (number < 10) {
            // Example: 7 gives "07", and 12 gives "12".
            returnNumber = "0";
        }

        returnNumber += Integer.toString(number);

        return returnNumber;
    }

    /**
     * Replaces a char in a string with an other char.
     *
     * @param str     The string to replace values in.
     * @param ch1     The char to be replaced.
     * @param ch2     The char with which to replace the other char.
     * @return The new string with the replaces values.
     */
    public static String replace(String str, String ch1, String ch2)
    {
        // Recurses once per character. Each match replaces only the first character of str, so ch1
        // "ab" turns "abc" into "Xbc" when ch2 is "X".
        if (str.length() == 0)
            return "";
        else if (str.startsWith(ch1))
            return ch2 + replace(str.substring(1), ch1, ch2);
        else
            return str.charAt(0) + replace(str.substring(1), ch1, ch2);
    }

    /**
     * Checks if the current provided phone number String is following the
     * Number format of the current country.
     *
     * @param currentCountry The country to check the phone number format on
     * @param phoneNumber The phone number to validate
     * @return the required length if the number does not have it or starts with none of the
     * country's prefixes, else 0
     */
    public static int isValidPhoneNumber(Country currentCountry,
                                         String phoneNumber) {

        // A length of zero or less skips the length check.
        int length = currentCountry.getValidationLength();

        // Example: length 8 builds "[0-9]{8}"; "1234567" fails and 8 is returned.
        if(length > 0 && !phoneNumber.matches(String.format("[0-9]{%1$d}", length))){
            return length;
        }

        boolean valid = false;
        ArrayList<String> prefix = currentCountry.getValidationBegins();

        // A country without prefixes (an empty list) takes any number of the right length.
        if(prefix == null || prefix.isEmpty()){
            return 0;
        }

        //Check if the number starts with a valid prefix
        for(int i=0; i<prefix.size(); i++){
            if(phoneNumber.startsWith(prefix.get(i))){
                valid = true;
                break;
            }
        }

        if(valid){
            return 0;
        }

        return length;
    }

    /**
     * Checks if a date matches the format of the provided date format
     *
     * @param input The input date
     * @return true if the date is valid, else false
     */
    public static boolean isValidDate(String input){
        boolean valid = false;
        String format = "yyyy-MM-dd";

        Date inFormat;
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        try{
            // The parser is lenient, so "2015-02-30" parses as 2015-03-02.
            inFormat = formatter.parse(input);
        }catch(ParseException e){
            return valid;
        }

        // The round trip rejects lenient rollovers, unpadded fields like "2015-3-7" and trailing
        // text.
        if(formatter.format(inFormat).equals(input)){
            valid = true;
        }

        return valid;
    }

    public static int getTimeZoneOffsetFromGmt(){
        Date d = new Date();
        TimeZone tz = TimeZone.getDefault();
        // The result is in seconds and includes daylight saving at the current moment: UTC+2 gives
        // 7200.
        int timezone_offset = tz.getOffset(d.getTime())/1000;

        return timezone_offset;
    }
}
