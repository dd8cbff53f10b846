/*
 * Main editing screen: a WebView page runs the block editor and calls back into the activity
 * through a JavaScript bridge, and a bound MaegoService runs and stops the Python code. Saved
 * projects are XML files under the app's files directory in "demo"; their names, without
 * extension, are listed in a list that opens on demand and hides when a touch lands outside it.
 * Service events flip pythonRunning and the run button icon. The service is bound in onCreate,
 * unbound in onPause and bound again in onResume, with the bound flag keeping those calls paired.
 */
package com.google.blockly.android.webview.demo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.didijin.blockly.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,ServiceConnection,MaegoService.StatusListener{
    MainActivity.WorkerThread workerThread = null;
    /**
     * Checked by the save click: when it is set, the current name is added to the list once and
     * the flag is cleared.
     */
    Boolean pendingSave = false;
    List<String> fileNames = new ArrayList<>();
    WebView webView;
    String currentFileName = null;
    /**
     * Set by the FILE_TRANS_OVER event and cleared by PYTHON_STOP_RUN; the run button uses it to
     * choose between starting and stopping.
     */
    boolean pythonRunning = false;
    Button newFileButton,runButton,listButton;
    Context appContext;
    ConfigHolder config = new ConfigHolder();
    MaegoService maegoService;
    private MaegoService.LocalBinder serviceBinder;
    private MyListView fileList;
    HistoryAdapter fileAdapter;
    public static String serverAddress;
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Hides the file list on an outside touch. The comparisons are strict, so a touch exactly on
     * an edge counts as outside. For example, a view at x=100 that is 50 wide contains x from just
     * above 100 to just below 150.
     */
    public static boolean isTouchInside(View target, MotionEvent event) {
        int[] location = new int[2];
        target.getLocationInWindow(location);
        int left = location[0];    //控件左边缘的X轴坐标
        int top = location[1];      //控件上边缘的Y轴坐标

        if (  (event.getX() > left && event.getX() < (left + target.getWidth()))
                && (event.getY() > top             && event.getY() < (top  + target.getHeight())) )
            return true;
        else
            return false;
    }
    /**
     * Takes each name up to its last dot, so "Project3.xml" gives "Project3".
     */
    private List<String> listFileNames(String dirName){
        List<String> fileNames = new ArrayList<>();
        File[] files = new File(dirName).listFiles();
        for(int i=0;i<files.length;++i){
            String fn = files[i].getName();
            fileNames.add(fn.substring(0,fn.lastIndexOf(".")));
        }
        return fileNames;
    }
    private void loadDemoFiles() {
        // Replaces the list object, so it must run before the adapter is built in onCreate. The
        // adapter then holds this same list, and later additions appear after
        // notifyDataSetChanged.
        fileNames = listFileNames(getFilesDir().getAbsolutePath() + "/demo");
        Collections.sort(fileNames);
        Toast.makeText(this,"size= "+fileNames.size(),Toast.LENGTH_SHORT ).show();
        Log.e("MyLog",""+fileNames.size()+" size*********************");
    }
    @Override
    public void onEvent(String eventType) {
        // Event strings not listed here are ignored.
        switch (eventType){
            case "FILE_TRANS_OVER":
                pythonRunning = true;
                updateRunState(false);
                break;
            case "PYTHON_STOP_RUN":
                updateRunState(true);
                pythonRunning = false;
                break;
        }
    }
    /**
     * file_name is relative to the files directory, so a leading separator as in "/demo/x.xml"
     * still lands inside it. Any existing file is replaced, not appended to. Errors are only
     * printed, so the caller cannot tell whether the write succeeded.
     */
    public void writeFile(String str,String file_name){
        Log.e("MyLog","filename= "+getFilesDir().getAbsolutePath()+file_name);
        FileOutputStream fos;
        try {
            File f = new File(getFilesDir().getAbsolutePath(),file_name);
            if(f.exists()) {
                f.delete();
            }
            f.createNewFile();
            fos = new FileOutputStream(f);
            // Uses the platform default charset, the same one readFile uses to decode.
            byte[] bytes = str.getBytes();
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onMessage(String msg) {
    }
    public void updateRunState(boolean run) {
        // Posted to the UI thread so the icon can be changed from whichever thread the service
        // event arrives on.
        runOnUiThread(new ButtonIconUpdater(this,run));
    }
    public void removeFile(String file_name){
        try{
            File f = new File(getFilesDir().getAbsolutePath(),file_name);
            f.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads in 1 KB chunks into memory and returns the whole file as a string, or null if opening
     * or reading fails.
     */
    public String readFile(String file_name){
        try{
            File f = new File(getFilesDir().getAbsolutePath(),file_name);
            FileInputStream in = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            int byteread = 0; // 读取的字节数
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while ((byteread = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, byteread);
            }
            byte data []= outStream.toByteArray();
            outStream.close();
            in.close();
            return new String(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event is passed on whatever happens, so the tap
        // that closes the list still reaches the view under it.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(!isTouchInside(fileList,ev))
                fileList.setVisibility(View.INVISIBLE);
        }
        return super.dispatchTouchEvent(ev);
    }
    void adjustBackButtonLayout() {
        // Sizes the back button from the locale's country code, not its language. Widths are 160,
        // 180 or 190 dp and the height is 47 dp; for any other country the layout file's size
        // stays.
        String language = getResources().getConfiguration().locale.getCountry();
        int height =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,47,getResources().getDisplayMetrics());
        switch (language) {
            case "US":
            case "CN":
            case "KR":
            case "TW":
            case "HK": {
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
                View back_btn = findViewById(R.id.button_back);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
                back_btn.setLayoutParams(params);
                break;
            }
            case "JP":
            case "DE":
            case "PT":
            case "IT": {
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
                View back_btn = findViewById(R.id.button_back);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
                back_btn.setLayoutParams(params);
                break;
            }
            case "FR":
            case "ES":
            {
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics());
                View back_btn = findViewById(R.id.button_back);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
                back_btn.setLayoutParams(params);
                break;
            }
        }

    }
    public void bindViews() {
        listButton = findViewById(R.id.button_list);
        listButton.setOnClickListener(this);
        newFileButton =findViewById(R.id.button_newf);
        newFileButton.setOnClickListener(this);
        fileList = findViewById(R.id.my_list_view);
        fileList.setVisibility(View.INVISIBLE);
        View saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);
        runButton = findViewById(R.id.runbutton);
        runButton.setOnClickListener(this);
        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
    }
    public void showSaveDialog(){
        final EditText txt = new EditText(this);
        txt.setText(getApplicationContext().getString(R.string.project));
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.save));
        builder.setView(txt);
        builder.setPositiveButton(getApplicationContext().getString(R.string.ok), new SaveNameListener(this, txt));
        builder.show();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_newf:
                showSaveDialog();
                // The dialog does not block, so the workspace is cleared right away, before a name
                // is entered.
                webView.loadUrl("javascript:clearWorkspace('')");
                break;
            case R.id.button_save:
                if(currentFileName!=null){
                    // Asks the page to save, and the page answers through the bridge's
                    // fun1FromAndroid. Nothing happens until a name has been chosen.
                    webView.loadUrl("javascript:test_fun('nima')");
                    if(pendingSave){
                        fileNames.add(currentFileName);
                        Collections.sort(fileNames);
                        // The selection goes to the last row, matching the list's bottom-stacked,
                        // always-scrolling layout.
                        fileList.setSelection(fileAdapter.getCount());
                        fileAdapter.notifyDataSetChanged();
                        pendingSave = false;
                    }
                }
                break;
            case R.id.runbutton:
                // When idle, asks the page to generate Python; receiveCode is the bridge method
                // that forwards code to the service. When running, it asks the service to stop and
                // sets runRequested.
                if(!pythonRunning)webView.loadUrl("javascript:genePythonCode('')");
                if(pythonRunning){
                    Log.e("MyLog","start ......");
                    maegoService.sendStopPython();
                    runRequested = true;
                }
                break;
            case R.id.button_list:
                fileList.setVisibility(View.VISIBLE);
                break;
            case R.id.button_back:
                MainActivity.this.finish();
                break;
            default:break;
        }
    }
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the screen on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent bindIntent = new Intent(this, MaegoService.class);
        // Recording the result stops onResume, which follows right after, from binding a second
        // time.
        bound = bindService(bindIntent, this,
                BIND_AUTO_CREATE);
        serverAddress = "192.168.88.1";
        loadDemoFiles();
        // Must come before the list listeners and adapter below, because it finds fileList.
        bindViews();
        adjustBackButtonLayout();
        fileList.setOnDeleteListener(new ItemRemoveListener(this));
        fileList.setOnItemClickListener(new ItemClickListener(this));
        fileAdapter = new HistoryAdapter(this, 0, fileNames);
        fileList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        fileList.setStackFromBottom(true);
        fileList.setAdapter(fileAdapter);
        Log.e("MyLog", "end");
        webView = findViewById(R.id.blockly_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        appContext = getApplicationContext();
        JsBridge jsBridge = new JsBridge(appContext);
        // The page sees the bridge as the global object "myObj". Only methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(jsBridge, "myObj");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (maegoService != null) {
            // Only takes this activity off the listener list; the unbinding was already done in
            // onPause.
            maegoService.listeners.remove(this);
        }
    }
    /**
     * Stops any running script before leaving. The bound flag ensures unbindService is called at
     * most once per binding; onResume binds again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (maegoService != null) {
            maegoService.sendStopPython();
        }
        if (bound) {
            unbindService(this);
            bound = false;
        }
    }
    private boolean bound = false;
    @Override
    protected void onResume() {
        super.onResume();
        if (!bound) {
            bound = bindService(new Intent(this, MaegoService.class), this, BIND_AUTO_CREATE);
        }
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBinder = (MaegoService.LocalBinder) service;
        maegoService= serviceBinder.getService();
        // The activity stays a listener while paused, so binding again must not add it twice.
        maegoService.listeners.remove(this);
        maegoService.addListener(this);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Methods here are called by the WebView from JavaScript, on a thread other than the UI
     * thread, and they use the activity's currentFileName and maegoService.
     */
    public class JsBridge{
        Context context;
        public JsBridge(Context context){
            this.context = context;
        }
        @JavascriptInterface
        public void fun1FromAndroid(String code){
            Toast.makeText(context,currentFileName,Toast.LENGTH_SHORT ).show();
            // Saves the page's workspace text as demo/<currentFileName>.xml, replacing any earlier
            // version.
            writeFile(code,"/demo"+File.separator+currentFileName+".xml");
        }
        @JavascriptInterface
        public void receiveCode(String code){
            maegoService.sendPythonCode(code);
        }
    }
    class WorkerThread extends Thread{
    }
    byte []intBuffer = new byte[4];
    byte []shortBuffer = new byte[2];
    byte []infoBuffer = new byte[27];
    byte []keyBuffer = new byte[16];
    int packetIndex = 0;
    int sentCount = 0;
    int receivedCount = 0;
    String lastFileName;
    boolean runRequested = false;
    String scriptName = "Mego.py";
}
