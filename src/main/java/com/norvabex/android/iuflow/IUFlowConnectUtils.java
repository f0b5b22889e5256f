/*
 * Builds the request frames sent to the device and reads fields out of de-stuffed responses. Each
 * request builder lays out a body, makeFrame appends the CRC from getCRCBytes, and frameByteStuff
 * escapes and delimits the result. On the way back, frameByteDeStuff removes the escaping,
 * getChecksumTest compares a CRC, and the getters read little-endian numbers at fixed payload
 * offsets. Firmware variables are found by name through FIRMWARE_VARS and FIRMWARE_VAR_LENGTHS,
 * whose order fixes each slot. Session descriptors are cut in SESSION_DESC_SIZE blocks, and their
 * samples become CSV text.
 */
package com.norvabex.android.iuflow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The app's half of the device protocol.
 * A request body is [service id, address (4 bytes, big-endian), length (2 bytes, big-endian)] or a
 * write / delete body, followed by its CRC-32 (4 bytes, little-endian), the whole byte-stuffed between
 * two FRAME_END bytes. A response, de-stuffed, is [service id, status][data][CRC-32 of all before it];
 * numbers in the data are little-endian.
 */
public class IUFlowConnectUtils {

    public static boolean isMeasuringScreen = false;

    public static final byte readRequestServiceId = 0x01;
    public static final byte writeRequestServiceId = 0x02;
    public static final byte sessionDeleteServiceId = 0x03;
    public static final byte allSessionDeleteServiceId = 0x04;
    public static final byte logDeleteServiceId = 0x05;

    /**
     * Inside the carrier, FRAME_END or FRAME_ESCAPE is sent as FRAME_ESCAPE followed by the byte
     * XOR ESCAPE_XOR, so 0x7E goes out as 7D 5E and 0x7D as 7D 5D.
     */
    static final byte FRAME_END = 0x7E;
    static final byte FRAME_ESCAPE = 0x7D;
    static final byte ESCAPE_XOR = 0x20;

    // The device's memory map
    public static final byte[] versionBytesAddress = {0x00, 0x00, 0x00, 0x10};
    public static final byte[] macAddressBytesAddress = {0x00, 0x00, 0x00, 0x20};
    public static final byte[] controlStatusAddress = {0x00, 0x00, 0x00, 0x30};
    public static final byte[] firmwareVarAddress = {0x00, 0x00, 0x01, 0x00};
    public static final byte[] sessionDescAddress = {0x00, 0x01, 0x00, 0x00};
    /**
     * Each log has its counter at its base and its data 0x10 bytes further on.
     */
    public static final byte[] statusEventCounterByteAddress = {0x00, 0x02, 0x00, 0x00};
    public static final byte[] statusEventDataByteAddress = {0x00, 0x02, 0x00, 0x10};
    public static final byte[] randomEventCounterByteAddress = {0x00, 0x03, 0x00, 0x00};
    public static final byte[] randomEventDataByteAddress = {0x00, 0x03, 0x00, 0x10};

    // Control status data: running time (4), battery in mV (2), session count (2), firmware major (2), minor (2)
    public static final int CONTROL_STATUS_LENGTH = 12;
    /**
     * getSessionDescriptionSeq and getASessionDesc both step by this size.
     */
    public static final int SESSION_DESC_SIZE = 32;

    // Firmware variables in the order of their slots (4 bytes a slot from firmwareVarAddress) and their lengths
    public static final String[] FIRMWARE_VARS = {"timingForSignalCapturing", "startThreshold", "stopThreshold",
            "startDelay", "stopDelay", "ignoreReedSwitch", "liquidThreshold"};
    /**
     * Lengths run index for index with FIRMWARE_VARS. Slots are 4 bytes apart whatever the length,
     * so startDelay at index 3 lives at 0x0000010C.
     */
    public static final int[] FIRMWARE_VAR_LENGTHS = {3, 2, 2, 3, 3, 1, 2};

    /**
     * Built once at class load: a 6-byte MAC read and a read of the whole 12-byte control status
     * block.
     */
    public static final byte[] macAddressAddressCmd = makeFirmwareReadRequest(macAddressBytesAddress, new byte[]{0x00, 0x06});
    public static final byte[] controllerControlStatus = makeFirmwareReadRequest(controlStatusAddress, new byte[]{0x00, CONTROL_STATUS_LENGTH});

    // Framing and CRC

    public static byte[] getCRCBytes(byte[] body) {
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        // ByteBuffer writes the CRC's low 32 bits big-endian, and reversing them gives the
        // little-endian order of the frame.
        return reverseByteArray(ByteBuffer.allocate(4).putInt((int) crc32.getValue()).array());
    }

