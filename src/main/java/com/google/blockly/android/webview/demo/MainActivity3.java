/*
 * Remote-control screen: it binds to MaegoService, sends it Python code that starts a video
 * stream, then opens its own TCP socket to the server on port 7002. A MessageTransmitter thread
 * connects and starts two workers. RollRotateSender writes joystick move commands every 60 ms plus
 * one-shot roll and rotate commands. ImageReceiver reads fixed 1024-byte blocks and passes them to
 * Commander, for which this activity is registered as PacketListener. onPacket rebuilds an image
 * from a header packet and numbered data packets, decodes it and posts it to the ImageView.
 * onPause tears all of this down and onResume rebinds.
 */
package com.google.blockly.android.webview.demo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.didijin.blockly.R;
import com.example.joysticklibrary.JoystickView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MainActivity3 extends AppCompatActivity implements Commander.PacketListener,
        ServiceConnection {
    public static int serverPort = 7002;
    /**
     * Copied from MaegoService.serverAddress in onCreate and used by connect.
     */
    public static String serverIp;
    JoystickView rightJoystick;
    JoystickView leftJoystick;
    Button rotateButton;
    Button rollButton;
    Button joyBackButton;
    Commander commander;
    private MaegoService.LocalBinder serviceBinder;
    DataInputStream inputStream;
    DataOutputStream outputStream;
    /**
     * Holds the image being rebuilt; it is sized by the length in the 0x33 header packet.
     */
    byte[] imageBuffer;
    int imageLength = 0;
    int receivedBytes = 0;
    /**
     * Number of data packets accepted for the current image, which is also the sequence number the
     * next data packet must carry.
     */
    int packetIndex = 0;
    short packetSize = 0;
    /**
     * Size of the packet accepted before the current one; onPacket uses it to place the next
     * payload.
     */
    short previousPacketSize = 0;
    int expectedPackets = 0;
    /**
     * True between a valid header packet and the completion or abandonment of that image; data
     * packets that arrive while it is false are dropped.
     */
    boolean receiving = false;
    /**
     * Set by the roll button on the UI thread and cleared by the send thread after it sends one
     * roll command.
     */
    boolean rollRequested = false;
    /**
     * Set by the rotate button and cleared by the send thread after it sends one rotate command.
     */
    boolean rotateRequested = false;
    MessageTransmitter transmitter;
    ImageView imageView;
    Bitmap frame;
    MaegoService service;
    boolean unusedFlag = false;
    /**
     * While true, closeConnection reconnects; onPause and onDestroy clear it.
     */
    boolean running = true;
    private boolean serviceBound = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    boolean imageVisible = false;
    boolean imageUpdating = true;
    private Socket socket;
    boolean exitRequested = false;

    /**
     * Byte 8 of each block holds the packet type, and values start at byte 12, read little-endian.
     */
    @Override
    public void onPacket(byte[] packet, int length) //处理长度可能不大于1024,而需要长的多
    {
        int type = packet[8];
        int subType = packet[11];
        switch (type) {
            case 0x33:   //处于发送图像状态
                imageLength = readInt(packet, 12);
                // A negative length cancels any image in progress instead of being used as an
                // array size.
                if (imageLength < 0) {
                    receiving = false;
                    break;
                }
                // A header packet starts a new image: the buffer is reallocated and the counters
                // reset, so any partly received earlier image is dropped.
                imageBuffer = new byte[imageLength];
                packetIndex = 0;
                receivedBytes = 0;
                receiving = true;
                break;
            case 0x34:
                if (!receiving) {
                    packetIndex = 0;
                    receivedBytes = 0;
                    break;
                }
                expectedPackets = readInt(packet, 12);  //预期的包序号
                // A data packet is accepted only if its number equals the count received so far; a
                // gap or a repeat falls through to the reset below and the image is abandoned.
                if (packetIndex == expectedPackets) {
                    previousPacketSize = packetSize;
                    packetSize = readShort(packet, 16);
                    // The destination is the previous packet's size times the index, e.g. after
                    // 1000-byte packets the packet at index 2 goes to offset 2000; the long
                    // product avoids int overflow before the bounds check.
                    long offset = (long) previousPacketSize * packetIndex;
                    // The payload starts at byte 18 and must fit both in this packet and inside
                    // the image buffer; if any check fails, the image is abandoned below.
                    if (imageBuffer != null && packetSize >= 0 && 18 + packetSize <= packet.length
                            && offset >= 0 && offset + packetSize <= imageBuffer.length) {
                        System.arraycopy(packet, 18, imageBuffer, (int) offset, packetSize);
                        packetIndex++;
                        receivedBytes += packetSize;
                        // Until the byte total matches the header's length, break keeps the
                        // counters for the next packet.
                        if (receivedBytes != imageLength)
                            break;
                        // The last packet completes the image, which is decoded and posted; the
                        // counters below are then reset for the next image.
                        frame = BitmapFactory.decodeByteArray(imageBuffer, 0, imageLength);
                        showFrame();
                    }
                }
                // Reached after a complete image, a rejected packet, or a data packet that arrives
                // with no transfer in progress.
                packetIndex = 0;
                receivedBytes = 0;
                receiving = false;
                break;
            default:
                break;
        }
    }

    /**
     * Reads two bytes little-endian as a signed short, e.g. 0x10, 0x02 gives 0x0210 = 528; if the
     * top bit is set the value is negative, and onPacket's size check rejects it.
     */
    public short readShort(byte[] packet, int start) {
        int l = 0xff & packet[start];
        int h = 0xff & packet[start + 1];
        return (short) (l | (h << 8));
    }

    /**
     * Reads four bytes little-endian; masking each byte with 0xff stops sign extension, e.g. 0x00,
     * 0x10, 0x00, 0x00 gives 4096.
     */
    public int readInt(byte[] packet, int start) {
        int a = 0xff & packet[start];
        int b = 0xff & packet[start + 1];
        int c = 0xff & packet[start + 2];
        int d = 0xff & packet[start + 3];
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * The ImageView may only be changed on the UI thread, so the update is posted there instead of
     * running in the caller's thread.
     */
    public void showFrame() {
        runOnUiThread(new BitmapUpdater(this));
    }

    /**
     * Owns the connection lifecycle: run connects, starts the two worker threads, then keeps its
     * own thread alive in a Looper until closeConnection quits it.
     */
    public class MessageTransmitter implements Runnable {
        byte[] header;
        Looper looper;

        /**
         * The workers are created here but started only in run, and only after a connection
         * succeeds.
         */
        MessageTransmitter() {

            header = new byte[4];
            sendThread = new RollRotateSender();
            receiveThread = new ImageReceiver();
        }

        /**
         * Waits one second, then allows up to 1.5 s to connect. On success it sets inputStream and
         * outputStream; if a connection can't be made, the streams are left unset or nulled, and
         * run sees null and returns.
         */
        void connect() {   //连接，失败则返回
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            socket = new Socket();
            try {
                Log.e("MyLog", "ImageThread socket start connect!");
                socket.connect(new InetSocketAddress(serverIp, serverPort), 1500);
                if (socket.isConnected()) {
                    Log.e("MyLog", "ImageThread socket connect success!");
                    socket.setTcpNoDelay(false);
                } else {
                    Log.e("MyLog", "ImageThread socket connect failed!");
                    return;
                }
                Log.e("MyLog", "B");
                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = new DataOutputStream(socket.getOutputStream());
                Log.e("MyLog", "C");
            } catch (IOException e) {
                e.printStackTrace();
                // Only a timeout, an unreachable host or a refused connection goes to
                // closeConnection, which calls connect again while running is set; other IO errors
                // just leave the streams unset.
                if (e instanceof SocketTimeoutException
                        || e instanceof NoRouteToHostException
                        || e instanceof ConnectException) {
                    closeConnection();
                }
            }
        }

        @Override
        public void run() {
            try {
                Log.e("MyLog", "running in MessageTransmit..............");
                connect();
                // Both streams must exist before the workers start, because each worker reads its
                // stream field once at startup.
                if (inputStream == null || outputStream == null) {
                    return;
                }
                sendThread.start();
                receiveThread.start();
                // The Looper keeps this thread alive after the workers start; closeConnection ends
                // it with quit.
                Looper.prepare();
                looper = Looper.myLooper();
                Looper.loop();
            } catch (Exception e) {
                Log.e("MyLog", "socket error:" + e);

                e.printStackTrace();
            }
        }

        /**
         * Closes the streams and the socket and nulls each one, so a repeated call skips them. It
         * then quits this transmitter's Looper.
         */
        private void closeConnection() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                inputStream = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                socket = null;
            }
            if (looper != null) {
                looper.quit();
            }
            // reconnect while the activity is still active
            if (running) {
                connect();
            }

        }

        /**
         * Writes the command stream from the joysticks and buttons about every 60 ms until
         * setSending(false) is called or a move write fails.
         */
        private class RollRotateSender extends Thread {
            boolean sending = true;
            /**
             * Move packet: speed goes in bytes 11-14 and turn rate in bytes 15-18, each a
             * little-endian float.
             */
            byte[] commandPacket = new byte[21];
            byte[] rollCommand = new byte[14];
            byte[] rotateCommand = new byte[14];

            void setSending(boolean sending) {
                this.sending = sending;
            }

            @Override
            public void run() {
                int speed, velocity;
                // The stream is read once, when the thread starts.
                DataOutputStream out = outputStream;
                Log.e("MyLog", "sendThread start.........................");
                while (sending) {
                    speed = leftJoystick.getNormalizedY();
                    velocity = rightJoystick.getNormalizedX();
                    // Maps the joystick value so that 50 gives 0, e.g. 0 gives (50-0)/50 = 1.0 and
                    // 100 gives -1.0.
                    byte[] speedByte = floatToBytes((50 - speed) / 50.0f * 1.0f);
                    // Same mapping scaled by 12 * 3.1415, e.g. 0 gives about 37.7 and 50 gives 0.
                    byte[] velocityByte = floatToBytes((50 - velocity) / 50.0f * 12f * 3.1415f);
                    System.arraycopy(speedByte, 0, commandPacket, 11, 4);
                    System.arraycopy(velocityByte, 0, commandPacket, 15, 4);
                    commander.sendPacket(Commander.SOURCE, Commander.TARGET, Commander.MOVE_COMMAND, Commander.CONTROL_TYPE,
                            commandPacket, (short) 8);
                    // Each press sends one roll command; the flag is cleared here so the command
                    // isn't repeated on the next cycle.
                    if (rollRequested) {
                        rollCommand[11] = 95;
                        commander.sendPacket(Commander.SOURCE, Commander.TARGET, Commander.ROLL_COMMAND,
                                Commander.CONTROL_TYPE, rollCommand, (short) 1);
                        rollRequested = false;
                        try {
                            out.write(rollCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (rotateRequested) {
                        rotateCommand[11] = 0;
                        commander.sendPacket(Commander.SOURCE, Commander.TARGET, Commander.ROTATE_COMMAND,
                                Commander.CONTROL_TYPE, rotateCommand, (short) 1);
                        rotateRequested = false;
                        try {
                            out.write(rotateCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // A failed move write stops this loop, while failed roll and rotate writes
                        // are only logged.
                        out.write(commandPacket);
                    } catch (IOException e) {
                        sending = false;
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        RollRotateSender sendThread;
        ImageReceiver receiveThread;

        /**
         * Reads the socket in exact 1024-byte blocks with readFully, which blocks until a block is
         * full, and hands each block to commander; any IO error, including end of stream, stops
         * the thread.
         */
        class ImageReceiver extends Thread {
            /**
             * This thread's own flag, separate from the activity's running field.
             */
            boolean running = true;
            int count = 0;
            byte[] buffer = new byte[1024];

            void setRunning(boolean running) {
                this.running = running;
            }

            @Override
            //图像接收
            public void run() {
                DataInputStream in = inputStream;
                while (running) {
                    try {
                        in.readFully(buffer);
                        commander.dispatch(buffer);
                    } catch (IOException e) {
                        running = false;
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Bytes come out least significant first, e.g. 1.0f has bits 0x3F800000 and gives 00 00 80 3F.
     */
    public static byte[] floatToBytes(float f) {   //single-precision float value-->IEEE 754
        return intToBytes(Float.floatToIntBits(f));
    }

    /**
     * The top byte is shifted with sign, but the cast to byte keeps only the low 8 bits, so the
     * sign has no effect.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value & 0xff00) >> 8);
        bytes[2] = (byte) ((value & 0xff0000) >> 16);
        bytes[3] = (byte) ((value & 0xff000000) >> 24);
        return bytes;
    }

    /**
     * Binding is asynchronous, so onServiceConnected runs only after this method has set up
     * commander and the joysticks that the worker threads read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //保持常亮

        serviceBound = this.bindService(
                new Intent(this, MaegoService.class), this, Context.BIND_AUTO_CREATE);
        serverIp=MaegoService.serverAddress;
        joyBackButton = findViewById(R.id.Joybutton_back);
        rollButton = findViewById(R.id.button_roll);
        rotateButton = findViewById(R.id.button_rotate);
        rollButton.setOnClickListener(new RollClickListener(this));
        rotateButton.setOnClickListener(new RotateClickListener(this));
        imageView = findViewById(R.id.imageView);
        joyBackButton.setOnClickListener(new FinishClickListener(this));
        leftJoystick = findViewById(R.id.joystickView_left);
        leftJoystick.setButtonDirection(1);
        rightJoystick = findViewById(R.id.joystickView_right);
        rightJoystick.setButtonDirection(-1);
        commander = new Commander();
        commander.addListener(this);

        Log.e("MyLog", "fuck......");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MyLog", "onDestory()................");

        running = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (service != null) {
            service.sendStopPython();

        }
        running = false;
        if (transmitter != null) {
            transmitter.receiveThread.setRunning(false);
            transmitter.sendThread.setSending(false);
            transmitter.closeConnection();
            transmitter = null;
        }
        // Resets image rebuilding, so the next session must start from a fresh header packet.
        packetIndex = 0;
        receivedBytes = 0;
        receiving = false;
        if (serviceBound) {
            MainActivity3.this.unbindService(MainActivity3.this);
            serviceBound = false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!serviceBound) {
            running = true;
            serviceBound = bindService(new Intent(this, MaegoService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        serviceBinder = (MaegoService.LocalBinder) iBinder;
        service = serviceBinder.getService();
        Log.e("MyLog", "MainActivity3 onServiceConnected!!!!");
        if (service != null) {
            service.sendPythonCode("import maego\n" +
                    "maego.initialize()\n" +
                    "maego.playVideoStream(30)");
        }
        transmitter = new MessageTransmitter();
        new Thread(transmitter).start();

        if (service != null) {
            service.sendStartPython();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("MyLog", "start connect........");

    }
}
