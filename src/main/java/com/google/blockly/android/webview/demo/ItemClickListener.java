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
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        activity.currentFileName = (String) activity.fileNames.get(i);
        String s = (new StringBuilder()).append("/demo/").append((String) activity.fileNames.get(i)).append(".xml").toString();
        String s1 = String.valueOf(activity.readFile(s)).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        activity.webView.loadUrl((new StringBuilder()).append("javascript:showInfoFromJava('").append(s1).append("')").toString());
    }
}
