package com.google.blockly.android.webview.demo;

import android.util.Log;

class ItemRemoveListener implements MyListView.RemoveCallback {
    final MainActivity activity;

    ItemRemoveListener(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public void onItemRemove(int i) {
        activity.removeFile("/demo/" + (String) activity.fileNames.get(i) + ".xml");
        activity.webView.loadUrl("javascript:clearWorkspace('')");
        activity.fileNames.remove(i);
        activity.fileAdapter.notifyDataSetChanged();
        Log.v("My", String.valueOf(activity.fileNames.size()));
    }
}
