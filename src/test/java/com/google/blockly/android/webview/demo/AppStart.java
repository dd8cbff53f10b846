/*
 * A single test with no assertions that runs for about eight seconds. It binds the service, then
 * finds and starts the launcher activity from the package's launch intent. It then starts a
 * separate java process for the robot, copies that process's output and polls the status text.
 * Teardown runs in reverse, and the robot process is destroyed after the service.
 */
package com.google.blockly.android.webview.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.didijin.blockly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The app's start, with Robolectric as the Android host: MaegoService is created and bound as
 * Android does, the activity that the manifest marks LAUNCHER is started, then the robot
 * stand-in (stubs/Robot.java) is switched on. It prints what the start screen shows for a few
 * seconds and ends. Run with `mvn -q test -Dtest=AppStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MaegoService service = AppHost.bindService();
        // The launch intent names the launcher activity, so the test starts whatever the manifest
        // marks rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TextView status = activity.findViewById(R.id.textView_show);
        System.out.println("start screen: " + launcher.getSimpleName() + " is up");

        // The java binary of the running JVM, which can run a single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout lets one relay thread show both.
        Process robot = new ProcessBuilder(java, "stubs/Robot.java").redirectErrorStream(true).start();
        // Copies the robot's lines to this process's output until the stream ends, which
        // destroying the process causes.
        Thread relay = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(robot.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    System.out.println(line);
                }
            } catch (Exception e) {
                // the robot stopped
            }
        });
        relay.start();

        String shown = "";
        long end = System.currentTimeMillis() + 8000;
        // Every 50 ms the main looper's queued tasks run, and the status text is printed only when
        // it differs from the last text printed.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.equals(status.getText().toString())) {
                shown = status.getText().toString();
                System.out.println("start screen: " + shown);
            }
            Thread.sleep(50);
        }
        // The activity closes before the service; after the robot is destroyed, the relay gets up
        // to 2 s to finish.
        activity.finish();
        service.onDestroy();
        robot.destroy();
        relay.join(2000);
    }
}
