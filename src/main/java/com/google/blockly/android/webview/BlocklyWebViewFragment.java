/*
 * Builds the fragment's whole view as one JavaScript-enabled WebView and loads a bundled Blockly
 * page chosen by the device locale's country code. Alerts, confirms and prompts from that page go
 * to BlocklyWebChromeClient. The WebView is kept in a protected field, so subclasses can reach it
 * after onCreateView has run.
 */
package com.google.blockly.android.webview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BlocklyWebViewFragment extends Fragment {
    protected WebView webView = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new WebView is built on each call, replacing any earlier one held in the field.
        webView = new WebView(inflater.getContext());

        // setLayerType exists only from API 11, so older devices skip the software-layer switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new BlocklyWebChromeClient());
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //choose localized Blockly page for the device's country
        LocalizedUrlMap urlMap=new LocalizedUrlMap(BlocklyWebViewFragment.this);

        // Country codes without a case, such as "GB", fall to the default US page, and TW and HK
        // share CNF.html. An empty country code also ends up on the US page.
        switch(getResources().getConfiguration().locale.getCountry())
        {
            case "CN":
                webView.loadUrl("file:///android_asset/blockly/CN.html");
                break;
            case "US":
                webView.loadUrl("file:///android_asset/blockly/US.html");
                break;
            case "IT":
                webView.loadUrl("file:///android_asset/blockly/IT.html");
                break;
            case "JP":
                webView.loadUrl("file:///android_asset/blockly/JP.html");
                break;
            case "FR":
                webView.loadUrl("file:///android_asset/blockly/FR.html");
                break;
            case "DE":
                webView.loadUrl("file:///android_asset/blockly/DE.html");
                break;
            case "KR":
                webView.loadUrl("file:///android_asset/blockly/KR.html");
                break;
            case "ES":
                webView.loadUrl("file:///android_asset/blockly/ES.html");
                break;
            case "PT":
                webView.loadUrl("file:///android_asset/blockly/PT.html");
                break;
            case "TW":
            case "HK":
                webView.loadUrl("file:///android_asset/blockly/CNF.html");break;
            default:
                webView.loadUrl("file:///android_asset/blockly/US.html");
        }



        // The WebView is returned as the fragment's root view, so the container that holds it is
        // the caller's container.
        return webView;
    }


}
