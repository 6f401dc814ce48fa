package com.classic.lurdes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.classic.lurdes.R;

public class ErrorVkDialog implements View.OnClickListener {

    Dialog dialog;
    ImageView imageDialog;
    TextView mTextView;
    Activity activity;
    String url;
    SharedPreferences sharedPreferences;
    Button dialogButton;
    String errorText;
    Context mContext;

    public ErrorVkDialog(Activity activity){
        this.activity = activity;
        init();
    }

    private void init() {

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_vk_error);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        imageDialog = dialog.findViewById(R.id.imageError);
        mTextView = dialog.findViewById(R.id.textError);
        mTextView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));


        dialogButton = dialog.findViewById(R.id.buttonError);
        dialogButton.setOnClickListener(this);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {



            }
        });

    }

    public void show(String eCode){
        errorText = eCode;
        dialog.show();

        mTextView.setText("Произошла ошибка! Сообщите об этом в группе разработчика. " +
                "Код ошибки: "+errorText);

    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
