/*
 * Reads and writes single key/value settings in a config.properties file in the app's private
 * files directory. Each call reloads the whole file, so nothing is cached and the file is the only
 * state shared between calls. On read, a missing or unreadable file only logs and yields null. On
 * write, it starts from an empty set, so the first setProperty creates the file.
 */
package com.google.blockly.android.webview.demo;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigStore {

    public static String getProperty(Activity activity, String name) {
        String filePath = activity.getApplicationContext().getFilesDir().getAbsolutePath();
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(filePath + File.separator + "config.properties");
            props.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = null;
        try {
            result = props.getProperty(name);
        } catch (Exception e) {
        }
        return result;
    }

    public static void setProperty(Activity activity, String key, String value) {
        String filePath = activity.getApplicationContext().getFilesDir().getAbsolutePath();
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(filePath + File.separator + "config.properties");
            props.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Other keys survive because the file was loaded first; only this key is added or replaced
        // before the whole set is written back.
        props.setProperty(key, value);
        try {
            FileOutputStream out = new FileOutputStream(filePath + File.separator + "config.properties");
            props.store(out, null);
            out.close();
        } catch (Exception e) {
            // A failed write, unlike a failed read, is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }
}
