package com.google.blockly.android.webview.demo;

import android.widget.Button;

import com.didijin.blockly.R;

class ButtonIconUpdater implements Runnable {
    final MainActivity activity;
    final boolean showRunIcon;

    ButtonIconUpdater(MainActivity mainactivity, boolean flag) {
        super();
        activity = mainactivity;
        showRunIcon = flag;
    }

    @Override
    public void run() {
        Button button;
        int i;
        if (showRunIcon) {
            button = activity.runButton;
            i = R.drawable.run;
        } else {
            button = activity.runButton;
            i = R.drawable.stop;
        }
        button.setBackgroundResource(i);
    }
}
