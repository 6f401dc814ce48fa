/*
 * Shows two buttons that switch a container between a WallFragment page and an EditFragment page.
 * onCreateView inflates the layout, wires the buttons to onClick and loads the wall page. A click
 * first locks both buttons through mTimer for 500 ms, then replaces the page, then fades both
 * buttons in while styling the clicked one as selected. The page transactions go through
 * getFragmentManager(), the manager this fragment is attached to. R.id.containera is therefore
 * resolved in that manager's host rather than in a child manager.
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

public class TwoFragment extends Fragment implements View.OnClickListener {


    /**
     * onCreateView sets both buttons. The timer and the animation listeners use them, so those
     * must not run before the view exists.
     */
    Button btn_stena;
    Button btn_ssilka;

    MyCountDownTimer myCountDownTimer;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    WallFragment mWallFragment;
    EditFragment mEditFragment;



    public TwoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view_layout = inflater.inflate(R.layout.fragment_two, container, false);

        btn_stena = view_layout.findViewById(R.id.btnstena);
        btn_ssilka = view_layout.findViewById(R.id.btnssilka);
        btn_stena.setOnClickListener(this);
        btn_ssilka.setOnClickListener(this);

        // This runs on every view creation, so the container starts on the wall page.
        frStena();




        return view_layout;
    }

    /**
     * Each call builds a new WallFragment and replaces whatever containera holds. commit() only
     * schedules the change on the main thread, so the page appears after the current click
     * handling returns.
     */
    public void frStena() {
        mFragmentManager = getFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mWallFragment = new WallFragment();
        mFragmentTransaction.replace(R.id.containera, mWallFragment);
        mFragmentTransaction.commit();
    }

    public void frSsilka() {
        mFragmentManager = getFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mEditFragment = new EditFragment();
        mFragmentTransaction.replace(R.id.containera, mEditFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Both branches lock the buttons before swapping the page. A second click therefore cannot
        // start another transaction until the 500 ms timer ends.
        switch (v.getId()) {
            case R.id.btnstena:
                mTimer();
                frStena();
                myAnimVk();
                break;
            case R.id.btnssilka:
                mTimer();
                frSsilka();
                myAnimWhite();
                break;

        }

    }

    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            btn_stena.setEnabled(true);
            btn_ssilka.setEnabled(true);
        }
    }

    // Keeps both buttons disabled until the switch animation is over
    public void mTimer(){

        // A 500 ms length with a 1000 ms interval leaves onFinish as the only callback that does
        // anything. It runs 500 ms later, matching the fade duration.
        myCountDownTimer = new MyCountDownTimer(500, 1000);
        myCountDownTimer.start();
        btn_stena.setEnabled(false);
        btn_ssilka.setEnabled(false);
    }


    private void myAnimVk() {

        // Over 500 ms both buttons fade from alpha 0 to 1, for example 0.25 a quarter of the way.
        // Each frame gives btn_stena the selected background and white text and gives btn_ssilka
        // the plain style.
        ValueAnimator alphaVK = ValueAnimator.ofFloat(0.0f, 1.0f);

        alphaVK.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                btn_stena.setAlpha((float) animation.getAnimatedValue());
                btn_ssilka.setAlpha((float) animation.getAnimatedValue());
                btn_stena.setBackgroundResource(R.drawable.btn_selector_vk);
                btn_ssilka.setBackgroundResource(R.drawable.btn_selector_white);
                btn_stena.setTextColor(getResources().getColor(R.color.white));
                btn_ssilka.setTextColor(getResources().getColor(R.color.vk_color));
            }
        });

        alphaVK.setDuration(500);
        alphaVK.start();

    }

    private void myAnimWhite() {

        // This is the same fade as myAnimVk with the roles swapped, so btn_ssilka shows as
        // selected and btn_stena as plain.
        ValueAnimator alphaWhite = ValueAnimator.ofFloat(0.0f, 1.0f);

        alphaWhite.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                btn_ssilka.setAlpha((float) animation.getAnimatedValue());
                btn_stena.setAlpha((float) animation.getAnimatedValue());
                btn_ssilka.setBackgroundResource(R.drawable.btn_selector_vk);
                btn_stena.setBackgroundResource(R.drawable.btn_selector_white);
                btn_ssilka.setTextColor(getResources().getColor(R.color.white));
                btn_stena.setTextColor(getResources().getColor(R.color.vk_color));
            }
        });

        alphaWhite.setDuration(500);
        alphaWhite.start();
    }
}
