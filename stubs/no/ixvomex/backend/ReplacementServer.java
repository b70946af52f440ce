/*
 * Stand-in for the app's backend, the HTTPS JSON API behind AppConfig.URL_SERVER_ADDRESS that can't
 * be had here. It answers the routes the app calls (AppConfig, Alarm, async/*, the activities'
 * AsyncTasks, TrackingService, TriggerAlarmService) from its own state, kept in memory only: users,
 * guardians (kins) with their answer and priority order, alarms of the three types with their kins,
 * flags and times, positions and per-user hidden status-list entries. It sends no push messages and
 * no SMS, and nothing rings at an alarm's time. One route the app does not call stands in for a
 * guardian's SMS answer to a guardian request or to a triggered alarm (KIN_REPLY_ROUTE).
 */
package no.ixvomex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public final class ReplacementServer implements HttpHandler {

    /**
     * Stand-in for a guardian's SMS answer, to the request that kin/request stands for or to a
     * triggered alarm: GET https://{host:port}/sms/kinReply/{kinDialingCode}/{kinPhone}/{accepted|rejected}
     * sets every pending kin with that phone number, on any user's list, to the answer (only accepted
     * kins can be put on an alarm), and stores the answer as the response of every kin with that number
     * whose response to a triggered alarm is still pending. Replies {"status":"ok"}, or "bad_request"
     * when neither kind was answered. Tests reach it with RestJsonClient.connect("https://"
     * + AppConfig.URL_SERVER_ADDRESS + "/" + KIN_REPLY_ROUTE + "47/98765432/accepted").
     */
    public static final String KIN_REPLY_ROUTE = "sms/kinReply/";

    /** The host and optional port, as the app reads it (AppSettingsBase.getUrlServer). */
    public static final String ADDRESS_PROPERTY = "safetyalarm.server";
    /** Holds the address served by this JVM; system properties are shared by all class loaders. */
    private static final String STARTED_PROPERTY = "no.ixvomex.backend.started";
    /** Key and certificate for CN=localhost, the same file the test JVM trusts. */
    private static final String KEY_STORE = "stubs/localhost.jks";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private static final Set<String> WITHOUT_VERSION = new HashSet<>(Arrays.asList(
            "user/getsupportedcountries", "user/isexistinguser", "user/registershort", "sms/kinreply"));
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The countries this server takes phone numbers for, keyed by ISO code; codes are dialing codes. */
    private static final String COUNTRIES = "{"
            + "\"DK\":{\"display_name_english\":\"Denmark\",\"dialing_code\":\"45\",\"display_name_native\":\"Danmark\",\"country_code\":\"DK\",\"validation_length\":8},"
            + "\"FI\":{\"display_name_english\":\"Finland\",\"dialing_code\":\"358\",\"display_name_native\":\"Suomi\",\"country_code\":\"FI\"},"
            + "\"GB\":{\"display_name_english\":\"United Kingdom\",\"dialing_code\":\"44\",\"display_name_native\":\"United Kingdom\",\"country_code\":\"GB\",\"validation_length\":10,\"validation_begins\":\"7\"},"
            + "\"NO\":{\"display_name_english\":\"Norway\",\"dialing_code\":\"47\",\"display_name_native\":\"Norge\",\"country_code\":\"NO\",\"validation_length\":8,\"validation_begins\":[\"4\",\"9\"]},"
            + "\"SE\":{\"display_name_english\":\"Sweden\",\"dialing_code\":\"46\",\"display_name_native\":\"Sverige\",\"country_code\":\"SE\",\"validation_length\":9,\"validation_begins\":\"7\"}}";

    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
    private int nextId = 1;

    /** Serves on the port of the system property safetyalarm.server, once per JVM. */
    public static void ensureStarted() {
        String address = System.getProperty(ADDRESS_PROPERTY, "localhost:8443");
        synchronized (System.getProperties()) {
            if (address.equals(System.getProperty(STARTED_PROPERTY))) {
                return;
            }
            try {
                start(address);
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("replacement server can't serve " + address, e);
            }
            System.setProperty(STARTED_PROPERTY, address);
        }
    }

    /** Runs the server alone: java ... ReplacementServer [host:port], from the project's folder. */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty(ADDRESS_PROPERTY, args[0]);
        }
        ensureStarted();
        System.out.println("Replacement server on https://" + System.getProperty(STARTED_PROPERTY) + "/");
    }

    private static void start(String address) throws IOException, GeneralSecurityException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(address.substring(colon + 1));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(KEY_STORE), KEY_STORE_PASSWORD), KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new ReplacementServer());
        server.start();
    }

    /** Every reply is HTTP 200 with a JSON object; the client reads only the body. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            List<String> segments = new ArrayList<>();
            for (String raw : exchange.getRequestURI().getRawPath().substring(1).split("/", -1)) {
                segments.add(URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            reply = answer(segments);
        } catch (Refused e) {
            reply = reply(e.getMessage());
        } catch (RuntimeException e) {
            reply = reply("bad_request");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Route names match ignoring case; the android/{version} segments are skipped unread. */
    private synchronized String answer(List<String> s) {
        String route = s.size() < 2 ? "" : (s.get(0) + "/" + s.get(1)).toLowerCase(Locale.ROOT);
        List<String> a = s.subList(Math.min(s.size(), WITHOUT_VERSION.contains(route) ? 2 : 4), s.size());
        int n = a.size();
        User u;
        Alarm alarm;
        switch (route) {
            case "user/getsupportedcountries":
                return COUNTRIES;
            case "user/isexistinguser":
                need(a, 2);
                return reply("ok", "exists", users.containsKey(a.get(1) + "/" + a.get(0)));
            case "user/registershort": {
                // first/last/phone/dialingCode/password/android/language/culture/tzSeconds/client
                needAtLeast(a, 10);
                if (!digits(a.get(2)) || !digits(a.get(3))) {
                    throw new Refused("bad_request");
                }
                if (users.containsKey(a.get(3) + "/" + a.get(2))) {
                    throw new Refused("error_user_exists");
                }
                u = new User(nextId++, a.get(2), a.get(3), join(a, 4, n - 5));
                u.firstName = a.get(0);
                u.lastName = a.get(1);
                u.timeZone = a.get(n - 2);
                users.put(u.cc + "/" + u.phone, u);
                return reply("ok");
            }
            case "user/loginuserwithpushtoken": {
                // U/P/android/CC/language/locale/tzSeconds/client/pushToken
                needAtLeast(a, 9);
                u = login(a.get(0), join(a, 1, n - 7), a.get(n - 6));
                u.timeZone = a.get(n - 3);
                u.pushToken = a.get(n - 1);
                Map<String, Object> user = object("id", String.valueOf(u.id), "first_name", u.firstName,
                        "last_name", u.lastName, "phone_no", u.phone, "country_code", u.cc);
                return reply("ok", "user", user);
            }
            case "user/resetpassword":
                // phone/CC/language. No SMS can carry a new password from here, so it stays.
                need(a, 3);
                if (!users.containsKey(a.get(1) + "/" + a.get(0))) {
                    throw new Refused("error_user_name_password");
                }
                return reply("ok");
            case "user/changepassword":
                needAtLeast(a, 4);
                login(a.get(0), a.get(1), a.get(n - 1)).password = join(a, 2, n - 1);
                return reply("ok");
            case "user/update":
                // U/P/CC/first/last, then six "null" placeholders
                needAtLeast(a, 5);
                u = login(a.get(0), a.get(1), a.get(2));
                u.firstName = a.get(3);
                u.lastName = a.get(4);
                return reply("ok");
            case "kin/getkin": {
                need(a, 3);
                List<Object> rows = new ArrayList<>();
                for (Kin kin : login(a.get(0), a.get(1), a.get(2)).kins) {
                    rows.add(Arrays.asList(String.valueOf(kin.id), kin.name, kin.phone, kin.status));
                }
                return reply("ok", "kins", rows);
            }
            case "kin/register": {
                // U/P/kinName/CC/kinPhone/kinDialingCode; the name may hold a "/"
                needAtLeast(a, 6);
                u = login(a.get(0), a.get(1), a.get(n - 3));
                String phone = a.get(n - 2);
                String cc = a.get(n - 1);
                if (!digits(phone) || !digits(cc)) {
                    throw new Refused("error_bad_request_kin");
                }
                for (Kin kin : u.kins) {
                    if (kin.phone.equals(phone) && kin.cc.equals(cc)) {
                        throw new Refused("existing_kin");
                    }
                }
                Kin kin = new Kin(nextId++, join(a, 2, n - 3), phone, cc);
                u.kins.add(kin);
                return reply("ok", "kin_id", kin.id);
            }
            case "kin/request":
                // U/P/kinId/CC: the SMS to the kin is not sent; the kin stays pending until KIN_REPLY_ROUTE
                need(a, 4);
                kin(login(a.get(0), a.get(1), a.get(3)), a.get(2));
                return reply("ok");
            case "kin/updatepriority": {
                // U/P/["id",...]/CC, highest priority first
                need(a, 4);
                u = login(a.get(0), a.get(1), a.get(3));
                List<Kin> order = new ArrayList<>();
                for (Object id : (JSONArray) JSONValue.parse(a.get(2))) {
                    order.add(kin(u, id.toString()));
                }
                u.kins.removeAll(order);
                order.addAll(u.kins);
                u.kins.clear();
                u.kins.addAll(order);
                return reply("ok");
            }
            case "kin/candeletesponsor": {
                // U/P/CC/kinId: the kin id comes after the dialing code here
                need(a, 4);
                Kin kin = kin(login(a.get(0), a.get(1), a.get(2)), a.get(3));
                int canDelete = 1;
                for (Alarm each : alarms.values()) {
                    if (each.kinLink(kin) != null && each.inForce()) {
                        canDelete = 0;
                    }
                }
                return reply("ok", "canDelete", canDelete);
            }
            case "kin/removekin": {
                need(a, 4);
                u = login(a.get(0), a.get(1), a.get(3));
                Kin kin = kin(u, a.get(2));
                u.kins.remove(kin);
                for (Alarm each : alarms.values()) {
                    each.kins.remove(each.kinLink(kin));
                }
                return reply("ok");
            }
            case "alarm/get":
                need(a, 3);
                return reply("ok", "alarm", list(ofType(login(a.get(0), a.get(1), a.get(2)), "standard")));
            case "alarm/getsosalarm":
                need(a, 3);
                return reply("ok", "alarm", list(ofType(login(a.get(0), a.get(1), a.get(2)), "sos")));
            case "alarm/gettraining": {
                need(a, 3);
                List<Alarm> active = new ArrayList<>();
                for (Alarm each : ofType(login(a.get(0), a.get(1), a.get(2)), "training")) {
                    if (each.isOn.equals("1")) {
                        active.add(0, each);
                    }
                }
                return reply("ok", "alarm", list(active));
            }
            case "alarm/add": {
                // U/P/CC/time/pushToken/lon/lat/place/comment/sound/["kinId",...]/android/type/isOn/
                // sendPosition/warnOn/warnOff; the SOS form has a blank time and no warn flags
                need(a, n == 15 ? 15 : 17);
                u = login(a.get(0), a.get(1), a.get(2));
                String type = a.get(12);
                List<Alarm> sos = ofType(u, "sos");
                alarm = type.equals("sos") && !sos.isEmpty() ? sos.get(0) : new Alarm(nextId++, u, type);
                alarm.settings(u, a.subList(5, 11), a.get(14));
                alarm.time = type.equals("sos") ? now(u, 0) : a.get(3);
                alarm.pushToken = a.get(4);
                // An SOS alarm's is_on means armed: the app reads "0" as triggered.
                alarm.isOn = type.equals("sos") ? "1" : a.get(13);
                alarm.warnOn = n == 17 ? a.get(15) : "1";
                alarm.warnOff = n == 17 ? a.get(16) : "0";
                alarms.put(alarm.id, alarm);
                return reply("ok");
            }
            case "alarm/update":
                // U/P/CC/alarmId/time/lon/lat/place/comment/sound/["kinId",...]/android/pushToken/
                // type/isOn/sendPosition/warnOn/warnOff
                need(a, 18);
                u = login(a.get(0), a.get(1), a.get(2));
                alarm = own(u, a.get(3));
                alarm.settings(u, a.subList(5, 11), a.get(15));
                alarm.time = a.get(4);
                alarm.pushToken = a.get(12);
                alarm.isOn = a.get(14);
                alarm.warnOn = a.get(16);
                alarm.warnOff = a.get(17);
                return reply("ok");
            case "alarm/addtraining": {
                // U/P/CC/hours:minutes/pushToken/lon/lat/comment/sound/["kinId",...]/isOn/
                // sendPosition/android/motion
                need(a, 14);
                u = login(a.get(0), a.get(1), a.get(2));
                for (Alarm each : ofType(u, "training")) {
                    each.stop();
                }
                String[] duration = a.get(3).split(":");
                alarm = new Alarm(nextId++, u, "training");
                alarm.settings(u, Arrays.asList(a.get(5), a.get(6), "", a.get(7), a.get(8), a.get(9)), a.get(11));
                alarm.time = now(u, Integer.parseInt(duration[0]) * 60 + Integer.parseInt(duration[1]));
                alarm.pushToken = a.get(4);
                alarm.isOn = a.get(10);
                alarm.motion = a.get(13);
                alarms.put(alarm.id, alarm);
                return reply("ok");
            }
            case "alarm/disable":
                need(a, 4);
                u = login(a.get(0), a.get(1), a.get(2));
                follows(u, alarm(a.get(3))).stop();
                return reply("ok");
            case "alarm/remove":
                need(a, 4);
                alarms.remove(own(login(a.get(0), a.get(1), a.get(2)), a.get(3)).id);
                return reply("ok");
            case "alarm/updatealarmposition":
                // U/P/CC/alarmId/latitude/longitude/accuracy
                need(a, 7);
                alarm = own(login(a.get(0), a.get(1), a.get(2)), a.get(3));
                alarm.positions.add(new String[] {a.get(5), a.get(4), a.get(6), now(alarm.owner, 0)});
                return reply("ok");
            case "alarm/triggeralarmwithlocationaccuracy":
                // U/P/CC/alarmId/lon/lat/accuracy; repeated calls change nothing more
                need(a, 7);
                alarm = own(login(a.get(0), a.get(1), a.get(2)), a.get(3));
                if (!alarm.triggered()) {
                    alarm.isOn = "0";
                    alarm.scheduled = "1";
                    alarm.stopped = "0";
                    alarm.time = now(alarm.owner, 0);
                    for (AlarmKin link : alarm.kins) {
                        link.response = "pending";
                    }
                    for (User each : users.values()) {
                        each.hidden.remove(alarm);
                    }
                }
                alarm.positions.add(new String[] {a.get(4), a.get(5), a.get(6), alarm.time});
                return reply("ok");
            case "alarm/addpositionwithdate": {
                // U/P/CC/lon/lat/yyyy-MM-dd HH:mm:ss (UTC); is_done "1" once no alarm takes positions
                need(a, 6);
                u = login(a.get(0), a.get(1), a.get(2));
                String done = "1";
                for (Alarm each : alarms.values()) {
                    if (each.owner == u && (each.triggered()
                            || each.type.equals("training") && each.isOn.equals("1") && each.sendPosition.equals("1"))) {
                        each.positions.add(new String[] {a.get(3), a.get(4), "", a.get(5)});
                        done = "0";
                    }
                }
                return reply("ok", "is_done", done);
            }
            case "alarm/getstatuslist":
                need(a, 3);
                return reply("ok", "alarm", list(statusList(login(a.get(0), a.get(1), a.get(2)))));
            case "alarm/emptystatuslist":
                need(a, 3);
                u = login(a.get(0), a.get(1), a.get(2));
                u.hidden.addAll(statusList(u));
                return reply("ok", "alarm", new ArrayList<>());
            case "alarm/getactivatedalarminfo": {
                need(a, 4);
                u = login(a.get(0), a.get(1), a.get(2));
                List<Object> rows = new ArrayList<>();
                for (AlarmKin link : follows(u, alarm(a.get(3))).kinsInOrder()) {
                    rows.add(object("kin_id", String.valueOf(link.kin.id), "name", link.kin.name,
                            "phone_no", link.kin.phone, "response", link.response));
                }
                return reply("ok", "alarm", rows);
            }
            case "sms/kinreply": {
                // The stand-in for a guardian's SMS answer (KIN_REPLY_ROUTE), to a request or an alarm; the app never calls it.
                need(a, 3);
                if (!a.get(2).equals("accepted") && !a.get(2).equals("rejected")) {
                    throw new Refused("bad_request");
                }
                String status = "bad_request";
                for (User each : users.values()) {
                    for (Kin kin : each.kins) {
                        if (kin.cc.equals(a.get(0)) && kin.phone.equals(a.get(1)) && kin.status.equals("pending")) {
                            kin.status = a.get(2);
                            status = "ok";
                        }
                    }
                }
                for (Alarm each : alarms.values()) {
                    for (AlarmKin link : each.kins) {
                        if (each.triggered() && link.kin.cc.equals(a.get(0)) && link.kin.phone.equals(a.get(1))
                                && link.response.equals("pending")) {
                            link.response = a.get(2);
                            status = "ok";
                        }
                    }
                }
                return reply(status);
            }
            default:
                throw new Refused("bad_request");
        }
    }

    private User login(String phone, String password, String cc) {
        User u = users.get(cc + "/" + phone);
        if (u == null || !u.password.equals(password)) {
            throw new Refused("error_user_name_password");
        }
        return u;
    }

    private static Kin kin(User u, String id) {
        for (Kin kin : u.kins) {
            if (String.valueOf(kin.id).equals(id)) {
                return kin;
            }
        }
        throw new Refused("error_bad_request_kin");
    }

    private Alarm alarm(String id) {
        Alarm alarm = alarms.get(Integer.valueOf(id));
        if (alarm == null) {
            throw new Refused("bad_request");
        }
        return alarm;
    }

    private Alarm own(User u, String id) {
        Alarm alarm = alarm(id);
        if (alarm.owner != u) {
            throw new Refused("bad_request");
        }
        return alarm;
    }

    /** The alarm, when the user owns it or is one of its accepted kins. */
    private Alarm follows(User u, Alarm alarm) {
        if (alarm.owner != u && !alarm.isKin(u)) {
            throw new Refused("bad_request");
        }
        return alarm;
    }

    private List<Alarm> ofType(User u, String type) {
        List<Alarm> result = new ArrayList<>();
        for (Alarm alarm : alarms.values()) {
            if (alarm.owner == u && alarm.type.equals(type)) {
                result.add(alarm);
            }
        }
        return result;
    }

    /** The user's own alarms and those the user is an accepted kin on, newest first, less hidden ones. */
    private List<Alarm> statusList(User u) {
        List<Alarm> result = new ArrayList<>();
        for (Alarm alarm : alarms.values()) {
            if ((alarm.owner == u || alarm.isKin(u)) && !u.hidden.contains(alarm)) {
                result.add(0, alarm);
            }
        }
        return result;
    }

    private static List<Object> list(List<Alarm> alarms) {
        List<Object> result = new ArrayList<>();
        for (Alarm alarm : alarms) {
            result.add(alarm.json());
        }
        return result;
    }

    /** The time now in the user's time zone (the offset in seconds the app sent), plus minutes. */
    private static String now(User u, int minutes) {
        int offset = 0;
        try {
            offset = Integer.parseInt(u.timeZone);
            ZoneOffset.ofTotalSeconds(offset);
        } catch (RuntimeException e) {
            offset = 0;
        }
        return LocalDateTime.now(ZoneOffset.ofTotalSeconds(offset)).plusMinutes(minutes).format(TIME);
    }

    private static void need(List<String> a, int count) {
        if (a.size() != count) {
            throw new Refused("bad_request");
        }
    }

    private static void needAtLeast(List<String> a, int count) {
        if (a.size() < count) {
            throw new Refused("bad_request");
        }
    }

    private static boolean digits(String s) {
        return s.matches("[0-9]+");
    }

    /** Segments from..to-1 joined with "/", for values the app sends without removing "/". */
    private static String join(List<String> a, int from, int to) {
        return String.join("/", a.subList(from, to));
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static String reply(String status, Object... more) {
        Map<String, Object> result = object("status", status);
        result.putAll(object(more));
        return JSONValue.toJSONString(result);
    }

    /** A refusal the client knows by its status string. */
    private static final class Refused extends RuntimeException {
        Refused(String status) {
            super(status, null, false, false);
        }
    }

    private static final class User {
        final int id;
        final String phone;
        final String cc;
        String password;
        String firstName;
        String lastName;
        String timeZone;
        String pushToken;
        /** In priority order, highest first. */
        final List<Kin> kins = new ArrayList<>();
        /** Alarms taken off this user's status list. */
        final Set<Alarm> hidden = new HashSet<>();

        User(int id, String phone, String cc, String password) {
            this.id = id;
            this.phone = phone;
            this.cc = cc;
            this.password = password;
        }
    }

    private static final class Kin {
        final int id;
        final String name;
        final String phone;
        final String cc;
        /** pending until the guardian answers, then accepted or rejected. */
        String status = "pending";

        Kin(int id, String name, String phone, String cc) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.cc = cc;
        }
    }

    /** A kin on one alarm, with the kin's response once the alarm has gone off. */
    private static final class AlarmKin {
        final int id;
        final Kin kin;
        String response = "pending";

        AlarmKin(int id, Kin kin) {
            this.id = id;
            this.kin = kin;
        }
    }

    private final class Alarm {
        final int id;
        final User owner;
        final String type;
        String time;
        String pushToken;
        String longitude;
        String latitude;
        String place;
        String comment;
        String sound;
        String isOn = "1";
        String sendPosition = "0";
        String warnOn = "1";
        String warnOff = "0";
        String motion = "0";
        /** "1" once the alarm has gone off and its kins are alerted. */
        String scheduled = "0";
        String stopped = "0";
        final List<AlarmKin> kins = new ArrayList<>();
        /** longitude, latitude, accuracy, time */
        final List<String[]> positions = new ArrayList<>();

        Alarm(int id, User owner, String type) {
            this.id = id;
            this.owner = owner;
            this.type = type;
        }

        /** lon/lat/place/comment/sound/["kinId",...]: sets them and starts the alarm afresh. */
        void settings(User u, List<String> values, String sendPosition) {
            List<AlarmKin> chosen = new ArrayList<>();
            for (Object id : (JSONArray) JSONValue.parse(values.get(5))) {
                Kin kin = kin(u, id.toString());
                if (!kin.status.equals("accepted")) {
                    throw new Refused("error_bad_request_kin");
                }
                AlarmKin link = kinLink(kin);
                chosen.add(link != null ? link : new AlarmKin(nextId++, kin));
            }
            kins.clear();
            kins.addAll(chosen);
            longitude = values.get(0);
            latitude = values.get(1);
            place = values.get(2);
            comment = values.get(3);
            sound = values.get(4);
            this.sendPosition = sendPosition;
            scheduled = "0";
            stopped = "0";
        }

        /** Turned off by a user; an SOS alarm is armed again. */
        void stop() {
            isOn = type.equals("sos") ? "1" : "0";
            stopped = "1";
        }

        boolean triggered() {
            return scheduled.equals("1") && stopped.equals("0");
        }

        boolean inForce() {
            return triggered() || isOn.equals("1") && stopped.equals("0");
        }

        AlarmKin kinLink(Kin kin) {
            for (AlarmKin link : kins) {
                if (link.kin == kin) {
                    return link;
                }
            }
            return null;
        }

        /** Whether the user is an accepted kin on this alarm (a kin with the user's phone number). */
        boolean isKin(User u) {
            for (AlarmKin link : kins) {
                if (link.kin.phone.equals(u.phone) && link.kin.cc.equals(u.cc) && link.kin.status.equals("accepted")) {
                    return true;
                }
            }
            return false;
        }

        /** The alarm's kins in the owner's priority order. */
        List<AlarmKin> kinsInOrder() {
            List<AlarmKin> result = new ArrayList<>();
            for (Kin kin : owner.kins) {
                if (kinLink(kin) != null) {
                    result.add(kinLink(kin));
                }
            }
            return result;
        }

        /** Every field any caller reads, whatever the route. */
        Map<String, Object> json() {
            List<Object> kinObjects = new ArrayList<>();
            for (AlarmKin link : kinsInOrder()) {
                kinObjects.add(object("id", String.valueOf(link.id), "kin_id", String.valueOf(link.kin.id),
                        "name", link.kin.name, "phone_no", link.kin.phone, "status", link.kin.status));
            }
            String status = triggered() ? "executed" : inForce() ? "active" : "deactivated";
            return object("id", String.valueOf(id), "type", type, "longitude", longitude,
                    "latitude", latitude, "location_text", place, "comment_text", comment, "token_id", pushToken,
                    "alarm_time", time, "status", status, "is_scheduled", scheduled,
                    "user_has_seen_alarm_is_triggered", "0", "is_on", isOn, "alarm_sound_name", sound,
                    "kin_alert_on_alarm_on", warnOn, "kin_alert_on_alarm_off", warnOff,
                    "stopped_by_user", stopped, "kin", kinObjects);
        }
    }
}
