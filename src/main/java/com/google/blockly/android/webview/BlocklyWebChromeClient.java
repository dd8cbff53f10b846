/*
 * Shows the WebView's JavaScript alert, confirm and prompt requests as JsDialog windows, passing
 * kind codes 1, 2 and 3 and, for prompts only, the default text.
 */
package com.google.blockly.android.webview;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows JavaScript alert, confirm and prompt requests as native dialogs.
 */

public class BlocklyWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        JsDialog jsDialog = new JsDialog(result, 1, null, message, url);
        jsDialog.show(view.getContext());
        // Returning true tells the WebView that this client handles the dialog, so the page waits
        // until the JsResult is completed through the dialog.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        JsDialog jsDialog = new JsDialog(result, 2, null, message, url);
        jsDialog.show(view.getContext());
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        JsDialog jsDialog = new JsDialog(result, 3, defaultValue, message, url);
        jsDialog.show(view.getContext());

        return true;
    }
}
