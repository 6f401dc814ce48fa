/*
 * After setup, reads the signed-in VK user, stores the id, name and avatar, and refreshes the
 * drawer header. Unless a greeting is pending, it then fetches the user's record and orders on a
 * background task, from the server base stored as sNewUrl. Every answered key is copied into the
 * shared preferences. The balance, menu settings and orders list are then refreshed from them, so
 * the server's answer decides what the drawer shows.
 */
package com.classic.lurdes;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.classic.lurdes.dialogs.BlockDialog;
import com.classic.lurdes.dialogs.HelloDialog;
import com.classic.lurdes.interfaces.UpdateServerInterface;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen after sign-in: stores the VK user, then the coins and settings from the server,
 * and lists the user's orders.
 */
public class MainActivity extends DrawerActivity implements UpdateServerInterface {

    TextView textOrders;
    ListView listOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initDrawer assigns textTool and mConnectionTest, so both are used only after it.
        initDrawer(R.id.texttool);
        textTool.setText(R.string.app_name);
        textOrders = findViewById(R.id.textorders);
        listOrders = findViewById(R.id.listorders);

        if (mConnectionTest.isConnected()) {
            userRequest();
        } else {
            mErrorConnectionDialog.show();
        }
    }

    /**
     * Stores the VK user's id, name and avatar, then greets with HelloDialog when a greeting is
     * stored, else asks the server at once.
     */
    private void userRequest() {
        // photo_100 is requested so that the avatar URL can be stored with the name.
        VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "photo_100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The first entry of the response array is the signed-in user. On a parse
                    // error nothing is stored, but the header refresh and the next step still run.
                    JSONObject user = response.json.getJSONArray("response").getJSONObject(0);
                    sharedPreferences.edit()
                            .putInt("idvk", user.getInt("id"))
                            .putString("userName", user.getString("first_name") + " " + user.getString("last_name"))
                            .putString("userAvatarUrl", user.getString("photo_100"))
                            .commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the commit, so the header shows the fresh name and avatar.
                userData();
                if (sharedPreferences.getString("imgstr", null) != null) {
                    new HelloDialog(MainActivity.this).show();
                } else {
                    updateServer();
                }
            }
        });
    }

    @Override
    public void updateServer() {
        // With idvk 42, the request goes to the stored base plus /vk_users/42; without a stored
        // idvk, the id is 0.
        new ServerUser().execute(sharedPreferences.getString("sNewUrl", null) + "/vk_users/"
                + sharedPreferences.getInt("idvk", 0));
    }

    /**
     * Asks the server for the user's coins and settings, then for the user's orders.
     */
    public class ServerUser extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... urls) {
            // Both reads run in order on the background thread, and the orders path is the user
            // path plus /orders. A failed read gives null.
            return new String[]{readAnswer(urls[0]), readAnswer(urls[0] + "/orders")};
        }

        @Override
        protected void onPostExecute(String[] answers) {
            try {
                JSONObject user = new JSONObject(answers[0]);
                // A blocked answer shows BlockDialog with its code and stops: nothing is stored
                // and the orders stay unshown.
                if (user.has("error_code")) {
                    new BlockDialog(MainActivity.this, user.getInt("error_code")).show();
                    return;
                }
                // Each answered key is stored under its own name; orders_to_ad is read as an int.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Iterator<String> keys = user.keys();
                // If getInt or getString throws here, the catch below only prints it, and none of
                // these keys are committed.
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("orders_to_ad")) {
                        editor.putInt(key, user.getInt(key));
                    } else {
                        editor.putString(key, user.getString(key));
                    }
                }
                // Committed before applyMenuSettings, which rereads instaLink and stopmenu from
                // the preferences.
                editor.commit();
                // myCoins must be in the answer; updateMyCoin turns an empty value into 0.
                updateMyCoin(user.getString("myCoins"));
                applyMenuSettings();
                showOrders(new JSONArray(answers[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showOrders(JSONArray orders) throws JSONException {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            Map<String, String> row = new HashMap<>();
            // An order with an empty img_src is titled by its wid; any other order gets one fixed
            // photo title.
            row.put("title", order.getString("img_src").isEmpty()
                    ? "Запись " + order.getString("wid") : "Фото");
            // Done counts are totals minus remaining: likes 10 with likes_remain 4 reads as 6 of
            // 10.
            row.put("state", "Лайки: " + (order.getInt("likes") - order.getInt("likes_remain")) + " из "
                    + order.getInt("likes") + ", репосты: " + (order.getInt("reposts") - order.getInt("reposts_remain"))
                    + " из " + order.getInt("reposts"));
            rows.add(row);
        }
        // With zero orders, the heading switches to text_no_orders and the list is empty.
        textOrders.setText(rows.isEmpty() ? R.string.text_no_orders : R.string.text_orders);
        listOrders.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "state"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * The answer's text, or null when the server can't be reached.
     */
    private static String readAnswer(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Lines are joined without separators, which keeps JSON intact. Any failure, such as a
            // refused connection or an error status, returns null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }
            reader.close();
            return answer.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
