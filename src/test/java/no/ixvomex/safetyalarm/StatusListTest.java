package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.StatusListAlarmInfo;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusListTest {

    /** is_on, is_scheduled, stopped_by_user: the status shown in the list row and on the details page, and the action. */
    @Test
    public void statusShownForEachFlagCombination() {
        StatusListAlarmInfo screen = Robolectric.buildActivity(StatusListAlarmInfo.class).create().get();
        String[][] cases = {
                { "1", "0", "0", "status_alarm_active", "turn_off_alarm" },
                { "0", "1", "0", "status_alarm_executed", "alarm_released" },
                { "1", "1", "0", "status_alarm_executed", "alarm_released" },
                { "1", "0", "1", "status_alarm_deactive", "turn_off_alarm" },
                { "0", "0", "0", "status_alarm_deactive", null },
                { "0", "1", "1", "status_alarm_deactive", null },
        };
        for (String[] c : cases) {
            Alarm alarm = new Alarm("7", "0", "0", " ", " ", " ", "2024-05-01 07:30:00", "x", c[1], "0", c[0], "Alarm_1",
                    new ArrayList<Kin>(), "standard", "", "", c[2]);
            String expected = text(screen, c[3]);
            String flags = Arrays.toString(c);

            StatusListAlarmInfo.AlarmAdapter rows = screen.new AlarmAdapter(screen, R.layout.alarm_status_list_item,
                    new ArrayList<>(Arrays.asList(alarm)));
            View row = rows.getView(0, null, (ListView) screen.findViewById(R.id.list_view_alarms));
            assertEquals(flags, expected, ((TextView) row.findViewById(R.id.textView_item_status)).getText().toString());

            screen.showAlarmDetails(alarm);
            assertEquals(flags, expected, ((TextView) screen.findViewById(R.id.textView_alarm_status)).getText().toString());
            Button action = (Button) screen.findViewById(R.id.button_AlarmAction);
            if (c[4] == null) {
                assertEquals(flags, View.INVISIBLE, action.getVisibility());
            } else {
                assertEquals(flags, View.VISIBLE, action.getVisibility());
                assertEquals(flags, text(screen, c[4]), action.getText().toString());
            }
        }
    }

    /** getActivatedAlarmInfo's "alarm" list as ResponsHelper reads it for the status screens. */
    @Test
    public void repliesListReading() throws Exception {
        String rows = "{\"kin_id\":\"1\",\"name\":\"A\",\"phone_no\":\"41\",\"response\":\"pending\"},"
                + "{\"kin_id\":\"2\",\"name\":\"B\",\"phone_no\":\"42\",\"response\":\"REJECTED\"},"
                + "{\"kin_id\":\"3\",\"name\":\"C\",\"phone_no\":\"43\",\"response\":\"accepted\"},"
                + "{\"kin_id\":\"4\",\"phone_no\":\"44\",\"response\":\"accepted\"}";
        SparseArray<ArrayList<?>> read = readReplies("{\"status\":\"ok\",\"alarm\":[" + rows + "]}");
        ArrayList<?> kins = read.get(AppConfig.ALARM_KINS_FROM_JSON_OBJECT_);
        assertEquals("a row without a name is left out", 3, kins.size());
        Kin.KinAcceptanceStatus[] expected = { Kin.KinAcceptanceStatus.PENDING, Kin.KinAcceptanceStatus.REJECTED,
                Kin.KinAcceptanceStatus.ACCEPTED };
        for (int i = 0; i < 3; i++) {
            Kin kin = (Kin) kins.get(i);
            assertEquals(String.valueOf(i + 1), kin.getKinId());
            assertEquals(expected[i], kin.getAcceptanceStatus());
        }
        assertEquals("a row without a response fails the reply", -4,
                readReplies("{\"status\":\"ok\",\"alarm\":[{\"kin_id\":\"1\",\"name\":\"A\",\"phone_no\":\"4\"}]}").keyAt(0));
        assertEquals(-17, readReplies("{\"status\":\"non_premium\"}").keyAt(0));
    }

    /** Serves one reply on a free local port and reads it as the status list's replies request does. */
    private static SparseArray<ArrayList<?>> readReplies(String reply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return ResponsHelper.getStatusRequestArrayList(RuntimeEnvironment.getApplication(),
                    URI.create("http://localhost:" + server.getAddress().getPort() + "/"), "StatusListAlarmInfo status");
        } finally {
            server.stop(0);
        }
    }

    private static String text(StatusListAlarmInfo screen, String name) {
        return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
    }
}
