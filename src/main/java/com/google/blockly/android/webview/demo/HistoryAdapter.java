/*
 * Backs a list with the given names: getView inflates a fresh history_item row for every position,
 * ignoring convertView, and sets the row's history_name text from getItem.
 */
package com.google.blockly.android.webview.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.didijin.blockly.R;

import java.util.List;

/**
 * Rows of the workspace list, each a history_item row holding the name. Rows are not reused, as
 * MyListView may have added a delete button to one.
 */
class HistoryAdapter extends ArrayAdapter<String> {
    HistoryAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating against parent without attaching gives the row the layout parameters of the
        // list it goes into.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.history_item, parent, false);
        ((TextView) row.findViewById(R.id.history_name)).setText(getItem(position));
        return row;
    }
}
