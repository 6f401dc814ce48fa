/*
 * Exposes methods to JavaScript running in a WebView, each marked @JavascriptInterface and each
 * passing its arguments to a JavaExecutor built for the given activity. Only the two-argument
 * constructor stores a callback, which showView later hands to the executor. The button-handler
 * methods set a named property on the executor's hwButtons, and the query methods return the
 * executor's string results to the script.
 */
package com.classic.lurdes;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class jsapi {

    private JavaExecutor javaExecutor;
    /**
     * Set only by the two-argument constructor; when built from a StartView it stays null.
     */
    private Runnable callback;

    public jsapi(StartView view) {
        javaExecutor = new JavaExecutor(view);
    }

    public jsapi(Activity activity, Runnable callback) {
        javaExecutor = new JavaExecutor(activity);
        this.callback=callback;
    }

   /**
    * Lets native code reach the same executor the script drives, so both act on the same executor
    * state.
    */
   public JavaExecutor getJavaExecutor() {
        return javaExecutor;
    }

    @JavascriptInterface
    public void vibration (int time){
        javaExecutor.vibrate(time);
    }

    @JavascriptInterface
    public void toast (String msg){
        javaExecutor.toast(msg);
    }

    @JavascriptInterface
    public void shareImg (String dataUrl){
        javaExecutor.shareImg(dataUrl);
    }

    @JavascriptInterface
    public void showFullscreen (){
        javaExecutor.showFullscreen();
    }

    @JavascriptInterface
    public void shareText (String msg){
        javaExecutor.shareText(msg);
    }

    @JavascriptInterface
    public void changeOrientation (String param){
        javaExecutor.changeOrientation(param);
    }

    @JavascriptInterface
    public void flashLightOn (){
        javaExecutor.flashLightOn();
    }

    @JavascriptInterface
    public void flashLightOff (){
        javaExecutor.flashLightOff();
    }

    @JavascriptInterface
    public String newSound (String nameAudio){
        return javaExecutor.newSound(nameAudio);
    }

    @JavascriptInterface
    public void playSound (String id, String volume){
        javaExecutor.playSound(id, volume);
    }

    @JavascriptInterface
    public String createMedia (String fName){
        return javaExecutor.createMedia(fName);
    }

    @JavascriptInterface
    public void mediaLoop (String id, String action){
        javaExecutor.mediaLoop(id, action);
    }

    @JavascriptInterface
    public void mediaPlay(String id){
        javaExecutor.mediaPlay(id);
    }

    @JavascriptInterface
    public void mediaStop (String id){
        javaExecutor.mediaStop(id);
    }

    @JavascriptInterface
    public void mediaPause (String id){
        javaExecutor.mediaPause(id);
    }

    @JavascriptInterface
    public void mediaSetVolume (String id, String level){
        javaExecutor.mediaSetVolume(level, id);
    }

   @JavascriptInterface
    public void mediaSeekTo (String id, String progress){
        javaExecutor.mediaSeekTo(id, progress);
    }

    @JavascriptInterface
    public void keepScreenOn (){
        javaExecutor.keepScreenOn();
    }

   /**
    * Sets the named hardware-button property to true; resetButtonHandler sets the same property to
    * false.
    */
   @JavascriptInterface
    public void setButtonHandler (String buttonName){
        javaExecutor.hwButtons.changeProperty(buttonName,true);
    }

    @JavascriptInterface
    public void resetButtonHandler (String buttonName){
        javaExecutor.hwButtons.changeProperty(buttonName,false);
    }

    @JavascriptInterface
    public String mediaGetPosition (String id){
        return javaExecutor.mediaGetPosition(id);
    }

    @JavascriptInterface
    public String mediaGetDuration (String id){
        return javaExecutor.mediaGetDuration(id);
    }

    @JavascriptInterface
    public void clearCookies (){
        javaExecutor.clearCookies();
    }

    /**
     * Passes the stored callback, which is null when this object was built with the StartView
     * constructor.
     */
    @JavascriptInterface
    public void showView (){
        javaExecutor.showView(callback);
    }
}
