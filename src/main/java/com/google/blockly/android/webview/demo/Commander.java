package com.google.blockly.android.webview.demo;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote control's side of the robot link: sends move, roll and rotate commands and hands the
 * robot's frames to its listeners, in ConfigHolder's frame layout.
 */
public class Commander extends ConfigHolder {
    /**
     * Its own listener type, separate from ConfigHolder.PacketListener; only dispatch feeds it.
     */
    public interface PacketListener {
        void onPacket(byte[] packet, int length);
    }

    static final byte SOURCE = SENDER;
    static final byte TARGET = RECEIVER;
    static final byte CONTROL_TYPE = CONTROL_CLASS;
    static final byte MOVE_COMMAND = 0x10;
    static final byte ROLL_COMMAND = 0x11;
    static final byte ROTATE_COMMAND = 0x12;

    private final List<PacketListener> listeners = new ArrayList<>();

    public void addListener(PacketListener listener) {
        listeners.add(listener);
    }

    public void sendPacket(byte source, byte target, byte command, byte type, byte[] packet,
                           short payloadLength) {
        // Reorders the arguments into send's order; packet must already be 11 + payloadLength + 2
        // bytes long, with its payload at 11.
        send(source, type, command, target, packet, payloadLength);
    }

    public void dispatch(byte[] frame) {
        // Example: frame[1] 0x12 and frame[2] 0x00 give {0x00, 0x12}, a length of 18, which goes
        // with the frame to each listener in the order they were added.
        short length = readLength(new byte[]{(byte) (frame[2] & 15), frame[1]});
        for (PacketListener listener : listeners) {
            listener.onPacket(frame, length);
        }
    }
}
