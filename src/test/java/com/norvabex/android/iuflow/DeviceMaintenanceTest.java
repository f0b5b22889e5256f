/*
 * Robolectric tests of the maintenance commands the page sends to the device: reading and clearing
 * its status and random logs, pending session deletions, firmware variables, reset, dummy
 * sessions, deep sleep, address queries and the firmware update. Most tests start from connected,
 * which grants permissions and taps "Go" against host.device, then send page commands and check
 * both the page calls and the device's state. The static helpers pick out page calls by prefix,
 * the request bytes logged for a step and the sysTime values reported, so a test can compare what
 * the app sent and stored with what the device holds.
 */
package com.norvabex.android.iuflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvabex.android.iuflow.stubs.DeviceStandIn;
import com.norvabex.android.iuflow.stubs.Host;
import com.norvabex.android.iuflow.stubs.PageRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class DeviceMaintenanceTest {

    /**
     * Gives the firmware zip a fresh file that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The user grants the permissions and taps "Go" on a device holding the given number of sessions. */
    private static Host connected(int sessions) {
        Host host = new Host(line -> { });
        for (int i = 0; i < sessions; i++) {
            // Each session is type 3, complete, with the same flow profile.
            host.device.addSession(3, true, DeviceStandIn.flowProfile(150, 12));
        }
        host.page("requestPermission");
        host.permissions(true);
        host.page("checkAndProcessGO?false");
        // Idling lets the connection and sync started by Go run before the caller sends more
        // commands.
        host.idle(12);
        return host;
    }

    /** The page calls from index from on that start with prefix. */
    private static List<String> calls(Host host, int from, String prefix) {
        List<String> found = new ArrayList<>();
        // from lets a test skip the calls made while connecting.
        for (String call : host.pageCalls().subList(from, host.pageCalls().size())) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The body (service id, address, length) of each request sent for the given step, from index from on. */
    private static List<String> requests(Host host, int from, String step) {
        List<String> bodies = new ArrayList<>();
        for (String call : calls(host, from, "addBleLog('send','" + step + "','")) {
            // Skips the opening ,' of the last argument and its first hex byte with the space
            // after it, then keeps 20 characters: seven bytes written as two hex digits and a
            // space each.
            bodies.add(call.substring(call.lastIndexOf(",'") + 5, call.lastIndexOf(",'") + 25));
        }
        return bodies;
    }

    private static List<Integer> sysTimes(String call) {
        List<Integer> times = new ArrayList<>();
        // Collects every sysTime value in the call, negative ones included, in the order they
        // appear.
        for (Matcher m = Pattern.compile("sysTime:(-?\\d+)").matcher(call); m.find(); ) {
            times.add(Integer.parseInt(m.group(1)));
        }
        return times;
    }

    private static List<Integer> times(List<int[]> log) {
        List<Integer> times = new ArrayList<>();
        for (int[] entry : log) {
            // Slot 0 of an entry holds its time, the value the page call reports as sysTime.
            times.add(entry[0]);
        }
        return times;
    }

    @Test
    public void deviceLogsAreReadPageByPageHandedToThePageAndCleared() {
        Host host = connected(0);
        host.device.addLogs(20, 10);
        // Commands 4 and 5 report the sizes of the status and random logs, 20 and 10 here.
        host.page("processLog?4");
        host.idle(1);
        assertTrue(host.shown.contains("toast: Status Count: 20"));
        host.page("processLog?5");
        host.idle(1);
        assertTrue(host.shown.contains("toast: Random Count: 10"));
        // The times are taken before the read, because the read clears both logs.
        List<Integer> status = times(host.device.statusLog), random = times(host.device.randomLog);
        int from = host.pageCalls().size();
        host.page("processLog?1");
        host.idle(3);
        List<String> logs = calls(host, from, "addDeviceLogsInDB(");
        // One page call per log, status first; only the last, the random one, ends with true.
        assertEquals(2, logs.size());
        assertEquals(status, sysTimes(logs.get(0)));
        assertEquals(random, sysTimes(logs.get(1)));
        assertTrue(logs.get(1).endsWith(",true)"));
        // 16 status entries (12 bytes each) and 8 random entries (24 bytes each) a page
        assertEquals(Arrays.asList("01 00 02 00 10 00 C0", "01 00 02 00 D0 00 30"), requests(host, from, "GET_BLE_STATUS_DATA_LOG"));
        assertEquals(Arrays.asList("01 00 03 00 10 00 C0", "01 00 03 00 D0 00 30"), requests(host, from, "GET_BLE_RANDOM_DATA_LOG"));
        assertTrue(host.device.statusLog.isEmpty());
        assertTrue(host.device.randomLog.isEmpty());
    }

    @Test
    public void anErasedEntryOrOver1201EntriesEndTheLogRead() {
        Host host = connected(0);
        host.device.addLogs(20, 10);
        // Marking entry 15, the last of the first page of 16, with time -1 ends the read after
        // that page.
        host.device.statusLog.get(15)[0] = -1;
        int from = host.pageCalls().size();
        host.page("processLog?1");
        host.idle(3);
        assertEquals(1, requests(host, from, "GET_BLE_STATUS_DATA_LOG").size());
        // The log with the erased entry is dropped: nothing goes to the page, yet both logs are
        // still cleared.
        assertTrue(calls(host, from, "addDeviceLogsInDB(").isEmpty());
        assertTrue(host.device.statusLog.isEmpty() && host.device.randomLog.isEmpty());

        // 1202 entries is over the limit of 1201, so no page is requested and the entries stay on
        // the device.
        host.device.addLogs(1202, 0);
        from = host.pageCalls().size();
        host.page("processLog?1");
        host.idle(3);
        assertTrue(requests(host, from, "GET_BLE_STATUS_DATA_LOG").isEmpty());
        assertTrue(calls(host, from, "addDeviceLogsInDB(").isEmpty());
        assertEquals(1202, host.device.statusLog.size());
    }

    @Test
    public void pendingDeletionsRunAfterTheLogRead() {
        Host host = connected(3);
        // getSessionData?1 picks the second session, id 2, and plDeleteSession?true marks it; the
        // deletion runs with the next processLog, leaving ids 1 and 3.
        host.page("getSessionData?1");
        host.idle(3);
        host.page("plDeleteSession?true");
        host.page("processLog?1");
        host.idle(3);
        assertEquals(2, host.device.sessions.size());
        assertEquals(1, host.device.sessions.get(0).id);
        assertEquals(3, host.device.sessions.get(1).id);
        // Deleting all sessions waits the same way for the next log read.
        host.page("plDeleteAllSession?true");
        host.page("processLog?1");
        host.idle(3);
        assertTrue(host.device.sessions.isEmpty());
    }

    @Test
    public void aFirmwareVariableWrittenIsReadBack() {
        Host host = connected(0);
        // The written 37 comes back as the second value of setFirmwareValues, the start threshold;
        // the other six are the device's own values.
        host.page("writeFirmwareVar?startThreshold_WRITE&37");
        host.idle(1);
        assertTrue(host.shown.contains("toast: Start Threshold value updated on device"));
        host.page("readFirmwareVar?startThreshold_Read");
        host.idle(3);
        assertTrue(host.pageCalls().contains("setFirmwareValues(600,37,20,15,30,0,120)"));
    }

    @Test
    public void maintenanceCommandsReachTheDevice() {
        Host host = connected(1);
        host.device.addLogs(3, 2);
        // addDummy adds one session, making two with the one from connected.
        host.page("addDummy");
        host.idle(1);
        assertEquals(2, host.device.sessions.size());
        // deviceReset clears the sessions and both logs.
        host.page("deviceReset");
        host.idle(1);
        assertTrue(host.device.sessions.isEmpty() && host.device.statusLog.isEmpty() && host.device.randomLog.isEmpty());

        // Deep sleep reaches the device only while the user is in a clinic study; otherwise the
        // page gets a debugAlert and the device's flag stays false.
        host.page("setUserClinicStudy?true");
        host.page("doDeepSleep");
        host.idle(1);
        assertTrue(host.device.deepSleepRequested);
        // Cleared so the next check sees only what the call without a clinic study does.
        host.device.deepSleepRequested = false;
        host.page("setUserClinicStudy?false");
        host.page("doDeepSleep");
        host.idle(1);
        assertTrue(host.pageCalls().contains("debugAlert('doDeepSleep called with false  isClinicStudy ', 1800)"));
        assertFalse(host.device.deepSleepRequested);

        host.page("showMacAddressAndroid");
        host.idle(1);
        // Both address queries show the device's address in a toast, one from the Android side and
        // one read from the firmware.
        assertTrue(host.shown.contains("toast: Android: " + DeviceStandIn.ADDRESS));
        host.idle(12);
        host.page("showMacAddressFirmware");
        host.idle(1);
        assertTrue(host.shown.contains("toast: Firmware: " + DeviceStandIn.ADDRESS));
    }

    private File zip() throws Exception {
        // A zip holding only a manifest.json entry, enough for the download to copy and for the
        // test to compare byte for byte.
        File zip = folder.newFile("latest.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{}}".getBytes());
        }
        return zip;
    }

    @Test
    public void firmwareUpdateDownloadsTheZipAndStartsDfuService() throws Exception {
        Host host = connected(0);
        File zip = zip();
        host.startServer(zip.getPath());
        // plDoDFU?true marks the update pending; the next processLog runs it, downloading from the
        // server to firmware.zip in the cache.
        host.page("plDoDFU?true");
        host.page("processLog?1");
        host.idle(4);
        // The download has finished during idle, so the server can stop before the checks.
        host.server.stop();
        assertTrue(host.pageCalls().contains("updateDFUMessage('Downloading')"));
        File local = new File(host.activity.getCacheDir(), "firmware.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(local.toPath()));
        List<String> started = new ArrayList<>();
        for (String line : host.shown) {
            // Lines for a started DFU service, with its extras written out.
            if (line.startsWith("service: ") && line.contains(".dfu.DfuService")) {
                started.add(line);
            }
        }
        assertEquals(1, started.size());
        assertTrue(started.get(0).contains("EXTRA_DEVICE_ADDRESS=" + DeviceStandIn.ADDRESS));
        // The trailing space keeps a longer path with the same prefix from matching.
        assertTrue(started.get(0).contains("EXTRA_FILE_PATH=" + local.getPath() + " "));
    }

    @Test
    public void firmwareUpdateStopsWhenTheDownloadFails() throws Exception {
        Host host = connected(0);
        host.startServer(zip().getPath());
        // With the server already stopped the download fails, the page gets 'Failed' and the DFU
        // service never starts.
        host.server.stop();
        host.page("plDoDFU?true");
        host.page("processLog?1");
        host.idle(4);
        assertTrue(host.pageCalls().contains("updateDFUMessage('Failed')"));
        assertFalse(host.shown.stream().anyMatch(line -> line.contains(".dfu.DfuService")));
    }

    @Test
    public void firmwareUpdateWithoutADeviceFails() throws Exception {
        Host host = new Host(line -> { });
        host.page("requestPermission");
        host.permissions(true);
        host.startServer(zip().getPath());
        // Without a connected device, processDFU ends with 'Failed' and an error dialog.
        host.page("processDFU?version");
        host.server.stop();
        assertTrue(host.pageCalls().contains("updateDFUMessage('Failed')"));
        assertTrue(host.shown.stream().anyMatch(line -> line.startsWith("dialog: Error - error : ")));
    }
}
