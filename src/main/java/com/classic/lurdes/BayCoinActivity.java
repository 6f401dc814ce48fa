/*
 * Fills the counter from the stored myCoins value, shows the connection dialog when offline, and
 * lists the coin_packs strings. The tapped pack's own text is what Billing.purchase receives, and
 * only its boolean result is used: false brings the not-paid toast.
 */
package com.classic.lurdes;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;

import billing.Billing;

/**
 * The coin store: a tap on a pack asks for payment; unpaid, the user is told and the balance
 * stays.
 */
public class BayCoinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bay_coin);
        ((TextView) findViewById(R.id.textcoin)).setText(PreferenceManager
                .getDefaultSharedPreferences(this).getString("myCoins", ""));
        // The dialog does not stop setup, so the pack list below is built offline as well.
        if (!new ConnectionTest(this).isConnected()) {
            new ErrorConnectionDialog(this).show();
        }

        final String[] packs = getResources().getStringArray(R.array.coin_packs);
        ListView listCoins = findViewById(R.id.listcoins);
        listCoins.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packs));
        listCoins.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from packs in the same order, so position indexes the
                // tapped pack's text.
                if (!Billing.purchase(packs[position])) {
                    Toast.makeText(BayCoinActivity.this, R.string.text_not_paid, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
