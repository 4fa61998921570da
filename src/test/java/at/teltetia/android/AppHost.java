package at.teltetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.service.AstroChatService;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.service.RequestHandlingService;
import at.teltetia.android.util.DateTimeUtils;

import io.socket.client.Socket;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part that Robolectric leaves to the caller: the app's bound service is created and
 * handed to bindService, and queued work on the main thread is run.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        RequestHandlingService service = Robolectric.buildService(RequestHandlingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RequestHandlingService.class), service.onBind(null));
        return app;
    }

    /**
     * A phone with Google Play (the store and Play services, signed with Google's certificate,
     * which the served play-services library lists) from whose store the app was installed.
     */
    public static void playStorePhone() throws Exception {
        Object[] googleCertificates = org.robolectric.util.ReflectionHelpers.getStaticField(
                Class.forName("com.google.android.gms.common.zzh"), "zzx");
        byte[] certificate = org.robolectric.util.ReflectionHelpers.callInstanceMethod(googleCertificates[0], "getBytes");
        Application app = RuntimeEnvironment.getApplication();
        for (String packageName : new String[]{"com.google.android.gms", "com.android.vending"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = packageName;
            info.versionCode = com.google.android.gms.common.GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(certificate)};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /** The preferences of this test's application. */
    public static PreferencesManager freshPreferences() {
        return PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Each test's application stands for a new process, but this JVM keeps the statics and the
     * threads of the last one. Robolectric calls this plug-in (META-INF/services) before it makes a
     * test's application, while the last test's is still current: that process's requests are
     * cancelled, so that no late answer is delivered into the next test, its socket is silenced,
     * the event bus subscriptions of its screens and services are dropped, and the app's
     * singletons, bound to that application, are cleared.
     */
    public static final class EndOfProcess implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            AstroChatApplication app = AstroChatApplication.getInstance();
            if (app != null) {
                com.android.volley.RequestQueue queue = ReflectionHelpers.getField(app, "mRequestQueue");
                if (queue != null) {
                    queue.cancelAll(request -> true);
                    queue.stop();
                }
                Socket socket = ReflectionHelpers.getField(app, "mSocket");
                if (socket != null) {
                    socket.off();
                    socket.disconnect();
                }
                // What the socket delivered before is handled on socket.io's one event thread: let
                // it finish there before the next test writes.
                java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
                io.socket.thread.EventThread.exec(handled::countDown);
                try {
                    handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
            for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
            ReflectionHelpers.setStaticField(PreferencesManager.class, "sInstance", null);
            ReflectionHelpers.setStaticField(ChatBotManager.class, "sInstance", null);
            ReflectionHelpers.setStaticField(JsonRequestManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(DateTimeUtils.class, "instance", null);
        }
    }

    /** AstroChatService as Android starts it, its socket connected. */
    public static AstroChatService startChatService() {
        Socket chatSocket = AstroChatApplication.getInstance().getmSocket();
        AstroChatService chatService = Robolectric.buildService(AstroChatService.class).create().get();
        // A registered user's service connects its socket at once; wait for it, as messages sent
        // before would fail.
        if (PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).isUserRegistered()
                && !idleUntil(chatSocket::connected, 10000)) {
            throw new AssertionError("the chat service's socket did not connect");
        }
        return chatService;
    }

    /** Runs the main thread's queue until the condition holds; false if it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Address of the replacement server, from the same setting the app reads. */
    public static String server() {
        return System.getProperty("at.teltetia.android.server");
    }

    /** A plain HTTP call to the replacement server, as another phone or the SMS gateway would make it. */
    public static JSONObject http(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (status >= 400) {
            throw new IllegalStateException(method + " " + path + " -> " + status + " " + text);
        }
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The newest SMS that the replacement server sent to the number, or null. */
    public static String lastSmsTo(String msisdn) throws Exception {
        JSONArray sms = http("GET", "/stub/outbox", null, null).getJSONArray("sms");
        for (int i = sms.length() - 1; i >= 0; i--) {
            if (sms.getJSONObject(i).getString("to").endsWith(msisdn.substring(2))) {
                return sms.getJSONObject(i).getString("text");
            }
        }
        return null;
    }

    /**
     * Registers the number with the server by the SMS code, as another phone would, and returns
     * its token.
     */
    public static String registerElsewhere(String msisdn) throws Exception {
        String user = "{\"device_id\":\"dev-" + msisdn + "\",\"msisdn\":\"" + msisdn + "\"";
        http("POST", "/validate/sms", user + "}", null);
        String code = lastSmsTo(msisdn).replaceAll("[^0-9]", "");
        return http("POST", "/validate/by/sms", user + ",\"code\":\"" + code + "\"}", null).getString("token");
    }

    /** A number nobody used before, so tests don't meet on the shared server. */
    public static String newMsisdn() {
        return "0043664" + String.format("%07d", new java.util.Random().nextInt(10000000));
    }

    /** A contact stored as the contacts sync stores one from the phonebook. */
    public static Contact storeContact(String name, boolean appUser) {
        Contact contact = new Contact();
        contact.msisdn = newMsisdn();
        contact.contactNumber = contact.msisdn;
        contact.name = name;
        contact.isAstroUser = appUser;
        AstroDBOperations.insertAstroContact(RuntimeEnvironment.getApplication(), contact);
        return contact;
    }

    /** Presses the positive button of the dialog on screen. */
    public static void confirmDialog() {
        idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(300);
    }

    /** This app's user, registered (Austrian number), as after the registration screens. */
    public static String registerThisApp(String msisdn) throws Exception {
        String token = registerElsewhere(msisdn);
        PreferencesManager preferences = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        preferences.setUserDeviceId("dev-" + msisdn);
        preferences.setUserMsisdn(msisdn);
        preferences.setUserCoutryCode("AT");
        preferences.setAuthToken(token);
        preferences.setUserRegistered(true);
        preferences.setRegistrationCompletedTimestamp(System.currentTimeMillis());
        return token;
    }

    /** Runs the main thread's queue, waiting up to the given time for background replies to land. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Another phone on the chat socket: it identifies by FETCH with its number, collects every
     * PULL into the list and acks it, as the app does.
     */
    public static io.socket.client.Socket otherPhone(String msisdn, java.util.List<JSONObject> pulled) throws Exception {
        io.socket.client.Socket socket = io.socket.client.IO.socket(server());
        socket.on("PULL", args -> {
            JSONObject object = (JSONObject) args[0];
            pulled.add(object);
            socket.emit("PULL_ACK", new JSONObject(java.util.Map.of("ackId", object.optString("id"))));
        });
        socket.on(io.socket.client.Socket.EVENT_CONNECT, args -> socket.emit("FETCH", msisdn));
        socket.connect();
        return socket;
    }

    /** The first object whose key has the value, or null. */
    public static JSONObject first(java.util.List<JSONObject> objects, String key, String value) {
        for (JSONObject object : objects) {
            if (value.equals(object.optString(key))) {
                return object;
            }
        }
        return null;
    }

    /** Stores a contact who uses the app, as the contacts sync leaves it, and returns it as stored. */
    public static at.teltetia.android.data.Contact appUserContact(String msisdn, String name) {
        at.teltetia.android.data.Contact contact = new at.teltetia.android.data.Contact();
        contact.msisdn = msisdn;
        contact.contactNumber = msisdn;
        contact.name = name;
        contact.isAstroUser = true;
        Application app = RuntimeEnvironment.getApplication();
        at.teltetia.android.db.database.AstroDBOperations.insertAstroContact(app, contact);
        return at.teltetia.android.db.query.AstroQueries.queryContactWithPhoneNumber(app, msisdn);
    }

    /**
     * The phone's phonebook (authority com.android.contacts): one raw contact per number, answered
     * for the phone rows, the raw contacts and the lookup of a contact by its key.
     */
    public static Phonebook phonebook() {
        return Robolectric.buildContentProvider(Phonebook.class).create("com.android.contacts").get();
    }

    public static class Phonebook extends ContentProvider {
        private final List<Map<String, Object>> rows = new ArrayList<>();

        /** Adds a contact with one mobile number; returns its lookup key. */
        public String add(String name, String number) {
            int id = rows.size() + 1;
            Map<String, Object> row = new HashMap<>();
            row.put("_id", id);
            row.put("raw_contact_id", id);
            row.put("contact_id", id);
            row.put("is_primary", 1);
            row.put("lookup", "lookup" + id);
            row.put("display_name", name);
            row.put("sort_key", name);
            row.put("data1", number);
            row.put("data2", 2);
            row.put("has_phone_number", 1);
            row.put("version", 1);
            row.put("deleted", 0);
            rows.add(row);
            return "lookup" + id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : rows.isEmpty() ? new String[]{"_id"}
                    : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            List<String> path = uri.getPathSegments();
            // Selections the app makes: "raw_contact_id=?" and "contact_id = <id>"
            String id = selection == null || !selection.contains("contact_id") ? null
                    : args != null ? args[0] : selection.replaceAll("[^0-9]", "");
            for (Map<String, Object> row : rows) {
                if (path.contains("lookup") && !row.get("lookup").equals(path.get(2))
                        || id != null && !String.valueOf(row.get("_id")).equals(id)) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
