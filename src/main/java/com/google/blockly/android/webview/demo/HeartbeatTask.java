/*
 * Timer task that writes a short gbk-encoded probe over the service's socket. If the write
 * succeeds, it sends the message "WC" to every registered listener; any failure closes the
 * service's connection instead.
 */
package com.google.blockly.android.webview.demo;

import java.io.DataOutputStream;
import java.util.TimerTask;

class HeartbeatTask extends TimerTask {

    final MaegoService service;

    HeartbeatTask(MaegoService maegoservice) {
        super();
        service = maegoservice;
    }

    @Override
    public void run() {
        try {
            // The service's shared outputStream field is replaced with a fresh wrapper on every
            // run.
            service.outputStream = new DataOutputStream(service.socket.getOutputStream());
            service.outputStream.write("test".getBytes("gbk"));
            service.outputStream.flush();
            for (int i = 0; i < service.listeners.size(); i++) {
                service.listeners.get(i).onMessage("WC");
            }

        } catch (Exception e) {
            service.closeConnection();
            e.printStackTrace();
        }
    }
}
