/*
 * Runs a screen where the user works through a server-supplied queue of posts, liking or reposting
 * each one and being credited for it. onCreateView disables the buttons and calls userDataWin,
 * which starts WinPost to download the job list into mServerData. nextPost takes the head job,
 * enables the buttons that apply to it and asks the VK API for the post through userDataPost; that
 * callback fills the static mWinPost and LoadPost draws it. A like or repost goes to VK first, and
 * on success ResultPostLike or ResultPostRepost reports the order to the server, whose reply
 * reaches the host WinCoinActivity through onCoin. Every button press also starts a one-second
 * MyCountDownTimer whose onFinish counts toward an interstitial ad and advances to the next job,
 * so all three buttons stay disabled until nextPost re-enables them.
 */
package com.classic.lurdes.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.classic.lurdes.DefaultApplication;
import com.classic.lurdes.R;
import com.classic.lurdes.StartView;
import com.classic.lurdes.WinCoinActivity;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.dialogs.ErrorVkDialog;
import com.classic.lurdes.dialogs.NotGobsDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all of its screen state in fields shared between the UI thread and the callbacks of
 * AsyncTask and VKRequest. The next_* fields and id_order describe the job currently shown, and
 * they change only inside nextPost.
 */
public class FragmentWinTwo extends Fragment implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    /**
     * Parsed fields of the post being shown. videodata and musdata hold the strings "yes" or
     * "not", and LoadPost tests them with contains.
     */
    String artist, titlename, videodata, musdata;
    Long postid;
    Long datepost;
    CircleImageView imageIcon;
    TextView tvcontent, tvname, tvdata, tvmus, tvmusname;
    String myDomen, firstName, lastName,
            next_user_uid, user_uid, avatarUrl, order_id, item_id, stopWall,
            next_order_id, next_post_id, userid;
    String mResult, urlpost, textpost;
    ImageView imageView, videoImage;
    LinearLayout lincontent, muscontent;
    ProgressBar spinner;
    /**
     * like and repost hold the remaining like and repost counts of the current job, and they
     * decide which buttons nextPost enables. userId is the VK id read from preferences and is used
     * both in server URLs and as owner_id in wall.getById.
     */
    int id_order, like, repost, userId, likes_all, repost_all;
    ImageButton btnLike, btnRepost, btnNext;
    TextView tverror;
    ValueAnimator animator;
    private static final long GAME_LENGTH_MILLISECONDS = 3000;
    private long mTimerMilliseconds;
    /**
     * Queue of jobs from the last WinPost response, consumed from index 0 by nextPost. It stays
     * null until the first successful job-list parse.
     */
    private ArrayList<ServerDataList> mServerData;
    private CountDownTimer mCountDownTimer;
    private boolean mGameIsInProgress;
    /**
     * Static, so one list is shared by every instance of this fragment. Each wall.getById
     * completion replaces it with a new list, and LoadPost only ever reads element 0.
     */
    private static ArrayList<WinPostList> mWinPost;
    /**
     * badOrderIds accumulates a comma-terminated list of order ids whose posts VK returned no
     * items for. badPosts is that list without the trailing comma, and it is sent as the bad_posts
     * query parameter on the next WinPost.
     */
    String badOrderIds, badPosts;
    private InterstitialAd mInterstitialAd;

    /**
     * Number of finished button cycles since the last interstitial was shown. counter() resets it
     * to 0 whenever it reaches orders_to_ad.
     */
    private int mCount =0;
    /**
     * Jobs per interstitial, read from the "orders_to_ad" preference with a default of 0.
     */
    private int orders_to_ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences must be loaded before noAssignments and userDataWin run below, because
        // userDataWin reads the VK id, the server base URL and the ad interval from them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Kept separately because the captcha dialog in the VK error callbacks is shown with this
        // context, not with a fresh getActivity() call.
        mContext = getActivity();
        stopWall =sharedPreferences.getString("stopwall", null);

        // Inflated with attachToRoot false, so the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_win_two,
                container, false);

        vncontents = rootView.findViewById(R.id.pagertwo);
        contents = rootView.findViewById(R.id.pagerone);
        imageIcon = rootView.findViewById(R.id.iconpost);
        imageView = rootView.findViewById(R.id.imageViewpost3);

        lincontent = rootView.findViewById(R.id.def_conteiner);
        muscontent = rootView.findViewById(R.id.mus_conteiner);
        // The music container and the video overlay start hidden, and LoadPost shows them only for
        // audio or video posts.
        muscontent.setVisibility(View.GONE);
        tvmus = rootView.findViewById(R.id.textmus);
        tvmusname = rootView.findViewById(R.id.textView5);

        videoImage = rootView.findViewById(R.id.imageViewpost37);
        videoImage.setVisibility(View.GONE);

        spinner = rootView.findViewById(R.id.progresspost);
        tvname = rootView.findViewById(R.id.textpost2);
        tvdata = rootView.findViewById(R.id.textpost3);
        tvcontent = rootView.findViewById(R.id.textpost);
        tverror = rootView.findViewById(R.id.textView19);
        tverror.setVisibility(View.GONE);//ошибки об отсуствии заданий

        btnLike = rootView.findViewById(R.id.imageButton5);
        btnRepost = rootView.findViewById(R.id.imageButton);
        btnRepost.setCropToPadding(true);
        btnNext = rootView.findViewById(R.id.imageButton2);

        btnLike.setOnClickListener(this);
        btnRepost.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        // Puts the screen into its loading state (spinner shown, post hidden, buttons disabled)
        // before any network work starts, so nothing can be pressed before a job exists.
        noAssignments();
        // Starts the first job-list download, so the screen fills itself each time the view is
        // created.
        userDataWin();
        return rootView;
    }
    /**
     * Checks connectivity before starting WinPost and shows the connection-error dialog instead
     * when offline. The test and the dialog are built fresh on every call, so they always use the
     * current activity.
     */
    private void connect() {
        mConnectionTest = new ConnectionTest(getActivity());
        mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
        // WinPost runs its HTTP request off the UI thread, and its onPostExecute continues the
        // chain by calling nextPost.
        if (mConnectionTest.isConnected()) {
            new WinPost().execute();
        } else {
            mErrorConnectionDialog.show();
        }
    }

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    // запрос страницы заданий с сервера
    public void userDataWin() {
        // A missing "idvk" preference gives 0, and that 0 is then used as the user id in every
        // server URL and in wall.getById.
        userId = sharedPreferences.getInt("idvk", 0);
        myDomen = sharedPreferences.getString("sNewUrl", null);
        //интервал отображения рекклам
        orders_to_ad = sharedPreferences.getInt("orders_to_ad", 0);

        // userid is the string form used in the job-list URL, while userId stays an int for the
        // redeem URLs.
        userid = String.valueOf(userId);
        connect();
    }
    /**
     * Each of the three buttons runs the same pattern: check connectivity, switch to the loading
     * state, perform its action if any, then start the one-second timer that loads the next job.
     * When offline only the error dialog appears and the current job stays on screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Like button. next_post_id is parsed to an int because setLikePost passes it to
            // likes.add as a numeric item_id. A non-numeric id would throw NumberFormatException
            // here.
            case R.id.imageButton5:
                mConnectionTest = new ConnectionTest(getActivity());
                mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
                if (mConnectionTest.isConnected()) {
                    noAssignments();
                    int post = Integer.parseInt(next_post_id);
                    setLikePost(next_user_uid, post);
                    // mTimer runs right after setLikePost returns, without waiting for the VK
                    // reply, so the next job loads after one second whether or not the like
                    // succeeds.
                    mTimer();
                } else {
                    mErrorConnectionDialog.show();
                }
                break;
            // Repost button. VK addresses a wall post as ownerId_postId, for example owner 123 and
            // post 45 give "123_45", and setRepostPost adds the "wall" prefix to that.
            case R.id.imageButton:
                mConnectionTest = new ConnectionTest(getActivity());
                mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
                if (mConnectionTest.isConnected()) {
                    noAssignments();
                    String repost = next_user_uid + "_" + next_post_id;
                    setRepostPost(repost);
                    mTimer();
                } else {
                    mErrorConnectionDialog.show();
                }
                break;
            // Skip button: no VK call and no credit, only the timer that moves on to the next job.
            case R.id.imageButton2:
                mConnectionTest = new ConnectionTest(getActivity());
                mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
                if (mConnectionTest.isConnected()) {
                    noAssignments();
                    mTimer();
                } else {
                    mErrorConnectionDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called once per timer finish. With orders_to_ad = 3 the ad shows on the third, sixth and
     * ninth finish, and so on. With the default of 0 the count starts at 1 and does not reach 0,
     * so in practice no ad is shown. The ad object is a static on DefaultApplication and must be
     * loaded there before show() is called.
     */
    private void counter() {
        mCount++;
        if (mCount == orders_to_ad) {
            DefaultApplication.mInterstitialAd.show();
            mCount=0;
        }

    }

    /**
     * Both the millisecond delay and the tick interval are 1000, so onTick gets at most one empty
     * call and onFinish fires after about one second. The buttons are disabled here and are
     * re-enabled only by the fade-in animations in nextPost.
     */
    public void mTimer() {
        // A new timer replaces the reference on each press. The buttons were disabled in
        // noAssignments just before, so a second press cannot start an overlapping timer.
        myCountDownTimer = new MyCountDownTimer(1000, 1000);
        myCountDownTimer.start();
        btnLike.setClickable(false);
        btnRepost.setClickable(false);
        btnNext.setClickable(false);
    }

    MyCountDownTimer myCountDownTimer;

    /**
     * Without this cancel a pending onFinish could call nextPost after the view is gone, and
     * nextPost touches the buttons and calls getResources(). The reference is null until the first
     * button press, hence the check.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // отменяем переход к следующему посту: новый вид сам загружает задания
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }

    /**
     * Inner, non-static class, so onFinish can call counter() and nextPost() on the owning
     * fragment.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            counter();
            nextPost();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }
    /**
     * Advances to the next job when the queue has one; otherwise it fetches a fresh list. With a
     * job present, it copies the head's ids and counts into the next_* fields and id_order, fades
     * in the Next button, fades in Like or Repost only when that action still has remaining count,
     * and asks VK for the post. A job whose post VK cannot return is recorded in badPosts, and
     * userDataPost calls back into this method.
     */
    public void nextPost() {
        // mServerData is null until WinPost has parsed at least one array response, so this relies
        // on being called only after that.
        if (!mServerData.isEmpty()) {
            next_order_id = String.valueOf(mServerData.get(0).getServer_order_id());
            next_post_id = String.valueOf(mServerData.get(0).getServer_post_id());
            next_user_uid = String.valueOf(mServerData.get(0).getServer_user_uid());
            like = mServerData.get(0).getOrder_like();
            repost = mServerData.get(0).getOrder_repost();
            // id_order is read later by setLikePost and setRepostPost, which capture it as the
            // order to redeem.
            id_order = Integer.parseInt(next_order_id);
            myAnimClickNext();

            // A remaining-like count of 0 or less leaves Like disabled with the inactive
            // background, because the order needs no more likes.
            if (like > 0) {
                float scale = getResources().getDisplayMetrics().density;
                // Converts dp to pixels with rounding. At density 2.0, 5dp gives (int)(10 + 0.5) =
                // 10 px and 30dp gives 60 px. At density 1.5, 5dp gives (int)(7.5 + 0.5) = 8 px
                // and 30dp gives (int)45.5 = 45 px.
                final int padding_5dp = (int) (5 * scale + 0.5f);
                final int padding_30dp = (int) (30 * scale + 0.5f);

                // Fades Like from transparent to opaque over 500 ms. Clickability returns only in
                // onAnimationEnd, so the button cannot be pressed while it is half faded.
                animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        btnLike.setAlpha((float) animation.getAnimatedValue());
                        btnLike.setBackgroundResource(R.drawable.btn_selector_vk);
                        btnLike.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
                    }
                });

                // The listener re-enables the button only after the fade ends.
                animator.addListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnLike.setClickable(true);
                    }
                });

                animator.setDuration(500);
                animator.start();
            } else {
                btnLike.setClickable(false);
                btnLike.setBackgroundResource(R.drawable.btn_selector_noclick);
                float scale = getResources().getDisplayMetrics().density;
                final int padding_5dp = (int) (5 * scale + 0.5f);
                final int padding_30dp = (int) (30 * scale + 0.5f);
                btnLike.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
            }
            // Same rule as for likes, applied to the remaining repost count. The animator field is
            // overwritten here, but the like animation started above keeps running on its own.
            if (repost > 0) {
                float scale = getResources().getDisplayMetrics().density;
                final int padding_5dp = (int) (5 * scale + 0.5f);
                final int padding_30dp = (int) (30 * scale + 0.5f);

                animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        btnRepost.setAlpha((float) animation.getAnimatedValue());
                        btnRepost.setBackgroundResource(R.drawable.btn_selector_vk);
                        btnRepost.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
                    }
                });

                animator.addListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnRepost.setClickable(true);
                    }
                });

                animator.setDuration(500);
                animator.start();
            } else {
                btnRepost.setClickable(false);
                btnRepost.setBackgroundResource(R.drawable.btn_selector_noclick);
                float scale = getResources().getDisplayMetrics().density;
                final int padding_5dp = (int) (5 * scale + 0.5f);
                final int padding_30dp = (int) (30 * scale + 0.5f);
                btnRepost.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
            }
            // Post key in the ownerId_postId form that wall.getById expects in its posts
            // parameter.
            String put_next = next_user_uid + "_" + next_post_id;
            mConnectionTest = new ConnectionTest(getActivity());
            mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
            if (mConnectionTest.isConnected()) {
                // userDataPost only starts an asynchronous VK request, so removing the head right
                // after it is fine. The request has already taken put_next, and the next_* fields
                // keep the values of the removed job.
                userDataPost(put_next);
                // Removal happens only when online. Offline, the head stays queued, and the same
                // job is retried the next time nextPost runs.
                mServerData.remove(0);
            } else {
                mErrorConnectionDialog.show();
            }
        } else {
            // An empty queue means every job from the last list was used or skipped, so a new list
            // is requested. This request carries the current badPosts.
            mConnectionTest = new ConnectionTest(getActivity());
            mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
            if (mConnectionTest.isConnected()) {
                new WinPost().execute();
            } else {
                mErrorConnectionDialog.show();
            }
        }
    }

    /**
     * Downloads the job list as one string in doInBackground and branches in onPostExecute on the
     * UI thread. A body containing "error_code" is handled as an error object; any other body is
     * parsed as a JSON array of jobs.
     */
    public class WinPost extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // badPosts is concatenated as-is. Before any post has been marked bad it is null,
                // and string concatenation then puts the text "null" in the query.
                URL url = new URL(myDomen + "/vk_users/" + userid + "/get_jobs_wall?bad_posts=" + badPosts);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-length", "0");
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(100000);
                connection.connect();
                // Only HTTP 200 produces a body. Any other status, and any exception, falls
                // through to return null, which onPostExecute shows as the load-failure message.
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                        return sb.toString();
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a non-200 status or any caught exception.
            return null;
        }

        /**
         * Runs on the UI thread and touches tverror and other views without checking that the
         * fragment is still attached. Only the success path checks getActivity() before nextPost.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                // A plain substring test on the raw body, so any response text containing
                // "error_code" takes the error path, even inside a job's data.
                if (s.contains("error_code")) {
                    noAssignments();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // getInt throws JSONException when the key is missing or not numeric. The
                        // outer catch then swallows it, and the screen stays in the loading state
                        // set just above.
                        int codeError = jsonObject.getInt("error_code");
                        if (codeError == 1) {
                            tverror.setVisibility(View.VISIBLE);
                            tverror.setText("Нет заданий. Зайдите позже");
                        } else if (codeError > 1) {
                            // Code 2 shows the limit text with the server's reset_limit value and
                            // then falls through to the generic handling below, so the message
                            // dialog also appears.
                            if (codeError == 2) {
                                String resetLimit = jsonObject.getString("reset_limit");
                                tverror.setVisibility(View.VISIBLE);
                                tverror.setText("Ты уже пролайкал сегодня все, что можно, иди отдохни, лайки и монеты никуда не пропадут " + resetLimit);
                            }
                            // Required. If messageText is absent, getString throws, the outer
                            // catch runs, and neither preferences nor the dialog are updated.
                            String strError = jsonObject.getString("messageText");
                            // A server text containing "null" anywhere is replaced by a generic
                            // message. For example, codeError 5 gives "Произошла ошибка.\nКод: 5".
                            if (!strError.contains("null")) {
                                String img_url;
                                try {
                                    // The image URL is optional. When it is missing, the
                                    // JSONException is swallowed and any previously stored
                                    // error_url is left unchanged.
                                    img_url = jsonObject.getString("messageImg");
                                    editor.putString("error_url", img_url);
                                } catch (JSONException err) {
                                }
                                editor.putString("error_str", strError);
                            } else {
                                String errorStr = "Произошла ошибка.\n"
                                        + "Код: " + codeError;
                                editor.putString("error_str", errorStr);
                            }
                            // The editor is applied before showServerMessageDialog is called, so
                            // the values are already in the in-memory preferences when the dialog
                            // is created. Codes of 0 or below match neither branch and leave only
                            // the loading state.
                            editor.apply();
                            showServerMessageDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A fresh list replaces any leftover queue, so jobs from an earlier response
                    // are never mixed in.
                    mServerData = new ArrayList<>();
                    try {
                        // Each element must contain id, likes_remain, reposts_remain, item.item_id
                        // and user.uid. The first element missing any of them throws and ends the
                        // loop, keeping only the jobs parsed before it, and nextPost is then not
                        // called.
                        JSONArray jsonArray = new JSONArray(s);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //массив объекты //  {...},{...},{...},{...} // JSONObject
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            order_id = jsonObject.getString("id");
                            likes_all = jsonObject.getInt("likes_remain");
                            repost_all = jsonObject.getInt("reposts_remain");
                            // возвращаем объект item из JSON {...}, где item: {...}
                            JSONObject jsonItemObject = jsonObject.getJSONObject("item");
                            // возвращаем объект user из JSON {...}, где user: {...}
                            JSONObject jsonUserObject = jsonObject.getJSONObject("user");
                            //возвращаем id страницы в и id_user
                            item_id = jsonItemObject.getString("item_id");
                            user_uid = jsonUserObject.getString("uid");
                            //добавлем экземпляр класса по свойству
                            mServerData.add(new ServerDataList()
                                    .setServer_order_id(order_id)
                                    .setServer_post_id(item_id)
                                    .setServer_user_uid(user_uid)
                                    .setOrder_like(likes_all)
                                    .setOrder_repost(repost_all));
                        }
                        // Logs the whole list through ArrayList.toString. ServerDataList has no
                        // toString of its own, so this prints object identities.
                        System.out.println(mServerData);
                        // The response can arrive after the fragment has been detached, and
                        // nextPost needs getResources() and getActivity().
                        if (getActivity() != null) {
                            nextPost();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Shown when the request failed, timed out or returned a non-200 status. The
                // buttons stay disabled from noAssignments.
                tverror.setVisibility(View.VISIBLE);
                tverror.setText("Не удалось загрузить задания. Зайдите позже");
            }
        }
    }

    // запрос о нажатии и ответ
    public void setLikePost(String ownerID, int itemId) {
        // Captures the order id now, at click time. The timer started in onClick changes id_order
        // one second later, and the VK reply may arrive after that.
        final String orderId = String.valueOf(id_order);
        // Calls VK likes.add for a wall post, with the owner id as a string and the post id as an
        // int.
        VKRequest request = new VKRequest("likes.add",
                VKParameters.from("type", "post",
                        "owner_id", ownerID,
                        "item_id", itemId));
        // The listener runs when VK answers. Success triggers the server redeem, and failure is
        // sorted by matching text in the error's string form.
        request.executeWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            super.onComplete(response);
                                            JSONObject jsonObject = null;
                                            try {
                                                // The reply must contain response.likes. If it is
                                                // missing, the JSONException is caught and the
                                                // redeem request is not sent. likeResult itself is
                                                // not used further.
                                                jsonObject = response.json.getJSONObject("response");
                                                String likeResult = jsonObject.getString("likes");

                                                mConnectionTest = new ConnectionTest(getActivity());
                                                mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
                                                // The redeem is sent when the fragment is detached
                                                // or the device is connected. The connection dialog
                                                // appears only while attached and offline.
                                                if (getActivity() == null || mConnectionTest.isConnected()) {
                                                    new ResultPostLike().execute(orderId);
                                                } else {
                                                    mErrorConnectionDialog.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Errors are matched by substrings of
                                        // String.valueOf(error), so the checks depend on that
                                        // exact text form, for example "code: 14;". The first
                                        // match wins, in this order: blocked application, captcha,
                                        // blacklist, anything else.
                                        @Override
                                        public void onError(VKError error) {
                                            super.onError(error);
                                            String checkErrorText = String.valueOf(error);
                                            // Writes "no" to myNewUrl with commit, which saves
                                            // synchronously, before logging out of VK and opening
                                            // StartView. The value is therefore stored before the
                                            // next screen starts.
                                            if (checkErrorText.contains("Application is blocked")) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("myNewUrl", "no");
                                                editor.commit();
                                                VKSdk.logout();
                                                Intent i = new Intent(getActivity(), StartView.class);
                                                startActivity(i);
                                            } else if (checkErrorText.contains("code: 14;")) {
                                                // VK error 14 is a captcha request. The SDK dialog
                                                // is shown with the context saved in onCreateView,
                                                // and its dismiss listener does nothing, so the like
                                                // is not retried here.
                                                VKCaptchaDialog vkCaptchaDialog = new VKCaptchaDialog(error);
                                                vkCaptchaDialog.show(mContext, new DialogInterface.OnDismissListener() {
                                                    public void onDismiss(DialogInterface dialog) {
                                                        return;
                                                    }
                                                });
                                            } else if (checkErrorText.contains("code: 15;")) {
                                                // VK error 15 is access denied. The toast text tells
                                                // the user they are on this post owner's blacklist.
                                                showToast("Вы в черном списке у этого пользователя");
                                            } else {
                                                showErrorDialog(checkErrorText);
                                            }
                                        }
                                    }
        );
    }

    Context mContext;
    ErrorVkDialog mErrorVkDialog;

    /**
     * A new dialog is created on every call, bound to the current activity.
     */
    public void showErrorDialog(String text) {
        mErrorVkDialog = new ErrorVkDialog(getActivity());
        mErrorVkDialog.show(text);
    }

    /**
     * Uses the VK SDK's application context instead of getActivity(), so building the toast does
     * not depend on the fragment being attached.
     */
    public void showToast(String text) {
        Toast.makeText(VKUIHelper.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports a completed repost to the server's redeem_rep endpoint for the order id given as
     * params[0]. A reply carrying likes_dep is passed to onCoin; any other reply, or a null body,
     * is ignored.
     */
    private class ResultPostRepost extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // liker_id is the int userId from preferences, and params[0] is the order id
                // captured when the repost was started.
                URL url = new URL(myDomen + "/orders/" + params[0] + "/redeem_rep?liker_id=" + userId);
                System.out.println(url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-length", "0");
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(100000);
                connection.connect();
                // As in WinPost, only HTTP 200 yields a body. Every other status ends in a null
                // result and no coin update.
                int status = connection.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                        return sb.toString();
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Keys other than likes_dep are ignored. A body that is not a JSON object
                    // throws and is caught below without any UI change.
                    if (jsonObject.has("likes_dep")) {
                        mResult = jsonObject.getString("likes_dep");
                        //окно с результатом
                        onCoin(mResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // запрос о нажатии
    public void setRepostPost(String post) {
        // Captured at click time for the same reason as in setLikePost: id_order moves to the next
        // job when the one-second timer finishes.
        final String orderId = String.valueOf(id_order);
        // wall.repost takes the post as "wall" + ownerId_postId. For example "123_45" becomes
        // "wall123_45".
        VKRequest request = new VKRequest("wall.repost",
                VKParameters.from("object", "wall" + post));
        // Same structure as in setLikePost, but success starts ResultPostRepost. Only the presence
        // of the response object is checked, not its content.
        request.executeWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            super.onComplete(response);
                                            try {
                                                JSONObject jsonObject = response.json.getJSONObject("response");
                                                mConnectionTest = new ConnectionTest(getActivity());
                                                mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
                                                // Same rule as for likes: the report is sent while
                                                // detached or online, and the connection dialog
                                                // appears only while attached and offline.
                                                if (getActivity() == null || mConnectionTest.isConnected()) {
                                                    new ResultPostRepost().execute(orderId);
                                                } else {
                                                    mErrorConnectionDialog.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Same error routing as likes.add, matched in the same
                                        // order.
                                        @Override
                                        public void onError(VKError error) {
                                            super.onError(error);
                                            String checkErrorText = String.valueOf(error);
                                            if (checkErrorText.contains("Application is blocked")) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("myNewUrl", "no");
                                                editor.commit();
                                                VKSdk.logout();
                                                Intent i = new Intent(getActivity(), StartView.class);
                                                startActivity(i);
                                            } else if (checkErrorText.contains("code: 14;")) {
                                                VKCaptchaDialog vkCaptchaDialog = new VKCaptchaDialog(error);
                                                vkCaptchaDialog.show(mContext, new DialogInterface.OnDismissListener() {
                                                    public void onDismiss(DialogInterface dialog) {
                                                        return;
                                                    }
                                                });
                                            } else if (checkErrorText.contains("code: 15;")) {
                                                showToast("Вы в черном списке у этого пользователя");
                                            } else {
                                                showErrorDialog(checkErrorText);
                                            }
                                        }
                                    }
        );

    }

    NotGobsDialog mNotGobsDialog;
    /**
     * A new dialog is created for every server error message.
     */
    public void showServerMessageDialog() {
        mNotGobsDialog = new NotGobsDialog(getActivity());
        mNotGobsDialog.show();
    }

    /**
     * vncontents is the post panel that is hidden while loading and shown once a post is drawn.
     * contents is looked up in onCreateView and not changed afterwards.
     */
    RelativeLayout contents, vncontents;

    /**
     * Mirror image of noAssignments: shows the post panel and enables all three buttons at once,
     * with the active background.
     */
    private void yesAssignments() {
        vncontents.setVisibility(View.VISIBLE);
        btnLike.setClickable(true);
        btnRepost.setClickable(true);
        btnNext.setClickable(true);
        btnLike.setBackgroundResource(R.drawable.btn_selector_vk);
        btnRepost.setBackgroundResource(R.drawable.btn_selector_vk);
        btnNext.setBackgroundResource(R.drawable.btn_selector_vk);
        float scale = getResources().getDisplayMetrics().density;
        final int padding_5dp = (int) (5 * scale + 0.5f);
        final int padding_30dp = (int) (30 * scale + 0.5f);
        btnLike.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
        btnRepost.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
        btnNext.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
    }

    /**
     * Loading state: spinner on, post panel hidden, and all three buttons disabled with the
     * inactive background. The padding is set again after each background change, at the same 30dp
     * sides and 5dp bottom.
     */
    private void noAssignments() {
        spinner.setVisibility(View.VISIBLE);
        vncontents.setVisibility(View.GONE);
        btnLike.setClickable(false);
        btnRepost.setClickable(false);
        btnNext.setClickable(false);
        btnLike.setBackgroundResource(R.drawable.btn_selector_noclick);
        btnRepost.setBackgroundResource(R.drawable.btn_selector_noclick);
        btnNext.setBackgroundResource(R.drawable.btn_selector_noclick);
        // Padding values follow the same dp-to-pixel rounding as in nextPost.
        float scale = getResources().getDisplayMetrics().density;
        final int padding_5dp = (int) (5 * scale + 0.5f);
        final int padding_30dp = (int) (30 * scale + 0.5f);
        btnLike.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
        btnRepost.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
        btnNext.setPadding(padding_30dp,0,padding_30dp,padding_5dp);
    }

    /**
     * Reports a completed like to the server's redeem endpoint. It differs from ResultPostRepost
     * only in the URL path.
     */
    private class ResultPostLike extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // For example order 42 and user 7 give myDomen + "/orders/42/redeem?liker_id=7".
                URL url = new URL(myDomen + "/orders/" + params[0] + "/redeem?liker_id=" + userId);
                System.out.println(url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-length", "0");
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(100000);
                connection.connect();
                int status = connection.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        rd.close();
                        return sb.toString();
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a likes_dep value updates the coin display. Its text is passed on
                    // unparsed.
                    if (jsonObject.has("likes_dep")) {
                        mResult = jsonObject.getString("likes_dep");
                        //окно с результатом
                        onCoin(mResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the server's coin text to the host activity. The cast throws ClassCastException if the
     * fragment is hosted by any other activity type, and nothing happens when the fragment is
     * detached.
     */
    public void onCoin(String text) {
        WinCoinActivity activity = (WinCoinActivity) getActivity();
        if (activity != null) {
            activity.updateMyCoin(text);
        }
    }

    /**
     * Fetches the post for the current job and turns it into one WinPostList entry. When VK
     * returns no items, the job is added to the bad list and nextPost moves on. When it returns a
     * post, the entry is stored in mWinPost and LoadPost draws it.
     */
    public void userDataPost(String myPost) {
        // extended = 1 asks VK to include author profiles, which supply the name and avatar read
        // below. owner_id is the app user's own id, not the post owner's.
        VKRequest requestPost = new VKRequest("wall.getById",
                VKParameters.from("owner_id", userId, "extended", 1, "posts", myPost));
        requestPost.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Both fields are reset first, so a post without image attachments ends up with an
                // empty image URL.
                mWinPost = new ArrayList<>();
                // An empty urlpost makes the image loader show the no_photo placeholder.
                urlpost = "";
                try {
                    JSONObject jsonResponse = response.json.getJSONObject("response");
                    JSONArray jsonItems = jsonResponse.getJSONArray("items");
                    // An empty items array means VK returned nothing for this post, so the order
                    // is excluded from later job lists and the next queued job is tried.
                    if (jsonItems.length() == 0) {
                        // On the first bad post the field is null, so concatenation yields
                        // "null42," for order 42.
                        badOrderIds = badOrderIds + id_order + ",";
                        // Strips the "null" prefix. "null42," becomes "42,", and after a second
                        // bad order 57, "null42,57," becomes "42,57,".
                        String ids = badOrderIds.replace("null", "");
                        // Drops the trailing comma, so "42,57," becomes "42,57", the form sent as
                        // bad_posts.
                        badPosts = ids.substring(0, ids.length() - 1);
                        // Continues with the next job. If the queue is empty, nextPost requests a
                        // new list that carries the updated badPosts.
                        nextPost();
                    } else {
                        // Only the first returned item is used, because one post key was
                        // requested.
                        JSONObject jsonItem = jsonItems.getJSONObject(0);
                        datepost = jsonItem.getLong("date");
                        textpost = jsonItem.getString("text");
                        postid = jsonItem.getLong("id");
                        // The first profile is used as the author. The name and avatar come from
                        // profiles[0] whatever the post's owner.
                        JSONArray jsonUserProfile = jsonResponse.getJSONArray("profiles");//массив
                        avatarUrl = jsonUserProfile.getJSONObject(0).getString("photo_50");
                        firstName = jsonUserProfile.getJSONObject(0).getString("first_name");
                        lastName = jsonUserProfile.getJSONObject(0).getString("last_name");
                        // Only the first attachment is inspected. The type checks below run in
                        // sequence, so later branches can override what earlier ones set.
                        if (jsonItem.has("attachments")) {
                            JSONArray jsonAttachments = jsonItem.getJSONArray("attachments");
                            JSONObject jsonAttachment = jsonAttachments.getJSONObject(0);
                            String type = jsonAttachment.getString("type");
                            // Photo posts use the 130-pixel photo URL as the preview image.
                            if (type.contains("photo")) {
                                JSONObject jsonPhoto = jsonAttachment.getJSONObject("photo");
                                urlpost = jsonPhoto.getString("photo_130");
                            }
                            // For links, a missing image_src or description gives an empty string
                            // through optString. The second link branch below overwrites both
                            // values.
                            if (type.contains("link")) {
                                JSONObject jsonLink = jsonAttachment.getJSONObject("link");
                                urlpost = jsonLink.optString("image_src");
                                textpost = jsonLink.optString("description");
                            }
                            // For a video the title replaces the text and its preview image is
                            // used. videodata makes LoadPost add the overlay and change the text
                            // colour.
                            if (type.contains("video")) {
                                JSONObject jsonVideo = jsonAttachment.getJSONObject("video");
                                textpost = jsonVideo.getString("title");
                                urlpost = jsonVideo.getString("photo_130");
                                videodata = "yes";
                            } else {
                                videodata = "not";
                            }
                            // For audio the image URL is cleared and LoadPost swaps to the music
                            // layout. Every non-audio type resets the artist and title to "not".
                            if (type.contains("audio")) {
                                JSONObject jsonAudio = jsonAttachment.getJSONObject("audio");
                                artist = jsonAudio.getString("artist");
                                titlename = jsonAudio.getString("title");
                                musdata = "yes";
                                urlpost="";
                            } else {
                                musdata = "not";
                                artist = "not";
                                titlename = "not";
                            }
                            // Final link handling: the text becomes title plus description, and a
                            // nested link photo's image_src overrides the top-level one. For
                            // example title "A" and description "B" give "A B". A missing title
                            // throws and skips the rest of the parse.
                            if (type.contains("link")) {
                                JSONObject jsonLink = jsonAttachment.getJSONObject("link");
                                String linkTitle=jsonLink.getString("title");
                                String linkDescription=jsonLink.optString("description");
                                textpost = linkTitle + " " + linkDescription;
                                urlpost = jsonLink.optString("image_src");
                                if (jsonLink.has("photo")) {
                                    JSONObject jsonPhoto = jsonLink.getJSONObject("photo");
                                    System.out.println("PHOTO");
                                    urlpost= jsonPhoto.getString("image_src");
                                }
                            }
                        } else {
                            // Without attachments, the flags are set to "not" so LoadPost shows
                            // the plain text layout, and urlpost keeps the empty value from the
                            // reset.
                            musdata = "not";
                            artist = "not";
                            titlename = "not";
                            videodata = "not";
                        }
                        //если есть репост
                        if (jsonItem.has("copy_history")) {
                            // For a repost, the original post's text always replaces the text
                            // chosen above. Only a first attachment of type photo replaces the
                            // image; other attachment types of the original are not read.
                            JSONArray jsonCopyHistory = jsonItem.getJSONArray("copy_history");
                            JSONObject jsonOriginal = jsonCopyHistory.getJSONObject(0);
                            textpost = jsonOriginal.getString("text");
                            if (jsonOriginal.has("attachments")) {
                                JSONArray jsonAttachments = jsonOriginal.getJSONArray("attachments");
                                JSONObject jsonAttachment = jsonAttachments.getJSONObject(0);
                                String type = jsonAttachment.getString("type");
                                if (type.contains("photo")) {
                                    JSONObject jsonPhoto = jsonAttachment.getJSONObject("photo");
                                    urlpost = jsonPhoto.getString("photo_130");
                                }
                            }
                        }
                        // The chained setters build the single entry LoadPost reads at index 0.
                        // Only these eleven fields are set.
                        mWinPost.add(new WinPostList()
                                        .setWallText(textpost)
                                        .setImageUrl(urlpost)
                                        .setPosid(postid)
                                        .setWallDate(datepost)
                                        .setAvatarUrl(avatarUrl)
                                        .setFirstName(firstName)
                                        .setLastName(lastName)
                                        .setMusdata(musdata)
                                        .setArtistname(artist)
                                        .setMusicname(titlename)
                                        .setVideodata(videodata)
                        );

                        // The VK reply can arrive after the fragment has been detached, and
                        // LoadPost uses views and resources.
                        if (getActivity() != null) {
                            LoadPost();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                String checkErrorText = String.valueOf(error);
                if (checkErrorText.contains("Application is blocked")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("myNewUrl", "no");
                    editor.commit();
                    VKSdk.logout();
                    Intent i = new Intent(getActivity(), StartView.class);
                    startActivity(i);
                }
            }
        });
    }

    //отображение поста
    public void LoadPost() {
        // Options for both the post image and the avatar: placeholder while loading, no_photo for
        // an empty URL, ic_error on failure, disk caching, RGB_565 bitmaps and a 500 ms fade-in.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_avatar_dialog)         //Загрузочное изображение
                .showImageForEmptyUri(R.drawable.no_photo)//Изображение, показываемое, если пустая строка Uri
                .showImageOnFail(R.drawable.ic_error)         //Изображение, показываемое при ошибке загрузки
                .resetViewBeforeLoading(true)                   //Сбросить вид перед загрузкой
                .cacheOnDisk(true)                              //Кэшируйте диск изображений
                .imageScaleType(ImageScaleType.EXACTLY)         //Масштабировать изображение точно под размер вида
                .bitmapConfig(Bitmap.Config.RGB_565)            //Настройка изображения кодирования ([This] конфигурации может повлиять на потребление памяти)
                .considerExifParams(true)                       //Учитывать параметры EXIF
                .displayer(new FadeInBitmapDisplayer(500))        //Появляться с анимацией
                .build();

        // The post image request drives the display. Its listener callbacks show the spinner, load
        // the avatar and, on completion or failure, fill the text views from mWinPost element 0.
        ImageLoader.getInstance().displayImage(mWinPost.get(0).getImageUrl(), imageView, options, new SimpleImageLoadingListener() {
            // Starts the avatar load in parallel and hides the avatar view until the post image
            // finishes, so the author and the post appear together.
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(mWinPost.get(0).getAvatarUrl(), imageIcon, options);
                imageIcon.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                //пост показываем и без картинки
                onLoadingComplete(imageUri, view, null);
            }

            // Runs after success, after a failure (through onLoadingFailed) and, under the
            // library's empty-URI handling, for an empty image URL. Every post therefore gets its
            // text, name and date drawn.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                imageIcon.setVisibility(View.VISIBLE);
                vncontents.setVisibility(View.VISIBLE);
                //если видео определяем пост на видео и ставим затемнение
                if (mWinPost.get(0).getVideodata().contains("yes")) {
                    //затемнение и отображение кнопки воспроизвести
                    videoImage.setVisibility(View.VISIBLE);
                    // Video posts keep the dark overlay visible and switch the text to the VK
                    // colour. All other posts restore black text, because the views are reused
                    // from post to post.
                    tvcontent.setTextColor(tvcontent.getResources().getColor(R.color.vk_color));
                } else {//оставляем отображение бе изменений
                    videoImage.setVisibility(View.GONE);
                    tvcontent.setTextColor(tvcontent.getResources().getColor(R.color.black));
                }
                // Audio posts swap the default content container for the music one, shown as
                // "Artist -" followed by the title.
                if (mWinPost.get(0).getMusdata().contains("yes")) {
                    muscontent.setVisibility(View.VISIBLE);
                    lincontent.setVisibility(View.GONE);
                    String artistMus=mWinPost.get(0).getArtistname();
                    String titleMus=mWinPost.get(0).getMusicname();
                    tvmus.setText(artistMus + " -");
                    tvmusname.setText(titleMus);

                } else {
                    muscontent.setVisibility(View.GONE);
                    lincontent.setVisibility(View.VISIBLE);
                }
                //расшифровываем данные имя и фамилию
                String firstName = mWinPost.get(0).getFirstName();
                String lastName = mWinPost.get(0).getLastName();

                // отображяем текущий пост вставляя параметры
                String name = firstName + " " + lastName;
                tvname.setText(name);

                String content = mWinPost.get(0).getWallText();
                tvcontent.setText(content);

                // Unboxes the stored post date, which is in Unix seconds.
                Long dv = mWinPost.get(0).getWallDate();

                // Преобразование времени
                Date d = new Date(dv * 1000L);
                // Multiplying by 1000L converts the seconds to milliseconds for Date. The date is
                // then formatted as day-month-two-digit year and 24-hour time in the device's
                // default time zone.
                SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yy HH:mm");
                String data1 = df2.format(d);
                tvdata.setText(data1);

            }
        });
    }
    /**
     * Fades all three buttons in over 500 ms with the inactive background and the standard
     * padding. It does not change whether they are clickable.
     */
    private void myAnimClick() {
        float scale = getResources().getDisplayMetrics().density;
        final int padding_5dp = (int) (5 * scale + 0.5f);
        final int padding_30dp = (int) (30 * scale + 0.5f);

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                btnRepost.setAlpha((float) animation.getAnimatedValue());
                btnRepost.setBackgroundResource(R.drawable.btn_selector_noclick);
                btnRepost.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
                btnNext.setAlpha((float) animation.getAnimatedValue());
                btnNext.setBackgroundResource(R.drawable.btn_selector_noclick);
                btnNext.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
                btnLike.setAlpha((float) animation.getAnimatedValue());
                btnLike.setBackgroundResource(R.drawable.btn_selector_noclick);
                btnLike.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
            }
        });

        animator.setDuration(500);
        animator.start();
    }

    /**
     * Fades the Next button in over 500 ms and enables it only when the fade ends. nextPost calls
     * it for every job, so skipping is always possible once a post is queued.
     */
    private void myAnimClickNext() {
        float scale = getResources().getDisplayMetrics().density;
        final int padding_5dp = (int) (5 * scale + 0.5f);
        final int padding_30dp = (int) (30 * scale + 0.5f);

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                btnNext.setAlpha((float) animation.getAnimatedValue());
                btnNext.setBackgroundResource(R.drawable.btn_selector_vk);
                btnNext.setPadding(padding_30dp, 0, padding_30dp, padding_5dp);
            }
        });

        // Clickability is restored only here, which keeps the button unusable during the fade that
        // follows a press.
        animator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                btnNext.setClickable(true);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    //содержит данные из сервера
    private class ServerDataList {
        /**
         * One queued job as parsed from the server: order, post and post-owner ids as strings,
         * plus the remaining like and repost counts. The setters return this so onPostExecute can
         * build each entry in one chained expression.
         */
        private String server_order_id, server_post_id, server_user_uid;
        private int order_like, order_repost;

        public int getOrder_repost() {
            return order_repost;
        }

        public ServerDataList setOrder_repost(int order_repost) {
            this.order_repost = order_repost;
            return this;
        }

        public int getOrder_like() {
            return order_like;
        }

        public ServerDataList setOrder_like(int order_like) {
            this.order_like = order_like;
            return this;
        }

        public String getServer_post_id() {
            return server_post_id;
        }

        public ServerDataList setServer_post_id(String server_post_id) {
            this.server_post_id = server_post_id;
            return this;
        }

        public String getServer_order_id() {
            return server_order_id;
        }

        public ServerDataList setServer_order_id(String server_order_id) {
            this.server_order_id = server_order_id;
            return this;
        }

        public String getServer_user_uid() {
            return server_user_uid;
        }

        public ServerDataList setServer_user_uid(String server_user_uid) {
            this.server_user_uid = server_user_uid;
            return this;
        }

    }
    /**
     * Display data for one post as parsed by userDataPost. It is static so it needs no fragment
     * instance, and its setters return this for chaining.
     */
    private static class WinPostList {
        private String wallText, imageUrl, firstName, photoUrl, lastName,avatarUrl;
        private Long posid;
        private Long walldate;

        private String win_photo_id, win_img_url, win_user_uid;
        private String artistname, musicname, musdata,videodata;

        public String getMusdata() {
            return musdata;
        }

        public WinPostList setMusdata(String musdata) {
            this.musdata = musdata;
            return this;
        }
        public String getVideodata() {
            return videodata;
        }

        public WinPostList setVideodata(String videodata) {
            this.videodata = videodata;
            return this;
        }
        public String getMusicname() {
            return musicname;
        }

        public WinPostList setMusicname(String musicname) {
            this.musicname = musicname;
            return this;
        }

        public String getArtistname() {
            return artistname;
        }

        public WinPostList setArtistname(String artistname) {
            this.artistname = artistname;
            return this;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public WinPostList setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        /**
         * Unboxes walldate, so calling this before setWallDate throws NullPointerException.
         */
        public long getWallDate() {
            return walldate;
        }

        /**
         * Takes a primitive long and boxes it into walldate. datepost is unboxed at the call site
         * in userDataPost.
         */
        public WinPostList setWallDate(long wall_date) {
            this.walldate = wall_date;
            return this;
        }

        public Long getPosid() {
            return posid;
        }

        public WinPostList setPosid(Long posid) {
            this.posid = posid;
            return this;
        }

        public String getWin_photo_id() {
            return win_photo_id;
        }

        public WinPostList setWin_photo_id(String win_item_id) {
            this.win_photo_id = win_item_id;
            return this;
        }

        public String getWin_img_url() {
            return win_img_url;
        }

        public WinPostList setWin_img_url(String win_img_url) {
            this.win_img_url = win_img_url;
            return this;
        }

        public String getWin_user_uid() {
            return win_user_uid;
        }

        public WinPostList setWin_user_uid(String win_user_uid) {
            this.win_user_uid = win_user_uid;
            return this;
        }

        public String getWallText() {
            return wallText;
        }

        public WinPostList setWallText(String wallText) {
            this.wallText = wallText;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public WinPostList setImageUrl(String imageurl) {
            this.imageUrl = imageurl;
            return this;
        }

        public String getFirstName() {
            return firstName;
        }

        public WinPostList setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public String getLastName() {
            return lastName;
        }

        public WinPostList setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public WinPostList setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }

    }
}
