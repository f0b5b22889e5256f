package com.norvabex.android.iuflow.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.provider.FirebaseInitProvider;
import com.norvabex.android.iuflow.AppWebViewClient;
import com.norvabex.android.iuflow.IUFlowConnectUtils;
import com.norvabex.android.iuflow.MainActivity;
import com.norvabex.android.iuflow.UroManager;
import com.norvabex.android.iuflow.bluetooth.BluetoothLeService;
import com.norvabex.android.iuflow.utils.FirmwareProps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * STAND-IN for the Android host's part of a run (not app code): under Robolectric it starts the app as
 * Android would (FirebaseInitProvider, the bound BluetoothLeService, MainActivity, the page's load),
 * plays the user's input lines (page commands, Android bridge calls, host actions, stand-in set-up)
 * and shows everything the app shows the user.
 */
public class Host {
    public static final String PAGE_URL = "file:///android_asset/html-js/main.html";
    private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> shown = new ArrayList<>();
    public final DeviceStandIn device;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public FirmwareServer server;
    private final Consumer<String> console;
    private final BluetoothAdapter adapter;
    private int toasts, dialogs, notifications;
    private String alarms = "[]", screen = "";

    public Host(Consumer<String> console) {
        this.console = console;
        freshProcess();
        PageRecorder.urls.clear();
        PageRecorder.console = this::show;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = new DeviceStandIn(adapter, this::show);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = ((AppWebViewClient) ReflectionHelpers.getField(activity, "appWebViewClient")).webView;
        // Called once, by hand, right after setup; Android's WebView calls onPageFinished itself
        // when a page has finished loading.
        client().onPageFinished(webView, PAGE_URL);
        idle(0);
    }

    /**
     * Robolectric keeps the app's classes loaded from one run to the next: give their static fields
     * back the values they had when first loaded, as a new process would.
     */
    private static void freshProcess() {
        boolean first = FIRST_VALUES.isEmpty();
        // Only these classes are reset, and their fields get back the very objects recorded on the
        // first run, so an object changed in one run keeps its changes; a new Android process
        // reruns static initializers and builds fresh objects.
        for (Class<?> appClass : new Class<?>[]{MainActivity.class, IUFlowConnectUtils.class, UroManager.class, FirmwareProps.class, BluetoothLeService.class}) {
            for (Field field : appClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        if (first) {
                            FIRST_VALUES.put(field, field.get(null));
                        } else {
                            field.set(null, FIRST_VALUES.get(field));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    void show(String line) {
        shown.add(line);
        console.accept(line);
    }

    /** The page's calls so far, without their "javascript:" prefix. */
    public List<String> pageCalls() {
        List<String> calls = new ArrayList<>();
        for (String url : PageRecorder.urls) {
            if (url.startsWith("javascript:")) {
                calls.add(url.substring(11));
            }
        }
        return calls;
    }

    /** A tap on the page: it navigates to the command URL. */
    public void page(String command) {
        // Only the String overload is called and its result is dropped: Android calls the
        // WebResourceRequest overload, whose default forwards here, and loads the URL itself when
        // the client returns false.
        client().shouldOverrideUrlLoading(webView, command.startsWith("iuflow://") ? command : "iuflow://" + command);
        idle(0);
    }

    /** The page calls a method of the Android bridge with string arguments. */
    public void bridge(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Every public method with this name and argument count is called, annotated with
                // JavascriptInterface or not, on the calling thread; Android exposes only
                // annotated methods and runs them on a WebView background thread.
                m.invoke(bridge, (Object[]) args);
            }
        }
        idle(0);
    }

    /** Lets time pass on the main looper, showing what the app shows as it goes. */
    public void idle(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 10));
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds > 0 ? 100 : 0));
            drain();
        }
    }

    public void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        // Only the final state is broadcast, without EXTRA_PREVIOUS_STATE and without the
        // STATE_TURNING_ON or STATE_TURNING_OFF broadcasts that Android sends first.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    public void location(boolean on) {
        // No PROVIDERS_CHANGED_ACTION broadcast is sent, whereas Android broadcasts each location
        // provider change.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The user allows or blocks notifications in the settings and comes back to the app. */
    public void notifications(boolean allowed) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allowed);
        // Only onPause and onResume run here; on Android the settings screen covers the activity,
        // so onStop, onRestart and onStart run as well.
        controller.pause().resume();
        idle(0);
    }

    /** The user answers the app's last permission request. */
    public void permissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            show("host: no permission request to answer");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A request naming SCHEDULE_EXACT_ALARM grants it here, whereas Android grants that
            // permission only from its special access settings screen, not from a runtime
            // permission dialog.
            if (Arrays.asList(request.requestedPermissions).contains(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    public void fireNextAlarm() {
        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.peekNextScheduledAlarm();
        if (alarm == null) {
            show("host: no alarm scheduled");
            return;
        }
        // The alarm fires now, without the clock moving to its trigger time; Android fires it at
        // or after that time.
        alarmManager.fireAlarm(alarm);
        idle(0);
    }

    public void startServer(String zipPath) throws Exception {
        server = new FirmwareServer(Files.readAllBytes(Paths.get(zipPath)));
        MainActivity.cloudServer = server.url();
        show("host: firmware server at " + server.url());
    }

    private void drain() {
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            show("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            Dialog dialog = shownDialogs.get(dialogs);
            show("dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage() : dialog));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            show("activity: " + describe(intent));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            show("service: " + describe(intent));
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Bundle extras = posted.get(notifications).extras;
            show("notification: " + extras.get(Notification.EXTRA_TITLE) + " - " + extras.get(Notification.EXTRA_TEXT));
        }
        notifications = posted.size(); // cancelled ones leave the list
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            times.add(new Date(alarm.triggerAtTime).toString());
        }
        if (!times.toString().equals(alarms)) {
            alarms = times.toString();
            show("alarms: " + times.size() + " scheduled " + alarms);
        }
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        int flags = activity == null ? 0 : activity.getWindow().getAttributes().flags;
        String state = "wake lock " + (wakeLock != null && wakeLock.isHeld() ? "held" : "released")
                + ", show when locked " + ((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0 ? "on" : "off");
        if (activity != null && !state.equals(screen)) {
            if (!screen.isEmpty()) {
                show("screen: " + state);
            }
            screen = state;
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().getShortClassName());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                        : value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }

    /** Plays one input line; README.md lists them. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "page":
                page(rest);
                break;
            case "android": {
                String[] call = rest.split("\\s+", 2);
                bridge(call[0], call.length > 1 ? call[1].replace("\\n", "\n").split("\\|", -1) : new String[0]);
                break;
            }
            case "bluetooth":
                bluetooth(rest.equals("on"));
                break;
            case "location":
                location(rest.equals("on"));
                break;
            case "notifications":
                notifications(rest.equals("on"));
                break;
            case "permissions":
                permissions(rest.equals("grant"));
                break;
            case "wait":
                idle(Double.parseDouble(rest));
                break;
            case "alarm":
                fireNextAlarm();
                break;
            case "server":
                startServer(rest);
                break;
            case "device":
                device(rest.split("\\s+"));
                break;
            default:
                show("host: unknown line: " + line);
        }
    }

    private void device(String[] args) {
        switch (args[0]) {
            case "on":
            case "off":
                device.setOn(args[0].equals("on"));
                break;
            case "session": {
                // device session <type 3|4> <complete|recording> <flow ml/s, comma-separated, one every 0.1 s>
                String[] values = args[3].split(",");
                double[] flow = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    flow[i] = Double.parseDouble(values[i]);
                }
                device.addSession(Integer.parseInt(args[1]), args[2].equals("complete"), flow);
                break;
            }
            case "profile":
                // device profile <type 3|4> <complete|recording> <volume ml> <peak flow ml/s>
                device.addSession(Integer.parseInt(args[1]), args[2].equals("complete"),
                        DeviceStandIn.flowProfile(Double.parseDouble(args[3]), Double.parseDouble(args[4])));
                break;
            case "logs":
                device.addLogs(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                break;
            default:
                break;
        }
        show("device: " + (args[0].equals("off") ? "off, " : "") + device.sessions.size() + " sessions, "
                + device.statusLog.size() + " status and " + device.randomLog.size() + " random log entries, settings "
                + Arrays.toString(device.settings));
    }
}
