package com.classic.lurdes.dialogs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.classic.lurdes.R;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.interfaces.UpdateCoinInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vk.sdk.VKUIHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    Dialog dialog;
    SeekBar mSeekBar;
    ImageView photoImageView;
    Button cancelButton;
    Button okButton;
    int startcoin = 20;
    String vals;
    private DisplayImageOptions options;
    int max;
    int mMax;
    Button plusButton;
    Button minusButton;
    TextView tvZakaz;
    int startorder = 10;
    int intOrder;
    String newOrder;
    TextView tvCoin;
    String mincoin;
    int min;
    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    SharedPreferences sharedPreferences;
    Activity activity;
    String aUrl;
    String aId;
    String mCoins;
    int idvk;
    String myDomen;
    UpdateCoinInterface mUpdateCoinInterface;

    public ImageDialog(Activity activity) {
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        init();
    }

    private void connect() {
        mConnectionTest = new ConnectionTest(activity);
        mErrorConnectionDialog = new ErrorConnectionDialog(activity);
        if (!mConnectionTest.isConnected()) {
            mErrorConnectionDialog.show();
        }
    }


    private void init() {
        mUpdateCoinInterface = (UpdateCoinInterface) activity;

        mCoins = sharedPreferences.getString("myCoins", "0");
        aUrl = sharedPreferences.getString("myAvatarUrl", null);
        aId = sharedPreferences.getString("myAvatarid", null);
        idvk = sharedPreferences.getInt("idvk", 0);
        myDomen = sharedPreferences.getString("sNewUrl", null);


        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_image);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        photoImageView = dialog.findViewById(R.id.imageView31);

        mSeekBar = dialog.findViewById(R.id.seekBar);

        cancelButton = dialog.findViewById(R.id.button1);
        okButton = dialog.findViewById(R.id.button2);
        minusButton = dialog.findViewById(R.id.button3);
        plusButton = dialog.findViewById(R.id.button4);
        tvZakaz = dialog.findViewById(R.id.textView1);

        tvCoin = dialog.findViewById(R.id.textView3);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(this);

        max = Integer.parseInt(mCoins);
        mMax = max/2;
        mSeekBar.setMax(mMax - startorder);
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);//заказ по умолчанию, пока полоса не сдвинута

    }

    public void show() {
        dialog.show();


        mConnectionTest = new ConnectionTest(activity);
        mErrorConnectionDialog = new ErrorConnectionDialog(activity);

        if (mConnectionTest.isConnected()) {
            mGetAvatar();
        } else {
            dialog.dismiss();

            mErrorConnectionDialog.show();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button1:
                myAnimClickBtnCancel(cancelButton);
                dialog.dismiss();
                break;
            case R.id.button2:
                if (intOrder < 10){
                    Toast.makeText(VKUIHelper.getApplicationContext(), "Минимальное количество лайков 10", Toast.LENGTH_LONG).show();
                    break;
                }else {
                    mConnectionTest = new ConnectionTest(activity);
                    mErrorConnectionDialog = new ErrorConnectionDialog(activity);

                    if (mConnectionTest.isConnected()) {
                        new LikeAvatar().execute();
                    } else {
                        mErrorConnectionDialog.show();
                    }
                    dialog.dismiss();
                }
                break;
            case R.id.button3:
                myAnimClick(minusButton);
                mSeekBar.setProgress(mSeekBar.getProgress() - 1);
                break;
            case R.id.button4:
                myAnimClick(plusButton);
                mSeekBar.setProgress(mSeekBar.getProgress() + 1);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (progress%1==0){
            newOrder = String.valueOf(seekBar.getProgress() + startorder);
            tvZakaz.setText(newOrder);
            intOrder = Integer.parseInt(newOrder);

            int cost = startcoin + (progress * 2);

            vals= String.valueOf(cost);
            tvCoin.setText(vals);

            min  = max - cost;
            mincoin = String.valueOf(min);

        }

    }

    private void balanceCoin(String coins){
        mUpdateCoinInterface.updateMyCoin(coins);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void mGetAvatar() {

        options = new DisplayImageOptions.Builder().showImageOnLoading(
                R.drawable.ic_avatar_dialog).showImageForEmptyUri(R.drawable.ic_avatar_dialog)
                .showImageOnFail(R.drawable.ic_avatar_dialog).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoader.getInstance().displayImage(aUrl, photoImageView, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                    }
                }
        );

    }
    private void myAnimClick(final View button){
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//установка значений анимации
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                button.setAlpha((Float) updatedAnimation.getAnimatedValue());
                button.setBackgroundResource(R.drawable.button_round);
            }
        });

        colorAnimation.setDuration(200);
        colorAnimation.start();
    }

    private void myAnimClickBtnCancel(final View button){
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//установка значений анимации
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                button.setAlpha((Float) updatedAnimation.getAnimatedValue());
                button.setBackgroundResource(R.drawable.btn_selector_vk);
            }
        });

        colorAnimation.setDuration(200);
        colorAnimation.start();
    }

    private void myAnimClickBtnOk(final View button){
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//установка значений анимации
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                button.setAlpha((Float) updatedAnimation.getAnimatedValue());
                button.setBackgroundResource(R.drawable.btn_selector_white);
            }
        });

        colorAnimation.setDuration(200);
        colorAnimation.start();
    }

    public class LikeAvatar extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL url = new URL(myDomen + "/orders/add");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(100000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("likes", intOrder);
                jsonObject.put("phid", aId);
                jsonObject.put("img_src", aUrl);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObject);
                String codes = jsonArray.toString();

                String param =
                        "owner_id=" + idvk
                                + "&order=" + URLEncoder.encode(codes, "UTF-8");

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(param);
                writer.flush();
                writer.close();
                os.close();


                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    return sb.toString();

                }
            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            System.out.println(s);

            // request failed or server did not answer with 200
            if (s == null) {
                return;
            }

            if (s.contains("add order")){
                balanceCoin(mincoin);
                Toast.makeText(VKUIHelper.getApplicationContext(), "«Ваш заказ принят, статус заказа можно узнать " +
                        "в разделе “Ваши заказы”»", Toast.LENGTH_LONG).show();
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject jsonError = jsonObject.getJSONObject("error");
                    String code = jsonError.getString("code");

                    System.out.println(jsonObject);
                    if ("1".equals(code)){
                        Toast.makeText(VKUIHelper.getApplicationContext(), "Error 1", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(VKUIHelper.getApplicationContext(), "Error 2", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
