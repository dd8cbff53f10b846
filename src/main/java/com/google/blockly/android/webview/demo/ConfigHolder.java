/*
 * Holds the frame constants and writes and reads frames. send fills a caller's buffer whose
 * payload is already in place. readLength and parseShort turn two big-endian bytes into a length.
 * handle passes whole received frames to the single listener set through setPacketListener.
 */
package com.google.blockly.android.webview.demo;

/**
 * Frame layout shared with the robot: byte 0 is 100, bytes 1 and 2 hold the whole frame's length
 * (the low 8 bits, then the high 4 in the low nibble), 3 the sender, 4 the receiver, 5 the class,
 * 6 the flags (bit 4 marks a reply), 8 the command and 9-10 the payload length, little-endian.
 * The payload starts at 11, and two check bytes end the frame: the low 16 bits of the sum of all
 * the bytes before them, little-endian.
 */
public class ConfigHolder {
    public interface PacketListener {
        void onPacketReceived(byte[] buffer, int length);
    }

    static final byte START = 100;
    static final byte SENDER = 0x01;
    static final byte RECEIVER = 0x02;
    static final byte FILE_CLASS = 0x03;
    static final byte CONTROL_CLASS = 0x04;
    static final byte START_PYTHON = 0x02;
    static final byte STOP_PYTHON = 0x03;
    static final byte PYTHON_CODE = 0x30;
    static final byte FILE_DATA = 0x31;
    static final byte FILE_OVER = 0x32;

    /**
     * Only one listener is kept; a later call replaces it, and null turns delivery off.
     */
    private PacketListener packetListener;

    public void setPacketListener(PacketListener listener) {
        packetListener = listener;
    }

    /**
     * Fills the header and the check bytes of a frame in place. The frame already has its size,
     * 11 + payloadLength + 2, and its payload from offset 11.
     */
    public void send(byte sender, byte cls, byte command, byte receiver, byte[] frame,
                     short payloadLength) {
        // Example: payloadLength 5 gives an 18-byte frame, so byte 1 is 18, byte 2 is 0, bytes 9
        // and 10 are 5 and 0, and the check bytes go at 16 and 17.
        int length = 11 + payloadLength + 2;
        frame[0] = START;
        frame[1] = (byte) (length & 0xff);
        frame[2] = (byte) ((length >> 8) & 0x0f);
        frame[3] = sender;
        frame[4] = receiver;
        frame[5] = cls;
        frame[6] = 0;
        frame[8] = command;
        frame[9] = (byte) (payloadLength & 0xff);
        frame[10] = (byte) ((payloadLength >> 8) & 0xff);
        // The sum covers bytes 0 to length-3. Each byte is taken unsigned, so a byte above 127
        // adds its 0-255 value rather than a negative one.
        int sum = 0;
        for (int i = 0; i < length - 2; i++) {
            sum += frame[i] & 0xff;
        }
        frame[length - 2] = (byte) (sum & 0xff);
        frame[length - 1] = (byte) ((sum >> 8) & 0xff);
    }

    /**
     * The frame's length from {byte 2 & 15, byte 1}.
     */
    public short readLength(byte[] lengthBytes) {
        return parseShort(lengthBytes);
    }

    /**
     * A short from {high byte, low byte}.
     */
    public short parseShort(byte[] bytes) {
        // Masking stops sign extension of each byte; {0x01, 0x2C} gives 300.
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /**
     * Hands a whole frame read from the robot to the listener.
     */
    public void handle(byte[] frame) {
        // With no listener set, the frame is dropped.
        if (packetListener != null) {
            packetListener.onPacketReceived(frame, frame.length);
        }
    }
}
