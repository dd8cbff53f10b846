/*
 * Shows one page dialog natively and settles its JsResult. The constructor keeps the result, the
 * kind and the texts. show then builds and opens an AlertDialog, with this object as both its
 * button listener and its cancel listener, and onClick or onCancel settles the result. show must
 * run before any click, because the prompt's text field is created there.
 */
package com.google.blockly.android.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

/**
 * Native dialog for a page's JavaScript alert (1), confirm (2) or prompt (3). OK confirms the
 * result, a prompt's with the typed text; Cancel, back and a touch outside cancel it, so every way
 * out of the dialog ends the JsResult.
 */
public class JsDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final JsResult result;
    final int type;
    final String defaultValue;
    final String message;
    /**
     * Set only by show, and only for a prompt (type 3); for other types it stays null.
     */
    EditText input;

    public JsDialog(JsResult result, int type, String defaultValue, String message, String url) {
        this.result = result;
        this.type = type;
        this.defaultValue = defaultValue;
        this.message = message;
    }

    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        if (type == 3) {
            input = new EditText(context);
            input.setText(defaultValue);
            builder.setView(input);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        // An alert (type 1) gets only OK, so it can end only in a confirm or, through back or an
        // outside touch, a cancel.
        if (type != 1) {
            builder.setNegativeButton(android.R.string.cancel, this);
        }
        builder.setOnCancelListener(this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than OK, which here can only be Cancel, cancels. For type 3 the result
        // must be a JsPromptResult for the cast below.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            result.cancel();
        } else if (type == 3) {
            ((JsPromptResult) result).confirm(input.getText().toString());
        } else {
            result.confirm();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
