/*
 * Lets the user spend their coin balance on likes and reposts for a wall post described in the
 * default preferences, then sends the order to a server. init() reads the balance, post details
 * and music/video flags, and wires six buttons and two seek bars. show() then fills in either the
 * music layout or the photo layout. Each seek bar change recomputes the cost (10 coins per repost,
 * 2 per like), caps the other bar so the total fits the balance, and updateBackground keeps the
 * total and the remaining balance. The order button runs LikeRepostWall, which POSTs the order; on
 * success it hands the remaining balance to the hosting Activity through UpdateCoinInterface, so
 * that Activity must implement it.
 */
package com.classic.lurdes.dialogs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    Activity activity;
    SharedPreferences sharedPreferences;
    Dialog dialog;
    TextView textpost;
    TextView textlikecoins, textrepostcoins, textcoinstotal;
    TextView textartist, texttitle;
    ImageView imgphoto, imagevideo;
    RelativeLayout rlcontent, rlcontentmusic;
    Button btnpr, btnmr, btnpl, btnml, btnok, btncancel;
    SeekBar barlike, barrepost;
    String posttext;
    /**
     * Post id read from "wallpostid", sent to the server as "wid".
     */
    Long postid;
    String postadress;
    /**
     * Base URL that "/orders/add_wall" is appended to for the order request.
     */
    String myDomen;
    int idvk;
    /**
     * Mirror the current bar progress. The plus buttons use them to detect a first press, and
     * updateProgress* uses them to enforce the minimums.
     */
    int position_like, position_repost;
    /**
     * Both start as the parsed balance. likecoin is the budget shared by the two bars, and
     * coinvalue is what the remaining balance is computed from.
     */
    int likecoin, coinvalue;
    int minvalue;//минус коины при заказе
    int maxvalue;//максимальное значение коинов для конкретной сеакбар
    int resultvalue; //сумма коинов за репосты и лайки

    String newrepost, newlike;
    String balancecoin;
    String video_orders;
    String title_names;
    /**
     * Remaining balance after the selected order, as text. It is what gets pushed to the Activity
     * when an order succeeds.
     */
    String values;

    String music_orders;
    String music_artists;

    /**
     * Chosen counts of likes and reposts, sent in the order JSON.
     */
    int orderlike;
    int orderrepost;

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;

    UpdateCoinInterface mUpdateCoinInterface;


    /**
     * Coin cost of the current like and repost selections; these are reset to 0 in init().
     */
    int likevalue;
    int repostvalue;
    int ordervalue;

    private DisplayImageOptions options;
    private int  seekA, seekB;

    public WallDialog(Activity activity) {
        this.activity = activity;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        init();
    }

    private void init() {

        // The cast throws ClassCastException if the hosting Activity does not implement
        // UpdateCoinInterface.
        mUpdateCoinInterface = (UpdateCoinInterface) activity;

        // The balance is stored as a string with default "0". It is parsed below with
        // Integer.parseInt, which throws NumberFormatException on non-numeric text.
        balancecoin = sharedPreferences.getString("myCoins", "0");
        postadress = sharedPreferences.getString("wallimage", null);
        posttext = sharedPreferences.getString("walltext", null);
        postid = sharedPreferences.getLong("wallpostid", 0);
        myDomen = sharedPreferences.getString("sNewUrl", null);
        idvk = sharedPreferences.getInt("idvk", 0);

        video_orders = sharedPreferences.getString("video_order", null);

        music_orders = sharedPreferences.getString("music_order", null);
        music_artists = sharedPreferences.getString("music_artist", null);
        title_names = sharedPreferences.getString("title_name", null);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_wall);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Dialog Layout
        textpost = dialog.findViewById(R.id.textView2);// текст к посту
        textrepostcoins = dialog.findViewById(R.id.textWall1);//количество выбранных репостов
        textlikecoins = dialog.findViewById(R.id.textWall3);// количество выбранных лайков
        textcoinstotal = dialog.findViewById(R.id.textWall5);// количество выбранных суммарных коинов снизу

        //общий контенет, фото и видео
        rlcontent = dialog.findViewById(R.id.relativeLayout1);
        rlcontentmusic = dialog.findViewById(R.id.relativeLayout22);
        rlcontentmusic.setVisibility(View.GONE);

        imgphoto = dialog.findViewById(R.id.imageWall);//фото поста
        imagevideo = dialog.findViewById(R.id.imageWallVideo);//отображает если видео

        // A substring test, so any value containing "yes" shows the video marker.
        if (video_orders.contains("yes")) {
            imagevideo.setVisibility(View.VISIBLE);
        }else {
            imagevideo.setVisibility(View.GONE);
        }

        textartist = dialog.findViewById(R.id.textView222);//исполнитель
        texttitle = dialog.findViewById(R.id.textView5);//аудиозапись

        btnmr = dialog.findViewById(R.id.buttonWall2);//бу минус репостам
        btnpr = dialog.findViewById(R.id.buttonWall1);//бу плюс к репостам
        btnml = dialog.findViewById(R.id.buttonWall4);//бу минус к лайкам
        btnpl = dialog.findViewById(R.id.buttonWall3);//бу плюс к лайкам
        btnok = dialog.findViewById(R.id.buttonWall6);//бу ок
        btncancel = dialog.findViewById(R.id.buttonWall5);//бу cancel

        btnmr.setOnClickListener(this);
        btnpr.setOnClickListener(this);
        btnml.setOnClickListener(this);
        btnpl.setOnClickListener(this);
        btnok.setOnClickListener(this);
        btncancel.setOnClickListener(this);

        barrepost = dialog.findViewById(R.id.seekBarWall1);//репосты
        barlike = dialog.findViewById(R.id.seekBarWall2);//лайки


        barrepost.setOnSeekBarChangeListener(this);
        barlike.setOnSeekBarChangeListener(this);


        // likecoin takes the same starting balance and stays fixed, so the caps on the bars are
        // always computed against the balance at construction.
        coinvalue = Integer.parseInt(balancecoin);
        likecoin = coinvalue;
        likevalue = 0;
        repostvalue = 0;

        // Both bars start at 100. Their maxima are narrowed to the affordable amount on the first
        // progress change.
        barrepost.setMax(100);// 10 коинов - 1 репост
        barlike.setMax(100);// 2 коина - 1 лайк

    }

    public void show() {
        // The dialog is shown first and its content is filled in right after, choosing the music
        // layout or the photo layout by the "music_order" flag.
        dialog.show();

        if (music_orders.contains("yes")){
            musicpost();
        }else {
            mPhotopost();
        }

    }

    private void musicpost(){
        rlcontent.setVisibility(View.GONE);
        rlcontentmusic.setVisibility(View.VISIBLE);

        // The trailing "  -" separates the artist from the title shown next to it.
        textartist.setText(music_artists+"  -");
        texttitle.setText(title_names);
    }

    private void balanceCoin(String str){
        mUpdateCoinInterface.updateMyCoin(str);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonWall1://плюс к репосту
                myAnimClick(btnpr);
                // Reposts have a minimum of 5 at 10 coins each, so a balance under 50 cannot pay
                // for any; for example, a balance of 40 keeps the bar at 0.
                if (coinvalue< 50){
                    barrepost.setProgress(0);
                }else {
                    // The first press jumps straight to the minimum of 5, because
                    // updateProgressRepost would reset any value from 1 to 4 back to 0.
                    if (position_repost == 0) {
                        barrepost.setProgress(5);
                    } else {
                        barrepost.setProgress(barrepost.getProgress() + 1);
                    }
                }
                break;
            case R.id.buttonWall2://минус к репосту
                myAnimClick(btnmr);
                // SeekBar clamps progress to its range, so pressing minus at 0 has no effect.
                // Going from 5 to 4 drops the bar to 0 through updateProgressRepost.
                barrepost.setProgress(barrepost.getProgress() - 1);
                break;
            case R.id.buttonWall3://плюс к лайкам
                myAnimClick(btnpl);
                // Likes have a minimum of 10, so the first press jumps there. Pressing minus at 10
                // goes to 9, which updateProgressLike resets to 0.
                if (position_like == 0) {
                    barlike.setProgress(10);
                } else {
                    barlike.setProgress(barlike.getProgress() + 1);
                }

                break;
            case R.id.buttonWall4://минус к лайкам
                myAnimClick(btnml);
                barlike.setProgress(barlike.getProgress() - 1);
                break;
            case R.id.buttonWall5://отмена. закрывает диалог
                myAnimClickCancel(btncancel);
                dialog.dismiss();
                break;
            case R.id.buttonWall6://заказ

                // A total of 0 means nothing was selected, so a warning toast is shown and no
                // request is sent.
                if (resultvalue == 0) {
                    Toast.makeText(VKUIHelper.getApplicationContext(), "Колличество лайков или репостов не выбрано", Toast.LENGTH_LONG).show();
                } else {
                    mConnectionTest = new ConnectionTest(activity);
                    mErrorConnectionDialog = new ErrorConnectionDialog(activity);
                    if (mConnectionTest.isConnected()) {
                        // The dialog closes right away. The server reply is handled in
                        // onPostExecute whether or not the dialog is still shown.
                        new LikeRepostWall().execute();
                        dialog.dismiss();
                    }else {
                        dialog.dismiss();
                        mErrorConnectionDialog.show();
                    }
                }
                break;

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        switch (seekBar.getId()) {
            case R.id.seekBarWall1:
                position_repost = progress;
                orderrepost = progress;
                // Example: progress 7 costs 70 coins. With a balance of 100, 30 coins are left for
                // likes, so the like bar's max becomes 30 / 2 = 15.
                repostvalue = progress * 10;
                textrepostcoins.setText(String.valueOf(progress));//количество выбранных репостов


                maxvalue = (likecoin - repostvalue);//то, что можно вкинуть в лайки
                // Integer division rounds down, so the like bar can never offer more likes than
                // the remaining coins pay for.
                barlike.setMax(maxvalue / 2);

                //меняем репосты
                updateProgressRepost(position_repost);
                updateBackground();
                break;
            case R.id.seekBarWall2:
                position_like = progress;
                orderlike = progress;
                likevalue = progress * 2;
                textlikecoins.setText(String.valueOf(progress));//количество лайков

                maxvalue = (likecoin - likevalue);//то, что можно вкинуть в репосты
                // Same budgeting the other way: for example, 20 likes cost 40 coins, leaving 60 of
                // a 100 balance, so the repost max becomes 6.
                barrepost.setMax(maxvalue / 10);

                //меняем лайки
                updateProgressLike(position_like);
                updateBackground();
                break;


        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


        // Reapplies the minimum checks once a drag ends, so a value released below 5 reposts or 10
        // likes snaps to 0.
        switch (seekBar.getId()) {
            case R.id.seekBarWall1:
                updateProgressRepost(position_repost);
                break;
            case R.id.seekBarWall2:
                updateProgressLike(position_like);
                break;
        }

    }

    /**
     * Reads the field position_like rather than the argument. Any value from 1 to 9 snaps to 0,
     * since 10 likes is the minimum order.
     */
    public void updateProgressLike(int position) {//обновление лайка

        if (position_like < 10) {
            barlike.setProgress(0);
        }
    }

    public void updateProgressRepost(int position) {//обновление репоста


        if (position_repost < 5) {
            barrepost.setProgress(0);
        }
        // With under 50 coins the repost bar is forced to 0 whatever the position is.
        if (coinvalue < 50) {
            barrepost.setProgress(0);
        }
    }

    private void updateBackground() {

        // Example: 5 reposts and 10 likes cost 50 + 20 = 70. From a balance of 100 this leaves
        // minvalue 30, stored in values as "30".
        resultvalue = repostvalue + likevalue;
        textcoinstotal.setText(String.valueOf(resultvalue));

        minvalue = coinvalue - resultvalue;
        values = String.valueOf(minvalue);
    }

    private void mPhotopost() {
        textpost.setText(posttext);


        // Uses one placeholder while loading and on failure, and another when the URI is empty.
        // Results are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of
        // ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_dialog)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.ic_avatar_dialog)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The listener's callbacks are empty, so the image view shows only the loader's
        // placeholders or the loaded bitmap.
        ImageLoader.getInstance().displayImage(postadress, imgphoto, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                }
        );
    }


    /**
     * The three fade helpers differ only in the background drawable they set on the button each
     * frame; each animates alpha from 0 to 1 over 200 ms.
     */
    private void myAnimClickCancel(View bt) {
        ValueAnimator myAnimation = ValueAnimator.ofFloat(0f, 1f);
        myAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bt.setAlpha((Float) animation.getAnimatedValue());
                bt.setBackgroundResource(R.drawable.btn_selector_vk);
            }
        });
        myAnimation.setDuration(200);
        myAnimation.start();
    }

    private void myAnimClickOk(View bt) {
        ValueAnimator myAnimation = ValueAnimator.ofFloat(0f, 1f);
        myAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bt.setAlpha((Float) animation.getAnimatedValue());
                bt.setBackgroundResource(R.drawable.btn_selector_white);
            }
        });
        myAnimation.setDuration(200);
        myAnimation.start();
    }


    private void myAnimClick(View bt) {
        ValueAnimator myAnimation = ValueAnimator.ofFloat(0f, 1f);
        myAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bt.setAlpha((Float) animation.getAnimatedValue());
                bt.setBackgroundResource(R.drawable.button_round);
            }
        });
        myAnimation.setDuration(200);
        myAnimation.start();
    }

    public class LikeRepostWall extends AsyncTask<String, Void, String> {

        public LikeRepostWall() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The POST goes to the server base read from "sNewUrl".
                URL url = new URL(myDomen + "/orders/add_wall");
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setAllowUserInteraction(false);
                // Both timeouts are 100000 ms, that is 100 seconds.
                httpUrlConnection.setConnectTimeout(100000);
                httpUrlConnection.setReadTimeout(100000);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);

                //Установили HTTP заголовки.
                httpUrlConnection.connect();

                JSONObject jResults = new JSONObject();
                jResults.put("likes", orderlike);
                jResults.put("reposts", orderrepost);
                jResults.put("wid", postid);

                JSONArray orders = new JSONArray();
                orders.put(jResults);

                // Form body with the order JSON array written as text, for example
                // owner_id=5&order=[{"likes":10,"reposts":5,"wid":123}].
                String sendme = "owner_id=" + idvk + "&" + "order=" + orders;

                OutputStream os = httpUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(sendme);
                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 returns a body. Any other status falls through and the method
                // returns null.
                int responseCode = httpUrlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    //Reading response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();
                    //Response
                    return response.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null covers both a non-200 response and any exception thrown during the request.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // no response from the server
            if (result == null) {
                return;
            }

            // Success is detected by the reply containing the substring "add order". The remaining
            // balance computed at the last bar change is then pushed to the Activity.
            if (result.contains("add order")) {
                balanceCoin(values);
                Toast.makeText(VKUIHelper.getApplicationContext(), "«Ваш заказ принят, статус заказа можно узнать в разделе “Ваши заказы”»", Toast.LENGTH_LONG).show();
            }else{

                try{
                    // Otherwise the reply is expected to be an object whose "error" member holds a
                    // "code". A reply without that shape throws JSONException, which is only
                    // printed, and no toast appears.
                    JSONObject mJsonObject = new JSONObject(result);
                    JSONObject jsonError = mJsonObject.getJSONObject("error");
                    String code = jsonError.getString("code");

                    System.out.println(mJsonObject);

                    // Error code "1" gets its own toast, and every other code gets the second
                    // toast.
                    if ("1".equals(code)) {
                        Toast.makeText(VKUIHelper.getApplicationContext(), "Error 1", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(VKUIHelper.getApplicationContext(), "Error 2", Toast.LENGTH_LONG).show();
                    }

                }catch (JSONException e1) {
                    e1.printStackTrace();
                }



            }


        }
    }


}
