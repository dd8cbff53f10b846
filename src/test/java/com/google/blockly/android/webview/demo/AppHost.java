/*
 * The helpers share no state except the main looper. bindService registers the real service's
 * binder with Robolectric's application shadow, so a later bindService by app code connects to it.
 * frame and reply build frames for tests to write. idleUntil and RobotPeer.next run queued
 * main-thread work while they wait. RobotPeer owns a listening socket, an accepting thread and one
 * reader thread per connection.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the host's part of binding MaegoService, waiting on the main looper, and a robot
 * peer on 127.0.0.1 that records the frames it is sent and writes what a test gives it.
 */
class AppHost {
    /** Creates MaegoService and has bindService hand its binder over, as Android does. */
    static MaegoService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        MaegoService service = Robolectric.setupService(MaegoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MaegoService.class), service.onBind(null));
        return service;
    }

    /** A robot's frame of the given size: start byte, length, reply bit, command and payload. */
    static byte[] frame(int command, int size, byte... payload) {
        byte[] frame = new byte[size];
        frame[0] = 100;
        // Byte 1 takes the size's low 8 bits and byte 2 the rest. The other header bytes and the
        // two end bytes stay zero, and the payload must fit between offset 11 and size.
        frame[1] = (byte) size;
        frame[2] = (byte) (size >> 8);
        frame[6] = 0x10;
        frame[8] = (byte) command;
        System.arraycopy(payload, 0, frame, 11, payload.length);
        return frame;
    }

    static byte[] reply(int command, byte... payload) {
        // An exact-size frame: 11 header bytes, the payload and 2 end bytes, so a 3-byte payload
        // gives 16 bytes.
        return frame(command, 11 + payload.length + 2, payload);
    }

    static void idleUntil(String what, BooleanSupplier condition) {
        // Every 20 ms for up to 10 s, it runs the main looper's queued tasks and tests the
        // condition. The final assert checks once more and fails with the given message.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static class RobotPeer implements AutoCloseable {
        final ServerSocket server;
        /**
         * Frames from every connection, in arrival order, kept until next takes them.
         */
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * The most recently accepted connection. write goes to it, so write must only be called
         * after a client has connected.
         */
        volatile Socket client;
        /**
         * Set when a reader's stream ends or fails; tests may reset it to wait for a later
         * connection's end.
         */
        volatile boolean ended = false;

        RobotPeer(int port) throws IOException {
            server = new ServerSocket();
            // Reuse lets a port that an earlier test has just closed be bound again at once.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread accepter = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        client = socket;
                        new Thread(() -> read(socket)).start();
                    }
                } catch (IOException closed) {
                    // the peer is closed
                }
            });
            // A daemon thread, so a blocked accept does not keep the JVM alive; closing the server
            // makes accept throw and ends the loop.
            accepter.setDaemon(true);
            accepter.start();
        }

        /** Skips bytes before a frame's start byte (the heartbeat's "test") and reads frames by length. */
        private void read(Socket socket) {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int b = in.readUnsignedByte();
                    if (b != 100) {
                        continue;
                    }
                    int low = in.readUnsignedByte();
                    int high = in.readUnsignedByte();
                    // Length from the low byte and the high byte's low nibble: low 0x12 and high
                    // 0x00 give an 18-byte frame, 15 bytes of which remain after the three already
                    // read.
                    byte[] frame = new byte[((high & 15) << 8) | low];
                    frame[0] = 100;
                    frame[1] = (byte) low;
                    frame[2] = (byte) high;
                    in.readFully(frame, 3, frame.length - 3);
                    frames.add(frame);
                }
            } catch (IOException closed) {
                // readUnsignedByte throws EOFException at the end of the stream, so a closed peer
                // also ends up here.
                ended = true;
            }
        }

        /** The next frame with this command byte; the others before it are dropped. */
        byte[] next(int command) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Each try waits at most 100 ms, and the main looper is idled between tries, so
                // main-thread work that sends the awaited frame can run.
                byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null && frame[8] == command) {
                    return frame;
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            throw new AssertionError("no frame " + command);
        }

        void write(byte[] bytes) throws IOException {
            OutputStream out = client.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
