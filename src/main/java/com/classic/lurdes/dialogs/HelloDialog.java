package com.classic.lurdes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.R;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.interfaces.UpdateServerInterface;

import java.io.InputStream;
import java.net.URL;

public class HelloDialog implements View.OnClickListener {

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    TextView mTextView;
    ImageView imageDialog;
    Activity activity;
    Dialog dialog;
    SharedPreferences sharedPreferences;
    String urlImage;
    String htmlText;
    Button dialogButton;
    RelativeLayout rl;
    UpdateServerInterface mUpdateServerInterface;

    public HelloDialog(Activity activity){
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        init();
    }

    private void init() {

        mUpdateServerInterface = (UpdateServerInterface) activity;

        urlImage = sharedPreferences.getString("imgurl", null);
        htmlText = sharedPreferences.getString("imgstr", null);


        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_hello);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        rl = dialog.findViewById(R.id.relh);
        rl.setEnabled(false);

        imageDialog = dialog.findViewById(R.id.imageDialogh);
        mTextView = dialog.findViewById(R.id.textDialogh);
        mTextView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));


        dialogButton = dialog.findViewById(R.id.buttonDialogh);
        dialogButton.setOnClickListener(this);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                mUpdateServerInterface.updateServer();

            }
        });




    }

    public void show() {
        mConnectionTest = new ConnectionTest(activity);
        mErrorConnectionDialog = new ErrorConnectionDialog(activity);

        if (mConnectionTest.isConnected()) {

            new loadDialog().execute(urlImage);

        } else {
            dialog.dismiss();
            mErrorConnectionDialog.show();
        }





    }

    @Override
    public void onClick(View v) {
        mUpdateServerInterface.updateServer();

        dialog.dismiss();

    }



    private static Bitmap LoadImageDialog(String url){
        Bitmap bitmap = null;
        try{
            InputStream is = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }catch (Exception e){}
        return bitmap;
    }

    public class loadDialog extends AsyncTask<String, Void, Void> {

        Bitmap imgLoadDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            imgLoadDialog = LoadImageDialog(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activity.isFinishing()) {
                return;
            }

            imageDialog.setImageBitmap(imgLoadDialog);

            mTextView.setClickable(true);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTextView.setText(Html.fromHtml(htmlText));
            dialog.show();

        }
    }
}
