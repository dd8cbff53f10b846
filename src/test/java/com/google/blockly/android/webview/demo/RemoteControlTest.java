/*
 * Tests of MainActivity3, the remote control, against two RobotPeers: one on MaegoService.port for
 * the service's robot link and one on MainActivity3.serverPort for the video link. Before each
 * test, the service is bound and the test waits until the robot peer has a client and the
 * service's running flag is set. After each test, the service is destroyed and both peers closed.
 * Checks rely on the frames each peer reads, the activity's views and which threads are alive.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.didijin.blockly.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The remote control starts the video script, drives the robot and shows its pictures. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    AppHost.RobotPeer robot;
    AppHost.RobotPeer video;
    MaegoService service;
    ActivityController<MainActivity3> controller;
    MainActivity3 activity;

    @Before
    public void start() throws Exception {
        robot = new AppHost.RobotPeer(MaegoService.port);
        video = new AppHost.RobotPeer(MainActivity3.serverPort);
        service = AppHost.bindService();
        AppHost.idleUntil("linked", () -> robot.client != null && service.running);
    }

    void open() {
        // setup takes the activity to resumed, which in these tests is when the video script is
        // sent.
        controller = Robolectric.buildActivity(MainActivity3.class).setup();
        activity = controller.get();
    }

    /** Whether a live thread is in the method, given as Class.method (nested classes by their own name). */
    static boolean running(String method) {
        // Example: a frame of MainActivity3$ImageReceiver.run matches ImageReceiver.run; requiring
        // the $ means only nested classes can match.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> (frame.getClassName() + "." + frame.getMethodName()).endsWith("$" + method)));
    }

    @After
    public void stop() throws Exception {
        service.onDestroy();
        robot.close();
        video.close();
    }

    static ByteBuffer le(byte[] frame) {
        // Multi-byte frame fields are little-endian, so reads go through this view.
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void startsTheVideoScriptDrivesTheRobotAndShowsItsPicture() throws Exception {
        open();
        ByteBuffer announce = le(robot.next(0x30));
        // The 0x30 frame carries the script's length as an int at offset 12 and the file name's 7
        // bytes at offset 18.
        assertEquals("import maego\nmaego.initialize()\nmaego.playVideoStream(30)".length(), announce.getInt(12));
        assertEquals("mego.py", new String(announce.array(), 18, 7, StandardCharsets.ISO_8859_1));
        robot.next(ConfigHolder.START_PYTHON);

        // The first move frame carries 0 at the payload start, with the stick at rest.
        assertEquals(0f, le(video.next(Commander.MOVE_COMMAND)).getFloat(11), 0f);
        long now = SystemClock.uptimeMillis();
        // A touch at the stick's top centre should push it fully forward. Earlier move frames may
        // still carry 0, so the check repeats until one carries 1.
        activity.leftJoystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                activity.leftJoystick.getWidth() / 2f, 0, 0));
        AppHost.idleUntil("pushed forward", () -> {
            try {
                return le(video.next(Commander.MOVE_COMMAND)).getFloat(11) == 1f;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        activity.findViewById(R.id.button_roll).performClick();
        assertEquals(95, video.next(Commander.ROLL_COMMAND)[11]);
        activity.findViewById(R.id.button_rotate).performClick();
        video.next(Commander.ROTATE_COMMAND);

        byte[] png = picture();
        // Several chunks of 100 bytes, the last shorter.
        assertTrue(png.length > 200 && png.length % 100 != 0);
        // The picture arrives over the video link; the test waits until the image view holds a 40
        // by 30 bitmap decoded from it.
        sendPicture(png, 100);
        AppHost.idleUntil("picture shown", () -> activity.imageView.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());

        // The robot ends the video link: the receiver stops reading it.
        video.client.close();
        AppHost.idleUntil("receiver stopped", () -> !running("ImageReceiver.run"));
        // Leaving ends the link's threads; coming back starts the video script and links again.
        controller.pause();
        robot.next(ConfigHolder.STOP_PYTHON);
        AppHost.idleUntil("transmitter ended", () -> !running("MessageTransmitter.run"));
        // The first link's frames are dropped, so the next checks see only the resumed link's
        // frames.
        video.frames.clear();
        controller.resume();
        robot.next(0x30);
        video.next(Commander.MOVE_COMMAND);
        // The reader of the closed first connection set ended; clearing it lets the last wait see
        // the new connection end.
        video.ended = false;

        activity.findViewById(R.id.Joybutton_back).performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
        robot.next(ConfigHolder.STOP_PYTHON);
        AppHost.idleUntil("video closed", () -> video.ended);
    }

    @Test
    public void aVideoLinkThatCannotBeMadeStartsNoThreads() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run; the old
        // handler and address are restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        String address = MaegoService.serverAddress;
        // A host name under .invalid never resolves, so the video link cannot be made.
        MaegoService.serverAddress = "robot.invalid";
        try {
            open();
            AppHost.idleUntil("link given up", () -> !running("MessageTransmitter.run"));
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            MaegoService.serverAddress = address;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    static byte[] picture() throws IOException {
        // A 40 by 30 RGB image whose colours change with x, y and x^y, encoded as PNG.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, x * 0x060000 + y * 0x0800 + (x ^ y) * 5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An 0x33 frame with the picture's length, then 0x34 chunks of chunkSize bytes but the last. */
    void sendPicture(byte[] png, int chunkSize) throws IOException {
        // The 0x33 payload is a zero byte followed by the picture's length as an int; every frame
        // is a fixed 1024 bytes, which leaves room for 11 header bytes and any payload used here.
        video.write(AppHost.frame(0x33, 1024, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0).putInt(png.length).array()));
        // Each chunk frame holds a zero byte, the chunk index, its size as a short and its bytes;
        // a 250-byte picture gives chunks 0, 1 and 2 of 100, 100 and 50 bytes.
        for (int i = 0; i * chunkSize < png.length; i++) {
            int size = Math.min(chunkSize, png.length - i * chunkSize);
            video.write(AppHost.frame(0x34, 1024, ByteBuffer.allocate(7 + size).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0).putInt(i).putShort((short) size).put(png, i * chunkSize, size).array()));
        }
    }
}
