/*
 * Runnable that shows the activity's latest decoded frame in its image view, clearing
 * imageUpdating during the swap and setting it again afterwards.
 */
package com.google.blockly.android.webview.demo;

class BitmapUpdater implements Runnable {
    final MainActivity3 activity;

    BitmapUpdater(MainActivity3 mainactivity3) {
        super();
        activity = mainactivity3;
    }

    @Override
    public void run() {
        activity.imageUpdating = false;
        activity.imageView.setImageBitmap(activity.frame);
        activity.imageUpdating = true;
    }
}
