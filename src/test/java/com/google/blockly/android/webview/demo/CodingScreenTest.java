/*
 * Tests of MainActivity's coding screen under Robolectric. Before each test, a RobotPeer listens
 * on MaegoService.port, the service is bound and two workspace files are written to the app's demo
 * folder. Each test starts the activity and works its buttons, list, dialogs and page bridge. It
 * then checks what the WebView last loaded, the activity's fields and the files. After each test,
 * the service is destroyed and the peer closed.
 */
package com.google.blockly.android.webview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.didijin.blockly.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CodingScreenTest {
    /**
     * A workspace with no quote, backslash or newline, so it reaches the page unchanged.
     */
    static final String ALPHA = "<xml xmlns=\"https://developers.google.com/blockly/xml\"></xml>";
    AppHost.RobotPeer robot;
    MaegoService service;
    File demo;

    @Before
    public void bind() throws Exception {
        robot = new AppHost.RobotPeer(MaegoService.port);
        service = AppHost.bindService();
        demo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "demo");
        demo.mkdirs();
        // zeta's text holds a quote, a backslash and a newline, each of which must be escaped
        // inside a JavaScript string. It is written before alpha, so a sorted list does not just
        // follow write order.
        Files.write(new File(demo, "zeta.xml").toPath(), "<xml>it's C:\\\n</xml>".getBytes());
        Files.write(new File(demo, "alpha.xml").toPath(), ALPHA.getBytes());
    }

    @After
    public void unbind() throws Exception {
        service.onDestroy();
        robot.close();
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String lastUrl(MainActivity activity) {
        // The WebView's most recent loadUrl, whether a page or a javascript: call.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    MainActivity.JsBridge page(MainActivity activity) {
        // The object the activity registered with the page under the name myObj; tests call it as
        // the page would.
        return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("myObj");
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pageIsTheFragmentsWebViewWithTheCountrysPage() throws Exception {
        MainActivity activity = start();
        assertEquals("file:///android_asset/blockly/US.html", lastUrl(activity));
        assertTrue(page(activity) != null);
        // Opening the asset proves the page exists, since open throws if it does not.
        activity.getAssets().open("blockly/US.html").close();
    }

    @Test
    public void countrysPageAndBackButtonWidth() {
        // Each case is a locale qualifier, a page name and a back button width in dp; de-rAT has
        // no page of its own and gets the US one.
        String[][] cases = {{"zh-rTW", "CNF", "160"}, {"ja-rJP", "JP", "180"}, {"fr-rFR", "FR", "190"},
                {"de-rAT", "US", "120"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            MainActivity activity = start();
            assertEquals(c[0], "file:///android_asset/blockly/" + c[1] + ".html", lastUrl(activity));
            // The width is compared in pixels, so the dp value is converted with the screen's
            // display metrics.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Integer.parseInt(c[2]), activity.getResources().getDisplayMetrics());
            assertEquals(c[0], width, activity.findViewById(R.id.button_back).getLayoutParams().width);
        }
    }

    @Test
    public void listShowsSortedNamesHidesOnAPressOutsideAndLoadsATappedRow() {
        MainActivity activity = start();
        MyListView list = activity.findViewById(R.id.my_list_view);
        // The list starts hidden and shows only after the list button is pressed.
        assertEquals(View.INVISIBLE, list.getVisibility());
        activity.findViewById(R.id.button_list).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Names come without the .xml ending, in sorted order.
        assertEquals(Arrays.asList("alpha", "zeta"), activity.fileNames);
        assertEquals(2, list.getAdapter().getCount());

        // A press at (100, 150) falls inside the list and leaves it shown.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 150));
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("javascript:showInfoFromJava('" + ALPHA + "')", lastUrl(activity));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Trace: it's C:\ and a newline become it\'s C:\\ and \n, so the quote, the backslash and
        // the newline all stay inside the single-quoted argument.
        assertEquals("javascript:showInfoFromJava('<xml>it\\'s C:\\\\\\n</xml>')", lastUrl(activity));

        // A press at (300, 400) falls outside the list and hides it.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    AlertDialog nameDialog(MainActivity activity, String name) {
        // Opens the new-workspace dialog, checks that its field starts with the project string,
        // types the name and presses OK; the field is the first child of the appcompat custom
        // panel.
        activity.findViewById(R.id.button_newf).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(activity.getString(R.string.project), text.getText().toString());
        text.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void newAsksForANameAndClearsThePage() {
        MainActivity activity = start();
        nameDialog(activity, "mine");
        assertEquals("javascript:clearWorkspace('')", lastUrl(activity));
        assertEquals("mine", activity.currentFileName);

        // alpha.xml already exists, so the activity shows a toast and keeps no name.
        nameDialog(activity, "alpha");
        assertEquals("same name has been used!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.currentFileName);
    }

    @Test
    public void saveAsksThePageForItsXmlAndWritesIt() throws Exception {
        MainActivity activity = start();
        // With no workspace name yet, save calls nothing on the page.
        activity.findViewById(R.id.button_save).performClick();
        assertEquals("file:///android_asset/blockly/US.html", lastUrl(activity));

        nameDialog(activity, "mine");
        activity.findViewById(R.id.button_save).performClick();
        // With a name, save asks the page for its XML, and the name joins the sorted list at once.
        assertEquals("javascript:test_fun('nima')", lastUrl(activity));
        assertEquals(Arrays.asList("alpha", "mine", "zeta"), activity.fileNames);
        // The page's answer, passed through the bridge, is what gets written to mine.xml.
        page(activity).fun1FromAndroid("<xml>saved</xml>");
        assertEquals("<xml>saved</xml>", new String(Files.readAllBytes(new File(demo, "mine.xml").toPath())));
    }

    @Test
    public void swipeShowsADeleteButtonThatDeletesTheRow() {
        MainActivity activity = start();
        MyListView list = activity.findViewById(R.id.my_list_view);
        activity.findViewById(R.id.button_list).performClick();
        idle();
        // The list stacks from the bottom: alpha's row is the first child.
        int y = list.getChildAt(0).getTop() + 10;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, y));
        // The move goes 130 px right and 2 px down, beyond the touch slop and mostly sideways, so
        // the delete button appears; the up that follows is swallowed.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, y + 2));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, y + 2));
        assertTrue(list.overlayShown);
        assertSame(list.container, list.overlayView.getParent());

        // Pressing the button deletes the row's file, clears the page, drops the name and hides
        // the button.
        list.overlayView.performClick();
        assertFalse(new File(demo, "alpha.xml").exists());
        assertEquals("javascript:clearWorkspace('')", lastUrl(activity));
        assertEquals(Arrays.asList("zeta"), activity.fileNames);
        assertFalse(list.overlayShown);
    }

    /**
     * Records which JsResult completed; done stays null if none did.
     */
    static class Result implements JsResult.ResultReceiver {
        JsResult done;

        @Override
        public void onJsResultComplete(JsResult result) {
            done = result;
        }
    }

    @Test
    public void pageDialogsConfirmOrCancelTheirResult() {
        MainActivity activity = start();
        WebView webView = activity.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        String url = "file:///android_asset/blockly/US.html";

        Result prompt = new Result();
        // onJsPrompt returns true when the app shows its own dialog instead of the WebView's.
        assertTrue(chrome.onJsPrompt(webView, url, "New variable name:", "i", new JsPromptResult(prompt)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("i", text.getText().toString());
        text.setText("count");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prompt.done.getResult());
        assertEquals("count", ((JsPromptResult) prompt.done).getStringResult());

        // Robolectric's JsResult records a cancel instead of completing the result.
        JsPromptResult cancelledPrompt = new JsPromptResult(new Result());
        chrome.onJsPrompt(webView, url, "New variable name:", "i", cancelledPrompt);
        // Cancelling the dialog reaches its cancel listener, just as back or a touch outside
        // would.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(cancelledPrompt).wasCancelled());

        Result confirm = new Result();
        chrome.onJsConfirm(webView, url, "Delete all 3 blocks?", new JsResult(confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirm.done.getResult());

        JsResult refused = new JsResult(new Result());
        chrome.onJsConfirm(webView, url, "Delete all 3 blocks?", refused);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(refused).wasCancelled());

        Result alert = new Result();
        chrome.onJsAlert(webView, url, "Name in use", new JsResult(alert));
        AlertDialog alertDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An alert is built without a Cancel button, so AlertDialog keeps that button hidden.
        assertEquals(View.GONE, alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.done.getResult());
    }
}
