/*
 * Writes a byte array over the service's socket, first replacing the service's shared outputStream
 * with a new wrapper. A failure to get the stream and a failed write are both only logged, so
 * callers get no error.
 */
package com.google.blockly.android.webview.demo;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

class SendCodeRunnable implements Runnable {
    final MaegoService service;
    final byte[] data;

    SendCodeRunnable(MaegoService maegoservice, byte[] bytes) {
        super();
        service = maegoservice;
        data = bytes;
    }

    @Override
    public void run() {
        try {
            // getOutputStream throws if the socket is closed or not connected, which lands in the
            // outer catch.
            service.outputStream = new DataOutputStream(service.socket.getOutputStream());
            if (service.outputStream != null) {
                Log.e("MyLog", "send code.......................");
                try {
                    service.outputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
