/*
 * Runnable that sets the run button's background to the run drawable or the stop drawable, as
 * chosen by the flag given at construction. It changes a view, so it must run on the UI thread.
 */
package com.google.blockly.android.webview.demo;

import com.didijin.blockly.R;

class ButtonIconUpdater implements Runnable {
    final MainActivity activity;
    final boolean showRunIcon;

    ButtonIconUpdater(MainActivity mainactivity, boolean run) {
        super();
        activity = mainactivity;
        showRunIcon = run;
    }

    @Override
    public void run() {
        int icon;
        if (showRunIcon) {
            icon = R.drawable.run;
        } else {
            icon = R.drawable.stop;
        }
        activity.runButton.setBackgroundResource(icon);
    }
}
