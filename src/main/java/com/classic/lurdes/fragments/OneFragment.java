/*
 * Shows two buttons above a child container and switches that container between an AvatarFragment
 * page and an AlbumFragment page. onCreateView inflates the layout, wires both buttons to onClick
 * and loads the avatar page. A click goes to myAnimVk or myAnimWhite. Each one fades both buttons
 * in, styles the clicked button as selected, calls mTimer to lock the buttons for 500 ms and
 * replaces the page. startApiCall runs a VK request through mRequestListener, whose callbacks are
 * empty.
 */
package com.classic.lurdes.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.classic.lurdes.R;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

public class OneFragment extends Fragment implements View.OnClickListener {

    /**
     * onCreateView sets both buttons. The animation listeners and the timer read them, so neither
     * may run before the view exists.
     */
    Button btn_avatar;
    Button btn_albom;

    MyCountDownTimer myCountDownTimer;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    AvatarFragment mAvatarFragment;
    AlbumFragment mAlbumFragment;

    private VKRequest myRequest;
    ArrayList<Map<String, String>> mPhotoUrlList;


    public OneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view_layout = inflater.inflate(R.layout.fragment_one, container, false);

        btn_avatar = view_layout.findViewById(R.id.btnavatar);
        btn_albom = view_layout.findViewById(R.id.btnalbom);
        btn_albom.setOnClickListener(this);
        btn_avatar.setOnClickListener(this);
        // This runs on every view creation, so the container starts on the avatar page. The button
        // styles stay as the layout defines them until the first click.
        frAvatar();

        return view_layout;
    }

    /**
     * The value from request.registerObject() is the key for getRegisteredRequest. If the lookup
     * finds a request, it is unregistered, stored in myRequest and executed with mRequestListener.
     * If the lookup yields null, nothing runs.
     */
    private void startApiCall(VKRequest request){
        VKRequest entry = VKRequest.getRegisteredRequest(
                request.registerObject()
        );
        if(entry != null){
            entry.unregisterObject();
        }
        if(entry == null)
            return;
        myRequest=entry;
        myRequest.executeWithListener(mRequestListener);
    }

    VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {

        }

        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }

        @Override
        public void onError(VKError error) {

        }
    };

    public void frAvatar() {
        // The child manager holds the pages of this fragment's own R.id.container. A new
        // AvatarFragment replaces whatever the container holds, and commit() only schedules the
        // change.
        mFragmentManager = getChildFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mAvatarFragment = new AvatarFragment();
        mFragmentTransaction.replace(R.id.container, mAvatarFragment);
        mFragmentTransaction.commit();
    }

    /**
     * Same as frAvatar, but with a new AlbumFragment.
     */
    public void frAlbum() {
        mFragmentManager = getChildFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mAlbumFragment = new AlbumFragment();
        mFragmentTransaction.replace(R.id.container, mAlbumFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

            case R.id.btnavatar:
                myAnimVk();
            break;

            case R.id.btnalbom:
                myAnimWhite();
            break;

        }


    }

    /**
     * onTick does nothing, so only the total length passed to the constructor matters. Both
     * buttons are enabled again when the timer finishes.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            btn_avatar.setEnabled(true);
            btn_albom.setEnabled(true);
        }
    }

    // Keeps both buttons disabled until the switch animation is over
    public void mTimer(){

        // With a 500 ms length and a 1000 ms interval, the timer finishes after 500 ms, the same
        // length as the fade. The buttons are disabled right after start() on the same thread, so
        // onFinish can only re-enable them later.
        myCountDownTimer = new MyCountDownTimer(500, 1000);
        myCountDownTimer.start();
        btn_avatar.setEnabled(false);
        btn_albom.setEnabled(false);
    }


    private void myAnimVk() {

        // The value runs from 0 to 1 over 500 ms. Each frame sets both buttons to that alpha, for
        // example 0.5 halfway. Each frame also reapplies the selected background and white text to
        // btn_avatar and the plain style to btn_albom.
        ValueAnimator alphaVK = ValueAnimator.ofFloat(0.0f, 1.0f);

        alphaVK.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                btn_avatar.setAlpha((float) animation.getAnimatedValue());
                btn_albom.setAlpha((float) animation.getAnimatedValue());
                btn_avatar.setBackgroundResource(R.drawable.btn_selector_vk);
                btn_albom.setBackgroundResource(R.drawable.btn_selector_white);
                btn_avatar.setTextColor(btn_avatar.getResources().getColor(R.color.white));
                btn_albom.setTextColor(btn_albom.getResources().getColor(R.color.vk_color));
            }
        });

        alphaVK.setDuration(500);
        alphaVK.start();
        // The buttons are locked before the avatar page is scheduled, so a repeated click cannot
        // queue another replace until the timer ends.
        mTimer();
        frAvatar();

    }

    private void myAnimWhite() {

        // This mirrors myAnimVk with the roles swapped. btn_albom gets the selected background and
        // white text, btn_avatar gets the plain style, and the album page is loaded.
        ValueAnimator alphaWhite = ValueAnimator.ofFloat(0.0f, 1.0f);

        alphaWhite.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                btn_albom.setAlpha((float) animation.getAnimatedValue());
                btn_avatar.setAlpha((float) animation.getAnimatedValue());
                btn_albom.setBackgroundResource(R.drawable.btn_selector_vk);
                btn_avatar.setBackgroundResource(R.drawable.btn_selector_white);
                btn_albom.setTextColor(btn_albom.getResources().getColor(R.color.white));
                btn_avatar.setTextColor(btn_avatar.getResources().getColor(R.color.vk_color));
            }
        });

        alphaWhite.setDuration(500);
        alphaWhite.start();
        mTimer();
        frAlbum();
    }
}
