/*
 * Start screen: it binds MaegoService and shows the service's status codes as text, and its two
 * buttons hand off to other screens. On each start a background thread prepares the saved-project
 * directory. On first launch it records the locale's country code and copies the bundled "demo"
 * assets into files/demo. On later launches it copies them again, after emptying the directory,
 * only when the country code has changed. onPause drops the thread so the next onStart runs the
 * check again.
 */
package com.google.blockly.android.webview.demo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.didijin.blockly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity2 extends android.support.v7.app.AppCompatActivity implements ServiceConnection, MaegoService.StatusListener{
    private String serverAddress = "192.168.88.1";
    InitThread initThread = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    TextView statusView;
    Button controlButton;
    Button codeButton;
    String pendingText = null;
    private SharedPreferences prefs;
    Boolean firstRun;
    /**
     * Copies an asset tree into the files directory. AssetManager.list returns nothing for a plain
     * file, and that ends the recursion with a byte copy. Each child of a folder is renamed to the
     * project string plus copy_index plus ".xml". The name is built before the recursive call, and
     * each copied file then raises copy_index. For example, a folder with files a and b gives
     * <project>0.xml and <project>1.xml. Errors are printed and stop the rest of the copy.
     */
    private void copyAssets(Context context,String assetDir,String targetDir){
        try {
        String[] assets = context.getAssets().list(assetDir);
        if (assets.length > 0) {
            copy_index = 0;
                File dst = new File(getFilesDir().getAbsolutePath(),targetDir);
            if(!dst.exists())
                dst.mkdirs();
            for(String asset : assets){
                String target;
                if(!assetDir.equals("")){
                    asset = assetDir+File.separator+asset;
                    target = targetDir+File.separator+getApplicationContext().getString(R.string.project)+copy_index+".xml";
                }
                else{
                    target = targetDir+File.separator+getApplicationContext().getString(R.string.project)+copy_index+".xml";
                }
                copyAssets(context, asset, target);
            }
        } else {
            copy_index++;
            File output_file = new File(getFilesDir().getAbsolutePath(),targetDir);
            InputStream inputStream = context.getAssets().open(assetDir);
            FileOutputStream fos = new FileOutputStream(output_file);
            int len = -1;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            inputStream.close();
            fos.close();
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    }
    /**
     * Deletes only the directory's direct entries; it does not recurse.
     */
    private void clearDirectory(String fileName){
        File[] files = new File(fileName).listFiles();
        for(int i=0;i<files.length;++i){
            files[i].delete();
        }
    }
    @Override
    public void onEvent(String eventType) {
    }
    public void writeFile(String str,String file_name){
        FileOutputStream fos;
        try {
            File f = new File(getFilesDir().getAbsolutePath(),file_name);
            Log.e("MyLog","A");
            if(f.exists()) {
                f.delete();
            }
            f.createNewFile();
            Log.e("MyLog","B");

            fos = new FileOutputStream(f);
            byte[] bytes = str.getBytes();
            fos.write(bytes);
            Log.e("MyLog","C");
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onMessage(String msg) {
        // Maps the service's short status codes to string resources. Any other code shows nothing.
        switch (msg){
            case "WAV":
            showMessage(getApplicationContext().getString(R.string.show_b));
            break;
            case "WIAV":
            showMessage(getApplicationContext().getString(R.string.show_c));
            break;
            case "WC":
            showMessage(getApplicationContext().getString(R.string.show_a));
        }
    }
    void showMessage(String msg){
        // Posted to the UI thread because onMessage can come from outside it.
        runOnUiThread(new TextSetter(this,msg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        statusView = findViewById(R.id.textView_show);
        controlButton = findViewById(R.id.button_control);
        codeButton = findViewById(R.id.button_code);
        Intent bindIntent = new Intent(this, MaegoService.class);
        bindService(bindIntent, this,
                BIND_AUTO_CREATE);
        String language = getResources().getConfiguration().locale.getCountry();
        Log.e("MyLog","language="+language);
        controlButton.setOnClickListener(new OpenMainActivity3Listener(this));
        codeButton.setOnClickListener(new OpenMainActivityListener(this));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) {
            service.listeners.remove(this);
        }
        // Bound once in onCreate, so it is unbound only here.
        unbindService(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(initThread!=null){
            // Clearing the reference lets onStart build a new thread, which runs the locale check
            // again.
            initThread.pause();
            initThread = null;
        }
    }
    class InitThread extends Thread {
        boolean active = false;
        int step = 0;
        public void activate() {
            active = true;
        }
        public void pause() {
            active = false;
        }
        @Override
        public void run() {
            // "FIRST" defaults to true on a fresh install. commit writes it at once, so a second
            // pass does not repeat the first-run path.
            prefs = getSharedPreferences("Flagfile", MODE_PRIVATE);
            firstRun = prefs.getBoolean("FIRST", true);
            if(firstRun){
                prefs.edit().putBoolean("FIRST", false).commit();
                String language = getResources().getConfiguration().locale.getCountry();
                // Stored as a key=value line under "language", the key the else branch reads
                // through ConfigStore. The value is the country code.
                writeFile("language="+language,"config.properties");
                copyAssets(getApplicationContext(),"demo","demo");
            }else{
                String cur_language = getResources().getConfiguration().locale.getCountry();
                String old_language = ConfigStore.getProperty(MainActivity2.this,"language");
                Log.e("MyLog","cur_language="+cur_language+"\n"+"old_language="+old_language);
                if(!old_language.equals(cur_language)){
                    Log.e("MyLog","old language.....");
                    // Empties the directory before the copy, so the renamed files for the new
                    // locale do not sit next to the old ones.
                    clearDirectory(getFilesDir().getAbsolutePath()+"/demo");
                    copyAssets(getApplicationContext(),"demo","demo");
                    ConfigStore.setProperty(MainActivity2.this,"language",cur_language);
                }
            }
        }
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.e("MyLog","MainActivity2 onServiceConnected");
        serviceBinder = (MaegoService.LocalBinder) service;
        this.service = serviceBinder.getService();
        this.service.addListener(this);
    }
    MaegoService service;
    private MaegoService.LocalBinder serviceBinder;
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    /**
     * Counter used by copyAssets to number copied files. It is reset to 0 at each non-empty
     * folder.
     */
    int copy_index = 0;
    @Override
    protected void onStart() {
        super.onStart();
        // Creates the thread only when none is held, so it does not start twice while the activity
        // stays in front.
        if(initThread==null){
            initThread = new InitThread();
            initThread.activate();
            initThread.start();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
