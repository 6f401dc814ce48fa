package com.classic.lurdes.dialogs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.R;
import com.classic.lurdes.StartView;

public class ErrorConnectionDialog implements View.OnClickListener {

    private Dialog dialog;
    private Activity activity;
    TextView tv;
    ImageView imageDialog;
    RelativeLayout rl;
    private Button dialogButton;


    public ErrorConnectionDialog(Activity activity) {
        this.activity = activity;

        init();
    }

    private void init() {

        if (activity == null){

            return;
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        rl = dialog.findViewById(R.id.rel);
        rl.setEnabled(false);

        tv = dialog.findViewById(R.id.textDialog);
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));

        imageDialog = dialog.findViewById(R.id.imageDialog);
        imageDialog.setImageResource(R.drawable.imgdialog);

        dialogButton = dialog.findViewById(R.id.buttonDialog);
        dialogButton.setOnClickListener(this);

    }

   public void show(){
        if (activity == null){
            return;
        }

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        myAnimClick();
        dialog.dismiss();
        dialog.getContext().startActivity(new Intent(dialog.getContext(), StartView.class));
    }

    private void myAnimClick(){
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//установка значений анимации

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                dialogButton.setAlpha((Float) animator.getAnimatedValue());
                dialogButton.setBackgroundResource(R.drawable.btn_selector_vk);
            }

        });

        colorAnimation.setDuration(200);
        colorAnimation.start();
    }







}
