/*
 * Builds a HashMap from two-letter country codes to bundled Blockly page URLs and keeps a
 * reference to the fragment that created it. Unlike the fragment's own switch, it has a GB entry
 * but no HK entry, and TW maps to CNF.html.
 */
package com.google.blockly.android.webview;

import java.util.HashMap;

/**
 * select the correct url for the blockly app for your region
 */

class LocalizedUrlMap extends HashMap<String,Object> {
    final BlocklyWebViewFragment fragment;
    LocalizedUrlMap(BlocklyWebViewFragment blocklyWebViewFragment)
    {
        super();
        fragment=blocklyWebViewFragment;

        // page urls keyed by country code
        this.put("CN","file:///android_asset/blockly/CN.html");
        this.put("US","file:///android_asset/blockly/US.html");
        this.put("GB","file:///android_asset/blockly/GB.html");
        this.put("JP","file:///android_asset/blockly/JP.html");
        this.put("FR","file:///android_asset/blockly/FR.html");
        this.put("DE","file:///android_asset/blockly/DE.html");
        this.put("KR","file:///android_asset/blockly/KR.html");
        this.put("ES","file:///android_asset/blockly/ES.html");
        this.put("PT","file:///android_asset/blockly/PT.html");
        this.put("TW","file:///android_asset/blockly/CNF.html");
    }


}
