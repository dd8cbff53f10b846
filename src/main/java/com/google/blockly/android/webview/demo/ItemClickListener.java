/*
 * Opens a saved workspace when a list item is tapped: it records the chosen name, reads
 * /demo/<name>.xml and hands the text to the web view's showInfoFromJava script.
 */
package com.google.blockly.android.webview.demo;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ItemClickListener(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.currentFileName = activity.fileNames.get(position);
        String path = "/demo/" + activity.fileNames.get(position) + ".xml";
        // Backslashes are escaped first so the later escapes aren't doubled; quotes and line
        // breaks are escaped so the XML fits inside a single-quoted JavaScript string, e.g. it's
        // becomes it\'s.
        String xml = String.valueOf(activity.readFile(path)).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        activity.webView.loadUrl("javascript:showInfoFromJava('" + xml + "')");
    }
}
