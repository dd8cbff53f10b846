/*
 * Back-button handler that sets the activity's exitRequested flag and then finishes the activity.
 */
package com.google.blockly.android.webview.demo;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final MainActivity3 activity;

    FinishClickListener(MainActivity3 mainactivity3) {
        super();
        activity = mainactivity3;
    }

    @Override
    public void onClick(View view) {
        activity.exitRequested = true;
        activity.finish();
    }
}
