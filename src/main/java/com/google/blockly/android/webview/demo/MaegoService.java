/*
 * Runs as a bound service that keeps a socket connection open and pushes Python source over it in
 * blocks, each one acknowledged. onCreate registers the service as the ConfigHolder packet
 * listener and starts a connect thread. closeConnection tears down the heartbeat, streams and
 * socket, and it starts a new connect thread unless onDestroy has turned reconnecting off. Every
 * outgoing message goes through ConfigHolder.send and then through sendOrder, which writes it on a
 * new thread. An upload runs sendPythonCode, then one FILE_DATA block per acknowledgment handled
 * in handlePacket, then sendFileOverCmd with the code hash. Server replies become string events
 * for the registered listeners.
 */
package com.google.blockly.android.webview.demo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MaegoService extends Service implements ConfigHolder.PacketListener{
    String logTag = "MyLog";

    boolean running = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    Socket socket;
    byte[] header = new byte[4];
    byte[] lengthBytes = new byte[2];
    byte[] buffer;
    short frameLength = 0;
    /**
     * onCreate registers this service with the ConfigHolder, so incoming packets arrive through
     * onPacketReceived.
     */
    ConfigHolder protocol = new ConfigHolder();
    String scriptName = "mego.py";
    byte[] codeBytes;
    String codeHash;
    /**
     * This buffer is reused for each upload request: 18 bytes up to the name field, then the
     * script name. "mego.py" has 7 chars and fills offsets 18 to 24 of the 27 bytes.
     */
    byte[] packet = new byte[27];
    /**
     * Holds the first 16 chars of the code hash as bytes, which sendFileOverCmd sends once the
     * upload has finished.
     */
    byte[] codeHashBytes = new byte[16];

    /**
     * The address can be set through the "robot.address" system property and otherwise falls back
     * to a fixed default.
     */
    static String serverAddress = System.getProperty("robot.address", "192.168.88.1");
    static int port = 7001;
    /**
     * The server's reply sets blockSize, blockCount and lastBlockSize, and blockIndex is the block
     * that is currently in flight.
     */
    int lastBlockSize = 0;
    int blockCount = 0;
    int scriptNameLength = 0;
    int blockIndex = 0;
    short blockSize = 0;
    boolean pendingFlag = false;
    String defaultCode = "import maego\nmaego.initialize()\nmaego.playVideoStream(30)";
    int counter = 0;

    //Service-related elements
    private LocalBinder binder = new LocalBinder();
    private Timer heartbeatTimer;

    private TimerTask heartbeatTask;
    DataOutputStream outputStream;
    DataInputStream inputStream;
    private Thread connectThread;
    /**
     * While this is true, closeConnection starts a new connect thread, and onDestroy clears it
     * before closing.
     */
    private boolean reconnectEnabled = true;

    /**
     * codeLength counts the UTF-8 bytes of the code, not its chars.
     */
    int codeLength;
    int receivedCode;

    /**
     * Each byte becomes two uppercase hex digits, and masking with 0xff keeps negative bytes
     * unsigned, so (byte) -1 gives "FF" and 10 gives "0A".
     */
    public static String toHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer(buf.length);
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xff);
            if (hex.length() < 2)
                strBuf.append(0);
            strBuf.append(hex.toUpperCase());
        }
        return strBuf.toString();
    }

    /**
     * The timeout is in milliseconds, and an unknown host or an I/O error gives false instead of
     * an exception.
     */
    public static boolean isHostReachable(String host, Integer timeout){
        try {
            return InetAddress.getByName(host).isReachable(timeout);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A fresh thread is built only when there is neither a socket nor a thread, and connectThread
     * is then started.
     */
    private void startConnectThread(){
        if(socket == null && connectThread == null){
            connectThread = new Thread(new ServiceConnectRunnable(MaegoService.this));
        }
        connectThread.start();
    }

    /**
     * The heartbeat stops first, so no more sends are scheduled, and then the streams and the
     * socket close. Clearing connectThread and socket lets startConnectThread build a new thread.
     */
    final void closeConnection(){
        running = false;
        if(heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if(heartbeatTimer != null){
            heartbeatTimer.purge();
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(inputStream != null){
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        if(outputStream != null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if(socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                // Hide e
            }
            socket = null;
        }
        if(connectThread != null){
            connectThread = null;
        }
        if(reconnectEnabled){
            startConnectThread();
        }
    }

    /**
     * The existing timer and task are reused, and HeartbeatTask runs at once and then every 2000
     * ms.
     */
    final void startHeartbeat(){
        if(heartbeatTimer == null){
            heartbeatTimer = new Timer();
        }
        if(heartbeatTask == null){
            heartbeatTask = new HeartbeatTask(MaegoService.this);
        }
        heartbeatTimer.schedule(heartbeatTask,0,2000);

    }

    /**
     * Payload layout: a status byte at 11, the block index little-endian at 12 to 15, the block
     * length at 16 to 17, and the data from 18 on. For index 2, step 512 and length 76, this
     * copies code bytes 1024 to 1099 into offsets 18 to 93.
     */
    void sendFileData(int index, byte[] bytes,int length, int step){
        Log.e("MyLog","sendFileData=   "+index+" "+step+"................");
        byte[] fileBytes = new byte[18+length+2];
        System.arraycopy(bytes,index*step,fileBytes,18,length);
        fileBytes[18-7] = 0;
        fileBytes[18-6] = (byte) (index & 0xff);
        fileBytes[18-5] = (byte) ((index & 0xff00) >> 8);
        fileBytes[18-4] = (byte) ((index & 0xff0000) >> 16);
        fileBytes[18-3] = (byte) ((index & 0xff000000) >> 24);
        fileBytes[18-2] = (byte) (length & 0xff);
        fileBytes[18-1] = (byte) ((length & 0xff00) >> 8);
        // The length given covers the 7 field bytes plus the data.
        protocol.send(ConfigHolder.SENDER, ConfigHolder.FILE_CLASS, ConfigHolder.FILE_DATA,
                ConfigHolder.RECEIVER, fileBytes, (short) (length+7));
        sendOrder(fileBytes);
    }

    /**
     * The listener list exists only once onCreate has run.
     */
    public void addListener(StatusListener l){
        listeners.add(l);
    }

    /**
     * The code goes as UTF-8, and its length is counted in bytes. The hash string must have at
     * least 16 chars.
     */
    void sendPythonCode(String pyCode){

        Log.e("MyLog","I send  python code................");
        // The code is re-encoded on each call, which replaces the code, its length and the hash
        // used by the later block and FILE_OVER steps.
        codeBytes = pyCode.getBytes(StandardCharsets.UTF_8);
        codeLength = codeBytes.length;
        codeHash = CodeHash.compute(codeBytes);
        // Each char of the hash is cast to a byte, so only its low 8 bits are kept.
        for(int i=0; i<16; i++){
            codeHashBytes[i] = (byte) codeHash.toCharArray()[i];
        }
        // The status byte is 0, the code length goes little-endian into offsets 12 to 15, and the
        // name length into 16 to 17. For 1100 bytes these are 4C 04 00 00.
        packet[18 - 7] = 0;
        packet[18 - 6] = (byte) (codeLength&0xff);
        packet[18 - 5] = (byte) ((codeLength & 0xff00) >> 8);
        packet[18 - 4] = (byte) ((codeLength & 0xff0000) >> 16);
        packet[18 - 3] = (byte) ((codeLength & 0xff000000) >> 24);
        scriptNameLength = scriptName.toCharArray().length;
        packet[18 -2] = (byte) (scriptNameLength&0xff);
        packet[18 -1] = (byte) ((scriptNameLength & 0xff00) >> 8);
        for (int i=0; i<scriptNameLength; i++){
            packet[i+18] = (byte) scriptName.toCharArray()[i];
        }
        // 14 is the 7 field bytes plus the 7 chars of "mego.py". The server answers with
        // PYTHON_CODE, which carries the block size.
        protocol.send(ConfigHolder.SENDER,ConfigHolder.FILE_CLASS,ConfigHolder.PYTHON_CODE,
                ConfigHolder.RECEIVER,packet,(short)14);
        Log.e("MyLog", toHex(packet)+"    "+scriptNameLength);
        sendOrder(packet);
    }

    @Override
    public void onPacketReceived(byte[] buffer,int bytesRead){
        // The read count is narrowed to a short before it is dispatched.
        handlePacket(buffer,(short)bytesRead);
    }

    /**
     * The command byte at offset 8 selects the case, and offset 11 carries the reply status.
     * Unknown commands return without logging.
     */
    void handlePacket(byte[] buffer,short length){
        String logMessage="";
        byte cls = buffer[8];
        switch (cls){
            case 0x01 : logMessage ="I receive 0x01 cmd......program mode changed success!";
                break;

            default :
                return;

            // Listeners are told FILE_TRANS_OVER before the status is checked, so they hear it
            // even when the reply reports a failure.
            case ConfigHolder.FILE_OVER :  Log.e(logTag, "receive 0x32.........."+toHex(buffer));
                for(int i=0; i<listeners.size(); i++){
                    listeners.get(i).onEvent("FILE_TRANS_OVER");
                }
                if(buffer[18-7]!=0){
                    blockIndex=0;
                    return;
                }
                logMessage ="receive 0x32 cmd";//file transform over cmd from server
                break;
            case 0x04:  logMessage ="receive 0x04 Cmd!";
                for(int i=0;i<listeners.size();i++){
                    listeners.get(i).onEvent("PYTHON_RUN_OVER");
                }

                break;
            case ConfigHolder.STOP_PYTHON: Log.e(logTag, "receive 0x03 Cmd!");
                // Bit 4 of byte 6 selects between two cases. When the bit is set, the event fires
                // only with status 0, and the method then returns without logging. When the bit is
                // clear, the event fires whatever the status.
                if((buffer[18-7])==0&&(((buffer[6]&0x10)>>4)==0x01)){
                    for(int i=0;i<listeners.size();i++){
                    listeners.get(i).onEvent("PYTHON_STOP_RUN");
                    }
                    Log.e(logTag, "receive stop python cmd......");
                }
                if((((buffer[6]&0x10)>>4)==0x00)){
                    for(int i=0;i<listeners.size();i++){
                        listeners.get(i).onEvent("PYTHON_STOP_RUN");
                    }
                logMessage = "receive Python run over cmd........";
                } else {
                    return;
                }
                break;
            case ConfigHolder.PYTHON_CODE: Log.e(logTag ,"receive 0x30..........");
                if(buffer[18-7]!=0){
                    blockIndex=0;
                    return;
                }
                // Bytes 13 and 12, in that order, are handed to parseShort as the block size.
                byte[] blockSizeBytes = new byte[2];
                blockSizeBytes[0] = buffer[18-5];
                blockSizeBytes[1] = buffer[18-6];
                blockSize = protocol.parseShort(blockSizeBytes);
                if(blockSize<=0){
                    blockIndex=0;
                    return;
                }
                // The block count is rounded up. For 1100 bytes in blocks of 512, the last block
                // holds 76 bytes and the count is 3.
                lastBlockSize = (codeLength)%blockSize;
                if(lastBlockSize == 0){
                    blockCount = (codeLength)/blockSize;
                }else{
                    blockCount =  (codeLength)/blockSize+1;
                }
                // With a single block, the whole code goes out at once with step equal to its
                // length.
                if(blockCount==1) {
                    sendFileData(blockIndex,codeBytes,codeLength,codeLength);
                }else{ sendFileData(blockIndex,codeBytes,blockSize,blockSize); }
                return;
            case ConfigHolder.FILE_DATA: Log.e(logTag,"receive 0x31........");
                if(buffer[18-7]!=0){
                    blockIndex=0;
                    return;
                }
                // Four bytes from offset 11 are read big-endian.
                receivedCode = readInt(buffer,18-7);
                // This acknowledges block blockIndex, and after the last one FILE_OVER is sent and
                // the index resets for the next upload.
                if(blockIndex+1 == blockCount){
                    Log.e(logTag, "file transform completed!");
                    sendFileOverCmd();
                    blockIndex = 0; return; }
                blockIndex = blockIndex+1;
                // For 1100 bytes in blocks of 512, the acks move the index to 1 (bytes 512 to
                // 1023) and then to 2, which is the short final block of 76 bytes at offset 1024.
                if(lastBlockSize == 0) {  sendFileData(blockIndex,codeBytes,blockSize,blockSize); }
                else if(blockIndex == blockCount -1) {  sendFileData(blockIndex,codeBytes,lastBlockSize,blockSize); }
                else { sendFileData(blockIndex,codeBytes,blockSize,blockSize);  }
                return;
        }
        Log.e(logTag,logMessage);
    }
    /**
     * Int from 4 bytes.
     */
    public int readInt(byte[] b, int offset) {
        // Big-endian: the bytes 00 00 02 00 give 512.
        return (b[offset]   & 0xFF) << 24
                | (b[offset+1] & 0xFF) << 16
                | (b[offset+2] & 0xFF) << 8
                | (b[offset+3] & 0xFF);
    }

    public void  sendOrder(final byte[] fileBytes){
        // Without a connected socket the message is dropped without notice, and each message that
        // is sent gets its own thread.
        if(socket != null && socket.isConnected()){
            Log.e(logTag,"sendOrder.....!!!!!!****"+toHex(fileBytes));
            Thread t = new Thread(new SendCodeRunnable(MaegoService.this,fileBytes));
            t.start();
        }
    }

    void sendFileOverCmd(){
        // 30 bytes: the status at 11 and the 16 hash bytes at 12 to 27, so the payload length is
        // 17.
        byte[] fileBytes = new byte[30];
        fileBytes[18-7] = 0;
        System.arraycopy(codeHashBytes,0,fileBytes,12,16);
        protocol.send(ConfigHolder.SENDER,ConfigHolder.FILE_CLASS,ConfigHolder.FILE_OVER, ConfigHolder.RECEIVER,
                fileBytes, (short)(17));

        Log.e(logTag, "sendFileOver cmd............. "+ toHex(fileBytes));
        sendOrder(fileBytes);
    }

    void sendStartPython(){
        byte[] fileBytes = new byte[14];
        // The single payload byte is 0 for start, while sendStopPython sends 1.
        fileBytes[18-7] = 0;
        protocol.send(ConfigHolder.SENDER,ConfigHolder.CONTROL_CLASS,ConfigHolder.START_PYTHON,ConfigHolder.RECEIVER,
                fileBytes,(short)1);
        sendOrder(fileBytes);
    }

    void sendStopPython(){
        Log.e(logTag,"sendStopPython cmd........");
        byte[] fileBytes = new byte[14];
        fileBytes[18-7] = 1;
        protocol.send(ConfigHolder.SENDER, ConfigHolder.CONTROL_CLASS, ConfigHolder.STOP_PYTHON,
                ConfigHolder.RECEIVER, fileBytes,(short)1);
        sendOrder(fileBytes);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process reach the service through LocalBinder.getService.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener list and the packet listener must exist before the connect thread starts,
        // since replies are handed to listeners.
        listeners=new ArrayList<StatusListener>();
        protocol.setPacketListener(this);
        startConnectThread();
        Log.e(logTag, "onCreate() executed");
    }

    public interface StatusListener  {

        void onEvent(String event);
        void onMessage(String message);

    }

    class LocalBinder extends Binder{
        public MaegoService getService(){
            return MaegoService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SocketService", "onDestroy");

        // Turning reconnect off first stops closeConnection from starting another connect thread.
        reconnectEnabled = false;
        closeConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MyLog","MaeGoserviceonStartCommand");
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * addListener fills this list, and handlePacket notifies its entries in insertion order.
     */
    List<StatusListener> listeners;
    static StatusListener statusListener;

}
