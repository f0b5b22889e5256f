/*
 * Hosts the app's web interface in a Cordova activity and links it to a Bluetooth LE measuring
 * device, to Nordic DFU firmware updates, to Firebase and Play review services, and to daily
 * reminder alarms. The device is reached in a fixed chain: scan, connect, discover services, read
 * the MAC characteristic, write the clock, then a series of framed read requests over a UART-style
 * characteristic whose replies come back as notifications. Each request first sets the static tag
 * CURRENTDeviceRequest, and deviceRequestReceiver decodes each reply by that tag and usually sends
 * the next request itself. Results reach the page by loading javascript: URLs on the UI thread,
 * and the page calls back through the methods exposed under the name "Android".
 */
package com.norvabex.android.iuflow;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.loader.content.CursorLoader;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvabex.android.iuflow.activity.NotificationCallback;
import com.norvabex.android.iuflow.bluetooth.BluetoothLeService;
import com.norvabex.android.iuflow.dfu.DfuService;
import com.norvabex.android.iuflow.utils.FirmwareProps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

/**
 * Single activity that owns every piece of device state. Most protocol progress lives in static
 * fields shared across calls, so a request started by one method is finished by whichever reply
 * handler matches the current tag. The sync state is cleared only by resetValues, by the reply
 * handlers and by disconnect handling, so code that adds new steps must set and clear these fields
 * in the same way.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends CordovaActivity {

    /**
     * Version label sent to Firebase in recordInitialView and copied as appVersion into every
     * device log entry that dataLogRequest hands to the page.
     */
    public static String versionName =  "4.294";
    /**
     * Set to the running activity in onCreate, which gives code outside the activity a static way
     * back to it.
     */
    protected static MainActivity _instance;
    public static String deviceName = "iuflow";
    public static String TAG = "BLE_IUFLOW";
    public static String DFU_TAG = "DFU_IUFLOW";

    /**
     * Set to true when a random-event counter reply is decoded, in both the normal and the test
     * branch.
     */
    static boolean eventLogInProgress = false;
    /**
     * While true, disconnectAfterDeviceLog only clears this flag and skips the pending delete, DFU
     * and disconnect actions, so a log fetch that runs before a sync does not end the connection.
     */
    static boolean logFetchingBeforeSync = false;
    private static boolean isClinicStudy = false;
    /**
     * Base address for the firmware download; processDFU appends "/rest/firmware/latest.zip" to
     * it.
     */
    public static String cloudServer = "https://firmware.example";

    /**
     * Only the text "true", in any letter case, turns the flag on; null or any other value turns
     * it off. The flag decides whether doDeepSleep writes to the device or only raises a debug
     * alert.
     */
    public void setUserClinicStudy(String isActive) {
        try {
            if (isActive != null && isActive.equalsIgnoreCase("true")) {
                isClinicStudy = true;
            } else {
                isClinicStudy = false;
            }

        } catch (Exception e) {

        }
    }

    /**
     * Only raised in the test branch of processLog and in the shown code is not lowered again;
     * dataLogRequest sets it when a status log page is requested and clears it after both logs are
     * sent to the page.
     */
    static boolean logFetchInProgress = false;
    /**
     * The pl flags are actions that wait for the device log cycle to finish;
     * disconnectAfterDeviceLog and checkAllDleteAllSession read them, clear the one they act on
     * and run it.
     */
    static boolean plDeleteSession = false;
    static boolean plDeleteAllSession = false;
    static boolean plNeedToDisconnect = false;
    static boolean plDoDFU = false;


    AlarmManager alarmManager;
    ReviewManager reviewManager;
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    private MainActivity context;
    private UroManager uroManager;
    private IUFlowConnectUtils iuflowUtils;
    private AppWebViewClient appWebViewClient;
    private FirebaseAnalytics firebaseAnalytics;
    public static int buildCode = 694;
    private static boolean dfuInProcess = false;
    static int totalSessionCount = 0;
    /**
     * totalDataSample holds the record count of the session being downloaded, selectedIndex holds
     * its position in eventList, and sessionDecProcessIndex counts the session descriptions
     * already requested in earlier pages.
     */
    private static int totalDataSample = 0, selectedIndex = 0, sessionDecProcessIndex = 0;
    /**
     * Sample offset of the next session data request; getSessionDataRequest moves it forward by
     * MAX_SAMPLE_DATA_PER_REQUEST on every call.
     */
    private static int sessionDataProcessIndex = 0;
    /**
     * Collect payload bytes from multi-packet replies until the last packet arrives; they are set
     * back to null once the full description list or session data has been decoded.
     */
    private static byte[] sessionDescByteInProcess, sessionDataByteInProcess;
    /**
     * Byte length of one status log entry and of one random log entry on the device;
     * dataLogRequest multiplies them by the entry counts to get read lengths and address offsets.
     */
    private static final int statusEventSize = 12, randomEventSize = 24;
    /**
     * Samples per session data read; a session longer than this is fetched in several
     * SESSION_DATA_INPROCESS rounds.
     */
    private static final int MAX_SAMPLE_DATA_PER_REQUEST = 32;
    /**
     * Session descriptions per read; larger lists are paged through SESSION_DESCRIPTION_INPROCESS.
     */
    private static final int MAX_SESSION_DESC_PER_REQUEST = 5;
    private static final String error_bluetooth_not_supported = "Bluetooth not supported.", bluetooth_not_supported = "Bluetooth Low Energy not supported.";
    /**
     * logCountedIndex counts log entries already requested, logTotalCount is the total the device
     * reported, and loggerPacketRequestCount is the number asked for in the current read; the
     * reply parser loops over that last count.
     */
    private static int logCountedIndex = 0, logTotalCount = 0, loggerPacketRequestCount = 0;
    /**
     * Firmware version read by the VERSION request. While both are 0 the GUI version text is taken
     * from the control-status payload instead.
     */
    private static int mainFVerison = 0, subFVerison = 0;
    static boolean sessionCountCallInProgress = false;


    /**
     * Static device address shown to the page. It is cleared at each connect and filled from the
     * MAC characteristic or, failing that, from the MACADDRESS reply.
     */
    private static String macAddress = "";
    public String fireBaseToken = "";
    public String appLanguage = "en";

    /**
     * Start page loaded into the web view in onCreate.
     */
    private String currentURL = "file:///android_asset/html-js/main.html";
    /**
     * Mirrors whether the wake lock is held, so acquire and release stay paired.
     */
    private boolean IS_SCREEN_OFF = true;
    private String receiveFilepath = "";
    private String fileType = "";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Base scan window in milliseconds; scanLeDevice checks for a found device after 1, 4 and 10
     * of these windows.
     */
    public static long SCAN_PERIOD = 1200;
    /**
     * Device start time decoded from the control status; log and session times are seconds offset
     * from it. It stays null until the first CONTROL_STATUS reply, and the log and description
     * parsers read it.
     */
    private Date deviceStartTime = null;
    private Float batteryVoltage = null;
    /* BLE Section*/
    private boolean isBlueToothInitialize = false;
    /**
     * When a search ends with no device, this flag is passed as the enable argument of the "Device
     * not found." message, and when false a second "iUFlow device not found." message follows.
     * checkAndProcessGO sets it and the scan timers clear it.
     */
    private boolean isGoButton = false;
    /**
     * Address taken from the scan result as reported by Android, shown by showMacAddressAndroid
     * next to the address the firmware reports.
     */
    private String androidReadMacAddress = "";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothLeService mBluetoothLeService = null;
    private Handler mHandler;
    private List<BluetoothDevice> mLeDeviceList;
    /**
     * Keeps initBLE and onResume from registering the broadcast receiver twice.
     */
    private boolean isBroadCastRegister = false;
    /**
     * True between a successful GATT connect broadcast and a disconnect or adapter-off event;
     * SendBLE refuses to write while it is false.
     */
    public boolean mConnected = false;
    /**
     * Set on every successful connection and read by setJustFirmwareVersionOnGUI; while false that
     * method sends no version to the page.
     */
    public boolean showVersion = true;


    // GATT database
    private BluetoothGatt mBtGatt = null;
    /**
     * Filled by displayServices; discoverServices clears it when a new discovery starts.
     */
    private List<BluetoothGattService> mServiceList = null;
    /**
     * Set once services are listed so discoveryBLE does not run again on the same link; it is
     * reset on disconnect.
     */
    private boolean mServicesRdy = false;


    /**
     * Service and write characteristic used by SendBLE; the notify characteristic of the same
     * service, enabled in enableNotifications, carries the replies.
     */
    private UUID mServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID mCharWriteUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");


    private BluetoothManager mBluetoothManager;
    /**
     * One PeeEvent per session description, where the list index is the session index used by
     * getSessionData and deleteSession; the two log lists are filled page by page during a log
     * fetch.
     */
    ArrayList<PeeEvent> eventList = new ArrayList<PeeEvent>();
    ArrayList<StatusEventLog> statusEventLogList = new ArrayList<StatusEventLog>();
    ArrayList<RandomEventLog> randomEventLogList = new ArrayList<RandomEventLog>();
    /**
     * Cached by getReviewInfo at start so startReviewFlow can launch at once; it stays null if the
     * request fails.
     */
    ReviewInfo reviewInfo = null;

    /**
     * Turns DFU library progress events into status words on the page. It is registered in
     * onResume and unregistered in onPause, so events that arrive while the activity is paused are
     * not relayed.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('Connecting')");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('Starting')");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('EnablingDfuMode')");
        }

        @Override
        public void onProgressChanged(final String deviceAddress,
                                      final int percent,
                                      final float speed,
                                      final float avgSpeed,
                                      final int currentPart,
                                      final int partsTotal) {
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('Validating')");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('Disconnecting')");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Clears the DFU flag, then after half a second restarts the device sequence through
            // checkAndProcessGO(true), which reconnects by scanning or, if still linked, requests
            // the control status.
            dfuInProcess = false;
            callJavaScriptMethod("javascript:updateDFUMessage('Completed')");
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndProcessGO(true);
                }
            }, 500L);
        }


        @Override
        public void onDfuAborted(final String deviceAddress) {
            callJavaScriptMethod("javascript:updateDFUMessage('Aborted')");
        }


        @Override
        public void onError(final String deviceAddress,
                            final int error,
                            final int errorType,
                            final String message) {
            callJavaScriptMethod("javascript:updateDFUMessage('Error Firmware Update')");
        }
    };

    /**
     * Callback handed to BluetoothLeService; notifications go to deviceRequestReceiver and reads
     * are handled here.
     */
    NotificationCallback mCallback = new NotificationCallback() {

        @Override
        public void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            String cUUID = ch.getUuid().toString();
            onCharacteristicChanged(cUUID, value);
        }


        @Override
        public void onMyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            String cUUID = ch.getUuid().toString();
            // Only the MAC-ID characteristic is handled; reads of any other characteristic are
            // ignored.
            if (cUUID.equalsIgnoreCase("f3642401-00b0-4240-ba50-05ca45bf8abc")) {
                String strMacAddress = IUFlowConnectUtils.bytesToHex(value);
                // The hex text's spaces are turned into colons, and the first 17 characters hold
                // six bytes, each as two hex digits, plus five colons, as in AA:BB:CC:DD:EE:FF.
                // Shorter text leaves macAddress empty, and the MACADDRESS reply fills it later.
                strMacAddress = strMacAddress.replaceAll(" ", ":");
                if (strMacAddress.length() >= 17) {
                    macAddress = strMacAddress.substring(0, 17);
                }
                // Runs whether or not an address was taken, so the connect chain always moves on
                // to the clock write and the version request.
                setUnixTime();
            }
        }

    };


    /**
     * Every notification passes through here; deviceRequestReceiver acts only on those from the
     * UART notify characteristic.
     */
    private void onCharacteristicChanged(String cUUID, byte[] value) {
        deviceRequestReceiver(cUUID, value);
    }


    /**
     * Resolves a documents-provider URI to a file path by looking up the MediaStore images table.
     * The document id must contain a colon, because the part after it is used as the row id; for
     * "image:42" the query looks for _ID = 42. Returns "" when no row matches.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        String filePath = "";
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        // Only the DATA column, which holds the file path, is requested.
        String[] column = {MediaStore.Images.Media.DATA};

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * Path lookup for plain content URIs. loadInBackground runs on the calling thread, and the
     * method returns null when the resolver gives no cursor.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(
                context,
                contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    /**
     * Always uses the document-URI variant, so the URI must come from a documents provider.
     */
    private String getPathFromUri(Uri uri) {
        return getRealPathFromURI_API19(context, uri);
    }

    /**
     * Checks in a fixed order: location, then on Android 12 and later the connect and scan
     * permissions. The first missing one sends the page to its permission screen and returns
     * false.
     */
    protected boolean checkPermissions() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            appWebViewClient.goPermissionScreen();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                appWebViewClient.goPermissionScreen();
                return false;
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                appWebViewClient.goPermissionScreen();
                return false;
            }
        }
        return true;
    }

    /**
     * On Android 12 and later, a missing connect permission triggers a request for all four
     * permissions together; otherwise scan, then exact alarm, is requested on its own, and only
     * the first missing one is asked for per call. Older versions ask only for location.
     */
    protected void requestPermission() {
        String[] permission_list = new String[4];
        permission_list[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        permission_list[1] = Manifest.permission.BLUETOOTH_CONNECT;
        permission_list[2] = Manifest.permission.BLUETOOTH_SCAN;
        permission_list[3] = Manifest.permission.SCHEDULE_EXACT_ALARM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permission_list, PERMISSION_REQUEST_CODE);
            } else if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.BLUETOOTH_SCAN }, PERMISSION_REQUEST_CODE);
            } else if (checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.SCHEDULE_EXACT_ALARM }, PERMISSION_REQUEST_CODE);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
            }
        }
    }


    /**
     * Only the first grant result is checked, even when four permissions were requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            try {
                if (grantResults.length > 0  &&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.permissionGrantedOk();
                } else {
                    // From Android 11, a refusal leads to the permission screen only when
                    // notification permission is already granted; on older versions it always
                    // does.
                    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.R) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            appWebViewClient.goPermissionScreen();
                        }
                    } else {
                        appWebViewClient.goPermissionScreen();
                    }

                }
            } catch (NullPointerException nEx) {
                nEx.printStackTrace();
                appWebViewClient.permissionGrantedOk();
            }
        }
    }

    /**
     * Location services must be on for BLE scanning, so the dialog links to system location
     * settings; "No" only closes it and scanning does not start.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your device require location service to be enabled in order to scan for bluetooth LE devices, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the header used to tag each uploaded log entry, joining manufacturer, model, release
     * and the name of the VERSION_CODES constant equal to the running SDK level.
     */
    private String getMobileUniqueId() {
        String codeName = "";
        // Every public field is tried; those that are not int constants throw and are skipped. If
        // several constants share the level, the last one found wins.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    codeName = field.getName();
                }
            } catch (Exception e) {
                // not a version constant
            }
        }
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + codeName;
    }

    public void checkAndInitBle() {
        if (!isBlueToothInitialize) {
            initBLE(false);
        }
    }

    /**
     * One-time BLE setup. It returns early, without marking BLE as initialised, when LE is
     * unsupported, the adapter is missing, Bluetooth is off or location is off, so a later call
     * tries again.
     */
    private void initBLE(boolean isStart) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBluetoothAdapter == null) {
            //Bluetooth not supported.
            Toast.makeText(context, error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            callJavaScriptMethod("javascript:iuflowBlueToothOff()");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Only a start that comes from the adapter-on broadcast asks the user to enable
            // Bluetooth; a plain checkAndInitBle call just tells the page it is off.
            if (isStart) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        appWebViewClient.goPermissionScreen();
                        return;
                    }
                }
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            return;
        } else {
            callJavaScriptMethod("javascript:iuflowUnplugged()");
        }
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        final boolean isgpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isgpsEnabled) {
            buildAlertMessageNoGps();
            return;
        }
        // From here setup is counted as done, even if the service start below fails.
        isBlueToothInitialize = true;
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!isBroadCastRegister) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(broadcast, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(broadcast, makeGattUpdateIntentFilter());
            }
            isBroadCastRegister = true;
        }
        // Reuses an already running BluetoothLeService; otherwise it is started, bound and a scan
        // begun.
        mBluetoothLeService = BluetoothLeService.getInstance();
        if (mBluetoothLeService == null) {
            try {
                startBluetoothLeService();
            } catch (IllegalStateException ibe) {
                Log.e("Bluetooth exception", ibe.getMessage());
            }
        }

    }

    /**
     * Starts and binds the LE service, resets the found-device list and begins a scan. If binding
     * is refused, the activity is closed.
     */
    public void startBluetoothLeService() {
        callJavaScriptMethod("javascript:iuflowUnplugged()");
        mLeDeviceList = new ArrayList<>();
        mHandler = new Handler();
        final Intent i = new Intent(context, BluetoothLeService.class);
        context.startService(i);
        if (!context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            context.finish();
        } else {
            mLeDeviceList.clear();
            scanLeDevice(true);
        }
    }

    /**
     * Listens for adapter state changes and the service's connect, disconnect, discovery and data
     * actions. Child_On, Child_Off and SignOut reach the receiver's default branch, which only
     * logs them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_WRITE");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_READ");
        intentFilter.addAction("Child_On");
        intentFilter.addAction("Child_Off");
        intentFilter.addAction("SignOut");
        return intentFilter;
    }

    /**
     * Acts only when connected and when every session description is loaded, meaning eventList has
     * exactly totalSessionCount entries.
     */
    public void checkAndProcessBLEDevice() {
        if (mConnected && totalSessionCount > 0) {
            if (eventList.size() == totalSessionCount) {
                // If the newest session's status is true, a single session is fetched at once and
                // several are handed to the page to pick from; otherwise the control status is
                // read again in measuring mode.
                if (totalSessionCount > 0 && eventList.get(totalSessionCount - 1).getStatus()) {
                    if (totalSessionCount == 1) {
                        getSessionData(totalSessionCount - 1);
                    } else {
                        callJavaScriptMethod("javascript:updateBLEMultipleEvents(true," + totalSessionCount + ")");
                    }
                } else {
                    Log.e("checkAndProcessBLEDevice :", ">>getControlStatus(true)");
                    context.getControlStatus(true);
                }
            }
        }
    }

    public void onBlueToothOn() {
        callJavaScriptMethod("javascript:blueToothOn()");
    }

    /**
     * Entry point for the page's Go action and for the restart after DFU.
     */
    public void checkAndProcessGO(boolean isFromDFU) {
        if (!mBluetoothAdapter.isEnabled()) {
            callJavaScriptMethod("javascript:iuflowBlueToothOff()");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (mConnected) {
            // Skips a new control-status request while one is already the current tag.
            if (!CURRENTDeviceRequest.equalsIgnoreCase("CONTROL_STATUS"))
                getControlStatus(isFromDFU);
        } else {
            callJavaScriptMethod("javascript:iuflowUnplugged()");
            // Decides whether a failed search reports "Device not found." with its enable flag.
            isGoButton = isFromDFU;
            final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            final boolean isgpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isgpsEnabled) {
                buildAlertMessageNoGps();
            } else {
                // A null list means the LE service was never started here, so it is started, which
                // also begins the scan.
                if (mLeDeviceList != null) {
                    mLeDeviceList.clear();
                    scanLeDevice(true);
                } else {
                    startBluetoothLeService();
                }
            }
        }
    }

    /**
     * Records only the first device whose name contains the device name, compared in lower case;
     * later matches are ignored until the list is cleared.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }
            final String name = result.getDevice().getName();
            // Each result is logged to the page. JSONObject.quote escapes the name for a
            // JavaScript string, and "%" becomes "%25" so a literal percent sign survives the
            // decoding of the javascript: URL.
            callJavaScriptMethod("javascript:addBleLog('connect','" + CURRENTDeviceRequest + "'," + JSONObject.quote(String.valueOf(name)).replace("%", "%25") + ")");
            if (name == null) {
                return;
            }
            // Names shorter than three characters cannot contain the six-letter device name, so
            // they are dropped early.
            if (name.length() < 3) {
                return;
            }
            if (name.toLowerCase().contains(deviceName) && mLeDeviceList.size() == 0) {
                mLeDeviceList.add(result.getDevice());
                androidReadMacAddress = result.getDevice().getAddress();
            }
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    /**
     * Starts a scan and checks for a found device at three growing timeouts, or stops the scan
     * when startScan is false. The adapter is fetched again because the field may be stale after a
     * Bluetooth restart.
     */
    private void scanLeDevice(final boolean startScan) {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        final BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Without fine-location permission the start request falls through to the stop branch.
        if (startScan && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            guiBleMsg("Searching device..", false);
            try {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    // First check after one SCAN_PERIOD (1200 ms). Scanning goes on if nothing has
                    // been found yet.
                    mHandler.postDelayed(() -> {
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            if (mLeDeviceList.size() > 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                        appWebViewClient.goPermissionScreen();
                                        return;
                                    }
                                }
                                // Stops scanning before connecting, since doConnect picks from the
                                // list the callback filled.
                                mLEScanner.stopScan(mLeScanCallback);
                                guiBleMsg("Device detected.", false);
                                doConnect();
                            } else {
                                // Second check three periods later, 3600 ms, or 4800 ms after the
                                // start.
                                new android.os.Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {

                                                if (mLEScanner != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                                            appWebViewClient.goPermissionScreen();
                                                            return;
                                                        }
                                                    }

                                                    // The scan is stopped at this point whether or not a
                                                    // device was found.
                                                    mLEScanner.stopScan(mLeScanCallback);
                                                }
                                                if (mLEScanner != null && mLeDeviceList.size() > 0) {
                                                    mLEScanner.stopScan(mLeScanCallback);
                                                    guiBleMsg("Device detected.", false);
                                                    doConnect();
                                                } else {
                                                    // Last check six periods later, 7200 ms, or 12
                                                    // seconds after the start, before a failure is
                                                    // reported.
                                                    new android.os.Handler().postDelayed(
                                                            new Runnable() {
                                                                public void run() {
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                                                            appWebViewClient.goPermissionScreen();
                                                                            return;
                                                                        }
                                                                    }

                                                                    if (mLEScanner != null) {
                                                                        mLEScanner.stopScan(mLeScanCallback);
                                                                    }
                                                                    if (mLEScanner != null && mLeDeviceList.size() > 0) {
                                                                        mLEScanner.stopScan(mLeScanCallback);
                                                                        guiBleMsg("Device detected.", false);
                                                                        doConnect();
                                                                    } else {
                                                                        guiBleMsg("Device not found.", isGoButton);
                                                                        if (!isGoButton) {
                                                                            guiBleMsg("iUFlow device not found.", false);
                                                                        }
                                                                    }
                                                                    isGoButton = false;
                                                                }
                                                            }, SCAN_PERIOD * 6);
                                                }
                                                isGoButton = false;
                                            }
                                        }, SCAN_PERIOD * 3);
                            }
                        }
                    }, SCAN_PERIOD);
                    // Scanning starts after the timer is queued; the first check runs one period
                    // from now.
                    mLEScanner.startScan(mLeScanCallback);
                }
            } catch (final Exception ex) {
                Log.e("Exception BLE Scan", ex.getMessage());
            }
        } else {
            try {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    mLEScanner.stopScan(mLeScanCallback);
                }
            } catch (final Exception ex) {
                Log.e("Exception BLE Scan", ex.getMessage());
            }
        }
    }

    /**
     * Connects to a found device. The adapter and location are checked first, as both are needed.
     */
    public void doConnect() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            callJavaScriptMethod("javascript:iuflowBlueToothOff()");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        final boolean isgpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isgpsEnabled) {
            buildAlertMessageNoGps();
            return;
        }
        checkAndInitBle();
        BluetoothDevice device = null;
        // Takes the last list entry whose name equals the device name exactly, ignoring case; the
        // scan filter used "contains", so longer names are skipped here.
        for (int x = 0; x < mLeDeviceList.size(); x++) {
            if (deviceName.equalsIgnoreCase(mLeDeviceList.get(x).getName())) {
                device = mLeDeviceList.get(x);
            }
        }
        // A device kept from an earlier connection overrides the scan list.
        if (mBluetoothDevice != null) {
            device = mBluetoothDevice;
        }

        // With no named device the search starts again instead of connecting.
        if (device == null || device.getName() == null) {
            scanLeDevice(true);
        } else {
            mBluetoothDevice = device;
            tryConnect();
        }
    }

    /**
     * Forgets found devices and scans again; the GATT-disconnect handler calls it when status 133
     * is reported.
     */
    public void clearDeviceAndScan() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            callJavaScriptMethod("javascript:iuflowBlueToothOff()");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        } else {

            mLeDeviceList.clear();
            scanLeDevice(true);
        }

    }

    public void showToastShort(final Context context, final String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts on the current GATT state of the chosen device. A connected device is disconnected
     * rather than reused, a disconnected one is connected, and any other state only shows a busy
     * message.
     */
    private void tryConnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                appWebViewClient.goPermissionScreen();
                return;
            }
        }

        final int state = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothGatt.GATT);
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                if (mBluetoothDevice != null && mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                if (mBluetoothDevice != null && mBluetoothLeService != null && !mBluetoothLeService.connect(mBluetoothDevice.getAddress())) {
                    showToastShort(this, "Connect failed");
                }
                break;
            default:
                showToastShort(this, "Device busy (connecting/disconnecting)");
                break;
        }
    }


    /**
     * Starts service discovery; its result arrives as the SERVICES_DISCOVERED broadcast, whose
     * handler calls displayServices. If discovery cannot start, the link is dropped.
     */
    private void discoverServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                appWebViewClient.goPermissionScreen();
                return;
            }
        }

        if (mBtGatt.discoverServices()) {
            mServiceList.clear();
        } else {
            mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
        }
    }


    /**
     * Runs once per link. When the service already knows services, notifications are set up at
     * once; otherwise discovery is started and setup waits for the broadcast.
     */
    private void discoveryBLE() {
        mServiceList = new ArrayList<BluetoothGattService>();
        mBtGatt = BluetoothLeService.getBtGatt();
        if (!mServicesRdy && mBtGatt != null) {
            if (mBluetoothLeService.getNumServices() == 0) {
                discoverServices();
            } else {
                displayServices();
            }
        }
    }

    /**
     * BLuetooth Commands TO Device
     */


    // Declare the characteristic as a member of your activity
    BluetoothGattCharacteristic myCh;

    /**
     * Writes one command frame to the UART write characteristic. The reply comes as a notification
     * and is decoded by whatever CURRENTDeviceRequest holds, so callers set the tag before
     * sending.
     */
    public void SendBLE(byte[] bleByte) {
        try {
            // A missing GATT handle or lost link drops the connection instead of writing;
            // mBluetoothDevice must be set here when the service exists.
            if (mBtGatt == null || !mConnected) {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                }
                return;
            }
            final BluetoothGattService Service = mBtGatt.getService(mServiceUuid);

            if (Service == null) return;

            final BluetoothGattCharacteristic charac = Service.getCharacteristic(mCharWriteUuid);
            if (charac == null) {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                }
                return;
            }
            if (mBluetoothLeService != null) {
                // Every outgoing frame is mirrored to the page log with the current tag.
                callJavaScriptMethod("javascript:addBleLog('send','" + CURRENTDeviceRequest + "','" + IUFlowConnectUtils.bytesToHex(bleByte) + "')");
                charac.setValue(bleByte);
                myCh = charac;
                // Write without response, so completion is known only from the device's
                // notification reply.
                charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBluetoothLeService.writeCharacteristic(charac);
                // Each write also tells the page to restart its five-minute disconnect timer.
                callJavaScriptMethod("javascript:dissconnectAfterFiveMin()");
            }
        } catch (final Exception ex) {
            // Any failure while writing ends the link, and the message is logged only when both
            // service and device are present.
            if (mBluetoothLeService != null && mBluetoothDevice != null) {
                mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                Log.e(TAG, ex.getMessage());
            }

        }
    }


    /**
     * Once the LE service is bound it is initialised; failure closes the activity. When no device
     * is connected yet, the callback is installed and a connection to the remembered device is
     * tried.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize())
            {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                finish();
                return;
            }
            int numDev = mBluetoothLeService.numConnectedDevices();
            if (numDev < 1) {
                Log.i(TAG, "to start BluetoothLeService .. " + numDev);
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.setCallback(mCallback);
                    onConnect();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBluetoothLeService = null;
        }
    };

    /**
     * Same state handling as tryConnect but without the permission-free null check on the service,
     * so it relies on the service having just been bound.
     */
    private void onConnect() {
        if (mBluetoothDevice == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                appWebViewClient.goPermissionScreen();
                return;
            }
        }

        final int state = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothGatt.GATT);
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                if (mBluetoothDevice != null) {
                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                if (!mBluetoothLeService.connect(mBluetoothDevice.getAddress())) {
                    showToastShort(this, "Connect failed");
                }
                break;
            default:
                showToastShort(this, "Device busy (connecting/disconnecting)");
                break;
        }
    }


    /**
     * Marks services ready and takes the service list; if reading it throws, the ready flag is
     * cleared again and the link is dropped.
     */
    private void displayServices() {
        mServicesRdy = true;
        try {
            mServiceList = mBluetoothLeService.getSupportedGattServices();
        } catch (Exception e) {
            e.printStackTrace();
            mServicesRdy = false;
        }
        if (mServicesRdy) {
            enableNotifications(true);
        } else {
            mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
        }
    }

    /**
     * Turns on UART notifications so replies reach mCallback, and prepares the MAC-ID
     * characteristic. A missing UART service or characteristic stops the setup with only a log
     * entry.
     */
    private void enableNotifications(boolean enable) {
        final UUID NORDIC_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        final UUID macIdChar = UUID.fromString("f3642401-00b0-4240-ba50-05ca45bf8abc");
        final UUID macIdService = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
        BluetoothGattService Service = mBtGatt.getService(NORDIC_UART_SERVICE);
        if (Service == null) {
            Log.e(TAG, "current Service null");
            return;
        }
        BluetoothGattCharacteristic characteristic = Service.getCharacteristic(UART_TX);
        if (characteristic == null) {
            Log.e(TAG, "current characteristic null");
            return;
        }
        // Enabling locally routes notifications to the callback; writing the notify value to each
        // descriptor asks the device to send them.
        mBluetoothLeService.setCharacteristicNotification(characteristic, enable);
        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
        for (int i = 0; i < descriptorList.size(); i++) {
            BluetoothGattDescriptor descriptor = descriptorList.get(i);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }
            mBtGatt.writeDescriptor(descriptor);
        }

        // For the MAC-ID characteristic the descriptor values are set here, but only the UART
        // descriptors are written to the device.
        Service = mBtGatt.getService(macIdService);
        if (Service != null) {
            BluetoothGattCharacteristic macIdCharacteristic = Service.getCharacteristic(macIdChar);
            if (macIdCharacteristic == null) {
                Log.e(TAG, " Error macIdCharacteristic null 01");
            } else {
                mBluetoothLeService.setCharacteristicNotification(macIdCharacteristic, enable);
                List<BluetoothGattDescriptor> macIdDescriptorList = macIdCharacteristic.getDescriptors();
                for (int i = 0; i < macIdDescriptorList.size(); i++) {
                    BluetoothGattDescriptor descriptor = macIdDescriptorList.get(i);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
        }
    }

    /**
     * Clears the stored address, then after 1200 ms reads the MAC-ID characteristic. Its read
     * callback calls setUnixTime. If the service or characteristic is missing, the chain goes
     * straight to setUnixTime.
     */
    public void getMacIdService() {
        guiBleMsg("Connected", false);
        macAddress = "";
        // The delay lets discovery and notification setup, started just before in the connect
        // handler, finish first.
        new android.os.Handler().postDelayed(() -> {
            try {
                if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    return;
                }
                final UUID macIdReadUUID = UUID.fromString("f3642401-00b0-4240-ba50-05ca45bf8abc");
                final UUID macIdService = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");

                BluetoothGattService gattService = mBtGatt.getService(macIdService);
                if (gattService == null) {
                    setUnixTime();
                    Log.e(TAG, "Smart System Machine (Reset) Service is null");
                } else {
                    BluetoothGattCharacteristic ch = gattService.getCharacteristic(macIdReadUUID);
                    if (ch == null) {
                        setUnixTime();
                        return;
                    }
                    mBluetoothLeService.readCharacteristic(ch);
                }

            } catch (Exception ex) {
                Log.e("MacId Read Crash", ex.getMessage());
            }
        }, 1200L);

    }

    /**
     * UnixTime
     */
    public void setUnixTime() {

        // Writes the phone's time to the device, then continues the connect chain with the version
        // request. Every failure path, missing service, missing characteristic or exception, also
        // goes on to versionRequest, so the chain is never left waiting.
        final UUID UNIX_TIME_WRITE_UUID = UUID.fromString("05ac1401-2957-b085-254d-8c834993f26f");
        final UUID UNIX_TIME_READ_UUID = UUID.fromString("05ac1400-2957-b085-254d-8c834993f26f");
        try {
            if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
            BluetoothGattService gattService = mBtGatt.getService(UNIX_TIME_READ_UUID);
            if (gattService == null) {
                Log.e(TAG, "Global Time Service is not available");
                versionRequest();
            } else {

                BluetoothGattCharacteristic ch = gattService.getCharacteristic(UNIX_TIME_WRITE_UUID);
                if (ch == null) {
                    versionRequest();
                    return;
                }
                // Seconds since the epoch in four bytes. ByteBuffer's default big-endian order
                // puts the high byte first, so 258 is written as 00 00 01 02.
                int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
                ByteBuffer buff = ByteBuffer.allocate(4);
                buff.putInt(currentTimeInSeconds);
                ch.setValue(buff.array());
                mBluetoothLeService.writeCharacteristic(ch);
                try {
                    // The version request is sent 400 ms later, so it is not queued on top of the
                    // clock write.
                    runOnUiThread(() -> {
                        new android.os.Handler().postDelayed(() -> {
                            versionRequest();
                        }, 400);
                    });
                } catch (Exception ex) {
                    Log.v("Exception ", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            versionRequest();
            Log.e("setUnixTime Crash", ex.getMessage());
        }
    }

    /**
     * DeepSleep
     */
    public void doDeepSleep() {
        // Writes the value 1 to the deep-sleep characteristic only for clinic-study users;
        // otherwise it only raises a debug alert.
        if (isClinicStudy) {
            final UUID DEEP_SLEEP_SERVICE = UUID.fromString("931f1400-ddd7-94b6-9345-1c79029b5dc0");
            final UUID DEEP_SLEEP_CHARACTERISTIC = UUID.fromString("931f1401-ddd7-94b6-9345-1c79029b5dc0");
            try {
                if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    debugAlert("doDeepSleep Service BluetoothAdapter is OFF ");
                    return;
                }
                BluetoothGattService gattService = mBtGatt.getService(DEEP_SLEEP_SERVICE);
                if (gattService == null) {
                    debugAlert("doDeepSleep Service is not available ");
                    Log.e(TAG, "Deep Sleep Service is null");
                } else {
                    BluetoothGattCharacteristic ch = gattService.getCharacteristic(DEEP_SLEEP_CHARACTERISTIC);
                    if (ch == null) {
                        debugAlert("doDeepSleep characteristic is not available ");
                        return;
                    }
                    debugAlert("doDeepSleep called with true isClinicStudy");
                    // 17 is the value of BluetoothGattCharacteristic.FORMAT_UINT8, so a single
                    // byte is written at offset 0.
                    ch.setValue(1, 17, 0);
                    mBluetoothLeService.writeCharacteristic(ch);
                }
            } catch (Exception ex) {
                Log.e("DeepSleep Crash", ex.getMessage());
            }
        } else {

            debugAlert("doDeepSleep called with false  isClinicStudy ");
        }
    }

    /**
     * Dummy
     */
    public void addDummy() {
        // After 250 ms writes the single byte 3 to the same characteristic that deviceReset writes
        // 15 to.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                                return;
                            }
                            final UUID macIdService = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
                            final UUID deviceFactoryReset = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");

                            BluetoothGattService gattService = mBtGatt.getService(macIdService);
                            if (gattService == null) {
                                Log.e(TAG, "Smart System Machine (Reset) Service is null");
                            } else {

                                BluetoothGattCharacteristic ch = gattService.getCharacteristic(deviceFactoryReset);
                                if (ch == null) {
                                    return;
                                }
                                ch.setValue(3, 17, 0);
                                mBluetoothLeService.writeCharacteristic(ch);
                            }

                        } catch (Exception ex) {
                            Log.e("Dummy record add Crash", ex.getMessage());
                        }
                    }
                }, 250);


    }


    /**
     * Writes the single byte 15 to the reset characteristic, but only when that characteristic
     * declares plain write support.
     */
    public void deviceReset() {
        try {
            if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
            final UUID macIdService = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
            final UUID deviceFactoryReset = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");

            BluetoothGattService gattService = mBtGatt.getService(macIdService);
            if (gattService == null) {
                Log.e(TAG, "Smart System Machine (Reset) Service is null");
            } else {
                BluetoothGattCharacteristic ch = gattService.getCharacteristic(deviceFactoryReset);
                if (ch == null) {
                    Log.e(TAG, "Smart System Machine (Reset) characteristic is null");
                    return;
                }
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    ch.setValue(15, 17, 0);
                    if (!mBluetoothLeService.writeCharacteristic(ch)) {
                        Log.e(TAG, "Failed to write characteristic");
                    } else
                        Log.v(TAG, "Success to write characteristic");
                }

            }

        } catch (Exception ex) {
            Log.e("DeviceReset Crash", ex.getMessage());
        }

    }

    /**
     * Log Read Write functionality
     */
    public void processLog(String stage) {
        // Dispatches log stages sent as text: "0" clears the logs, "1" starts the full fetch
        // (status count, status pages, random count, random pages, upload, clear), "2" starts at
        // the random count, and "4" and "5" only show the counts. Other values do nothing.
        if (stage.equalsIgnoreCase("0")) {
            deleteStatusRandomLog();
        } else if (stage.equalsIgnoreCase("1")) {
            statusCountLogRequest();
        } else if (stage.equalsIgnoreCase("2")) {
            randomCountLogRequest();
        } else if (stage.equalsIgnoreCase("4")) {
            statusCountLogRequestTest();
        } else if (stage.equalsIgnoreCase("5")) {
            randomCountLogRequestTest();
        }
    }

    /**
     * Tag of the request whose reply is expected; every request method sets it before sending, and
     * deviceRequestReceiver branches on it.
     */
    private static String CURRENTDeviceRequest = "";

    /**
     * Decodes each UART reply by the current tag and usually sends the follow-up request, which
     * drives the connect chain, the session sync and the log fetch.
     */
    private void deviceRequestReceiver(String UUID, byte[] bleByte) {
        if (UUID.equalsIgnoreCase("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
            // Any UART reply ends the control-status guard, so the next getControlStatus or
            // macAddressRequest can send.
            sessionCountCallInProgress = false;
            callJavaScriptMethod("javascript:addBleLog('received','" + CURRENTDeviceRequest + "','" + IUFlowConnectUtils.bytesToHex(bleByte) + "')");
            // The reply is de-stuffed first; its last four bytes are a CRC over the rest. A
            // mismatch stops all processing of the reply. Data fields start at payload offset 2.
            byte[] payload = IUFlowConnectUtils.frameByteDeStuff(bleByte);
            byte[] subPayload = new byte[payload.length - 4];
            System.arraycopy(payload, 0, subPayload, 0, subPayload.length);
            byte[] crc = new byte[4];
            System.arraycopy(payload, payload.length - 4, crc, 0, 4);

            if (!IUFlowConnectUtils.getChecksumTest(subPayload, crc)) {
                guiToast("Error: Checksum error, please report");
                return;
            }
            // Major and minor firmware numbers are two-byte fields at offsets 2 and 4, reversed
            // before conversion.
            if (CURRENTDeviceRequest.equalsIgnoreCase("VERSION")) {
                int majorFV = 0, minorFV = 0;
                byte[] majorFVData = new byte[2];
                System.arraycopy(payload, 2, majorFVData, 0, 2);
                majorFV = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(majorFVData));
                byte[] minorFVData = new byte[2];
                System.arraycopy(payload, 4, minorFVData, 0, 2);
                minorFV = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(minorFVData));
                if (majorFV <= 1000 && minorFV <= 1000) {
                    mainFVerison = majorFV;
                    subFVerison = minorFV;
                }
                // The connect chain goes on to the firmware's MAC address.
                macAddressRequest("MACADDRESS");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_STATUS_COUNTER_LOG")) {
                // The four-byte count at offset 2 sets the total, and the page walk restarts from
                // entry 0.
                logCountedIndex = 0;
                statusEventLogList.clear();
                byte[] lPacketCount = new byte[4];
                System.arraycopy(payload, 2, lPacketCount, 0, 4);
                logTotalCount = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(lPacketCount));
                dataLogRequest("GET_BLE_STATUS_DATA_LOG");

            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_STATUS_COUNTER_LOG_TEST")) {
                logCountedIndex = 0;
                statusEventLogList.clear();
                byte[] lPacketCount = new byte[4];
                System.arraycopy(payload, 2, lPacketCount, 0, 4);
                logTotalCount = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(lPacketCount));
                guiToast("Status Count: " + logTotalCount);
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_STATUS_DATA_LOG")) {
                // The index is advanced by the number just requested before parsing, so the next
                // dataLogRequest reads the entries that follow.
                logCountedIndex = logCountedIndex + loggerPacketRequestCount;
                int systemTimeInt = 0;
                for (int i = 0; i < loggerPacketRequestCount; i++) {
                    byte[] lStatusEventByte = new byte[statusEventSize];
                    byte[] lData1 = new byte[4];
                    // Entry i starts at 2 + 12*i; its system time is the four bytes at entry
                    // offset 4 and its battery level the four at offset 8. With two entries, the
                    // times sit at offsets 6 and 18.
                    System.arraycopy(payload, 6 + (i * statusEventSize), lData1, 0, 4);
                    byte[] lData1Pr = IUFlowConnectUtils.reverseByteArray(lData1);
                    systemTimeInt = IUFlowConnectUtils.byteArrayToInt(lData1Pr);
                    byte[] lData2 = new byte[4];
                    System.arraycopy(payload, 10 + (i * statusEventSize), lData2, 0, 4);
                    byte[] lData2Pr = IUFlowConnectUtils.reverseByteArray(lData2);
                    int batteryLevelInt = IUFlowConnectUtils.byteArrayToInt(lData2Pr);
                    System.arraycopy(payload, 2 + (i * statusEventSize), lStatusEventByte, 0, statusEventSize);


                    StatusEventLog sEventLog = new StatusEventLog();
                    sEventLog.setSystemTime(systemTimeInt);
                    // Local time is the device start time plus the entry's system seconds; an
                    // entry at 90 seconds is stamped 90 000 ms after deviceStartTime.
                    long actualTime = deviceStartTime.getTime() + sEventLog.getSystemTime() * 1000L;
                    Date actualDate = new Date(actualTime);
                    sEventLog.setLocalTime(actualDate);
                    sEventLog.setBatteryLevel(batteryLevelInt);
                    sEventLog.setHex(IUFlowConnectUtils.bytesToHex(lStatusEventByte));
                    statusEventLogList.add(sEventLog);
                }
                // Only the last parsed entry's time is tested; a negative value ends the fetch by
                // clearing the logs without uploading.
                if (systemTimeInt < 0) {
                    deleteStatusRandomLog();
                } else {
                    dataLogRequest("GET_BLE_STATUS_DATA_LOG");
                }

            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_RANDOM_COUNTER_LOG_TEST")) {
                logCountedIndex = 0;
                randomEventLogList.clear();
                byte[] lPacketCount = new byte[4];
                System.arraycopy(payload, 2, lPacketCount, 0, 4);
                logTotalCount = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(lPacketCount));
                eventLogInProgress = true;
                guiToast("Random Count: " + logTotalCount);
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_RANDOM_COUNTER_LOG")) {
                logCountedIndex = 0;
                randomEventLogList.clear();
                byte[] lPacketCount = new byte[4];
                System.arraycopy(payload, 2, lPacketCount, 0, 4);
                logTotalCount = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(lPacketCount));
                eventLogInProgress = true;
                dataLogRequest("GET_BLE_RANDOM_DATA_LOG");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("GET_BLE_RANDOM_DATA_LOG")) {
                // Random entries are 24 bytes from 2 + 24*i; time, battery, event code, value1 and
                // value2 are four-byte fields at entry offsets 4, 8, 12, 16 and 20.
                logCountedIndex = logCountedIndex + loggerPacketRequestCount;
                int systemTimeInt = 0;
                for (int i = 0; i < loggerPacketRequestCount; i++) {
                    byte[] lStatusEventByte = new byte[randomEventSize];
                    byte[] lData1 = new byte[4];
                    System.arraycopy(payload, 6 + (i * randomEventSize), lData1, 0, 4);
                    byte[] lData1Pr = IUFlowConnectUtils.reverseByteArray(lData1);
                    systemTimeInt = IUFlowConnectUtils.byteArrayToInt(lData1Pr);
                    byte[] lData2 = new byte[4];
                    System.arraycopy(payload, 10 + (i * randomEventSize), lData2, 0, 4);
                    byte[] lData2Pr = IUFlowConnectUtils.reverseByteArray(lData2);
                    int batteryLevelInt = IUFlowConnectUtils.byteArrayToInt(lData2Pr);
                    byte[] lData3 = new byte[4];
                    System.arraycopy(payload, 14 + (i * randomEventSize), lData3, 0, 4);
                    byte[] lData3Pr = IUFlowConnectUtils.reverseByteArray(lData3);
                    int lEventCode = IUFlowConnectUtils.byteArrayToInt(lData3Pr);
                    byte[] lData4 = new byte[4];
                    System.arraycopy(payload, 18 + (i * randomEventSize), lData4, 0, 4);
                    byte[] lData4Pr = IUFlowConnectUtils.reverseByteArray(lData4);
                    int lValue1 = IUFlowConnectUtils.byteArrayToInt(lData4Pr);
                    byte[] lData5 = new byte[4];
                    System.arraycopy(payload, 22 + (i * randomEventSize), lData5, 0, 4);
                    byte[] lData5Pr = IUFlowConnectUtils.reverseByteArray(lData5);
                    int lValue2 = IUFlowConnectUtils.byteArrayToInt(lData5Pr);

                    System.arraycopy(payload, 2 + (i * randomEventSize), lStatusEventByte, 0, randomEventSize);

                    RandomEventLog rEventLog = new RandomEventLog();
                    rEventLog.setSystemTime(systemTimeInt);
                    long actualTime = deviceStartTime.getTime() + rEventLog.getSystemTime() * 1000L;
                    Date actualDate = new Date(actualTime);
                    rEventLog.setLocalTime(actualDate);
                    rEventLog.setBatteryLevel(batteryLevelInt);
                    rEventLog.setEventCode(lEventCode);
                    rEventLog.setValue1(lValue1);
                    rEventLog.setHex(IUFlowConnectUtils.bytesToHex(lStatusEventByte));
                    rEventLog.setValue2(lValue2);
                    randomEventLogList.add(rEventLog);
                }

                // The tag is overwritten after the clear request is sent, so the clear reply is
                // handled as CLEAR_BLE_LOG_WRITE_THEN_COUNT and restarts the status count.
                if (systemTimeInt < 0) {
                    deleteStatusRandomLog();
                    CURRENTDeviceRequest = "CLEAR_BLE_LOG_WRITE_THEN_COUNT";
                } else {
                    dataLogRequest("GET_BLE_RANDOM_DATA_LOG");
                }
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("CLEAR_BLE_LOG_WRITE")) {
                // The end of a normal log cycle; the before-sync flag is cleared first so
                // disconnectAfterDeviceLog goes on to any pending action.
                logFetchingBeforeSync = false;
                disconnectAfterDeviceLog();
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("CLEAR_BLE_LOG_WRITE_THEN_COUNT")) {
                statusCountLogRequest();
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("CLEAR_BLE_LOG_READ")) {
                Log.v("BleLog", IUFlowConnectUtils.bytesToHex(subPayload));
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("ONLY_MACADDRESS")) {
                // The test path always replaces the stored address and only shows it.
                macAddress = IUFlowConnectUtils.macAddressFrombytes(payload);
                guiToast("Firmware: " + macAddress);
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("MACADDRESS")) {
                // An address already read from the MAC-ID characteristic takes priority over the
                // one in this reply.
                if (macAddress.equalsIgnoreCase("")) {
                    macAddress = IUFlowConnectUtils.macAddressFrombytes(payload);
                }
                callJavaScriptMethod("javascript:setDeviceAddress('" + macAddress + "')");
                // The firmware settings are read next, one variable per round trip, ending at
                // liquidThreshold.
                readFirmwareVar("timingForSignalCapturing_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("CONTROL_STATUS")) {

                // A control payload without a usable start time is dropped, leaving counts and
                // lists unchanged.
                deviceStartTime = IUFlowConnectUtils.getTimeFromControl(payload);
                if (deviceStartTime == null) {
                    return;
                }
                batteryVoltage = IUFlowConnectUtils.getBatteryVoltageFromControl(payload);
                callJavaScriptMethod("javascript:setBatteryVoltage('" + batteryVoltage + "')");

                // The session count decides the branch: with sessions, descriptions are fetched;
                // with none, either the measuring screen is told there is no record, or "All is
                // synced!" is shown and a log fetch starts after 300 ms.
                totalSessionCount = IUFlowConnectUtils.getTotalSessionCount(payload);
                sessionCountCallInProgress = false;
                if (totalSessionCount > 0) {
                    sessionDescriptionRequest();
                    // When the page is not on the measuring screen, the flag is cleared so later
                    // description replies do not auto-start a download.
                    if (IUFlowConnectUtils.isMeasuringScreen && totalSessionCount > 0) {
                        callJavaScriptMethod("javascript:gotoStopScreenForDevC()");
                    } else {
                        IUFlowConnectUtils.isMeasuringScreen = false;
                    }
                    setJustFirmwareVersionOnGUI(payload);
                    callJavaScriptMethod("javascript:updateSessionCount(" + totalSessionCount + ")");
                } else {
                    if (IUFlowConnectUtils.isMeasuringScreen) {
                        doDeepSleep();
                        callJavaScriptMethod("javascript:noBleRecordAvailable()");
                    } else {
                        guiBleMsg("All is synced!", true);
                        setFirmwareVersionOnGUI(payload);
                        try {
                            runOnUiThread(() -> {
                                new android.os.Handler().postDelayed(() -> {
                                    logFetchingBeforeSync = true;
                                    plNeedToDisconnect = false;
                                    processLog("1");
                                }, 300);
                            });
                        } catch (Exception ex) {
                            Log.v("Exception ", ex.getMessage());
                        }
                    }
                }
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DESCRIPTION")) {
                // Payload bytes beyond a whole number of descriptions are not copied. With a
                // description size of 16, a 90-byte payload has 10 extra bytes.
                int extra = payload.length % IUFlowConnectUtils.SESSION_DESC_SIZE;
                // A log fetch is started before the descriptions are decoded; it sends at once and
                // changes the tag, while the decoding below still runs in this same call.
                if (totalSessionCount > 1) {
                    guiBleMsg("" + totalSessionCount + " sessions ready to be synced", true);
                    logFetchingBeforeSync = true;
                    plNeedToDisconnect = false;
                    processLog("1");
                } else if (totalSessionCount == 1) {
                    guiBleMsg("" + totalSessionCount + " session ready to be synced", true);
                    logFetchingBeforeSync = true;
                    plNeedToDisconnect = false;
                    processLog("1");
                } else {
                    guiBleMsg("All is synced!", true);
                    setFirmwareVersionOnGUI(payload);
                }
                byte[] sessionBytePayload;
                // Pages collected by earlier SESSION_DESCRIPTION_INPROCESS replies come first,
                // followed by this reply's bytes from offset 2.
                if (sessionDescByteInProcess != null) {
                    sessionBytePayload = new byte[sessionDescByteInProcess.length + payload.length - extra];
                    System.arraycopy(sessionDescByteInProcess, 0, sessionBytePayload, 0, sessionDescByteInProcess.length);
                    System.arraycopy(payload, 2, sessionBytePayload, sessionDescByteInProcess.length, payload.length - extra);
                } else {
                    sessionBytePayload = new byte[payload.length - extra];
                    System.arraycopy(payload, 2, sessionBytePayload, 0, sessionBytePayload.length);
                }
                // One event per reported session, sliced from the joined bytes by index, so
                // eventList index i matches device session i.
                for (int i = 0; i < totalSessionCount; i++) {
                    byte[] aSessionDesc = IUFlowConnectUtils.getASessionDesc(sessionBytePayload, i);
                    PeeEvent event = new PeeEvent();
                    event.setId(IUFlowConnectUtils.getSessionId(aSessionDesc));
                    event.setTime(IUFlowConnectUtils.getSessionTime(aSessionDesc));
                    event.setType(IUFlowConnectUtils.getSessionType(aSessionDesc));
                    // Session time is seconds from the device start, turned into an absolute local
                    // time.
                    long actualTime = event.getTime() * 1000L + deviceStartTime.getTime();
                    Date actualDate = new Date(actualTime);
                    event.setLocalTime(actualDate);
                    event.setRecordCount(IUFlowConnectUtils.getSessionRecordCount(aSessionDesc));
                    event.setAddress(IUFlowConnectUtils.getSessionAddress(aSessionDesc));
                    event.setStatus(IUFlowConnectUtils.getSessionStatus(aSessionDesc));
                    eventList.add(event);
                }
                sessionDescByteInProcess = null;
                // On the measuring screen, a finished newest session is downloaded or offered to
                // the page at once; an unfinished one tells the page that measuring is still
                // running.
                if (IUFlowConnectUtils.isMeasuringScreen) {
                    if (totalSessionCount > 0) {
                        if (eventList.get(totalSessionCount - 1).getStatus()) {
                            if (totalSessionCount == 1) {
                                getSessionData(totalSessionCount - 1);
                            } else {
                                callJavaScriptMethod("javascript:updateBLEMultipleEvents(true," + totalSessionCount + ")");
                            }
                        } else {
                            callJavaScriptMethod("javascript:bleMeasuringInProgress()");
                        }
                    } else {
                        doDeepSleep();
                        callJavaScriptMethod("javascript:noBleRecordAvailable()");
                    }
                }
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DATA")) {
                byte[] sessionBytePayload;
                if (sessionDataByteInProcess == null) {
                    // Six bytes are removed: the two header bytes and the four CRC bytes. A
                    // 134-byte payload therefore gives 128 data bytes, which is 32 four-byte
                    // samples.
                    sessionBytePayload = new byte[payload.length - 6];
                    System.arraycopy(payload, 2, sessionBytePayload, 0, sessionBytePayload.length);
                } else {
                    sessionBytePayload = new byte[sessionDataByteInProcess.length + payload.length - 6];
                    System.arraycopy(sessionDataByteInProcess, 0, sessionBytePayload, 0, sessionDataByteInProcess.length);
                    System.arraycopy(payload, 2, sessionBytePayload, sessionDataByteInProcess.length, payload.length - 6);
                }
                sessionDataByteInProcess = sessionBytePayload;
                String csvData;
                // Type 4 sessions use the four-byte CSV conversion; all other types use the type 3
                // conversion.
                if (eventList.get(selectedIndex).getType() == 4) {
                    csvData = IUFlowConnectUtils.sessionData2CSVType4(sessionBytePayload);
                } else {
                    csvData = IUFlowConnectUtils.sessionData2CSVType3(sessionBytePayload);
                }
                processBLESessionData(csvData, eventList.get(selectedIndex).getLocalTime().getTime());
                // The buffer is cleared after conversion, ready for the next session.
                sessionDataByteInProcess = null;
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DATA_INPROCESS")) {
                byte[] sessionBytePayload;
                if (sessionDataByteInProcess == null) {
                    sessionBytePayload = new byte[payload.length - 6];
                    System.arraycopy(payload, 2, sessionBytePayload, 0, sessionBytePayload.length);
                } else {
                    sessionBytePayload = new byte[sessionDataByteInProcess.length + payload.length - 6];
                    System.arraycopy(sessionDataByteInProcess, 0, sessionBytePayload, 0, sessionDataByteInProcess.length);
                    System.arraycopy(payload, 2, sessionBytePayload, sessionDataByteInProcess.length, payload.length - 6);
                }
                sessionDataByteInProcess = sessionBytePayload;
                nextSessionDataRequest();
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DESCRIPTION_INPROCESS")) {
                // Middle pages of the description list are only collected; sessionDescRequest is
                // called again with the same total, and because the tag is INPROCESS it reads from
                // the next page address.
                int extra = payload.length % IUFlowConnectUtils.SESSION_DESC_SIZE;
                byte[] sessionBytePayload;
                if (sessionDescByteInProcess == null) {
                    sessionBytePayload = new byte[payload.length - extra];
                    sessionDescByteInProcess = sessionBytePayload;
                    System.arraycopy(payload, 2, sessionBytePayload, 0, sessionBytePayload.length);
                } else {
                    sessionBytePayload = new byte[sessionDescByteInProcess.length + payload.length - extra];
                    System.arraycopy(sessionDescByteInProcess, 0, sessionBytePayload, 0, sessionDescByteInProcess.length);
                    System.arraycopy(payload, 2, sessionBytePayload, sessionDescByteInProcess.length, payload.length - extra);
                    sessionDescByteInProcess = sessionBytePayload;
                }
                sessionDescRequest(totalSessionCount);
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DELETION")) {
                disconnectAfterDeviceLog();
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("ALL_SESSION_DELETION")) {
                // After a full delete the session state is reset, so the next control status
                // starts from empty lists.
                disconnectAfterDeviceLog();
                resetValues();
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("BLE_FIRMWARE_READ")) {
                readFirmwareVar("timingForSignalCapturing_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("BLE_FIRMWARE_WRITE")) {
                // no action for this response
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("timingForSignalCapturing_Read")) {
                // Each firmware-setting reply stores its value in FirmwareProps and reads the next
                // one, in the order timing, start threshold, stop threshold, start delay, stop
                // delay, ignore reed switch, liquid threshold. Field widths are three, two, two,
                // three, three, one and two bytes from offset 2.
                byte[] firmVar = new byte[3];
                System.arraycopy(payload, 2, firmVar, 0, 3);
                FirmwareProps.signalCapturingTiming = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("startThreshold_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("timingForSignalCapturing_WRITE")) {
                guiToast("SignalCapturing value updated on device");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("startThreshold_Read")) {
                byte[] firmVar = new byte[2];
                System.arraycopy(payload, 2, firmVar, 0, 2);
                FirmwareProps.startThreshold = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("stopThreshold_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("startThreshold_WRITE")) {
                guiToast("Start Threshold value updated on device");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("stopThreshold_Read")) {
                byte[] firmVar = new byte[2];
                System.arraycopy(payload, 2, firmVar, 0, 2);
                FirmwareProps.stopThreshold = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("startDelay_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("stopThreshold_WRITE")) {
                guiToast("Stop Threshold value updated on device");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("startDelay_Read")) {
                byte[] firmVar = new byte[3];
                System.arraycopy(payload, 2, firmVar, 0, 3);
                FirmwareProps.startDelay = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("stopDelay_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("startDelay_WRITE")) {
                guiToast("Start Delay value updated on device");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("stopDelay_Read")) {
                byte[] firmVar = new byte[3];
                System.arraycopy(payload, 2, firmVar, 0, 3);
                FirmwareProps.stopDelay = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("ignoreReedSwitch_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("stopDelay_WRITE")) {
                guiToast("Stop Delay value updated on device");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("ignoreReedSwitch_Read")) {
                byte[] firmVar = new byte[1];
                System.arraycopy(payload, 2, firmVar, 0, 1);
                FirmwareProps.ignoreReedSwitch = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                readFirmwareVar("liquidThreshold_Read");
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("ignoreReedSwitch_WRITE")) {
                // no action for this response
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("liquidThreshold_Read")) {
                byte[] firmVar = new byte[2];
                System.arraycopy(payload, 2, firmVar, 0, 2);
                FirmwareProps.liquidThreshold = IUFlowConnectUtils.byteArrayToInt(IUFlowConnectUtils.reverseByteArray(firmVar));
                // After the last setting the values go to the page and the control status is read
                // in non-measuring mode, which ends the connect chain.
                setFirmwareValues();
                getControlStatus(false);
            } else if (CURRENTDeviceRequest.equalsIgnoreCase("liquidThreshold_WRITE")) {
                guiToast("Liquid Threshold value updated on device");
            }
        }
    }

    /**
     * Status Event Count : A Random Operation
     */
    private void statusCountLogRequest() {
        // The status list is cleared here and again when the count reply arrives; the four-byte
        // read at the counter address returns the entry total.
        statusEventLogList.clear();
        CURRENTDeviceRequest = "GET_BLE_STATUS_COUNTER_LOG";
        SendBLE(IUFlowConnectUtils.makeFirmwareReadRequest(IUFlowConnectUtils.statusEventCounterByteAddress, new byte[]{0x00, 0x04}));
    }

    /**
     * Same read as the normal count, but its reply branch only shows the total.
     */
    private void statusCountLogRequestTest() {
        statusEventLogList.clear();
        CURRENTDeviceRequest = "GET_BLE_STATUS_COUNTER_LOG_TEST";
        SendBLE(IUFlowConnectUtils.makeFirmwareReadRequest(IUFlowConnectUtils.statusEventCounterByteAddress, new byte[]{0x00, 0x04}));
    }

    private void randomCountLogRequestTest() {
        randomEventLogList.clear();
        CURRENTDeviceRequest = "GET_BLE_RANDOM_COUNTER_LOG_TEST";
        SendBLE(IUFlowConnectUtils.makeFirmwareReadRequest(IUFlowConnectUtils.randomEventCounterByteAddress, new byte[]{0x00, 0x04}));
    }

    /**
     * Random Event Count : A Random Operation
     */
    private void randomCountLogRequest() {
        randomEventLogList.clear();
        CURRENTDeviceRequest = "GET_BLE_RANDOM_COUNTER_LOG";
        SendBLE(IUFlowConnectUtils.makeFirmwareReadRequest(IUFlowConnectUtils.randomEventCounterByteAddress, new byte[]{0x00, 0x04}));
    }

    /**
     * Reads four bytes at the version address; the reply branch continues with the MAC address.
     */
    private void versionRequest() {
        CURRENTDeviceRequest = "VERSION";
        SendBLE(IUFlowConnectUtils.makeFirmwareReadRequest(IUFlowConnectUtils.versionBytesAddress, new byte[]{0x00, 0x04}));
    }

    /**
     * Log Data Fetch Operation Generic
     */
    private void dataLogRequest(String processin) {
        // A reported total above 1201 is treated as unusable: the fetch ends with no upload and no
        // clear, and the pending actions run.
        if (logTotalCount > 1201) {
            logFetchingBeforeSync = false;
            disconnectAfterDeviceLog();
            return;
        }
        // Reads the next page of entries. Status pages hold at most 16 entries and random pages at
        // most 8, so each request asks for at most 192 bytes.
        if (logCountedIndex < logTotalCount) {
            loggerPacketRequestCount = logTotalCount - logCountedIndex;
            byte[] reqPayload = new byte[2];
            int sizePacket = statusEventSize;
            byte[] rAddress = IUFlowConnectUtils.statusEventDataByteAddress;

            // Walk for 40 status entries: reads of 16, 16 and 8 at byte offsets 0, 192 and 384; on
            // the fourth call the index equals the total and the random count is requested.
            if (processin.equalsIgnoreCase("GET_BLE_STATUS_DATA_LOG")) {
                if (loggerPacketRequestCount > 16) {
                    loggerPacketRequestCount = 16;
                }
                logFetchInProgress = true;
                CURRENTDeviceRequest = "GET_BLE_STATUS_DATA_LOG";
                rAddress = IUFlowConnectUtils.statusEventDataByteAddress;
            } else if (processin.equalsIgnoreCase("GET_BLE_RANDOM_DATA_LOG")) {
                CURRENTDeviceRequest = "GET_BLE_RANDOM_DATA_LOG";
                if (loggerPacketRequestCount > 8) {
                    loggerPacketRequestCount = 8;
                }
                sizePacket = randomEventSize;
                rAddress = IUFlowConnectUtils.randomEventDataByteAddress;
            }
            reqPayload[0] = 0x00;
            // The length byte holds count times entry size; 192 fits because only the low eight
            // bits are sent, which is the pattern 0xC0.
            reqPayload[1] = (byte) (loggerPacketRequestCount * sizePacket);
            byte[] statusDataIncr = IUFlowConnectUtils.incrementAddressByX(rAddress, (logCountedIndex * sizePacket));
            byte[] StatusRead = IUFlowConnectUtils.makeFirmwareReadRequest(statusDataIncr, reqPayload);
            SendBLE(StatusRead);
        } else {
            // When all status entries are read, the fetch moves on to the random log count.
            if (processin.equalsIgnoreCase("GET_BLE_STATUS_DATA_LOG")) {
                randomCountLogRequest();
            } else {
                // Once both logs are read, each list is built as a JavaScript array literal with
                // unquoted keys and given to the page's addDeviceLogsInDB, and the device logs are
                // then cleared.
                String rsJSON = "[";
                String ssJSON = "[";
                for (StatusEventLog sl : statusEventLogList) {
                    ssJSON += "{header:'" + getMobileUniqueId() + "',";
                    ssJSON += "eventType:'EventStatus',";
                    ssJSON += "sysTime:" + sl.getSystemTime() + ",";
                    ssJSON += "localTime:'" + sl.getLocalTime() + "',";
                    ssJSON += "hex:'" + sl.getHex() + "',";
                    ssJSON += "batteryLevel:'" + sl.getBatteryLevel() + "',";
                    ssJSON += "eventCode:''" + ",";
                    ssJSON += "value1:''" + ",";
                    ssJSON += "value2:''" + ",";
                    ssJSON += "appVersion:'" + versionName + "'";
                    ssJSON += "},";
                }
                ssJSON += "]";
                callJavaScriptMethod("javascript:addDeviceLogsInDB(" + ssJSON + ")");
                for (RandomEventLog rl : randomEventLogList) {
                    rsJSON += "{header:'" + getMobileUniqueId() + "',";
                    rsJSON += "eventType:'RandomEvent',";
                    rsJSON += "sysTime:" + rl.getSystemTime() + ",";
                    rsJSON += "localTime:'" + rl.getLocalTime() + "',";
                    rsJSON += "batteryLevel:'" + rl.getBatteryLevel() + "',";
                    rsJSON += "eventCode:" + rl.getEventCode() + ",";
                    rsJSON += "value1:" + rl.getValue1() + ",";
                    rsJSON += "hex:'" + rl.getHex() + "',";
                    rsJSON += "value2:" + rl.getValue2() + ",";
                    rsJSON += "appVersion:" + versionName + ",";
                    rsJSON += "},";
                }
                rsJSON += "]";
                // The second argument marks the last batch for the page; the clear request sent
                // next then ends the cycle through CLEAR_BLE_LOG_WRITE.
                callJavaScriptMethod("javascript:addDeviceLogsInDB(" + rsJSON + ",true)"); // to make sure the delete after log
                deleteStatusRandomLog();
                logFetchInProgress = false;
            }
        }
    }


    /**
     * DELETE LOG OPERATION
     */
    private void deleteStatusRandomLog() {
        // The reply is handled under CLEAR_BLE_LOG_WRITE unless a caller overwrites the tag right
        // after, as the random-log parser does.
        CURRENTDeviceRequest = "CLEAR_BLE_LOG_WRITE";
        SendBLE(IUFlowConnectUtils.makeStatusRandomLogDeleteRequest());
    }

    /**
     * Downloads the newest firmware package and starts the Nordic DFU service on the connected
     * device; progress goes to dfuProgressListener. Any exception, including a failed download,
     * tells the page that the update failed and shows the error in a dialog.
     */
    public void processDFU(String versionStr) {

        plDoDFU = false;
        final String endPoint = cloudServer + "/rest/firmware/latest.zip";

        try {
            // The download runs on the calling thread and blocks until the file is written;
            // StrictMode is set in onCreate so this can happen on the main thread.
            String firmwarePath = downloadFirmware(endPoint);
            dfuInProcess = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    appWebViewClient.goPermissionScreen();
                    return;
                }
            }

            // The device address and name come from the current connection, so mBluetoothDevice
            // must be set. The bond is not kept, DFU is not forced, receipt notifications are off,
            // and buttonless secure DFU is allowed.
            final DfuServiceInitiator starter = new DfuServiceInitiator(mBluetoothDevice.getAddress())
                    .setDeviceName(mBluetoothDevice.getName())
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setPacketsReceiptNotificationsValue(12)
                    .setPrepareDataObjectDelay(200)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // A notification channel is needed from Android 8 for the DFU service's foreground
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DfuServiceInitiator.createDfuNotificationChannel(context);
            }

            starter.setZip(firmwarePath);
            starter.start(MainActivity.this, DfuService.class);

        } catch (Exception ex) {

            callJavaScriptMethod("javascript:updateDFUMessage('Failed')");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setMessage("error : " + ex)
                    .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }

    /**
     * Copies the file at firmware_url into cache/firmware.zip, replacing any earlier copy, and
     * returns its path. Any failure is wrapped in a RuntimeException for processDFU to catch.
     */
    protected String downloadFirmware(final String firmware_url) {
        callJavaScriptMethod("javascript:updateDFUMessage('Downloading')");
        final File dir = context.getCacheDir();
        final String firmwarePathLocal = dir.toString() + "/firmware.zip";

        try {
            final URL url = new URL(firmware_url);
            final URLConnection connection = url.openConnection();
            connection.connect();
            File.createTempFile("firmware", "zip", dir);
            // Copies in 1 KB chunks until read returns -1; try-with-resources closes both streams
            // even on error.
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                 OutputStream output = new FileOutputStream(firmwarePathLocal)) {
                final byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return firmwarePathLocal;
    }

    /**
     * Sends the MAC address command 100 ms later, unless a control-status request is still waiting
     * for its reply. The request name becomes the tag, selecting the MACADDRESS or ONLY_MACADDRESS
     * branch.
     */
    public void macAddressRequest(String request) {
        if (!sessionCountCallInProgress) {
            runOnUiThread(() -> {
                new android.os.Handler().postDelayed(() -> {
                    CURRENTDeviceRequest = request;
                    SendBLE(IUFlowConnectUtils.macAddressAddressCmd);
                }, 100);
            });
        }

    }

    /**
     * Requests the control status after 800 ms, first clearing all session state. While a previous
     * request is still waiting, it only resets after 800 ms, which also clears the guard, so a
     * later call can send.
     */
    public void getControlStatus(Boolean isMeasuring) {
        if (!sessionCountCallInProgress) {
            IUFlowConnectUtils.isMeasuringScreen = isMeasuring;
            runOnUiThread(() -> {
                new android.os.Handler().postDelayed(() -> {
                    resetValues();
                    // The guard is raised just before sending, and the first UART reply of any
                    // kind lowers it again.
                    sessionCountCallInProgress = true;
                    MainActivity.CURRENTDeviceRequest = "CONTROL_STATUS";
                    SendBLE(IUFlowConnectUtils.controllerControlStatus);
                }, 800);
            });
        } else {
            runOnUiThread(() -> {
                new android.os.Handler().postDelayed(() -> {
                    resetValues();
                }, 800);
            });
        }

    }

    /**
     * Starts the description fetch, unless a session download is running, since changing the tag
     * would send the download's replies to the wrong branch.
     */
    public void sessionDescriptionRequest() {
        if (!CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DATA_INPROCESS") && !CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DATA")) {
            CURRENTDeviceRequest = "SESSION_DESCRIPTION";
            eventList.clear();
            sessionDescRequest(totalSessionCount);
        }
    }

    /**
     * Clears the session counters, the paging indexes, the description buffer and the event list.
     * The session data buffer and the log lists are left as they are.
     */
    private void resetValues() {
        sessionCountCallInProgress = false;
        totalSessionCount = 0;
        selectedIndex = 0;
        sessionDecProcessIndex = 0;
        sessionDataProcessIndex = 0;
        sessionDescByteInProcess = null;
        eventList.clear();
    }

    private void setFirmwareValues() {
        callJavaScriptMethod("javascript:setFirmwareValues(" + FirmwareProps.signalCapturingTiming + "," +
                FirmwareProps.startThreshold + "," + FirmwareProps.stopThreshold + "," +
                FirmwareProps.startDelay + "," + FirmwareProps.stopDelay + "," +
                FirmwareProps.ignoreReedSwitch + "," + FirmwareProps.liquidThreshold + ")");
    }


    /**
     * Builds the next session data read and sets the tag, so the reply is either buffered as
     * INPROCESS or finished as SESSION_DATA. For 70 type-4 samples: 32 samples (128 bytes) at
     * offset 0, 32 at byte 128, then the last 6 (24 bytes) at byte 256.
     */
    private byte[] getSessionDataRequest(byte[] address, int type) {
        int pendingCount = totalDataSample;
        if (pendingCount <= MAX_SAMPLE_DATA_PER_REQUEST) {
            CURRENTDeviceRequest = "SESSION_DATA";
            sessionDataProcessIndex = 0;
        } else {
            // A full page is taken while index plus 32 still fits in the total; otherwise the rest
            // is taken and the request is marked final. With 64 samples, the second page ends
            // exactly at 64 and is still INPROCESS.
            if ((sessionDataProcessIndex + MAX_SAMPLE_DATA_PER_REQUEST) <= pendingCount) {
                pendingCount = MAX_SAMPLE_DATA_PER_REQUEST;
                CURRENTDeviceRequest = "SESSION_DATA_INPROCESS";
            } else {
                CURRENTDeviceRequest = "SESSION_DATA";
                pendingCount = pendingCount - sessionDataProcessIndex;
            }
        }

        // requested byte length depends on the bytes per sample of the session type
        switch (type) {
            // The count becomes bytes: types 1 and 4 use four bytes per sample, type 3 two, and
            // other types one.
            case (1):
            case (4):
                pendingCount = pendingCount * 4;
                break;
            case (3):
                pendingCount = pendingCount * 2;
                break;
            default:
                break;
        }

        byte[] incrementedAddress;
        // The address offset uses the same bytes per sample, except type 1 shares the four-byte
        // default.
        if (type == 3)
            incrementedAddress = IUFlowConnectUtils.incrementAddressByX(address, sessionDataProcessIndex * 2);
        else if (type == 2)
            incrementedAddress = IUFlowConnectUtils.incrementAddressByX(address, sessionDataProcessIndex);
        else
            incrementedAddress = IUFlowConnectUtils.incrementAddressByX(address, sessionDataProcessIndex * 4);

        // Frame layout: service id, four address bytes, a zero, then the length byte, followed by
        // four CRC bytes and byte stuffing. A length above 255 keeps only its low eight bits.
        byte[] dataRequest = new byte[7];
        dataRequest[0] = IUFlowConnectUtils.readRequestServiceId;
        System.arraycopy(incrementedAddress, 0, dataRequest, 1, 4);
        dataRequest[5] = 0;
        dataRequest[6] = (byte) pendingCount;
        byte[] crc = IUFlowConnectUtils.getCRCBytes(dataRequest);
        byte[] carrier = new byte[11];
        System.arraycopy(dataRequest, 0, carrier, 0, dataRequest.length);
        System.arraycopy(crc, 0, carrier, dataRequest.length, crc.length);
        // The index moves forward by a full page even on the final request; the next
        // getSessionData sets it back to 0.
        sessionDataProcessIndex = sessionDataProcessIndex + MAX_SAMPLE_DATA_PER_REQUEST;
        return IUFlowConnectUtils.frameByteStuff(carrier);
    }

    /**
     * Session Data Fetch
     */

    public void getSessionData(int j) {
        // Downloads session j after 900 ms. The record count and address come from its
        // description, and the index restarts at 0.
        selectedIndex = j;
        PeeEvent event = eventList.get(j);
        int pendingCount = event.getRecordCount();
        byte[] sessionDataAddress = getSessionDataAddress(j);
        totalDataSample = pendingCount;
        sessionDataProcessIndex = 0;
        // getSessionDataRequest runs as the argument of SendBLE, after the line above, so the tag
        // it sets is the one that stays.
        runOnUiThread(() -> {
            new android.os.Handler().postDelayed(() -> {
                CURRENTDeviceRequest = "SESSION_DATA";
                SendBLE(getSessionDataRequest(sessionDataAddress, eventList.get(j).getType()));
            }, 900);
        });

    }

    /**
     * Copies the first four bytes of the session's stored address; the address must hold at least
     * four bytes.
     */
    private byte[] getSessionDataAddress(int j) {
        byte[] sessionDataAddress = new byte[4];
        for (int i = 0; i < sessionDataAddress.length; i++) {
            sessionDataAddress[i] = eventList.get(j).getAddress()[i];
        }
        return sessionDataAddress;
    }

    /**
     * Called from the INPROCESS reply branch for the next page of the same session.
     */
    private void nextSessionDataRequest() {
        SendBLE(getSessionDataRequest(getSessionDataAddress(selectedIndex), eventList.get(selectedIndex).getType()));
    }

    /**
     * Requests a page of session descriptions. For 12 sessions: 5 from the base, 5 from 5
     * descriptions on, then the last 2 from 10 on; the final page carries the SESSION_DESCRIPTION
     * tag that triggers decoding.
     */
    private void sessionDescRequest(int totalSessionCount) {
        byte[] seq;
        byte[] address = IUFlowConnectUtils.sessionDescAddress;
        int sessionCountPerRequest = MAX_SESSION_DESC_PER_REQUEST;
        // Middle pages begin after the descriptions already requested; the count passed in is then
        // replaced by how many remain.
        if (CURRENTDeviceRequest.equalsIgnoreCase("SESSION_DESCRIPTION_INPROCESS")) {
            address = IUFlowConnectUtils.incrementAddressByX(IUFlowConnectUtils.sessionDescAddress, sessionDecProcessIndex * IUFlowConnectUtils.SESSION_DESC_SIZE);
            totalSessionCount = MainActivity.totalSessionCount - sessionDecProcessIndex;
        }
        // Paging needs both the remaining count and the total above five; otherwise all remaining
        // descriptions are asked for at once.
        if (totalSessionCount > sessionCountPerRequest && MainActivity.totalSessionCount > sessionCountPerRequest) {
            CURRENTDeviceRequest = "SESSION_DESCRIPTION_INPROCESS";
            seq = IUFlowConnectUtils.getSessionDescriptionSeq(sessionCountPerRequest);
            sessionDecProcessIndex = sessionDecProcessIndex + sessionCountPerRequest;
        } else {
            CURRENTDeviceRequest = "SESSION_DESCRIPTION";
            seq = IUFlowConnectUtils.getSessionDescriptionSeq(totalSessionCount);
        }
        byte[] dataRequest = new byte[]{IUFlowConnectUtils.readRequestServiceId, address[0], address[1], address[2], address[3], seq[0], seq[1],};
        byte[] crc = IUFlowConnectUtils.getCRCBytes(dataRequest);
        byte[] carrier = new byte[11];
        System.arraycopy(dataRequest, 0, carrier, 0, dataRequest.length);
        System.arraycopy(crc, 0, carrier, dataRequest.length, crc.length);
        SendBLE(IUFlowConnectUtils.frameByteStuff(carrier));
    }


    /**
     * A page-side disconnect request first runs a full log fetch from the status count.
     */
    public void disconnectBleRequestReceived() {
        processLog("1");
    }

    /**
     * Runs when a log cycle ends. The first true flag in this order is handled: before-sync fetch,
     * delete one session, delete all, DFU, disconnect. Each is cleared before it runs, so it
     * happens once.
     */
    public void disconnectAfterDeviceLog() {
        if (logFetchingBeforeSync) {
            logFetchingBeforeSync = false;
        } else if (plDeleteSession) {
            plDeleteSession = false;
            manageDeleteSessionNTime(-1);
        } else if (plDeleteAllSession) {
            plDeleteAllSession = false;
            deleteDeviceAllSessions();
        } else if (plDoDFU) {
            // DFU starts 2.8 seconds later on the main looper, which gives the device time to
            // handle the last command.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    processDFU("version");

                                }
                            }, 2800);
                }
            });

        } else if (plNeedToDisconnect) {
            disconnectBleDevice();
        } else {
            plNeedToDisconnect = false;
        }


    }

    /**
     * Drops the link for the current device and empties the scan list; the device itself is kept,
     * so doConnect can reuse it.
     */
    public void disconnectBleDevice() {
        mServicesRdy = false;
        if (mBluetoothDevice != null) {
            String addr = mBluetoothDevice.getAddress();
            if (addr != null && !addr.isEmpty()) {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect(addr);
                }
            }
        }
        if (mLeDeviceList != null) {
            mLeDeviceList.clear();
        }
    }

    /**
     * Sends the same delete-all command as deleteDeviceAllSessions but under a tag that no reply
     * branch handles.
     */
    public void checkDeviceAllSessions() {
        CURRENTDeviceRequest = "CHECK_ALL_SESSION_DELETION";
        SendBLE(IUFlowConnectUtils.makeAllSessionDeleteRequest());
    }


    public void deleteDeviceAllSessions() {
        CURRENTDeviceRequest = "ALL_SESSION_DELETION";
        SendBLE(IUFlowConnectUtils.makeAllSessionDeleteRequest());
    }


    /**
     * A pending session delete is done as either delete-all or delete-selected; without one, the
     * check moves on to DFU or disconnect.
     */
    public void checkAllDleteAllSession() {
        if (plDeleteSession) {
            if (plDeleteAllSession) {
                deleteDeviceAllSessions();
            } else {
                manageDeleteSessionNTime(-1);
            }
        } else {
            checkDFUAndDisConnect();
        }
    }

    /**
     * Runs a pending DFU after 2.8 seconds or else a pending disconnect. The pl flags are not
     * cleared here.
     */
    public void checkDFUAndDisConnect() {
        if (plDoDFU) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    processDFU("dummy");

                                }
                            }, 2800);
                }
            });
        } else if (plNeedToDisconnect) {
            disconnectBleDevice();
        }
    }

    /**
     * Deletes a session 300 ms later, by its device id from eventList. The value -1 means the
     * selected session, and an index outside the list sends nothing.
     */
    public void deleteSession(int j) {
        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    int sessionInt = j;
                                    MainActivity.CURRENTDeviceRequest = "SESSION_DELETION";
                                    if (sessionInt == -1) {
                                        sessionInt = selectedIndex;
                                    }
                                    // The bounds check runs when the timer fires, so a list
                                    // cleared in the meantime is not indexed.
                                    if (eventList.size() > 0 && sessionInt < eventList.size()) {
                                        SendBLE(IUFlowConnectUtils.makeSessionDeleteRequest(eventList.get(sessionInt).getId()));
                                    }

                                }
                            }, 300);
                }
            });

        } catch (Exception ex) {
            Log.v("Exception ", ex.getMessage());
        }

    }

    /**
     * Attempts deep sleep first, which only writes for clinic-study users, then deletes the
     * session about one second later: 700 ms here plus 300 ms inside deleteSession.
     */
    public void manageDeleteSessionNTime(int j) {
        doDeepSleep();
        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.CURRENTDeviceRequest = "SESSION_DELETION";
                                    deleteSession(j);
                                }
                            }, 700);
                }
            });
        } catch (Exception ex) {
            Log.v("Exception ", ex.getMessage());
        }

    }


    /**
     * Runs the flow calculation for the fetched session on the UI thread.
     *
     * @param result CSV Result
     * @param recordTimeInMiliSec local record time of the session
     */
    private void processBLESessionData(String result, Long recordTimeInMiliSec) {
        // Hands the CSV to the flow algorithm on the UI thread and records the session's local
        // time for it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UroManager.currentDevCRecordTime = recordTimeInMiliSec;
                // CSV shorter than 18 characters is replaced by a zero-filled result in the layout
                // the algorithm emits, so the page still shows an empty report.
                if (result.length() < 18) {
                    uroManager.updateWeirResult("Qmax,avg flow,urine time,flow time,tQmax,Volume\t\n" +
                            "\r0,0,0,0,0,0\t\n" +
                            "\rTime (s),Volume (ml),Smoothed Flow (ml/s),Vout1[V]\t\n" +
                            "\r0,0,0,0\t\n" +
                            "\r0.1,0,0,0\t\n" +
                            "\r0.2,0,0,0\t\n" +
                            "\r0.3,0,0,0\t\n" +
                            "\r0.4,0,0,0");
                    return;
                }
                uroManager.processDevCAlgo(result);
            }
        });
    }


    // BLE Util Section

    private void guiToast(String msg) {
        // These helpers can be called from Bluetooth callback threads, so they post to the UI
        // thread.
        runOnUiThread(() -> {
            showToastShort(this, msg);
        });
    }

    private void guiBleMsg(String msg, boolean enable) {
        runOnUiThread(() -> {
            bleMsgGUI(msg, enable);
        });

    }

    /**
     * WebView calls must happen on the UI thread, so every page update is posted there.
     */
    private void callJavaScriptMethod(String command) {
        runOnUiThread(() -> appWebViewClient.webView.loadUrl(command));
    }

    /**
     * The variable name is both the tag and the key for building the read request, so the reply
     * branch with the same name decodes it.
     */
    public void readFirmwareVar(String var) {
        CURRENTDeviceRequest = var;
        SendBLE(IUFlowConnectUtils.makeFirmwareVarReadRequest(var));
    }

    /**
     * Starts a new MAC-ID read, which also repeats the clock-write and version chain, then shows
     * the address taken from the scan.
     */
    public void showMacAddressAndroid() {
        getMacIdService();
        guiToast("Android: " + androidReadMacAddress);
    }

    public void showMacAddressFirmware() {
        macAddressRequest("ONLY_MACADDRESS");
    }

    /**
     * The write reply branches only show a confirmation toast; BLE_FIRMWARE_WRITE and
     * ignoreReedSwitch_WRITE do nothing.
     */
    public void writeFirmwareVar(String var, int val) {
        CURRENTDeviceRequest = var;
        SendBLE(IUFlowConnectUtils.makeFirmwareWriteRequest(var, val));
    }


    /**
     * Sends the version and numeric code to the page's DFU check. When the VERSION read gave
     * nothing usable, both come from the control payload instead.
     */
    private void setFirmwareVersionOnGUI(byte[] data) {
        if (mainFVerison == 0 && subFVerison == 0) {
            callJavaScriptMethod("javascript:setFirmwareVersionCheckDFU('" + IUFlowConnectUtils.getVersionFromControl(data) + "','" + IUFlowConnectUtils.getMinorVersion(data) + "')");
        } else {
            String version = "ver: 0.0." + mainFVerison + "." + subFVerison;
            callJavaScriptMethod("javascript:setFirmwareVersionCheckDFU('" + version + "','" + (mainFVerison * 256 + subFVerison) + "')");

        }


    }

    /**
     * Same version choice as setFirmwareVersionOnGUI but for display only, and skipped when
     * showVersion is false.
     */
    private void setJustFirmwareVersionOnGUI(byte[] data) {
        if (showVersion) {
            if (mainFVerison == 0 && subFVerison == 0) {
                callJavaScriptMethod("javascript:setFirmwareVersion('" + IUFlowConnectUtils.getVersionFromControl(data) + "','" + IUFlowConnectUtils.getMinorVersion(data) + "')");
            } else {
                String version = "ver: 0.0." + mainFVerison + "." + subFVerison;
                callJavaScriptMethod("javascript:setFirmwareVersion('" + version + "','" + (mainFVerison * 256 + subFVerison) + "')");

            }
        }

    }

    private void bleDisconnectedOk() {
        callJavaScriptMethod("javascript:iuflowNotConnected(false)");
    }

    /**
     * The message goes inside single quotes in the script, so it must not contain a quote.
     */
    private void bleMsgGUI(String msg, boolean enable) {
        callJavaScriptMethod("javascript:bleMsgChange('" + msg + "', " + enable + ")");
    }

    /**
     * Alerts are shown by the page for 1800 ms.
     */
    private void debugAlert(String msg) {
        callJavaScriptMethod("javascript:debugAlert('" + msg + "', " + 1800 + ")");
    }

    /**
     * Reacts to adapter state and to LE service events sent as broadcasts.
     */
    public BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Status defaults to success when the extra is missing, while the connect branch reads
            // it with a failure default.
            final int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = mBluetoothAdapter.getState();
                switch (state) {
                    // After the adapter turns on, the page is told after 2.5 seconds, and BLE is
                    // set up if it was not yet.
                    case BluetoothAdapter.STATE_ON:
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onBlueToothOn();
                                if (!isBlueToothInitialize) {
                                    initBLE(true);
                                }
                            }
                        }, 2500);
                        break;
                    // On adapter off, the link state is cleared and the service closed.
                    case BluetoothAdapter.STATE_OFF:
                        mConnected = false;
                        disconnectBleDevice();
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                            callJavaScriptMethod("javascript:iuflowBlueToothOff()");
                        }
                        break;
                }
            } else if ("ti.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                final int ConnStatus = intent.getIntExtra(
                        "ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                if (ConnStatus == BluetoothGatt.GATT_SUCCESS) {
                    // Sleeps 200 ms on the main thread before discovery. Since getMacIdService
                    // waits 1200 ms, mConnected is already true when its chain first calls
                    // SendBLE.
                    SystemClock.sleep(200);
                    discoveryBLE();
                    getMacIdService();
                    mConnected = true;
                    showVersion = true;
                } else {
                    showToastShort(MainActivity.this, "Connect failed. Status: " + ConnStatus);
                    mConnected = false;
                }
            } else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                disconnectBleDevice();
                // Status 133 on disconnect clears the found devices and scans again.
                if (status == 133) {
                    clearDeviceAndScan();
                }
                mConnected = false;
                bleDisconnectedOk();
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                }
                mServicesRdy = false;
            } else if ("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Successful discovery sets up notifications through displayServices; the
                // following 300 ms sleep blocks the main thread.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    displayServices();
                    SystemClock.sleep(300);
                } else {
                    Toast.makeText(getApplication(), "Service discovery failed",
                            Toast.LENGTH_LONG).show();
                }
            } else if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                // data received notification
            } else if ("ti.android.ble.common.ACTION_DATA_WRITE".equals(action)) {
                // data written notification
            } else if ("ti.android.ble.common.ACTION_DATA_READ".equals(action)) {
                // data read notification
            } else {
                Log.w("BLE", "Unknown action: " + action);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cordova init must run before appView is used. Later steps depend on the order here:
        // context is set before helpers that take it, and the web client exists before the page
        // loads.
        super.onCreate(savedInstanceState);
        super.init();
        MainActivity.this.getSupportActionBar().hide();
        context = MainActivity.this;
        _instance = context;
        // Permits all thread-policy checks, so network I/O such as the firmware download can run
        // on the main thread without being rejected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        iuflowUtils = new IUFlowConnectUtils();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        uroManager = new UroManager(context);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The full wake lock also wakes the screen when acquired and keeps it on briefly after
        // release; makeScreenOn and makeScreenOffFlags pair the calls.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "iUFlow:MyWakeLock");
        getIntent();
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        appWebViewClient = new AppWebViewClient(context, uroManager, engine);
        WebView wView = (WebView) engine.getView();
        wView.setWebViewClient(appWebViewClient);
        wView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The activity is exposed to page scripts as "Android"; only its @JavascriptInterface
        // methods can be called from there.
        wView.addJavascriptInterface(this, "Android");
        loadUrl(currentURL);
        uroManager.setAppWebViewClient(appWebViewClient);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The messaging token is stored when it arrives; failure leaves it empty.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new FCM registration token
                fireBaseToken = task.getResult();
            }
        });
        recordInitialView();
        getReviewInfo();
        appLanguage = Locale.getDefault().getDisplayLanguage();
    }

    /**
     * Logs the app version and stored user name, or "NewUser" when none is stored, as a
     * select_content analytics event at start.
     */
    private void recordInitialView() {
        String userNameStr = readUserName();
        if(userNameStr.equalsIgnoreCase("")){
            userNameStr = "NewUser";
        }
        Bundle bundle = new Bundle();
        bundle.putString("item_id", versionName);  //Version
        bundle.putString("item_name", userNameStr);  //User Name
        firebaseAnalytics.logEvent("select_content", bundle);
    }

    /**
     * Requests the review token at start so the review flow can launch later without waiting.
     */
    private void getReviewInfo() {
        reviewManager = ReviewManagerFactory.create(this.getApplicationContext());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                }
            }
        });
    }

    /**
     * Does nothing until the review token has arrived.
     */
    public void startReviewFlow() {
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.v("Review", "In App Rating complete");
                }

            });
        }
    }

    /**
     * Expects "subject=...&body=...&attachment=...". For "subject=A&body=B%20C&attachment=r.html":
     * appName is "r.html", body "B C", subject "A". Without "body=", empty strings are shared.
     */
    @JavascriptInterface
    public void shareHTMLReport(String reportJSON) {
        String appName = "";
        String subject = "";
        String body = "";
        if (reportJSON.contains("body=")) {
            // indexOf gives -1 when "attachment=" is missing, so the index is 10 and the test
            // below skips the attachment part.
            int aindex = reportJSON.indexOf("attachment=") + 11;
            if (aindex > 10) {
                appName = Uri.decode(reportJSON.substring(aindex));
                reportJSON = reportJSON.substring(0, reportJSON.indexOf("&attachment="));
            }
            int bindex = reportJSON.indexOf("body=") + 5;
            body = Uri.decode(reportJSON.substring(bindex));
            reportJSON = reportJSON.substring(0, reportJSON.indexOf("&body="));
            int sindex = reportJSON.indexOf("subject=") + 8;
            reportJSON = reportJSON.substring(sindex);
            subject = Uri.decode(reportJSON);
        }
        appWebViewClient.shareFile(subject, body, appName);
    }

    /**
     * Parses the same query form as shareHTMLReport and passes it to the same share call.
     */
    @JavascriptInterface
    public void openMail(String reportJSON) {
        String appName = "";
        String subject = "";
        String body = "";
        if (reportJSON.contains("body=")) {
            int aindex = reportJSON.indexOf("attachment=") + 11;
            if (aindex > 10) {
                appName = Uri.decode(reportJSON.substring(aindex));
                reportJSON = reportJSON.substring(0, reportJSON.indexOf("&attachment="));
            }
            int bindex = reportJSON.indexOf("body=") + 5;
            body = Uri.decode(reportJSON.substring(bindex));
            reportJSON = reportJSON.substring(0, reportJSON.indexOf("&body="));
            int sindex = reportJSON.indexOf("subject=") + 8;
            reportJSON = reportJSON.substring(sindex);
            subject = Uri.decode(reportJSON);
        }
        appWebViewClient.shareFile(subject, body, appName);
    }

    /**
     * The report arrives as a string of byte-valued characters, and windows-1252 encoding turns it
     * back into bytes for the PDF file.
     */
    @JavascriptInterface
    public void sharePDFReport(String fName, String msg, String reportBinString) throws UnsupportedEncodingException {
        byte[] data = reportBinString.getBytes("windows-1252");
        appWebViewClient.shareFilePdfBytes(fName, msg, data);
    }

    @JavascriptInterface
    public void shareCSVReport(String fName, String reportString) throws UnsupportedEncodingException {
        appWebViewClient.shareCSVFile(fName, reportString);
    }

    /**
     * Lets the activity show above the lock screen and dismiss the keyguard; screenWakeUpOff
     * clears the same two flags.
     */
    public void screenWakeUpOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    public void screenWakeUpOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Acquires only when not already held, since the flag tracks it; releasing an unheld lock
     * throws.
     */
    public void makeScreenOn() {
        if (IS_SCREEN_OFF == true) {
            IS_SCREEN_OFF = false;
            wakeLock.acquire();
        }
    }

    /**
     * True only when an active network exists and reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void makeScreenOffFlags() {
        if (IS_SCREEN_OFF == false) {
            wakeLock.release();
            IS_SCREEN_OFF = true;
        }
    }

    /**
     * Empty, so the back key does not close the activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Finishes every activity in the task and ends the process.
     */
    public void closeApp() {
        finishAffinity();
        System.exit(0);
    }

    public String getFileType() {
        return this.fileType;
    }

    public String getReceiveFilepath() {
        return this.receiveFilepath;
    }

    public void setReceiveFilepath(String path) {
        this.receiveFilepath = path;
    }

    /**
     * Schedules the daily reminder alarms for the given times until the given date.
     *
     * @param untilDate last day of the reminders
     * @param allTime   reminder times as "hh:mm"
     */
    protected void appNotificationManager(Date untilDate, String[] allTime) {
        // Schedules reminders from today up to untilDate, replacing earlier ones. A past untilDate
        // only cancels them, and disabled notifications leave the old alarms untouched. The
        // caller's untilDate is changed to 23:59.
        Date curDate = new Date();
        if (curDate.compareTo(untilDate) > 0) {
            appNotificationEnd();
        } else {
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (!enabled) {
                return;
            }
            // Earlier alarms are cancelled first, because request codes restart at 1.
            appNotificationEnd();

            // Today at 23:00 against the end day at 23:59, so two days apart gives 2 days and 59
            // minutes, which rounds down to 2 days and three loop days.
            Date todayDate = new Date();
            todayDate.setHours(23);
            todayDate.setMinutes(0);
            untilDate.setHours(23);
            untilDate.setMinutes(59);


            long diff = untilDate.getTime() - todayDate.getTime();
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            int pendingCount = 0;


            final long ONE_HOUR = 60 * 60 * 1000L;
            // Only times more than an hour from now are scheduled, so a reminder due soon today is
            // skipped.
            long osU = System.currentTimeMillis() + ONE_HOUR;
            Intent dailyIntent = new Intent(this, NotificationReceiver.class);
            // Every "hh:mm" time is set on today's date with seconds at 1, then moved i days
            // ahead; "07:30" with i = 2 gives 07:30:01 two days from today. A time without a colon
            // throws.
            for (int i = 0; i < days + 1; i++) {
                for (int d = 0; d < allTime.length; d++) {
                    String jStr = allTime[d];
                    String hh = jStr.substring(0, jStr.indexOf(":"));
                    String mm = jStr.substring(jStr.indexOf(":") + 1);

                    Calendar cal = Calendar.getInstance();
                    todayDate.setHours(Integer.parseInt(hh));
                    todayDate.setMinutes(Integer.parseInt(mm));
                    todayDate.setSeconds(1);
                    cal.setTime(todayDate);
                    long eachTimeInMili = cal.getTimeInMillis() + 24 * 60 * 60 * 1000L * i;
                    if (eachTimeInMili > osU) {
                        if (alarmManager != null) {
                            cal.setTimeInMillis(eachTimeInMili);
                            pendingCount++;
                            // Each alarm gets the next request code, starting at 1, so the
                            // PendingIntents stay distinct; appNotificationEnd rebuilds codes 1 to
                            // the saved count to cancel them.
                            PendingIntent dailyPendingIntent = PendingIntent.getBroadcast(this, pendingCount, dailyIntent, PendingIntent.FLAG_IMMUTABLE);
                            try {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, eachTimeInMili, dailyPendingIntent);
                            } catch (SecurityException se) {
                                Log.e("Exception", "Error:" + se.getLocalizedMessage());
                            }
                        }
                    }
                }
            }

            // The number of alarms is saved so they can be cancelled after the app restarts.
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "iuflow-reminder", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pendingIntentCount", "" + pendingCount);
            editor.commit();
        }
    }

    /**
     * Saved in the activity's own preferences, where readNotificationDetail reads them to rebuild
     * the alarms.
     */
    protected void saveNotificationDetail(String untilDateStr, String selectedTypeStr) {

        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("untilDateStr", untilDateStr);
        editor.putString("timeValueStr", selectedTypeStr);
        editor.commit();
    }

    /**
     * untilDateStr must hold epoch milliseconds and timeValueStr comma-separated "hh:mm" times;
     * bad values are caught and logged.
     */
    protected void readNotificationDetail() {
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        String untilDateStr = sharedPref.getString("untilDateStr", "");
        String selectedTypeStr = sharedPref.getString("timeValueStr", "");
        try {
            if (!untilDateStr.equalsIgnoreCase("") && !selectedTypeStr.equalsIgnoreCase("")) {
                String[] allTime = selectedTypeStr.split(",");
                appNotificationManager(new Date(new Long(untilDateStr)), allTime);
            }
        } catch (Exception ex) {
            Log.e("ReadNotificationDetail", ex.getMessage());
        }

    }

    /**
     * Stored in the activity's preferences under fixed keys; readUsernamePassword hands them to
     * the web client.
     */
    protected void saveUsernamePassword(String username, String password) {
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.commit();
    }

    protected String readUserName() {
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString("username", "");
    }

    protected void readUsernamePassword() {
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");
        appWebViewClient.processUsernameNPassword(username, password);
    }

    /**
     * Cancels alarms for request codes 1 up to the saved count, then removes every notification
     * the app shows.
     */
    protected void appNotificationEnd() {
        if (alarmManager != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("iuflow-reminder", Context.MODE_PRIVATE);
            int pendingCount = Integer.parseInt(sharedPref.getString("pendingIntentCount", "0"));
            for (int i = 1; i <= pendingCount; i++) {
                Intent dailyIntent1 = new Intent(this, NotificationReceiver.class);
                PendingIntent dailyPendingIntent1 = PendingIntent.getBroadcast(this, i, dailyIntent1, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(dailyPendingIntent1);
            }
        }
        NotificationManager nMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The receiver may not be registered, so the exception is ignored; the service is unbound only
     * if it was bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (broadcast != null)
                unregisterReceiver(broadcast);
        } catch (Exception e) {
            // not registered.
        }
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * DFU progress is relayed only while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    /**
     * Re-registers the DFU listener and, if needed, the receiver, clears the reminder
     * notification, reports the notification permission to the page and re-installs the BLE
     * callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            if (!isBroadCastRegister) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(broadcast, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(broadcast, makeGattUpdateIntentFilter());
                }
                isBroadCastRegister = true;
            }
            //Clear Notification
            NotificationManager manager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NotificationReceiver.NOTIFICATION_ID);

            //Notification Permission Enable
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (enabled) {
                appWebViewClient.setNotificationPermission(true);
            } else {
                appWebViewClient.setNotificationPermission(false);
            }
            //BLE call back
            if (mBluetoothLeService != null)
                mBluetoothLeService.setCallback(mCallback);

        } catch (Exception ex) {
            Log.e("onResume", ex.getMessage());
        }
    }
}
