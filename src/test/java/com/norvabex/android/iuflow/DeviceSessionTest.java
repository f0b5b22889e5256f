/*
 * Robolectric tests of the "Go" flow against host.device: Bluetooth and location state,
 * connecting, reading session descriptors into the activity's eventList, and turning a session's
 * samples into the flow result the page shows. go grants permissions and taps Go; after that each
 * test sends page commands and checks the page calls through calls, which leaves out the Bluetooth
 * log and the five-minute disconnect calls. assertCalls checks an ordered subsequence,
 * assertEvents compares eventList with the device's sessions, and assertResult checks the summary
 * row of showFlowResult against the flow profile a session was built from.
 */
package com.norvabex.android.iuflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.norvabex.android.iuflow.stubs.DeviceStandIn;
import com.norvabex.android.iuflow.stubs.Host;
import com.norvabex.android.iuflow.stubs.PageRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class DeviceSessionTest {

    /** The page's calls without the Bluetooth log. */
    private static List<String> calls(Host host) {
        List<String> calls = new ArrayList<>();
        for (String call : host.pageCalls()) {
            if (!call.startsWith("addBleLog") && !call.startsWith("dissconnectAfterFiveMin")) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static String last(Host host) {
        List<String> calls = calls(host);
        return calls.get(calls.size() - 1);
    }

    /** The page got these calls in this order, others between them. */
    private static void assertCalls(Host host, String... expected) {
        List<String> calls = calls(host);
        int at = 0;
        for (String call : expected) {
            // Searches only after the previous match, so each expected call must come later than
            // the one before; indexOf takes the first match, leaving later copies for later
            // expectations.
            int found = calls.subList(at, calls.size()).indexOf(call);
            assertTrue(call + " after " + calls.subList(0, at), found >= 0);
            // at moves just past the match: a call found at 2 in a sublist starting at 4 puts at
            // at 7.
            at += found + 1;
        }
    }

    /** Permissions granted, "Go" tapped. */
    private static Host go(Host host) {
        host.page("requestPermission");
        host.permissions(true);
        host.page("checkAndProcessGO?false");
        host.idle(12);
        return host;
    }

    /** eventList describes the device's sessions. */
    private static void assertEvents(Host host) {
        // Sessions and events match index by index, in the device's order.
        assertEquals(host.device.sessions.size(), host.activity.eventList.size());
        for (int i = 0; i < host.device.sessions.size(); i++) {
            DeviceStandIn.Session session = host.device.sessions.get(i);
            PeeEvent event = host.activity.eventList.get(i);
            assertEquals(session.id, event.getId());
            assertEquals(session.type, event.getType());
            assertEquals(session.volts.length, event.getRecordCount());
            // A session's time counts device-running seconds, so its start is now minus the
            // seconds since then; 2000 ms allows for the time the test itself takes.
            long started = System.currentTimeMillis() - (host.device.runningSeconds() - session.time) * 1000;
            assertEquals(started, event.getLocalTime().getTime(), 2000);
        }
    }

    /** The result on the page fits session j's flow profile (volume ml, peak ml/s, a second of no flow on each side). */
    private static void assertResult(Host host, int j, double volume, double peak) {
        String call = last(host);
        PeeEvent event = host.activity.eventList.get(j);
        assertTrue(call, call.startsWith("showFlowResult('Qmax,avg flow,urine time,flow time,tQmax,Volume\\t\\n\\r")
                && call.endsWith("'," + event.getLocalTime().getTime() + ")"));
        // The page call carries backslash-t, backslash-n and backslash-r as text, so the regex
        // matches those six characters, not real tabs or newlines.
        String[] rows = call.split("\\\\t\\\\n\\\\r");
        String[] summary = rows[1].split(",");
        // Ten samples a second, less the second of no flow on each side: 288 samples give 28.8 − 2
        // = 26.8 s of flow.
        double seconds = event.getRecordCount() / 10.0 - 2;
        // Peak, average flow and volume are allowed 3 %, the three times half a second; time to
        // peak is expected at the middle of the flow.
        assertEquals(peak, Double.parseDouble(summary[0]), peak * 0.03);
        assertEquals(volume / seconds, Double.parseDouble(summary[1]), volume / seconds * 0.03);
        assertEquals(seconds, Double.parseDouble(summary[2]), 0.5);
        assertEquals(seconds, Double.parseDouble(summary[3]), 0.5);
        assertEquals(seconds / 2, Double.parseDouble(summary[4]), 0.5);
        assertEquals(volume, Double.parseDouble(summary[5]), volume * 0.03);
        // All rows but three are sample rows, one per record.
        assertEquals(event.getRecordCount(), rows.length - 3);
    }

    @Test
    public void bluetoothStateReachesThePage() {
        Host host = new Host(line -> { });
        host.page("requestPermission");
        host.permissions(true);
        // With Bluetooth off the check answers iuflowBlueToothOff; turning it on with location off
        // reports blueToothOn and then a message asking for location.
        host.bluetooth(false);
        host.page("checkAndInitBle");
        assertEquals("iuflowBlueToothOff()", last(host));
        host.location(false);
        host.bluetooth(true);
        host.idle(3);
        assertCalls(host, "iuflowBlueToothOff()", "blueToothOn()");
        assertTrue(host.shown.get(host.shown.size() - 1).contains("require location service"));
        host.location(true);
        // With both on, the check starts BluetoothLeService and begins searching.
        host.page("checkAndInitBle");
        assertTrue(host.shown.contains("service: null .bluetooth.BluetoothLeService"));
        assertEquals("bleMsgChange('Searching device..', false)", last(host));
        // Turning Bluetooth off later tells the page at once, with no command from it.
        host.bluetooth(false);
        assertEquals("iuflowBlueToothOff()", last(host));
    }

    @Test
    public void goReadsTheDeviceAndListsItsSessions() {
        Host host = new Host(line -> { });
        DeviceStandIn device = host.device;
        // Seven firmware settings, which setFirmwareValues sends to the page in this order.
        System.arraycopy(new int[]{450, 35, 18, 12, 25, 1, 100}, 0, device.settings, 0, 7);
        // 3512 mV reaches the page as '3.512' volts.
        device.batteryMillivolt = 3512;
        device.firmwareMajor = 3;
        device.firmwareMinor = 7;
        device.addSession(3, true, DeviceStandIn.flowProfile(300, 20));
        device.addSession(4, true, new double[40]);
        // The third session is incomplete, yet it is still counted among the three ready to sync.
        device.addSession(3, false, new double[12]);
        go(host);
        assertCalls(host, "setDeviceAddress('C4:64:E3:0A:12:7F')", "setFirmwareValues(450,35,18,12,25,1,100)",
                "setBatteryVoltage('3.512')", "setFirmwareVersion('ver: 0.0.3.7','775')", "updateSessionCount(3)",
                "bleMsgChange('3 sessions ready to be synced', true)");
        assertEvents(host);
        // 12 sessions come in pages of 5: descriptors 0-4, 5-9, 10-11
        for (int i = 0; i < 9; i++) {
            // Nine more sessions alternating types 3 and 4, with 1 to 9 samples each.
            device.addSession(3 + i % 2, true, new double[i + 1]);
        }
        host.page("getControlStatus?false");
        host.idle(3);
        assertCalls(host, "bleMsgChange('12 sessions ready to be synced', true)");
        assertEvents(host);
        String sent = host.pageCalls().toString();
        // Each pair is the first session index and the count of one page; the request address
        // moves 32 bytes per descriptor, so the third page starts 320 bytes past
        // sessionDescAddress.
        for (int[] page : new int[][]{{0, 5}, {5, 5}, {10, 2}}) {
            assertTrue(sent.contains("','" + IUFlowConnectUtils.bytesToHex(IUFlowConnectUtils.makeFirmwareReadRequest(
                    IUFlowConnectUtils.incrementAddressByX(IUFlowConnectUtils.sessionDescAddress, 32 * page[0]),
                    IUFlowConnectUtils.getSessionDescriptionSeq(page[1]))) + "')"));
        }
        host.page("disconnectBleDevice");
        // Disconnecting answers iuflowNotConnected(false).
        assertEquals("iuflowNotConnected(false)", last(host));
    }

    @Test
    public void goTellsWhenNoDeviceOrNoSession() {
        Host host = new Host(line -> { });
        // With the device off, Go sees only the other device and reports that none was found.
        host.device.setOn(false);
        // another device nearby, its name in the page's Bluetooth log as one script string
        BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Quotes and % in the name check how the log escapes it: \" inside a double-quoted script
        // string and % as %25.
        shadowOf(phone).setName("Bob's \"phone\" 100%");
        Set<ScanResult> nearby = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        // getField reaches the shadow scanner's result set, so the nearby device shows up in the
        // scan.
        nearby.add(new ScanResult(phone, null, -70, 0));
        go(host);
        assertTrue(host.pageCalls().stream().anyMatch(call -> call.startsWith("addBleLog('connect','")
                && call.endsWith("',\"Bob's \\\"phone\\\" 100%25\")")));
        assertCalls(host, "bleMsgChange('Device not found.', false)");
        assertFalse(calls(host).contains("bleMsgChange('Connected', false)"));
        // Once the device is on, a second Go connects and, with no sessions, reports everything
        // synced.
        host.device.setOn(true);
        host.page("checkAndProcessGO?false");
        host.idle(12);
        assertCalls(host, "bleMsgChange('Connected', false)", "bleMsgChange('All is synced!', true)");
    }

    @Test
    public void aSessionsResultReachesThePage() {
        Host host = new Host(line -> { });
        host.device.addSession(3, true, DeviceStandIn.flowProfile(400, 25));
        go(host);
        // With one complete session, Go with true moves the page to the stop screen and then shows
        // that session's result.
        host.page("checkAndProcessGO?true");
        host.idle(4);
        assertCalls(host, "gotoStopScreenForDevC()");
        assertResult(host, 0, 400, 25);
    }

    @Test
    public void severalSessionsLetThePagePickOne() {
        Host host = new Host(line -> { });
        host.device.addSession(3, true, DeviceStandIn.flowProfile(100, 10));
        // 288 samples: 9 full reads of 32 and one of none
        host.device.addSession(4, true, DeviceStandIn.flowProfile(426.5, 25));
        go(host);
        // Two sessions make the page choose: it gets updateBLEMultipleEvents with the count and no
        // result until getSessionData names one.
        host.page("getControlStatus?true");
        host.idle(4);
        assertCalls(host, "updateBLEMultipleEvents(true,2)");
        assertFalse(last(host).startsWith("showFlowResult"));
        host.page("getSessionData?1");
        host.idle(3);
        assertResult(host, 1, 426.5, 25);
    }

    @Test
    public void measuringScreenTellsRecordingEmptyAndTooShort() {
        Host host = new Host(line -> { });
        // An incomplete session sends the page to the measuring-in-progress state after the stop
        // screen.
        host.device.addSession(3, false, DeviceStandIn.flowProfile(100, 10));
        go(host);
        host.page("getControlStatus?true");
        host.idle(4);
        assertCalls(host, "gotoStopScreenForDevC()", "bleMeasuringInProgress()");
        host.device.sessions.clear();
        // A session of a single sample yields an all-zero summary row.
        host.device.addSession(3, true, new double[1]);
        host.page("getControlStatus?true");
        host.idle(4);
        assertTrue(last(host).startsWith("showFlowResult('Qmax,avg flow,urine time,flow time,tQmax,Volume\\t\\n\\r0,0,0,0,0,0\\t\\n"));
        host.device.sessions.clear();
        // With no session at all the page gets noBleRecordAvailable.
        host.page("getControlStatus?true");
        host.idle(4);
        assertEquals("noBleRecordAvailable()", last(host));
    }

    @Test
    public void flowResultRules() {
        Host host = new Host(line -> { });
        // 2 ml/s with a 10 ml/s spike, then 0.55 ml/s, then 0.45 ml/s, each 1 s with 1 s of no flow between
        double[] flow = new double[60];
        for (int i = 0; i < 10; i++) {
            flow[5 + i] = i == 4 ? 10 : 2;
            flow[25 + i] = 0.55;
            flow[45 + i] = 0.45;
        }
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < flow.length; i++) {
            // Each row is time in seconds and a voltage: 0.45 with no flow, else 0.5 +
            // (flow/20)^0.4, so 2 ml/s gives about 0.898.
            csv.append(i / 10.0).append(',').append(flow[i] > 0 ? 0.5 + Math.pow(flow[i] / 20, 0.4) : 0.45).append('\n');
        }
        // Feeds the CSV straight to processDevCAlgo, with no device; the result reaches the page
        // through the host's web view client.
        UroManager uroManager = new UroManager(host.activity);
        uroManager.setAppWebViewClient((AppWebViewClient) host.client());
        uroManager.processDevCAlgo(csv.toString());
        host.idle(0);
        String[] rows = last(host).split("\\\\t\\\\n\\\\r");
        // Qmax from the 5-sample smoothed flow; flowing while it is above 0.5 ml/s: 1.2 s of the first part, 0.6 s of the second
        assertTrue(rows[1], rows[1].startsWith("3.60,2.11,2.9,1.8,"));
        assertTrue(rows[1], rows[1].endsWith(",3.8"));
        // Row 3 + 9 is the sample at 0.9 s, the 10 ml/s spike: its voltage is 0.5 + 0.5^0.4 ≈
        // 1.258, and 3.60 is the 5-sample mean (2 + 2 + 10 + 2 + 2) / 5, the Qmax above.
        assertEquals("0.9,1.80,3.60,1.258", rows[3 + 9]);
        // 60 sample rows plus the three others.
        assertEquals(3 + 60, rows.length);
    }
}
