/*
 * Starts the service against a robot peer on the service's port and waits for the heartbeat
 * message "WC". It then closes the peer and opens a new one on the same port, to check that the
 * service links again and also reports "WAV". Standard error is captured during the reconnect so
 * the test can count the EOFException traces printed, and it is restored in finally.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The service finds the robot, links, sends its heartbeat and links again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    @Test
    public void linksSendsHeartbeatsAndReconnects() throws Exception {
        // The listener adds to this list while the checks passed to idleUntil read it, so a
        // copy-on-write list is used.
        List<String> messages = new CopyOnWriteArrayList<>();
        PrintStream err = System.err;
        AppHost.RobotPeer robot = new AppHost.RobotPeer(MaegoService.port);
        MaegoService service = Robolectric.setupService(MaegoService.class);
        service.addListener(new MaegoService.StatusListener() {
            @Override
            public void onEvent(String event) {
            }

            @Override
            public void onMessage(String message) {
                messages.add(message);
            }
        });
        try {
            AppHost.idleUntil("heartbeat", () -> messages.contains("WC"));

            // The service's reader stops at the end of the link: it reads on no more.
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setErr(new PrintStream(printed, true));
            robot.close();
            messages.clear();
            robot = new AppHost.RobotPeer(MaegoService.port);
            // robot is reassigned above, so the lambda needs this final copy of the new peer.
            AppHost.RobotPeer again = robot;
            AppHost.idleUntil("linked again", () -> again.client != null && messages.contains("WC"));
            assertTrue(messages.contains("WAV"));
            // With limit -1 the split keeps trailing empty parts, so the piece count is the number
            // of occurrences plus one: one trace gives 2 and passes, two traces give 3 and fail.
            assertTrue(printed.toString().split("EOFException", -1).length <= 2);
        } finally {
            System.setErr(err);
            service.onDestroy();
            // Closes the second peer, since robot now points at it; the first was closed before
            // the reconnect.
            robot.close();
        }
    }
}
