/*
 * Dialog confirm handler that accepts a new file name only if no entry in fileNames equals it
 * exactly. An accepted name stays in currentFileName, is copied to lastFileName, and leaves
 * pendingSave set; a duplicate clears currentFileName and pendingSave and shows a toast.
 */
package com.google.blockly.android.webview.demo;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class SaveNameListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText nameEditText;

    SaveNameListener(MainActivity mainactivity, EditText edittext) {
        super();
        activity = mainactivity;
        nameEditText = edittext;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.currentFileName = nameEditText.getText().toString();
        activity.pendingSave = true;
        // The comparison is exact and case-sensitive, so an empty name is accepted unless an empty
        // entry already exists.
        for (int j = 0; j < activity.fileNames.size(); j++) {
            if (activity.currentFileName.equals(activity.fileNames.get(j))) {
                activity.pendingSave = false;
                activity.currentFileName = null;
                break;
            }
        }
        if (activity.pendingSave) {
            activity.lastFileName = activity.currentFileName;
        } else {
            activity.pendingSave = false;
            Toast.makeText(activity.getApplicationContext(), "same name has been used!", Toast.LENGTH_SHORT).show();
        }
    }
}
