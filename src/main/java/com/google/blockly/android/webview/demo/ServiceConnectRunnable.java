/*
 * Runs the service's connection and read loop. It first checks the server with a 600 ms
 * reachability probe and sends "WAV" or "WIAV" to the listeners depending on the result. It then
 * connects with a 1 s timeout, opens the input stream and starts the heartbeat. Next it reads
 * frames until an IO error: a 4-byte header, a length taken from that header, then the rest of the
 * frame, which goes to service.protocol.handle. The header, length bytes, length and buffer are
 * service fields that are reused for every frame.
 */
package com.google.blockly.android.webview.demo;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

class ServiceConnectRunnable implements Runnable {
    final MaegoService service;

    ServiceConnectRunnable(MaegoService maegoservice) {
        super();
        service = maegoservice;
    }

    @Override
    public void run() {
        if (MaegoService.isHostReachable(MaegoService.serverAddress, 600)) {
            for (int i = 0; i < service.listeners.size(); i++) {
                service.listeners.get(i).onMessage("WAV");
            }

        } else {
            Log.e("MyLog", "b......................." + MaegoService.statusListener);
            for (int j = 0; j < service.listeners.size(); j++) {
                service.listeners.get(j).onMessage("WIAV");
            }

        }
        // A fresh socket replaces the service's previous one on every run, whatever the probe
        // reported.
        service.socket = new Socket();
        try {
            service.socket.connect(new InetSocketAddress(MaegoService.serverAddress, MaegoService.port), 1000);
            if (service.socket.isConnected()) {
                service.running = true;
                service.inputStream = new DataInputStream(service.socket.getInputStream());
                service.startHeartbeat();
            }
            while (service.running) {
                try {

                    service.inputStream.readFully(service.header);
                    Log.e("MyLog", "ccccccccccccccccccccccccccccccc");
                    // a packet starts with 100; its length is held in the low 4 bits of byte 2 and byte 1
                    if (service.header[0] == ConfigHolder.START) {
                        // The length bytes go to readLength in this order, e.g. header bytes 1 and
                        // 2 of 0x20 and 0x31 give 0x01 then 0x20.
                        service.lengthBytes[0] = (byte) (service.header[2] & 15);
                        service.lengthBytes[1] = service.header[1];
                        service.frameLength = service.protocol.readLength(service.lengthBytes);
                        // A length below 4 can't even hold the header already read, so that header
                        // is skipped.
                        if (service.frameLength < 4) {
                            continue;
                        }
                        service.buffer = new byte[service.frameLength];
                        // The header is copied to the start so the handler receives the whole
                        // frame.
                        for (int i = 0; i < 4; i++) {
                            service.buffer[i] = service.header[i];
                        }

                        // Reads exactly length minus 4 more bytes; a stream that ends early throws
                        // and ends the loop.
                        service.inputStream.readFully(service.buffer, 4, service.frameLength - 4);
                        service.protocol.handle(service.buffer);
                    }
                } catch (IOException e) {
                    Log.v("DataHead", "looping");
                    e.printStackTrace();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only these connect failures close the connection; a read error inside the loop just
            // breaks out of it.
            if (e instanceof SocketTimeoutException
                    || e instanceof NoRouteToHostException
                    || e instanceof ConnectException) {
                service.closeConnection();
            }
        }
    }
}
