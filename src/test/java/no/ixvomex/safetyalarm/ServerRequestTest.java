/*
 * Sends the requests the app's screens build, made with AppConfig and
 * ResponsHelper.getStatusRequest, to the backend that AppRunner.start brings up, and checks the
 * integer status codes and the stored profile. Starting the app before each test points the server
 * address at that backend. The last test uses a plain HTTP server of its own that answers with no
 * body.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's request code against the replacement backend, as the app's start points it there. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    private Context context;
    private SharedPreferences userInfo;

    @Before
    public void startApp() {
        AppRunner.start();
        context = RuntimeEnvironment.getApplication();
        userInfo = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }

    /** The server keeps its users for the whole run, so each test signs up a number of its own. */
    private static String freshPhone() {
        // Takes microseconds modulo ten million after a leading 4; for example nanoTime
        // 123456789012 becomes 123456789 and then 3456789, giving "43456789".
        return String.format("4%07d", System.nanoTime() / 1000 % 10000000);
    }

    /** The request RegisterUserActivity sends through LoadRegisterUserInfo. */
    private int register(String phone, String password) throws Exception {
        // The password goes into a slash-separated path, and the first test gives it a space.
        String data = "Åse/Nordmann/" + phone + "/47/" + password + "/android/nb/nb_NO/3600/DiabetesGuard";
        return ResponsHelper.getStatusRequest(context,
                AppConfig.getUri(AppConfig.getShortRegisterRequest(data)), "RegisterUserActivity");
    }

    private int logIn(String phone, String password) throws Exception {
        return ResponsHelper.getStatusRequest(context,
                AppConfig.getUri(AppConfig.getLoadLoginRequest(context, phone, password, "47", "push-token")),
                "LoginActivity");
    }

    private int registerKin() throws Exception {
        return ResponsHelper.getStatusRequest(context,
                AppConfig.getUri(AppConfig.getRegisterKinRequest(context, "Kari Nordmann", "98765432", "47")),
                "RegisterKinActivity");
    }

    @Test
    public void registeredUserLogsInAndTheProfileIsStored() throws Exception {
        String phone = freshPhone();

        assertEquals(1, register(phone, "pass word"));
        // Login is required to succeed right after sign-up.
        assertEquals(1, logIn(phone, "pass word"));

        // A successful login stores the profile the server returns in the user preferences.
        assertEquals("Åse", userInfo.getString("firstname", null));
        assertEquals("Nordmann", userInfo.getString("lastname", null));
        assertEquals(phone, userInfo.getString("phone_no", null));
        assertEquals("47", userInfo.getString("country_code", null));
    }

    @Test
    public void refusalsGiveTheCodesTheClientMaps() throws Exception {
        String phone = freshPhone();
        assertEquals(1, register(phone, "secret"));

        // A wrong password gives -1, and signing up the same number again gives -5.
        assertEquals(-1, logIn(phone, "wrong"));
        assertEquals(-5, register(phone, "other"));

        // Logged in as LoginActivity leaves it: the credentials every later request carries
        userInfo.edit().putString("username", phone).putString("password", "secret")
                .putString("country_code", "47").commit();
        // The first guardian request returns a non-negative kin id, and repeating it with the same
        // guardian gives -23.
        assertTrue(registerKin() >= 0);
        assertEquals(-23, registerKin());
    }

    @Test
    public void anEmptyReplyCountsAsNotJson() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends headers with no body, which getStatusRequest maps to -3.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            // The URI is written out with http, so this request bypasses AppConfig's server
            // address.
            URI uri = new URI("http://localhost:" + empty.getAddress().getPort() + "/user/update");
            assertEquals(-3, (int) ResponsHelper.getStatusRequest(context, uri, "EditUserInfoActivity"));
        } finally {
            empty.stop(0);
        }
    }
}
