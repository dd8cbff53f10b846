/*
 * Runnable that sets the status view's text to a given message; it changes a view, so it must run
 * on the UI thread.
 */
package com.google.blockly.android.webview.demo;

class TextSetter implements Runnable {
    final MainActivity2 activity;
    final String message;


    TextSetter(MainActivity2 mainactivity2, String text) {
        super();
        activity = mainactivity2;
        message = text;
    }

    @Override
    public void run() {
        activity.statusView.setText(message);
    }
}
