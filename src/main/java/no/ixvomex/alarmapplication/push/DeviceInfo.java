/*
 * Collects device build properties, a stored last-received-message counter and the current network
 * type into public static fields that any caller can read afterwards. populate fills all of them
 * in one pass and reaches get_network, which casts its context to an Activity. setNetworkType
 * overwrites only the network type, from raw connectivity and telephony codes. Until populate
 * runs, the fields keep their initial defaults: empty strings, "unknown" and zeros.
 */
package no.ixvomex.alarmapplication.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	public static String sBoard = "";
	public static String sBrand = "";
	public static String sDevice = "";
	public static String sModel = "";
	public static String sProduct = "";
	public static String sUser = "";
	public static String sRelease = "";
	public static String sNetworkType = "unknown";
	public static int iLastReceivedMessage = 0;
	public static int iSDK = 0;
	
	/**
	 * Copies the Build values, then the stored lastReceivedMessage (0 if never saved), then the
	 * network type, so oContext must be an Activity for the last step.
	 */
	@SuppressWarnings("deprecation")
	public static void populate(Context oContext) {
		SharedPreferences oPrefs;
		
		oPrefs = oContext.getSharedPreferences("messagePreferences", Context.MODE_PRIVATE);
		
		sBoard = android.os.Build.BOARD;
		sBrand = android.os.Build.BRAND;
		sDevice = android.os.Build.DEVICE;
		sModel = android.os.Build.MODEL;
		sProduct = android.os.Build.PRODUCT;
		sUser = android.os.Build.USER;
		sRelease = android.os.Build.VERSION.RELEASE;
		iSDK = android.os.Build.VERSION.SDK_INT;
		
		iLastReceivedMessage = oPrefs.getInt("lastReceivedMessage", 0);
		
		sNetworkType = get_network(oContext);
	}
	
	/**
	 * Returns "Wifi" for Wi-Fi and the mobile subtype name for mobile networks. It returns
	 * "UNKNOWN" when no network is active or connecting, or when the type is neither; the cast
	 * means a non-Activity context throws.
	 */
	public static String get_network(Context oContext) {
		
		Activity act=(Activity)oContext;
		
		String network_type = "UNKNOWN";
		NetworkInfo active_network = ((ConnectivityManager) act.getSystemService(
		        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (active_network != null && active_network.isConnectedOrConnecting()) {
			if(active_network.getType() == ConnectivityManager.TYPE_WIFI)
				network_type = "Wifi";
			else if (active_network.getType()
			        == ConnectivityManager.TYPE_MOBILE) {
				network_type = ((ConnectivityManager) act.getSystemService(
				        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getSubtypeName();
			}
		}
		return network_type;
	}
	
	/**
	 * The Wi-Fi check wins whatever iNetworkType is, so (TYPE_WIFI, NETWORK_TYPE_UMTS) gives
	 * "Wifi". The fallback here is spelled "Unknown", unlike "UNKNOWN" from get_network.
	 */
	public static void setNetworkType(int iConnectionType, int iNetworkType) {
		
		if (ConnectivityManager.TYPE_WIFI == iConnectionType) {
			sNetworkType = "Wifi";
		} else if (iNetworkType == TelephonyManager.NETWORK_TYPE_UMTS) {
			sNetworkType = "3G";
		} else if (iNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
			sNetworkType = "EDGE";
		} else if (iNetworkType == TelephonyManager.NETWORK_TYPE_GPRS) {
			sNetworkType = "GPRS";
		} else {
			sNetworkType = "Unknown";
		}
	}

}
