/*
 * Click handler on the overlay: it removes the overlay from its container, clears the list view's
 * overlay state, then reports the stored position to the remove callback.
 */
package com.google.blockly.android.webview.demo;

import android.view.View;

class RemoveViewListener implements View.OnClickListener {
    final MyListView listView;

    RemoveViewListener(MyListView mylistview) {
        super();
        listView = mylistview;
    }

    @Override
    public void onClick(View view) {
        listView.container.removeView(listView.overlayView);
        listView.overlayView = null;
        listView.overlayShown = false;
        listView.removeCallback.onItemRemove(listView.removePosition);
    }
}
