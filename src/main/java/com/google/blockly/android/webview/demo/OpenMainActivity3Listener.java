/*
 * Click handler that opens MainActivity3, passing the current activity's pendingText as the
 * "ip_data" extra in the intent.
 */
package com.google.blockly.android.webview.demo;

import android.content.Intent;
import android.view.View;

class OpenMainActivity3Listener implements View.OnClickListener {
    final MainActivity2 activity;

    OpenMainActivity3Listener(MainActivity2 mainactivity2) {
        super();
        activity = mainactivity2;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, MainActivity3.class);
        intent.putExtra("ip_data", activity.pendingText);
        activity.startActivity(intent);
    }
}
