/*
 * Bridges the Cordova web page and MainActivity in both directions. Navigations that start with
 * COMMAND_PREFIX are caught in shouldOverrideUrlLoading and split into a name and decoded
 * arguments. runCommand then dispatches them by reflection, either to a same-named MainActivity
 * method with a matching parameter count or, failing that, to a same-named boolean field. In the
 * other direction, each call into the page is built as JavaScript text and run by callPage on the
 * UI thread; this covers method answers, the startup info and the notifier methods. The share
 * methods write their payload to a cache file served by FileProvider and open a system chooser.
 */
package com.norvabex.android.iuflow;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The page's WebViewClient. The page reaches MainActivity by navigating to a command URL,
 * {@code iuflow://<method or flag>?<arg>&<arg>} (each argument URL-encoded); a method's answer goes
 * back to the page as commandResult('<method>', answer).
 */
public class AppWebViewClient extends SystemWebViewClient {

    public static final String COMMAND_PREFIX = "iuflow://";
    /**
     * getUriForFile looks up the provider by this authority, so it has to be the one the app's
     * FileProvider is registered under.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.norvabex.android.iuflow.fileprovider";

    /** The MainActivity methods and flags that the page may reach. */
    private static final List<String> PAGE_COMMANDS = Arrays.asList(
            "checkPermissions", "requestPermission", "checkAndInitBle", "checkAndProcessGO", "checkAndProcessBLEDevice",
            "getControlStatus", "getSessionData", "deleteSession", "manageDeleteSessionNTime", "deleteDeviceAllSessions",
            "checkDeviceAllSessions", "checkAllDleteAllSession", "checkDFUAndDisConnect", "disconnectBleDevice",
            "disconnectBleRequestReceived", "clearDeviceAndScan", "processLog", "readFirmwareVar", "writeFirmwareVar",
            "deviceReset", "addDummy", "doDeepSleep", "setUserClinicStudy", "showMacAddressAndroid", "showMacAddressFirmware",
            "processDFU", "plDeleteSession", "plDeleteAllSession", "plNeedToDisconnect", "plDoDFU",
            "saveNotificationDetail", "appNotificationManager", "readNotificationDetail", "appNotificationEnd",
            "saveUsernamePassword", "readUsernamePassword", "startReviewFlow", "screenWakeUpOn", "screenWakeUpOff",
            "makeScreenOn", "makeScreenOffFlags", "isNetworkAvailable", "closeApp");

    /**
     * Public so that UroManager can load its result script into the same view.
     */
    public WebView webView;
    private final MainActivity mainActivity;

    public AppWebViewClient(MainActivity mainActivity, UroManager uroManager, SystemWebViewEngine engine) {
        super(engine);
        this.mainActivity = mainActivity;
        // Taking the view from Cordova's engine makes callPage target the very page this client
        // serves.
        this.webView = (WebView) engine.getView();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Ordinary navigations keep Cordova's handling. Returning true for command URLs below
        // stops the WebView from trying to load them.
        if (!url.startsWith(COMMAND_PREFIX)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        String[] command = url.substring(COMMAND_PREFIX.length()).split("\\?", 2);
        // The -1 limit keeps trailing empty arguments, so "a&" gives two arguments, "a" and "",
        // and that count is what must match the parameter count. With no '?' there are no
        // arguments.
        String[] args = command.length > 1 ? command[1].split("&", -1) : new String[0];
        for (int i = 0; i < args.length; i++) {
            // Decoding happens after splitting, so an encoded %26 inside an argument stays within
            // that argument.
            args[i] = Uri.decode(args[i]);
        }
        try {
            // Any failure is logged and swallowed, and the page then gets no answer. This covers
            // an unknown name, a parse error, a missing flag or an exception thrown by the invoked
            // method.
            runCommand(command[0], args);
        } catch (Exception ex) {
            Log.e("AppWebViewClient", "Command failed: " + url, ex);
        }
        return true;
    }

    private void runCommand(String name, String[] args) throws Exception {
        // Only names on the allow list reach reflection.
        if (!PAGE_COMMANDS.contains(name)) {
            throw new IllegalArgumentException("Unknown command " + name);
        }
        // The first declared method with this name and the same arity wins. getDeclaredMethods has
        // no fixed order, so same-arity overloads are not told apart.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // A malformed number here throws and aborts the call before anything is
                    // invoked.
                    values[i] = toValue(types[i], args[i]);
                }
                // Needed when the target method is private.
                method.setAccessible(true);
                Object answer = method.invoke(mainActivity, values);
                if (method.getReturnType() != void.class) {
                    // The answer is inserted in its string form, unquoted and unescaped, so an int
                    // answer 5 becomes commandResult('getControlStatus',5).
                    callPage("commandResult('" + name + "'," + answer + ")");
                }
                return;
            }
        }
        // With no matching method, the name is taken as a boolean field. A null target in
        // setBoolean requires the field to be static, and args[0] requires at least one argument.
        Field flag = MainActivity.class.getDeclaredField(name);
        flag.setAccessible(true);
        // parseBoolean yields true only for "true" in any letter case; any other text sets false.
        flag.setBoolean(null, Boolean.parseBoolean(args[0]));
    }

    /**
     * Types not listed get the raw decoded string. A Date argument is milliseconds since the
     * epoch, and a String[] argument is a comma list, so "a,b" becomes {"a","b"}.
     */
    private static Object toValue(Class<?> type, String arg) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(arg);
        } else if (type == Date.class) {
            return new Date(Long.parseLong(arg));
        } else if (type == String[].class) {
            return arg.split(",");
        }
        return arg;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished page load. The text values are escaped for single-quoted
        // literals, while buildCode goes in as a bare number.
        callPage("setAppInfo('" + MainActivity.versionName + "'," + MainActivity.buildCode + ",'"
                + jsText(mainActivity.appLanguage) + "','" + jsText(mainActivity.fireBaseToken) + "')");
    }

    private void callPage(String call) {
        // A javascript: URL runs the script in the page. Posting to the UI thread lets Bluetooth
        // or worker threads call this.
        mainActivity.runOnUiThread(() -> webView.loadUrl("javascript:" + call));
    }

    private static String jsText(String text) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again: it's becomes it\'s. A null text throws NullPointerException.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void goPermissionScreen() {
        callPage("goPermissionScreen()");
    }

    public void permissionGrantedOk() {
        callPage("permissionGrantedOk()");
    }

    public void setNotificationPermission(boolean enabled) {
        callPage("setNotificationPermission(" + enabled + ")");
    }

    public void processUsernameNPassword(String username, String password) {
        callPage("setUsernamePassword('" + jsText(username) + "','" + jsText(password) + "')");
    }

    // Sharing: the file is written under the cache's shared/ folder, which the FileProvider serves

    private Uri writeSharedFile(String fileName, byte[] content) throws IOException {
        // The folder sits in the app cache. A file with the same name is overwritten.
        File dir = new File(mainActivity.getCacheDir(), "shared");
        // The result is not checked; if the folder can't be made, the FileOutputStream below
        // throws and share reports the failure.
        dir.mkdirs();
        // Only the last path segment is kept, so ../x.pdf is written as shared/x.pdf.
        File file = new File(dir, new File(fileName).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Other apps receive this content URI, not a file path.
        return FileProvider.getUriForFile(mainActivity, FILE_PROVIDER_AUTHORITY, file);
    }

    private void share(Intent intent, String title, String fileName, byte[] content) {
        try {
            // With a null or empty name nothing is attached, and the chooser opens with the text
            // extras only.
            if (fileName != null && !fileName.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, writeSharedFile(fileName, content));
                // Lets the app picked in the chooser read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mainActivity.startActivity(Intent.createChooser(intent, title));
        } catch (Exception ex) {
            Log.e("AppWebViewClient", "Share failed", ex);
            mainActivity.showToastShort(mainActivity, "Sharing failed: " + ex.getMessage());
        }
    }

    /** Mails the HTML report: the body is the mail's text and, when a name is given, its attachment. */
    public void shareFile(String subject, String body, String attachmentName) {
        // The same HTML body goes into the mail text and, when attachmentName is given, into the
        // attached file as UTF-8. The message/rfc822 type steers the chooser toward mail apps.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        share(intent, subject, attachmentName, body.getBytes(StandardCharsets.UTF_8));
    }

    public void shareFilePdfBytes(String fileName, String message, byte[] data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // The file name doubles as subject, chooser title and attachment name.
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        share(intent, fileName, fileName, data);
    }

    public void shareCSVFile(String fileName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        // The CSV text is attached as UTF-8 bytes; no EXTRA_TEXT is set.
        share(intent, fileName, fileName, text.getBytes(StandardCharsets.UTF_8));
    }
}
