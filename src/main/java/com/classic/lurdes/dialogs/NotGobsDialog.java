/*
 * Shows a borderless dialog whose picture and message come from the default preferences keys
 * "error_url" and "error_str". show() first checks connectivity through ConnectionTest: when
 * connected it starts loadDialog, and otherwise it shows an ErrorConnectionDialog instead.
 * loadDialog downloads the picture off the UI thread through LoadImageDialog, then fills the views
 * and displays the dialog on the UI thread. The views that task writes into are looked up in
 * init(), which the constructor runs, so they exist before show() can be called. The single button
 * plays a short fade and closes the dialog.
 */
package com.classic.lurdes.dialogs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.R;
import com.classic.lurdes.connection.ConnectionTest;

import java.io.InputStream;
import java.net.URL;

public class NotGobsDialog implements View.OnClickListener {

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    Activity activity;
    Context mContext;
    SharedPreferences sharedPreferences;
    Dialog dialog;
    Button dialogButton;
    ImageView imageDialog;
    TextView mTextView;
    String url;
    String errorImage;
    String errorText;
    RelativeLayout rl;

    public NotGobsDialog(Activity activity) {
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        init();
    }

    private void init() {
        // Both preference values are read once here, so values written after this object is built
        // are only picked up by a new instance.
        errorImage = sharedPreferences.getString("error_url", null);
        errorText = sharedPreferences.getString("error_str", null);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_not_gobs);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Dialog Layout
        imageDialog = dialog.findViewById(R.id.imageNotGobs);
        mTextView = dialog.findViewById(R.id.textNotGobs);
        // The font is created from the app's assets each time a dialog object is built.
        mTextView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));

        dialogButton = dialog.findViewById(R.id.buttonNotGobs);
        dialogButton.setOnClickListener(this);
    }

    public void show() {

            mConnectionTest = new ConnectionTest(activity);
            mErrorConnectionDialog = new ErrorConnectionDialog(activity);
            if (mConnectionTest.isConnected()) {
                // The image URL is the task's only argument and arrives as arg[0] in
                // doInBackground.
                new loadDialog().execute(errorImage);
            }else {
                // The connection failure is reported through a separate dialog, not this one.
                dialog.dismiss();
                mErrorConnectionDialog.show();
            }


    }

    @Override
    public void onClick(View v) {
        // The fade is started and the dialog is dismissed at once, so the animation runs while the
        // window closes.
        myAnimClick();
        dialog.dismiss();
    }

    /**
     * The bitmap is handed from doInBackground (worker thread) to onPostExecute (UI thread)
     * through the imgLoadDialog field.
     */
    public class loadDialog extends AsyncTask<String, Void, Void> {

        Bitmap imgLoadDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg) {
            imgLoadDialog = LoadImageDialog(arg[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // Skips showing anything when the Activity is finishing, so no dialog is attached to a
            // window that is going away.
            if (activity.isFinishing()) {
                return;
            }
            // When the download failed the bitmap is null, so the image view is left empty but the
            // text and dialog are still shown.
            imageDialog.setImageBitmap(imgLoadDialog);
            mTextView.setText(errorText);
            dialog.show();
        }
    }

    /**
     * Opens the URL's content as a stream and decodes it. Any exception, such as a null or
     * malformed URL or a network error, yields null, and BitmapFactory also returns null for data
     * it cannot decode.
     */
    public static Bitmap LoadImageDialog(String url) {
        try {

            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap img = BitmapFactory.decodeStream(is);
            is.close();
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    private void myAnimClick() {
        // Animates the button's alpha from 0 to 1 over 200 ms, and sets its background drawable
        // again on every frame.
        ValueAnimator myAnimation = ValueAnimator.ofFloat(0f, 1f);
        myAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dialogButton.setAlpha((Float) animation.getAnimatedValue());
                dialogButton.setBackgroundResource(R.drawable.btn_selector_vk);
            }
        });
        myAnimation.setDuration(200);
        myAnimation.start();
    }

}
