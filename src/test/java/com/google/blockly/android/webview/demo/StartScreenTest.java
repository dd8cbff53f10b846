/*
 * Checks the start screen against a bound service and a robot peer. The status line follows the
 * robot's messages, and the first run copies the demo files and records the country. A later run
 * in another country clears the demo files and copies them again. The two buttons open the coding
 * and control screens, each with the "ip_data" extra. Each test opens the peer before binding and
 * tears down both afterwards.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.didijin.blockly.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    AppHost.RobotPeer robot;
    MaegoService service;

    @Before
    public void bind() throws Exception {
        robot = new AppHost.RobotPeer(MaegoService.port);
        service = AppHost.bindService();
    }

    @After
    public void unbind() throws Exception {
        service.onDestroy();
        robot.close();
    }

    @Test
    public void showsTheRobotLinkMessages() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        String linked = activity.getString(R.string.show_a);
        // Once linked, the heartbeat shows show_a; after that "WAV" shows show_b and "WIAV" shows
        // show_c.
        AppHost.idleUntil("heartbeat shown", () -> linked.equals(activity.statusView.getText().toString()));

        activity.onMessage("WAV");
        AppHost.idleUntil("found", () -> activity.getString(R.string.show_b).equals(activity.statusView.getText().toString()));
        activity.onMessage("WIAV");
        AppHost.idleUntil("not found", () -> activity.getString(R.string.show_c).equals(activity.statusView.getText().toString()));
    }

    @Test
    public void firstRunCopiesTheDemosAndAnotherCountryCopiesThemAgain() throws Exception {
        ActivityController<MainActivity2> first = Robolectric.buildActivity(MainActivity2.class).setup();
        // Copying runs on initThread, so joining it makes sure the files exist before the checks.
        first.get().initThread.join();
        File files = first.get().getFilesDir();
        String project = first.get().getString(R.string.project);
        // The default qualifiers give country US on the first run.
        assertEquals("language=US", new String(Files.readAllBytes(new File(files, "config.properties").toPath())));
        assertTrue(new File(files, "demo/" + project + "0.xml").isFile());
        assertTrue(new File(files, "demo/" + project + "1.xml").isFile());
        // The first screen is destroyed before the locale changes, so the later one starts afresh.
        first.pause().stop().destroy();

        // This file is not one of the demos, so its removal shows the folder was cleared, not only
        // overwritten.
        File stale = new File(files, "demo/stale.xml");
        assertTrue(stale.createNewFile());
        // Switching to France makes the stored country differ from "US", which triggers the new
        // copy and stores "FR".
        RuntimeEnvironment.setQualifiers("fr-rFR");
        MainActivity2 later = Robolectric.buildActivity(MainActivity2.class).setup().get();
        later.initThread.join();
        assertFalse(stale.exists());
        assertTrue(new File(files, "demo/" + project + "1.xml").isFile());
        assertEquals("FR", ConfigStore.getProperty(later, "language"));
    }

    @Test
    public void buttonsOpenTheCodingAndControlScreens() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        activity.codeButton.performClick();
        // Each button starts one screen; getNextStartedActivity returns them in turn, and both
        // carry "ip_data".
        Intent coding = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), coding.getComponent().getClassName());
        assertTrue(coding.hasExtra("ip_data"));
        activity.controlButton.performClick();
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity3.class.getName(), control.getComponent().getClassName());
        assertTrue(control.hasExtra("ip_data"));
    }
}
