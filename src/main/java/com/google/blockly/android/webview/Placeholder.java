/*
 * Declares an empty package-private class with no members.
 */
package com.google.blockly.android.webview;

class Placeholder {
}
