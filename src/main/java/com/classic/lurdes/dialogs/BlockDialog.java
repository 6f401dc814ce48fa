package com.classic.lurdes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.R;

public class BlockDialog {

    Dialog dialog;
    RelativeLayout rl;
    ImageView imageDialog;
    Activity activity;
    TextView mTextView;
    TextView mTextView2;
    Button dialogButton;
    String block;

    public BlockDialog(Activity activity, int eCode) {
        this.activity = activity;
        init(eCode);
    }

    private void init(int eCode) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_block);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rl = dialog.findViewById(R.id.relBlock);
        rl.setEnabled(false);
        imageDialog = dialog.findViewById(R.id.imageBlock);
        imageDialog.setImageResource(R.drawable.blockimg);
        block = activity.getResources().getString(R.string.block_d);
        mTextView2 = dialog.findViewById(R.id.textBlock2);
        mTextView = dialog.findViewById(R.id.textBlock);
        mTextView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));
        mTextView.setAutoLinkMask(0);
        mTextView.setClickable(true);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(Html.fromHtml("Что-то пошло не так. Свяжитесь с администратором " +
                "(<a href='https://profile.example/admin'>Иван Петров</a>)"));

        mTextView2.setTypeface(Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf"));
        mTextView2.setText("Или напишите на почту support@mail.example. \n" +
                "Код ошибки: "+eCode);




    }

    public void show() {
        dialog.show();
    }

}