    public static boolean getChecksumTest(byte[] body, byte[] crc) {
        // Recomputes the CRC in the same byte order; a crc array of any length other than 4 never
        // matches.
        return Arrays.equals(getCRCBytes(body), crc);
    }

    public static byte[] frameByteStuff(byte[] carrier) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: carrier {01, 7E} becomes 7E 01 7D 5E 7E.
        out.write(FRAME_END);
        for (byte b : carrier) {
            if (b == FRAME_END || b == FRAME_ESCAPE) {
                out.write(FRAME_ESCAPE);
                // The XOR yields an int, and write keeps only its low 8 bits, so negative bytes
                // come out right.
                out.write(b ^ ESCAPE_XOR);
            } else {
                out.write(b);
            }
        }
        out.write(FRAME_END);
        return out.toByteArray();
    }

    /**
     * Every unescaped FRAME_END is dropped, so frames with or without delimiters decode alike; a
     * lone FRAME_ESCAPE at the end is dropped as well.
     */
    public static byte[] frameByteDeStuff(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean escaped = false;
        for (byte b : frame) {
            if (escaped) {
                out.write(b ^ ESCAPE_XOR);
                escaped = false;
            } else if (b == FRAME_ESCAPE) {
                escaped = true;
            } else if (b != FRAME_END) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    private static byte[] makeFrame(byte[] body) {
        // The carrier is the body followed by its 4 CRC bytes; the CRC covers the body only.
        byte[] carrier = new byte[body.length + 4];
        System.arraycopy(body, 0, carrier, 0, body.length);
        System.arraycopy(getCRCBytes(body), 0, carrier, body.length, 4);
        return frameByteStuff(carrier);
    }

    // Numbers

    public static byte[] reverseByteArray(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    /** Reads 1 to 4 bytes big-endian; 4 bytes read as a signed int. */
    public static int byteArrayToInt(byte[] bytes) {
        // Each byte shifts in from the right, so {0x01, 0x02} gives 258. An empty array gives 0,
        // and with more than 4 bytes the earliest ones shift out.
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static int littleEndianAt(byte[] bytes, int offset, int length) {
        // The slice is reversed, then read big-endian, so bytes 2C 01 give 300. copyOfRange pads a
        // slice that runs past the end with zeros, which land in the high-order bytes; an offset
        // beyond the end throws.
        return byteArrayToInt(reverseByteArray(Arrays.copyOfRange(bytes, offset, offset + length)));
    }

    private static byte[] littleEndianBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Low byte first. Bits beyond length bytes are dropped, so 300 in one byte becomes
            // 0x2C.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] incrementAddressByX(byte[] address, int x) {
        // The address is read as a signed big-endian int and x is added with wrap-around. The
        // array needs at least 4 bytes.
        return ByteBuffer.allocate(4).putInt(ByteBuffer.wrap(address).getInt() + x).array();
    }

    // Requests

    public static byte[] makeFirmwareReadRequest(byte[] address, byte[] length) {
        return makeFrame(new byte[]{readRequestServiceId, address[0], address[1], address[2], address[3], length[0], length[1]});
    }

    public static byte[] getSessionDescriptionSeq(int sessionCount) {
        int length = sessionCount * SESSION_DESC_SIZE;
        // Returns the big-endian read length for sessionCount descriptors, so 3 sessions give 96,
        // which is {0x00, 0x60}. From 2048 sessions on, the length no longer fits 16 bits and is
        // cut.
        return new byte[]{(byte) (length >> 8), (byte) length};
    }

    private static int firmwareVarIndex(String name) {
        // Everything from the first '_' is cut off before the lookup, so startDelay_x gives index
        // 3. A name without '_' makes substring throw. An unknown prefix gives -1, which throws
        // when used to index FIRMWARE_VAR_LENGTHS.
        return Arrays.asList(FIRMWARE_VARS).indexOf(name.substring(0, name.indexOf('_')));
    }

    public static byte[] makeFirmwareVarReadRequest(String name) {
        int index = firmwareVarIndex(name);
        return makeFirmwareReadRequest(incrementAddressByX(firmwareVarAddress, index * 4), new byte[]{0x00, (byte) FIRMWARE_VAR_LENGTHS[index]});
    }

    public static byte[] makeFirmwareWriteRequest(String name, int value) {
        int index = firmwareVarIndex(name);
        int length = FIRMWARE_VAR_LENGTHS[index];
        byte[] address = incrementAddressByX(firmwareVarAddress, index * 4);
        // Layout: service id, 4 address bytes, then a 2-byte length whose high byte body[5] stays
        // 0, then the value.
        byte[] body = new byte[7 + length];
        body[0] = writeRequestServiceId;
        System.arraycopy(address, 0, body, 1, 4);
        body[6] = (byte) length;
        System.arraycopy(littleEndianBytes(value, length), 0, body, 7, length);
        return makeFrame(body);
    }

    public static byte[] makeStatusRandomLogDeleteRequest() {
        return makeFrame(new byte[]{logDeleteServiceId});
    }

    public static byte[] makeSessionDeleteRequest(int sessionId) {
        byte[] body = new byte[5];
        body[0] = sessionDeleteServiceId;
        // The session id goes out little-endian, unlike the big-endian addresses.
        System.arraycopy(littleEndianBytes(sessionId, 4), 0, body, 1, 4);
        return makeFrame(body);
    }

    public static byte[] makeAllSessionDeleteRequest() {
        return makeFrame(new byte[]{allSessionDeleteServiceId});
    }

    // Answers (payload: the de-stuffed response, its data from payload[2])

    public static String macAddressFrombytes(byte[] payload) {
        // Takes the 6 bytes after service id and status as colon-separated hex pairs, in the order
        // received.
        return bytesToHex(Arrays.copyOfRange(payload, 2, 8)).replace(' ', ':');
    }

    public static Date getTimeFromControl(byte[] payload) {
        // 2 header bytes, 12 status bytes and 4 CRC bytes are required, so a payload shorter than
        // 18 bytes gives null. The other control getters do no length check.
        if (payload.length < 2 + CONTROL_STATUS_LENGTH + 4) {
            return null;
        }
        // The running time is in seconds, and subtracting it from now gives the moment the count
        // began; 3600 gives one hour ago.
        return new Date(System.currentTimeMillis() - littleEndianAt(payload, 2, 4) * 1000L);
    }

    public static Float getBatteryVoltageFromControl(byte[] payload) {
        // Millivolts, so 3700 reads as 3.7.
        return littleEndianAt(payload, 6, 2) / 1000f;
    }

    public static int getTotalSessionCount(byte[] payload) {
        return littleEndianAt(payload, 8, 2);
    }

    public static String getVersionFromControl(byte[] payload) {
        // Major is at offset 10 and minor at 12, so 1 and 5 give ver: 0.0.1.5.
        return "ver: 0.0." + littleEndianAt(payload, 10, 2) + "." + littleEndianAt(payload, 12, 2);
    }

    public static int getMinorVersion(byte[] payload) {
        // Major 1 and minor 5 give 261.
        return littleEndianAt(payload, 10, 2) * 256 + littleEndianAt(payload, 12, 2);
    }

    // Session descriptors (32 bytes): id (4), time (4), type (1), status (1), record count (4),
    // sample address (4, big-endian as a read address), 14 bytes reserved

    public static byte[] getASessionDesc(byte[] descriptors, int index) {
        return Arrays.copyOfRange(descriptors, index * SESSION_DESC_SIZE, (index + 1) * SESSION_DESC_SIZE);
    }

    public static int getSessionId(byte[] desc) {
        return littleEndianAt(desc, 0, 4);
    }

    public static long getSessionTime(byte[] desc) {
        // The mask keeps the 4-byte time unsigned, so a value with its top bit set stays positive.
        return littleEndianAt(desc, 4, 4) & 0xFFFFFFFFL;
    }

    public static int getSessionType(byte[] desc) {
        return desc[8];
    }

    public static boolean getSessionStatus(byte[] desc) {
        // Only exactly 1 counts as true.
        return desc[9] == 1;
    }

    public static int getSessionRecordCount(byte[] desc) {
        return littleEndianAt(desc, 10, 4);
    }

    public static byte[] getSessionAddress(byte[] desc) {
        // Left in big-endian order, as read requests take it.
        return Arrays.copyOfRange(desc, 14, 18);
    }

    // Session samples into CSV rows "time (s),Vout1 (V)", a sample every 0.1 s

    /** Type 3: a sample is Vout1 in millivolts, 2 bytes. */
    public static String sessionData2CSVType3(byte[] data) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i + 2 <= data.length; i += 2) {
            // i / 2 is integer division, so sample k sits at k * 0.1 s; bytes F4 01 give the row
            // 0.0,0.500. Locale.US keeps '.' as the decimal mark so the comma stays the only
            // separator. A trailing odd byte is skipped.
            csv.append(String.format(Locale.US, "%.1f,%.3f\n", i / 2 * 0.1, littleEndianAt(data, i, 2) / 1000.0));
        }
        return csv.toString();
    }

    /** Type 4: a sample is Vout1 in microvolts, 4 bytes. */
    public static String sessionData2CSVType4(byte[] data) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i + 4 <= data.length; i += 4) {
            // Each sample is a signed 4-byte value over 1e6, and 1 to 3 leftover bytes are
            // skipped.
            csv.append(String.format(Locale.US, "%.1f,%.6f\n", i / 4 * 0.1, littleEndianAt(data, i, 4) / 1000000.0));
        }
        return csv.toString();
    }
}
