/*
 * Contract for the app's version, client name, contact details, service URLs and per-screen ad
 * unit ids, which AppSettingsBase implements from a Context.
 */
package no.ixvomex.alarmapplication.utils;

import java.util.HashMap;

public interface IAppSettings {
    public String getVersionCode();

    public String getClient();

    public String getEmailAddress();

    public String getSupportPhoneNumber();

    public String getWebUrl();

    public String getUrlAbout();

    public String getUrlEula();

    public String getUrlServer();

    public String getUrlMap();

    public String getUrlVitusMap();

    public HashMap<String, String> getAdUnitIdsByView();
}
