/*
 * Click handler that opens MainActivity, passing the current activity's pendingText as the
 * "ip_data" extra in the intent.
 */
package com.google.blockly.android.webview.demo;

import android.content.Intent;
import android.view.View;

class OpenMainActivityListener implements View.OnClickListener {
    final MainActivity2 activity;

    OpenMainActivityListener(MainActivity2 mainactivity2) {
        super();
        activity = mainactivity2;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("ip_data", activity.pendingText);
        activity.startActivity(intent);
    }
}
