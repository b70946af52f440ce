/*
 * Supplies the app's fixed settings behind IAppSettings. The version code and client name are read
 * through the held Context from the package manager and the app label, while contact details and
 * service endpoints are constants or string resources. Ad unit ids per screen are built from the
 * client name. Subclasses pass the Context through the protected constructor and can override any
 * getter, since none is final.
 */
package no.ixvomex.alarmapplication.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import no.ixvomex.alarmapplication.R;

public abstract class AppSettingsBase implements IAppSettings {

    /**
     * Shared by every getter and supplied by the subclass.
     */
    protected final Context context;

    protected AppSettingsBase(Context context) {
        this.context = context;
    }

    public String getVersionCode() {
        int versionCode = 0;
        try {
            // Falls back to "0" when the package manager cannot find this package.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return String.valueOf(versionCode);
    }

    public String getClient() {
        // Reads the string resource that the manifest label points to; the ad unit ids below embed
        // this value.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    public String getEmailAddress() {
        return "contact@vendor.example";
    }

    public String getSupportPhoneNumber() {
        return "+4700000000";
    }

    public String getWebUrl() {
        return "http://www.vendor.example/";
    }

    public String getUrlAbout() {
        return "http://www.vendor.example/info/about.html";
    }

    public String getUrlEula() {
        return context.getString(R.string.eula_url);
    }

    /**
     * Host name with an optional ":port", without scheme: the system property safetyalarm.server
     * when it is set (it points the app at a server on this machine), else the vendor's host.
     */
    public String getUrlServer() {
        return System.getProperty("safetyalarm.server", "api2.vendor.example");
    }

    public String getUrlMap() {
        return "https://api2.vendor.example:8443/LegacySite/MobileMap.aspx";
    }

    public String getUrlVitusMap() {
        return "https://api2.vendor.example:8443/partner/Map.aspx";
    }

    /**
     * Builds a new map from screen name to ad unit id, each made of the shared prefix plus a
     * per-screen suffix; for a client label C, Settings maps to
     * /AD_NETWORK_ID/C_NO_Settings_Banner.
     */
    public HashMap<String, String> getAdUnitIdsByView() {
        HashMap<String, String> result = new HashMap<String, String>();
        String prefix = String.format("/AD_NETWORK_ID/%1$s", getClient());
        result.put("ApplicationHome", String.format("%1$s_NO_ApplicationHome_Banner", prefix));
        result.put("PartnerHome", String.format("%1$s_NO_PartnerTab_HalfPage", prefix));
        result.put("Settings", String.format("%1$s_NO_Settings_Banner", prefix));
        result.put("GuardiansOverview", String.format("%1$s_NO_GuardianList_Banner", prefix));
        result.put("StatusList", String.format("%1$s_NO_StatusList_Banner", prefix));
        return result;
    }
}
