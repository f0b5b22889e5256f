package com.norvabex.android.iuflow.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * STAND-IN for the iUFlow measuring device (not the real firmware): a Bluetooth LE peripheral under
 * Robolectric's shadows that offers the device's GATT services and answers the app's request frames
 * from its own memory of sessions, logs and settings. Its framing, CRC and memory map follow the
 * protocol notes (shared/PROTOCOL.md and IUFlowConnectUtils' header), written here on their own.
 */
public class DeviceStandIn {
    public static final String NAME = "iUFlow";
    public static final String ADDRESS = "C4:64:E3:0A:12:7F";
    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID SYSTEM_SERVICE = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
    static final UUID SYSTEM_COMMAND = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");
    static final UUID MAC_ID = UUID.fromString("f3642401-00b0-4240-ba50-05ca45bf8abc");
    static final UUID TIME_SERVICE = UUID.fromString("05ac1400-2957-b085-254d-8c834993f26f");
    static final UUID TIME_WRITE = UUID.fromString("05ac1401-2957-b085-254d-8c834993f26f");
    static final UUID SLEEP_SERVICE = UUID.fromString("931f1400-ddd7-94b6-9345-1c79029b5dc0");
    static final UUID SLEEP_WRITE = UUID.fromString("931f1401-ddd7-94b6-9345-1c79029b5dc0");
    static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int FRAME_END = 0x7E, FRAME_ESCAPE = 0x7D, ESCAPE_XOR = 0x20;
    static final int READ = 1, WRITE = 2, DELETE_SESSION = 3, DELETE_ALL_SESSIONS = 4, CLEAR_LOGS = 5;
    static final int VERSION = 0x10, MAC = 0x20, CONTROL = 0x30, SETTINGS = 0x100;
    static final int SESSION_DESCRIPTORS = 0x10000, STATUS_LOG = 0x20000, RANDOM_LOG = 0x30000, LOG_ENTRIES = 0x10;
    static final int SAMPLES = 0x10000000, SAMPLES_PER_SESSION = 0x100000;
    static final long ANSWER_DELAY_MS = 20;
    /** The sensor: a V-notch weir whose level gives Vout1; flow = 20 * (Vout1 - 0.5 V)^2.5, idle at 0.45 V. */
    static final double SENSOR_ZERO_VOLT = 0.5, SENSOR_FLOW_CONSTANT = 20.0, SENSOR_EXPONENT = 2.5, SENSOR_IDLE_VOLT = 0.45;

    /** A recorded session: type 3 (2-byte mV samples) or 4 (4-byte µV samples). */
    public static class Session {
        public final int id, type;
        public final long time;
        public boolean complete;
        public final double[] volts;

        Session(int id, int type, long time, boolean complete, double[] volts) {
            this.id = id;
            this.type = type;
            this.time = time;
            this.complete = complete;
            this.volts = volts;
        }
    }

    public final List<Session> sessions = new ArrayList<>();
    public final List<int[]> statusLog = new ArrayList<>();
    public final List<int[]> randomLog = new ArrayList<>();
    /** Settings in the order of their slots: signal capturing timing, start/stop threshold, start/stop delay, ignore reed switch, liquid threshold. */
    public final int[] settings = {600, 40, 20, 15, 30, 0, 120};
    static final int[] SETTING_LENGTHS = {3, 2, 2, 3, 3, 1, 2};
    public int batteryMillivolt = 3700, firmwareMajor = 2, firmwareMinor = 14;
    public boolean deepSleepRequested = false;
    public long phoneTime = 0;
    private final long startedAtMs = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
    private int nextSessionId = 1;
    private boolean on = true;
    private final Consumer<String> console;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final ShadowBluetoothLeScanner scanner;
    private final ScanResult advertisement;

    public DeviceStandIn(BluetoothAdapter adapter, Consumer<String> console) {
        this.console = console;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The advertisement carries no scan record, so getScanRecord() gives null, and it has a
        // fixed RSSI of -60 and the timestamp of construction; an Android scan result carries the
        // advertising data, a measured signal strength and the time of each sighting.
        advertisement = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        setOn(true);
    }

    /** Switched off, the device neither advertises nor answers. */
    public void setOn(boolean on) {
        // Switching off only removes the advertisement and makes later writes and connection
        // attempts go unanswered: a GATT connection already open stays connected and the app gets
        // no disconnection callback, whereas Android reports the link lost when a connected device
        // powers off.
        this.on = on;
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        if (on) {
            results.add(advertisement);
        } else {
            results.remove(advertisement);
        }
    }

    public long runningSeconds() {
        return (System.currentTimeMillis() - startedAtMs) / 1000;
    }

    /** Records a session from its flow, one value in ml/s every 0.1 s, ending a minute before now. */
    public Session addSession(int type, boolean complete, double[] flow) {
        double[] volts = new double[flow.length];
        for (int i = 0; i < flow.length; i++) {
            volts[i] = flow[i] > 0 ? SENSOR_ZERO_VOLT + Math.pow(flow[i] / SENSOR_FLOW_CONSTANT, 1 / SENSOR_EXPONENT) : SENSOR_IDLE_VOLT;
        }
        Session session = new Session(nextSessionId++, type, runningSeconds() - 60 - flow.length / 10, complete, volts);
        sessions.add(session);
        return session;
    }

    /** A bell-shaped voiding of the given volume (ml) and peak flow (ml/s), with a second of no flow on each side. */
    public static double[] flowProfile(double volumeMl, double peakFlow) {
        int samples = (int) Math.round(Math.PI * volumeMl / (2 * peakFlow) * 10);
        double[] flow = new double[samples + 20];
        for (int i = 0; i < samples; i++) {
            flow[i + 10] = peakFlow * Math.sin(Math.PI * (i + 0.5) / samples);
        }
        return flow;
    }

    public void addLogs(int statusEntries, int randomEntries) {
        long now = runningSeconds();
        for (int i = 0; i < statusEntries; i++) {
            statusLog.add(new int[]{(int) (now - 3600L * (statusEntries - i)), batteryMillivolt});
        }
        for (int i = 0; i < randomEntries; i++) {
            randomLog.add(new int[]{(int) (now - 1800L * (randomEntries - i)), batteryMillivolt, 10 + i % 4, i, 2 * i});
        }
    }

    // GATT

    private void onConnect(BluetoothGatt gatt) {
        // Switched off, the connection attempt is simply dropped and the app gets no
        // onConnectionStateChange at all, whereas Android ends a direct connection attempt to an
        // absent device with a disconnected-state callback after a timeout.
        if (!on) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UART_RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        BluetoothGattService system = new BluetoothGattService(SYSTEM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        system.addCharacteristic(new BluetoothGattCharacteristic(SYSTEM_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic macId = new BluetoothGattCharacteristic(MAC_ID, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        macId.setValue(macBytes());
        system.addCharacteristic(macId);
        BluetoothGattService time = new BluetoothGattService(TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        time.addCharacteristic(new BluetoothGattCharacteristic(TIME_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattService sleep = new BluetoothGattService(SLEEP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sleep.addCharacteristic(new BluetoothGattCharacteristic(SLEEP_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        for (BluetoothGattService service : new BluetoothGattService[]{uart, system, time, sleep}) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(tx);
        shadowGatt.allowCharacteristicNotification(macId);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                onWrite(g, ch, ch.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(g, ch);
            }
        });
        handler.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    private byte[] macBytes() {
        byte[] mac = new byte[6];
        String[] parts = ADDRESS.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    private void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (!on || value == null) {
            return;
        }
        UUID uuid = ch.getUuid();
        if (uuid.equals(TIME_WRITE)) {
            phoneTime = ByteBuffer.wrap(value).getInt() & 0xFFFFFFFFL;
        } else if (uuid.equals(SLEEP_WRITE) && value[0] == 1) {
            deepSleepRequested = true;
            console.accept("device: deep sleep requested");
        } else if (uuid.equals(SYSTEM_COMMAND) && value[0] == 15) {
            sessions.clear();
            statusLog.clear();
            randomLog.clear();
            console.accept("device: factory reset");
        } else if (uuid.equals(SYSTEM_COMMAND) && value[0] == 3) {
            addSession(3, true, flowProfile(150, 12));
            console.accept("device: dummy record added");
        } else if (uuid.equals(UART_RX)) {
            byte[] answer = answer(deStuff(value));
            if (answer != null) {
                BluetoothGattCharacteristic tx = gatt.getService(UART_SERVICE).getCharacteristic(UART_TX);
                // Answers reach the app's onCharacteristicChanged after a fixed 20 ms whether or
                // not it has enabled notifications on TX, whereas Android forwards notifications
                // only for characteristics registered with setCharacteristicNotification, and a
                // peripheral sends them only after its CCC descriptor is written.
                handler.postDelayed(() -> {
                    tx.setValue(answer);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, answer);
                }, ANSWER_DELAY_MS);
            }
        }
    }

    // Frames

    static byte[] crc(byte[] body, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(body, 0, length);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc32.getValue()).array();
    }

    static byte[] deStuff(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            int b = frame[i] & 0xFF;
            if (b == FRAME_ESCAPE && i + 1 < frame.length) {
                out.write(frame[++i] ^ ESCAPE_XOR);
            } else if (b != FRAME_END) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    static byte[] stuffedFrame(int serviceId, byte[] data) {
        byte[] body = new byte[2 + data.length + 4];
        body[0] = (byte) serviceId;
        System.arraycopy(data, 0, body, 2, data.length);
        System.arraycopy(crc(body, 2 + data.length), 0, body, 2 + data.length, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME_END);
        for (byte b : body) {
            if ((b & 0xFF) == FRAME_END || (b & 0xFF) == FRAME_ESCAPE) {
                out.write(FRAME_ESCAPE);
                out.write(b ^ ESCAPE_XOR);
            } else {
                out.write(b);
            }
        }
        out.write(FRAME_END);
        return out.toByteArray();
    }

    /** The answer frame to a request body (with its CRC), or null for a broken request. */
    byte[] answer(byte[] request) {
        if (request.length < 5 || !Arrays.equals(crc(request, request.length - 4), Arrays.copyOfRange(request, request.length - 4, request.length))) {
            console.accept("device: request with a bad CRC ignored");
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(request);
        int serviceId = in.get();
        if (serviceId == READ || serviceId == WRITE) {
            int address = in.getInt();
            int length = in.getShort() & 0xFFFF;
            if (serviceId == READ) {
                return stuffedFrame(serviceId, read(address, length));
            }
            int slot = (address - SETTINGS) / 4;
            settings[slot] = (int) littleEndian(Arrays.copyOfRange(request, 7, 7 + length));
        } else if (serviceId == DELETE_SESSION) {
            int id = ByteBuffer.wrap(request, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            sessions.removeIf(s -> s.id == id);
        } else if (serviceId == DELETE_ALL_SESSIONS) {
            sessions.clear();
        } else if (serviceId == CLEAR_LOGS) {
            statusLog.clear();
            randomLog.clear();
        }
        return stuffedFrame(serviceId, new byte[0]);
    }

    static long littleEndian(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** The device's memory: what it holds at address, length bytes long (erased memory reads 0xFF). */
    byte[] read(int address, int length) {
        ByteBuffer memory = ByteBuffer.allocate(Math.max(length, 64)).order(ByteOrder.LITTLE_ENDIAN);
        if (address == VERSION) {
            memory.putShort((short) firmwareMajor).putShort((short) firmwareMinor);
        } else if (address == MAC) {
            memory.put(macBytes());
        } else if (address == CONTROL) {
            memory.putInt((int) runningSeconds()).putShort((short) batteryMillivolt).putShort((short) sessions.size())
                    .putShort((short) firmwareMajor).putShort((short) firmwareMinor);
        } else if (address >= SETTINGS && address < SETTINGS + 4 * settings.length) {
            int slot = (address - SETTINGS) / 4;
            for (int i = 0; i < SETTING_LENGTHS[slot]; i++) {
                memory.put((byte) (settings[slot] >> (8 * i)));
            }
        } else if (address == STATUS_LOG || address == RANDOM_LOG) {
            memory.putInt(address == STATUS_LOG ? statusLog.size() : randomLog.size());
        } else if (address >= SAMPLES) {
            return samples(address, length);
        } else {
            return entries(address, length);
        }
        return Arrays.copyOf(memory.array(), length);
    }

    private byte[] entries(int address, int length) {
        ByteBuffer memory = ByteBuffer.allocate(length + 64).order(ByteOrder.LITTLE_ENDIAN);
        int entrySize, first;
        List<int[]> entries;
        if (address >= SESSION_DESCRIPTORS && address < STATUS_LOG) {
            entrySize = 32;
            first = address - SESSION_DESCRIPTORS;
            entries = null;
        } else {
            boolean status = address < RANDOM_LOG;
            entrySize = status ? 12 : 24;
            first = address - (status ? STATUS_LOG : RANDOM_LOG) - LOG_ENTRIES;
            entries = status ? statusLog : randomLog;
        }
        int skip = first % entrySize;
        for (int index = first / entrySize; memory.position() < length + skip; index++) {
            int start = memory.position();
            if (entries == null && index < sessions.size()) {
                Session s = sessions.get(index);
                memory.putInt(s.id).putInt((int) s.time).put((byte) s.type).put((byte) (s.complete ? 1 : 0)).putInt(s.volts.length)
                        .order(ByteOrder.BIG_ENDIAN).putInt(SAMPLES + index * SAMPLES_PER_SESSION).order(ByteOrder.LITTLE_ENDIAN);
            } else if (entries != null && index < entries.size()) {
                memory.putInt(0);
                for (int field : entries.get(index)) {
                    memory.putInt(field);
                }
            } else {
                while (memory.position() < start + entrySize) {
                    memory.put((byte) 0xFF);
                }
            }
            memory.position(start + entrySize);
        }
        return Arrays.copyOfRange(memory.array(), skip, skip + length);
    }

    private byte[] samples(int address, int length) {
        int index = (address - SAMPLES) / SAMPLES_PER_SESSION;
        Session session = sessions.get(index);
        int bytesPerSample = session.type == 4 ? 4 : 2;
        ByteBuffer data = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        int first = (address - SAMPLES - index * SAMPLES_PER_SESSION) / bytesPerSample;
        for (int i = first; data.remaining() >= bytesPerSample; i++) {
            double volt = i < session.volts.length ? session.volts[i] : 0;
            if (bytesPerSample == 4) {
                data.putInt((int) Math.round(volt * 1000000));
            } else {
                data.putShort((short) Math.round(volt * 1000));
            }
        }
        return data.array();
    }
}
