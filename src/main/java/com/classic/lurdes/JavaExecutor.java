/*
 * Bridges a hosting Activity and a WebView page. Hardware key presses become JavaScript window
 * events, gated by the flags in hwButtons. The other public methods act on the activity for the
 * page: toasts, vibration, sharing, orientation, torch, sound and media playback. Only the
 * StartView constructor creates soundPool and locationManager, so newSound and playSound depend on
 * it. Media players live in mediaList and are addressed by the decimal index string that
 * createMedia returns, which every later media call parses back with Integer.parseInt.
 */
package com.classic.lurdes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class JavaExecutor {

    private Activity activity;
    protected SoundPool soundPool;
    private LocationManager locationManager;
    /**
     * Read by the StartView constructor as the SoundPool's limit on streams playing at once; field
     * initializers run before the constructor body, so the value set here is the one used.
     */
    protected int MAX_STREAMS = 5;
    protected Camera camera;
    /**
     * Positions here match mediaIndex, because each createMedia call adds exactly one player and
     * increments mediaIndex once, even when preparing it then fails.
     */
    ArrayList<MediaPlayer> mediaList = new ArrayList<>();
    protected int mediaIndex = 0;
    /**
     * Set true by flashLightOn and false only when flashLightOff actually releases an open camera.
     */
    protected Boolean cameraOn = false;
    /**
     * Flags read by onKeyDown; a true flag means the page, not the system, handles that key.
     */
    public Buttons hwButtons = new Buttons();

    /**
     * class for select key events
     */
    public class Buttons{
        public Boolean menubutton = false;
        public Boolean backbutton = false;
        public Boolean volumeup = false;
        public Boolean volumedown = false;

        /**
         * Names must match exactly and case-sensitively; an unknown name changes nothing, and a
         * null name throws NullPointerException from equals.
         */
        public void changeProperty(String name, Boolean value){
            if(name.equals("menubutton")){
                menubutton = value;
            }
            if(name.equals("backbutton")){
                backbutton = value;
            }
            if(name.equals("volumeup")){
                volumeup = value;
            }
            if(name.equals("volumedown")){
                volumedown = value;
            }
        }
    }

    //********************************************************
    //clear cookies

    public void clearCookies(){
        // Cookies are removed through the process-wide CookieManager singleton, so every WebView
        // in the app loses them.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
    }

    //********************************************************
    //keyevents overrider

    public boolean onKeyDown(int code, WebView view){
        // The returned flag tells the caller whether the key was consumed: with backbutton false,
        // a back press dispatches no event and returns false, so default back handling still runs.
        // The page must define the event objects as globals, or the dispatch fails in JavaScript.
        if (code == KeyEvent.KEYCODE_MENU) {
            if(hwButtons.menubutton){
                view.loadUrl("javascript:window.dispatchEvent(menuButtonEvent)");
            }
            return hwButtons.menubutton;
        }
        else if (code == KeyEvent.KEYCODE_BACK) {
            if(hwButtons.backbutton){
                view.loadUrl("javascript:window.dispatchEvent(backButtonEvent)");
            }
            return hwButtons.backbutton;
        }
        else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(hwButtons.volumedown){
                view.loadUrl("javascript:window.dispatchEvent(volumeDownEvent)");
            }
            return hwButtons.volumedown;
        }
        else if (code == KeyEvent.KEYCODE_VOLUME_UP) {
            if(hwButtons.volumeup){
                view.loadUrl("javascript:window.dispatchEvent(volumeUpEvent)");
            }
            return hwButtons.volumeup;
        }
        else return false;
    }

    public void toastCanceled(WebView view){
        // The page must define toastCanceledEvent as a global for this dispatch to work.
        view.loadUrl("javascript:window.dispatchEvent(toastCanceledEvent)");
    }

    //********************************************************
    //vibration function

    public void vibrate(int milliseconds){
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    //********************************************************
    //fullscreen for main activity

    public JavaExecutor(Activity activity){
        // Sets only the activity; soundPool and locationManager stay null with this constructor.
        this.activity = activity;
    }

    /**
     * Window flags are set through showView so the change runs on the UI thread even when called
     * from elsewhere.
     */
    void showFullscreen() {
        final Runnable runnable = new Runnable() {
            public void run() {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };

        showView(runnable);
    }

    void showView(Runnable runnable) {
        // If the caller is already on the UI thread, runOnUiThread runs the runnable at once
        // rather than posting it.
        activity.runOnUiThread(runnable);
    }

//********************************************************
//******************location block********************////

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Location fixes are handed to showLocation.
            showLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            if (provider.equals(LocationManager.GPS_PROVIDER)) {

            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {

            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Enabling or disabling a provider both route to checkEnabled.
            checkEnabled();
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkEnabled();
        }
    };

    private void showLocation(Location location) {

    }

    private void checkEnabled() {

    }

    //********************************************************
    //showing toast method

    public void toast(String text) {
        // Toast.makeText needs a thread with a Looper, so callers off the UI thread must post
        // through showView.
        Toast.makeText(this.activity, text, Toast.LENGTH_LONG).show();
    }

    //********************************************************
    //share functions

    public void shareImg(String data64) {
        FileOutputStream sendFile = null;
        try {
            // Expects a data URL such as "data:image/png;base64,AAAA": the text after the first
            // comma is decoded. Input without a comma throws ArrayIndexOutOfBoundsException, which
            // the catch below turns into the error toast.
            String base64imageOrig = data64.split(",")[1];
            // The file is always named with a .jpg suffix, whatever the decoded image type is.
            File f = getTempFile(this.activity, "image.jpg");
            // The file is made world-readable because it is shared as a file Uri, which the
            // receiving app opens directly.
            f.setReadable(true, false);
            sendFile = new FileOutputStream(f);
            if (base64imageOrig != null) {
                sendFile.write(Base64.decode(base64imageOrig, Base64.DEFAULT));
                sendFile.flush();
                sendFile.close();
            }

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(Intent.createChooser(share, "Share image"));
        } catch (Exception e) {
            toast("Не удалось поделиться изображением");
        }

    }

    public File getTempFile(Context context, String url) {
        File file = null;
        try {
            // Splits on a literal dot: "image.jpg" gives prefix "image" and suffix ".jpg", and
            // createTempFile inserts random digits between them in the cache directory. A name
            // without a dot, or a prefix under three characters, throws, and the method returns
            // null.
            String fileName = url.split("\\.")[0];
            String extension = url.split("\\.")[1];
            file = File.createTempFile(fileName, "." + extension, context.getCacheDir());
        } catch (Exception e) {

        }
        return file;
    }

    /**
     * Plain text goes through the system chooser; no file or permission grant is involved.
     */
    public void shareText(String data) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, data);
        share.setType("text/plain");
        this.activity.startActivity(Intent.createChooser(share, "Share text"));
    }

    //********************************************************
    //changing screen orientation

    public void changeOrientation(String orientation) {
        Log.e("myprefix", "no prefix | test fuck");
        // A request is made only when the current orientation differs from the one asked for; any
        // string other than "landscape" or "portrait" does nothing. The requested value fixes the
        // orientation, so the device stops rotating on its own afterwards.
        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && orientation.equals("landscape")) {
            Log.e("prefix", "prefix | test change orient");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE&& orientation.equals("portrait")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    //********************************************************
    //lighter on activity

    public JavaExecutor(StartView activity) {
        this.activity = activity;
        // Sounds play on the music stream; 0 is the sample-rate-conversion quality argument.
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        this.locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void flashLightOn() {
        // A camera that is already open is reused, so repeated calls do not open it twice.
        if (camera == null) {
            camera = Camera.open();
        }
        Camera.Parameters p = camera.getParameters();
        Log.e("prefix", "prefix | lighter is on");
        // Torch mode is written through the parameters object, and the preview is then started
        // with that mode applied.
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);
        camera.startPreview();
        cameraOn = true;
    }

    public void flashLightOff() {
        // Releasing the camera frees it for other users; the null check makes repeated calls
        // no-ops.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraOn = false;
        }
    }

    //********************************************************
    //SOUND POOL

    public String newSound(String fileName) {
        int soundID = 0;
        try {
            // SoundPool loading is asynchronous, so an ID returned here may not play until loading
            // completes. A missing asset returns the literal "error" instead of an ID.
            soundID = soundPool.load(this.activity.getAssets().openFd(fileName), 1);
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
        return Integer.toString(soundID);
    }

    public void playSound(String id, String volume) {
        float floatVolume = Float.parseFloat(volume);
        // One parsed volume is used for both channels, with priority 0 and no loop; a non-numeric
        // id or volume throws NumberFormatException to the caller.
        soundPool.play(Integer.parseInt(id), floatVolume, floatVolume, 0, 0, 0);
    }

    //********************************************************
    //MEDIA PLAYER

    @SuppressLint("SdCardPath")
    public String createMedia(String file) {
        boolean onlineStream = file.contains("http://");
        // The index is taken before anything can fail, keeping list positions aligned with
        // returned indexes.
        int index = mediaIndex;
        mediaIndex++;
        mediaList.add(new MediaPlayer());
        try {
            if(!onlineStream){
                AssetFileDescriptor descriptor = this.activity.getAssets().openFd(file);
                long start = descriptor.getStartOffset();
                long end = descriptor.getLength();
                // The asset's start offset and length are passed so only this asset's slice of the
                // packed file is played.
                mediaList.get(index).setDataSource(descriptor.getFileDescriptor(),start,end);
                descriptor.close();
            }
            else
            {
                mediaList.get(index).setDataSource(file);
            }

            mediaList.get(index).setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare is synchronous, and for a stream it blocks until enough data is buffered.
            mediaList.get(index).prepare();
        } catch (IllegalArgumentException e) {
            Log.e("prefix", "test | illegal argument exception");
            return "error";
        } catch (SecurityException e) {
            Log.e("prefix", "test | illegal security exception");
            return "error";
        } catch (IllegalStateException e) {
            Log.e("prefix", "test | illegal state exception3");
            return "error";
        } catch (IOException e) {
            Log.e("prefix", "test | io exception " + file);
            return "error";
        }
        // On failure "error" is returned, but the unprepared player stays in mediaList and its
        // index is used up.
        return Integer.toString(index);
    }

    public void mediaLoop(String index, String state) {
        if (state.equals("on")) {
            // States other than "on" and "off" are ignored; a bad index throws to the caller,
            // since nothing is caught here.
            mediaList.get(Integer.parseInt(index)).setLooping(true);
        } else if (state.equals("off")) {
            mediaList.get(Integer.parseInt(index)).setLooping(false);
        }
    }

    public void mediaPlay(String index) {
        mediaList.get(Integer.parseInt(index)).start();
    }

    public void mediaStop(String index) {
        try {
            // Stopping is a pause plus a seek to 0, so the next mediaPlay starts from the
            // beginning; any failure is swallowed.
            mediaList.get(Integer.parseInt(index)).pause();
            mediaList.get(Integer.parseInt(index)).seekTo(0);
        } catch (Exception ignored) {
        }
    }

    public void mediaPause(String index) {
        try {
            mediaList.get(Integer.parseInt(index)).pause();
        } catch (Exception ignored) {
        }
    }

    public void mediaSetVolume(String level, String index) {
        try {
            // One level is applied to both channels; MediaPlayer volume is a scalar from 0.0 to
            // 1.0.
            mediaList.get(Integer.parseInt(index)).setVolume(Float.parseFloat(level), Float.parseFloat(level));
        } catch (Exception ignored) {

        }
    }

    public String mediaGetPosition(String index) {
        // MediaPlayer reports position and duration in milliseconds.
        return Integer.toString(mediaList.get(Integer.parseInt(index)).getCurrentPosition());
    }

    public String mediaGetDuration(String index) {
        return Integer.toString(mediaList.get(Integer.parseInt(index)).getDuration());
    }

    public void releaseMP() {
        // Every player is released, but the list is not cleared and mediaIndex keeps counting, so
        // later calls with old indexes reach released players.
        for (int t = 0; t < mediaList.size(); t++) {
            try {
                mediaList.get(t).release();
            } catch (Exception e) {
            }
        }
    }

    public void mediaSeekTo(String index, String seconds) {
        try {
            // The number is passed straight to seekTo, which takes milliseconds.
            mediaList.get(Integer.parseInt(index)).seekTo(Integer.parseInt(seconds));
        } catch (Exception ignored) {

        }
    }

//********************************************************
//screen on method

    public void keepScreenOn() {
        // Keeping the screen on is a window flag, so it is applied on the UI thread.
        showView(new Runnable() {
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

}
