/*
 * Handles removal of a list item by deleting its /demo/<name>.xml file, clearing the web
 * workspace, dropping the name from fileNames and refreshing the adapter.
 */
package com.google.blockly.android.webview.demo;

import android.util.Log;

class ItemRemoveListener implements MyListView.RemoveCallback {
    final MainActivity activity;

    ItemRemoveListener(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public void onItemRemove(int position) {
        // The path is built from fileNames before the entry is removed below, since position no
        // longer points to it afterwards.
        activity.removeFile("/demo/" + activity.fileNames.get(position) + ".xml");
        activity.webView.loadUrl("javascript:clearWorkspace('')");
        activity.fileNames.remove(position);
        activity.fileAdapter.notifyDataSetChanged();
        Log.v("My", String.valueOf(activity.fileNames.size()));
    }
}
