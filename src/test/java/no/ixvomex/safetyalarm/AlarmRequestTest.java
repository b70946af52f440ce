/*
 * Checks two alarm paths: the add and update request paths an Alarm builds from stored
 * credentials, and how ResponsHelper.getStatusRequestArrayList reads alarm lists out of a reply.
 * For the second, a local HTTPS server echoes back the JSON that was URL-encoded into the request
 * path. AppConfig.URL_SERVER_ADDRESS points at that server only for the test's duration and is
 * restored in finally. The first key of the returned SparseArray is the status the assertions
 * compare.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time alarm's request paths, and how alarm lists in the server's replies are read. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRequestTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void addAndUpdatePathsCarryTheFieldsInTheServersOrderWithOnlyTheTickedGuardians() {
        SharedPreferences user = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        // The request paths take their username, password and country code from these stored
        // values.
        user.edit().putString("username", "98765432").putString("password", "pw").putString("country_code", "47").commit();
        Kin ticked = new Kin("1", "11", "Ann", "4711", Kin.KinAcceptanceStatus.ACCEPTED);
        // Only the selected guardian may appear in the request paths.
        ticked.setSelected(true);
        Kin unticked = new Kin("2", "12", "Bo", "4712", Kin.KinAcceptanceStatus.ACCEPTED);
        // The trailing spaces in "Home " and "Call me " reach the expected paths unchanged, so
        // neither path trims or encodes these fields.
        Alarm alarm = new Alarm("7", "10.75", "59.91", "Home ", "Call me ", "token", "2030-01-02 07:30:00", " ", "1", "0",
                "1", "Alarm 2", new ArrayList<>(Arrays.asList(ticked, unticked)), "standard", "1", "0", "0");

        // The add path carries credentials, time, token, longitude, latitude, texts and sound
        // name, then a JSON array holding only the ticked guardian's "11" (the unticked "12" is
        // dropped), then "android", the type and four flags.
        assertEquals(AppConfig.URI_ADD_ALARM + "98765432/pw/47/2030-01-02 07:30:00/token/10.75/59.91/Home /Call me /Alarm 2/"
                + "[\"11\"]/android/standard/1/0/1/0", alarm.getAddTimeAlarmToUriRequest(user));
        // The update path inserts the alarm id "7" after the country code and moves the token
        // behind "android".
        assertEquals(AppConfig.URI_UPDATE_ALARM + "98765432/pw/47/7/2030-01-02 07:30:00/10.75/59.91/Home /Call me /Alarm 2/"
                + "[\"11\"]/android/token/standard/1/0/1/0", alarm.getUpdateAlarmToUriRequest(user));
    }

    @Test
    public void anEmptyListAMissingListAndAnAlarmWithoutGuardiansAreToldApart() throws Exception {
        // The address is static and shared, so the test keeps the old value and puts it back.
        String address = AppConfig.URL_SERVER_ADDRESS;
        HttpsServer server = serve();
        try {
            AppConfig.URL_SERVER_ADDRESS = "localhost:" + server.getAddress().getPort();
            // An empty "alarm" array gives key 3 with a null list, a reply without "alarm" gives
            // key 4, and one alarm with no guardian field gives key -4.
            SparseArray<ArrayList<?>> empty = read("{\"status\":\"ok\",\"alarm\":[]}");
            assertEquals(3, empty.keyAt(0));
            assertNull(empty.valueAt(0));
            assertEquals(4, read("{\"status\":\"ok\"}").keyAt(0));
            assertEquals(-4, read("{\"status\":\"ok\",\"alarm\":[{\"id\":\"7\",\"longitude\":\"0\",\"latitude\":\"0\","
                    + "\"location_text\":\"x\",\"comment_text\":\"x\",\"token_id\":\"t\",\"alarm_time\":\"2030-01-02 07:30:00\","
                    + "\"status\":\"\",\"is_scheduled\":\"1\",\"user_has_seen_alarm_is_triggered\":\"0\",\"is_on\":\"1\","
                    + "\"alarm_sound_name\":\"Alarm 1\",\"kin_alert_on_alarm_on\":\"1\",\"kin_alert_on_alarm_off\":\"0\"}]}").keyAt(0));
        } finally {
            AppConfig.URL_SERVER_ADDRESS = address;
            server.stop(0);
        }
    }

    private SparseArray<ArrayList<?>> read(String reply) throws Exception {
        // The reply is URL-encoded into the path; the server reads the decoded path, so it sends
        // back the JSON exactly as written.
        return ResponsHelper.getStatusRequestArrayList(context, AppConfig.getUri("reply/" + AppConfig.URLEncode(reply)), "MyAlarm update");
    }

    /** A TLS server on a free port that answers each request with the text of its path after /reply/. */
    private static HttpsServer serve() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store is loaded by a path relative to the working directory, so the tests must
        // run from the project root.
        keys.init(KeyStore.getInstance(new File("stubs/localhost.jks"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the JDK defaults; only the server's
        // own key is supplied.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the test then reads back through
        // getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/reply/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().substring("/reply/".length()).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so replies with
            // non-ASCII text are framed correctly.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
