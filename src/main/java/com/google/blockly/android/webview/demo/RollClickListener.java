/*
 * Sets the activity's rollRequested flag; the send thread sees it on its next cycle, sends one
 * roll command and clears it.
 */
package com.google.blockly.android.webview.demo;

import android.util.Log;
import android.view.View;

class RollClickListener implements View.OnClickListener {
    final MainActivity3 activity;

    RollClickListener(MainActivity3 mainactivity3) {
        super();
        activity = mainactivity3;
    }

    @Override
    public void onClick(View view) {
        Log.e("MyLog", "click roll button!");
        activity.rollRequested = true;
    }
}
