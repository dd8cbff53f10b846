package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 10: the service finds the robot, links, sends its heartbeat and links again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    @Test
    public void linksSendsHeartbeatsAndReconnects() throws Exception {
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

            // Until the heartbeat finds the link broken, the service's reader prints an
            // EOFException per read, thousands a second: the test keeps them out of its output.
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            robot.close();
            messages.clear();
            robot = new AppHost.RobotPeer(MaegoService.port);
            AppHost.RobotPeer again = robot;
            AppHost.idleUntil("linked again", () -> again.client != null && messages.contains("WC"));
            assertTrue(messages.contains("WAV"));
        } finally {
            System.setErr(err);
            service.onDestroy();
            robot.close();
        }
    }
}
