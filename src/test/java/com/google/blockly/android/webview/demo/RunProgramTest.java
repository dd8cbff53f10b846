/*
 * Walks a program through the coding screen. Clicking run asks the page for its Python, and the
 * test hands code back through the JavaScript bridge. A robot peer then checks the announce frame
 * (0x30), each 64-byte block (0x31) and the end frame (0x32) with the MD5, replying as the robot
 * would. The same peer sees the stop frame 0x03 sent on a second click, on pause and on leaving.
 * Frames are read little-endian at fixed offsets: a 4-byte value at 12, a 2-byte length at 16 and
 * data from 18.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.didijin.blockly.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's Python is uploaded in blocks, run and stopped, against a robot peer. */
@RunWith(RobolectricTestRunner.class)
public class RunProgramTest {
    /**
     * Plain ASCII, so its ISO-8859-1 and UTF-8 bytes match. Its length lies between 128 and 192,
     * so at 64 bytes a block it goes as three blocks, the last one shorter.
     */
    static final String CODE = "n = None\n\n\nfor count in range(10):\n  n = count * 2\n  print(n)\n"
            + "print('done')\nprint('and again')\nprint('the end')\nprint('and more to say')\n"
            + "print('said')\n";
    AppHost.RobotPeer robot;
    MaegoService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Length field of the last block read by upload, kept for the test of the short final block.
     */
    int lastBlockSize;

    @Before
    public void start() throws Exception {
        robot = new AppHost.RobotPeer(MaegoService.port);
        service = AppHost.bindService();
        new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "demo").mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Setup waits until the peer holds the service's connection and the service reports
        // running, so each test starts linked.
        AppHost.idleUntil("linked", () -> robot.client != null && service.running);
        service.addListener(new MaegoService.StatusListener() {
            @Override
            public void onEvent(String event) {
                events.add(event);
            }

            @Override
            public void onMessage(String message) {
            }
        });
    }

    @After
    public void stop() throws Exception {
        service.onDestroy();
        robot.close();
    }

    static ByteBuffer le(byte[] frame) {
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The resource id the run button's background was loaded from, which tells the run and stop
     * icons apart.
     */
    int runIcon() {
        return shadowOf(activity.runButton.getBackground()).getCreatedFromResId();
    }

    /** Announces the upload of code with a 64-byte block size and acknowledges blocks up to count. */
    byte[] upload(String code, int count) throws Exception {
        activity.findViewById(R.id.runbutton).performClick();
        // The click asks the page for its code; the test answers in place of the page by calling
        // the bridge's receiveCode.
        assertEquals("javascript:genePythonCode('')", shadowOf(activity.webView).getLastLoadedUrl());
        ((MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("myObj")).receiveCode(code);
        // Sized in UTF-8 bytes, the size the announce frame must carry at offset 12.
        byte[] received = new byte[code.getBytes(StandardCharsets.UTF_8).length];
        ByteBuffer announce = le(robot.next(0x30));
        assertEquals(received.length, announce.getInt(12));
        assertEquals("mego.py", new String(announce.array(), 18, announce.getShort(16), StandardCharsets.ISO_8859_1));
        // Reply with status 0 and block size 64 as a little-endian short (64, 0), so the service
        // cuts blocks at 64 bytes.
        robot.write(AppHost.reply(0x30, (byte) 0, (byte) 64, (byte) 0));
        for (int i = 0; i < count; i++) {
            ByteBuffer block = le(robot.next(0x31));
            assertEquals(i, block.getInt(12));
            lastBlockSize = block.getShort(16);
            // Block i lands at offset i * 64 of the buffer; its length field is 64 except for the
            // last block.
            System.arraycopy(block.array(), 18, received, i * 64, lastBlockSize);
            // The last block is left unanswered so each test picks the reply: success in the first
            // test, failing status 1 in the last-block test.
            if (i < count - 1) {
                // Payload is status 0 then the block index as a little-endian int, with only its
                // low byte filled, enough for the few blocks here.
                robot.write(AppHost.reply(0x31, (byte) 0, (byte) i, (byte) 0, (byte) 0, (byte) 0));
            }
        }
        return received;
    }

    @Test
    public void runUploadsThePagesPythonInBlocksAndStopTurnsTheButtonBack() throws Exception {
        assertEquals(R.drawable.run, runIcon());
        byte[] received = upload(CODE, 3);
        // Acknowledging block 2, the last one, makes the service send the end frame.
        robot.write(AppHost.reply(0x31, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0));
        ByteBuffer over = le(robot.next(0x32));
        assertArrayEquals(CODE.getBytes(StandardCharsets.ISO_8859_1), received);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(received)) {
            md5.append(String.format("%02X", b));
        }
        // The end frame carries, from offset 12, the first 16 uppercase hex characters of the MD5
        // of the code.
        assertEquals(md5.substring(0, 16), new String(over.array(), 12, 16, StandardCharsets.ISO_8859_1));
        robot.write(AppHost.reply(0x32, (byte) 0));
        // A status 0 reply to the end frame turns the button into the stop icon.
        AppHost.idleUntil("stop icon", () -> runIcon() == R.drawable.stop);

        activity.findViewById(R.id.runbutton).performClick();
        // While running, a click sends stop 0x03, and its status 0 reply turns the icon back to
        // run.
        robot.next(0x03);
        robot.write(AppHost.reply(0x03, (byte) 0));
        AppHost.idleUntil("run icon", () -> runIcon() == R.drawable.run);

        // Coming back to the screen binds the service again.
        controller.pause().resume();
        // Pausing and resuming sends another stop frame and binds the activity to the service
        // again.
        robot.next(0x03);
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(activity));

        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
        // Leaving through the back button and pausing sends a stop frame once more.
        robot.next(0x03);
    }

    @Test
    public void codeWithTextOutsideAsciiGoesAsUtf8() throws Exception {
        String code = "print('Grüße, 你好')\n";
        // The code is 25 UTF-8 bytes (ü and ß take two bytes each, each Chinese character three),
        // so a single block holds it.
        assertArrayEquals(code.getBytes(StandardCharsets.UTF_8), upload(code, 1));
    }

    @Test
    public void lastBlockIsShorterAndAFailedBlockRestartsTheNextUpload() throws Exception {
        upload(CODE, 3);
        assertTrue(CODE.length() > 128 && CODE.length() < 192);
        // For example, a 150-byte code goes as blocks of 64, 64 and 22 bytes.
        assertEquals(CODE.length() - 2 * 64, lastBlockSize);
        // Failing status 1 for the last block makes the service reset blockIndex to 0, and the
        // next upload must start again from block 0.
        robot.write(AppHost.reply(0x31, (byte) 1, (byte) 2, (byte) 0, (byte) 0, (byte) 0));
        AppHost.idleUntil("reset", () -> service.blockIndex == 0);
        upload(CODE, 1);
    }

    @Test
    public void stopReplyNeedsStatusZeroAndAnEndedProgramNeedsNoReplyBit() throws Exception {
        // Three frames go in: a stop reply with status 1, a stop frame with byte 6 cleared, and a
        // 0x04 frame. Exactly two events must result, in this order.
        robot.write(AppHost.reply(0x03, (byte) 1));
        byte[] ended = AppHost.reply(0x03, (byte) 0);
        ended[6] = 0;
        robot.write(ended);
        robot.write(AppHost.reply(0x04, (byte) 0));
        AppHost.idleUntil("events", () -> events.size() == 2);
        assertEquals(Arrays.asList("PYTHON_STOP_RUN", "PYTHON_RUN_OVER"), events);
    }
}
