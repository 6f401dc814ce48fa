/*
 * Shows an about screen with the app name, installed version name and a VK community card, and
 * hosts the shared navigation drawer and coin counter. onCreate wires the views and reads
 * preferences (coins, group id, menu flags), then connect() checks the network and, when online,
 * fills the drawer header with the user's name and avatar and asks VK for the group's details.
 * That response sets group_state, which the card's click handler reads to choose between join and
 * leave. The join and leave callbacks flip group_state and refresh the label. A VK group call
 * failing with an application-blocked error stores "no" under "myNewUrl" and returns to StartView.
 */
package com.classic.lurdes;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.services.UpdateBayCoinService;
import com.classic.lurdes.services.UpdateWinService;
import com.classic.lurdes.services.UpdateWindowMain;
import com.classic.lurdes.services.UpdateWindowOrder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener roles point at this instance: drawer selections arrive in
 * onNavigationItemSelected, and taps on the coin container and the group card arrive in onClick.
 */
public class AboutProgram extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Default app preferences. Coins, group id, user data and menu flags are read from here, and
     * coins and the "myNewUrl" flag are written back here.
     */
    SharedPreferences sharedPreferences;


    /**
     * stopMenu holds the raw "stopmenu" value that applyMenuSettings tests. name and avatarurl are
     * filled by userData and may be null when never stored.
     */
    String name, avatarurl, stopMenu;
    CircleImageView avatarUser;
    int userid;
    NavigationView navigationView;

    Toolbar toolbar;
    TextView textTool, textUser;
    TextView tvCoin;
    /**
     * Coin count kept as text under "myCoins"; it is an empty string until a value has been
     * stored.
     */
    String coinsText;
    TextView ap_name, ap_version, ap_content;


    CircleImageView mCircleImageView;
    ProgressBar progressBar;
    TextView groupText, groupSize, mSubscription;
    ImageView imageCheck;
    RelativeLayout mRelativeLayout, coinrl;
    /**
     * Group id from preferences, passed as group_id to the info, join and leave requests.
     */
    String group;
    /**
     * Filled from the getById response. group_state stays null until that response arrives, and
     * onClick relies on that null to ignore taps.
     */
    String group_name, group_size, group_photo, group_state;

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;

    /**
     * Package id read from "instaLink". An empty value hides the nav_ex item; otherwise it is
     * appended to the store URL in openPlayMarketLink.
     */
    String instaPkgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran just above. The
        // built-in title is hidden so the texttool view carries the screen name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        textTool = findViewById(R.id.texttool);
        textTool.setText(R.string.about_program);

        tvCoin = findViewById(R.id.textcoin);
        // Shows the cached count straight away; updateCoin later replaces both the stored and the
        // shown value.
        coinsText = sharedPreferences.getString("myCoins", "");
        tvCoin.setText(coinsText);
        coinrl = findViewById(R.id.coincontener);
        coinrl.setOnClickListener(this);

        ap_name = findViewById(R.id.textName);
        ap_version = findViewById(R.id.textVersion);
        ap_content = findViewById(R.id.textContent);

        ap_name.setText(R.string.app_name);
        PackageManager manager = this.getApplicationContext().getPackageManager();
        // If getPackageInfo throws, info stays null and the version text becomes "Версия " with
        // nothing after it.
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getApplicationContext()
                    .getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info != null ? info.versionName : "";
        ap_version.setText("Версия " + version);
        ap_content.setText("Подпишись на наше сообщество ВКонтакте и будь всегда в курсе последних новостей. Высказывайте предложения и сообщайте об ошибках в обсуждениях:");


        progressBar = findViewById(R.id.progressBar55);
        mCircleImageView = findViewById(R.id.imageContent);

        groupText = findViewById(R.id.textView21);
        groupSize = findViewById(R.id.textView22);
        mSubscription = findViewById(R.id.textView23);

        imageCheck = findViewById(R.id.imageView4);
        // The checkmark stays hidden until groupResult finds the user is a member.
        imageCheck.setVisibility(View.GONE);

        mRelativeLayout = findViewById(R.id.relativeLayout100);
        mRelativeLayout.setOnClickListener(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // May be null when never stored; it is still passed to the VK request as group_id.
        group = sharedPreferences.getString("group", null);

        // applyMenuSettings runs whatever the network state is, so menu hiding and the disabled
        // coin container apply even when connect only shows the offline dialog.
        applyMenuSettings();
        connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unless "stopmenu" contains "yes" (for example "yes" or "yes1"), the coin container is
     * disabled and the nav_4 item hidden. An empty stored value therefore hides both.
     */
    private void applyMenuSettings() {
        instaPkgName = sharedPreferences.getString("instaLink", "");
        if (instaPkgName.isEmpty()) {
            hideMenuItem(R.id.nav_ex);
        }
        stopMenu = sharedPreferences.getString("stopmenu", "");
        if (!stopMenu.contains("yes")) {
            coinrl.setEnabled(false);
            hideMenuItem(R.id.nav_4);
        }
    }

    private void connect() {
        // When offline, only the dialog is shown; group_state stays null, so the group card
        // ignores taps.
        mConnectionTest = new ConnectionTest(this);
        mErrorConnectionDialog = new ErrorConnectionDialog(this);
        if (mConnectionTest.isConnected()) {
            userData();
            mGroupsInfo(group);
        } else {
            mErrorConnectionDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer; with the drawer closed this override takes no action.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items nav_1 to nav_4 each start a service rather than an activity. Whatever branch runs,
        // the drawer is closed afterwards and true marks the item as handled.
        int id = item.getItemId();
        if (id == R.id.nav_1) {
            startService(new Intent(this, UpdateWindowMain.class));
        } else if (id == R.id.nav_2) {
            startService(new Intent(this, UpdateWindowOrder.class));
        } else if (id == R.id.nav_3) {
            startService(new Intent(this, UpdateWinService.class));
        } else if (id == R.id.nav_4) {
            startService(new Intent(this, UpdateBayCoinService.class));
        } else if (id == R.id.nav_ex) {
            openPlayMarketLink();
        } else if (id == R.id.nav_5) {
        } else if (id == R.id.nav_6) {
            // The order is logout, mark "myNewUrl" as "no", then return to StartView.
            // commit() writes synchronously, so the value is stored before this activity finishes.
            VKSdk.logout();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("myNewUrl", "no");
            editor.commit();
            myExit();
        }

        // Also runs after nav_6, where myExit has already called finish.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Scans only the top-level drawer items and hides every one whose id matches. An id that is
     * not present leaves the menu unchanged.
     */
    private void hideMenuItem(int menuId) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == menuId) {
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Tries the market: scheme first. If no activity handles it, startActivity throws and the
     * catch opens the web store page for the same id. With instaPkgName "a.b", both URIs end in
     * "id=a.b".
     */
    private void openPlayMarketLink() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + instaPkgName)));
        } catch (Exception anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + instaPkgName)));
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing StartView, and finish
     * closes this screen so back cannot return to it.
     */
    public void myExit() {
        Intent intent = new Intent(getApplicationContext(), StartView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Reads the user's name, avatar URL and id from preferences and puts the name in the drawer
     * header. The avatar is fetched only when online, through an AsyncTask so the network read
     * stays off the main thread.
     */
    private void userData() {
        name = sharedPreferences.getString("userName", null);
        avatarurl = sharedPreferences.getString("userAvatarUrl", null);
        userid = sharedPreferences.getInt("idvk", 0);

        View hView = navigationView.getHeaderView(0);
        textUser = hView.findViewById(R.id.textUser);
        textUser.setText(name);

        mConnectionTest = new ConnectionTest(this);
        mErrorConnectionDialog = new ErrorConnectionDialog(this);
        if (mConnectionTest.isConnected()) {
            new LoadImageAvatar().execute(avatarurl);
        } else {
            mErrorConnectionDialog.show();
        }

    }

    /**
     * doInBackground downloads the bitmap, and onPostExecute, which runs on the UI thread, sets it
     * on the drawer header image. A failed download leaves imgLoad null, and setImageBitmap(null)
     * clears the image.
     */
    public class LoadImageAvatar extends AsyncTask<String, Void, Void> {
        Bitmap imgLoad;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Only the first argument is used; userData passes exactly one URL.
            imgLoad = LoadImageWeb(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            avatarUser = navigationView.getHeaderView(0).findViewById(R.id.imageUser);
            avatarUser.setImageBitmap(imgLoad);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.coincontener:
                // Starts the same coin service as the nav_4 drawer item. When applyMenuSettings
                // has disabled the container, this click does not arrive.
                startService(new Intent(this, UpdateBayCoinService.class));
                break;
            case R.id.relativeLayout100:
                // A member_status containing "0" means the user is not in the group, so the tap
                // joins. Any other value leaves. The value comes from the group info response and
                // is then changed locally by the join and leave callbacks. Until it has arrived
                // (offline, still loading, or a deactivated group) the tap does nothing.
                if (group_state == null) {
                    break;
                }
                if (group_state.contains("0")) {
                    // The press animation plays before the request is sent, so it shows even if
                    // the call later fails.
                    myAnimClick();
                    mGroupsJoin(group);
                } else {
                    myAnimClick();
                    mGroupsLeave(group);
                }
                break;
        }
    }


    /**
     * Opens the URL's content as a stream and decodes it. Any exception, such as a malformed or
     * null URL or a network failure, returns null. decodeStream also returns null for data it
     * cannot decode.
     */
    public static Bitmap LoadImageWeb(String serverURL) {
        Bitmap mBitmap = null;
        try {
            InputStream is = (InputStream) new URL(serverURL).getContent();
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception exception) {
            return null;
        }
        return mBitmap;
    }

    /**
     * Stores the balance under "myCoins" with a synchronous commit, then shows it. onCreate reads
     * the same key the next time this screen opens.
     */
    public void updateCoin(String coin) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("myCoins", coin);
        editor.commit();
        tvCoin.setText(coin);
    }





    /* работа с группой вк
     *
     * */
    private void mGroupsInfo(String group) {
        // Requests one group by id with members_count and member_status. member_status describes
        // the logged-in user's membership.
        VKRequest request = VKApi.groups().getById(VKParameters.from("group_id", group, "fields", "members_count,member_status"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONArray groups = response.json.getJSONArray("response");
                    // Takes only the first element, since the request names a single group_id.
                    JSONObject group = groups.getJSONObject(0);
                    System.out.println(group);
                    // A deactivated group never sets group_state, so taps stay ignored. A "banned"
                    // group also makes the card unclickable.
                    if (group.has("deactivated")) {
                        String deactivated = group.getString("deactivated");
                        if (deactivated.contains("banned")) {
                            mRelativeLayout.setClickable(false);
                        }
                    } else {
                        // getString turns numeric JSON values into text, so members_count 1500
                        // becomes "1500" and member_status 0 becomes "0".
                        group_name = group.getString("name");
                        group_size = group.getString("members_count");
                        group_photo = group.getString("photo_50");
                        group_state = group.getString("member_status");
                        // loadContent sets the name and size only once the photo has loaded, while
                        // groupResult updates the join label at once.
                        loadContent(group_photo);
                        groupResult(group_state);
                        mRelativeLayout.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // The error is matched by its string form. Only the blocked-application case is
                // handled; other errors leave the screen as it is.
                String str = String.valueOf(error);
                if (str.contains("Application is blocked")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("myNewUrl", "no");
                    editor.commit();
                    Intent intent = new Intent(AboutProgram.this, StartView.class);
                    // Same exit as the nav_6 logout path: "myNewUrl" is committed as "no" first,
                    // then CLEAR_TOP drops activities above StartView and finish closes this
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void loadContent(String p) {
        // The progress bar is visible during the load and hidden on failure or success. Group name
        // and member count, for example "1500 участников", are set only on success, so a failed
        // photo leaves those texts unchanged.
        ImageLoader.getInstance().displayImage(p, mCircleImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
                groupText.setText(group_name);
                groupSize.setText(group_size + " участников");
            }
        });
    }

    /**
     * Any status string containing "0" counts as not a member. "0" hides the check and shows the
     * subscribe text, while "1" shows the check and the subscribed text.
     */
    private void groupResult(String member_status) {
        System.out.println("String" + member_status);
        if (member_status.contains("0")) {
            imageCheck.setVisibility(View.GONE);
            mSubscription.setText("Подписаться");
        } else {
            imageCheck.setVisibility(View.VISIBLE);
            mSubscription.setText("Вы подписаны");
        }
    }

    private void mGroupsJoin(String group) {
        // not_sure 0 asks for a firm join. A response containing "1" counts as success and sets
        // group_state to "1", so the next tap leaves.
        VKRequest request = VKApi.groups().join(VKParameters.from("group_id", group, "not_sure", 0));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String number = response.json.getString("response");
                    if (number.contains("1")) {
                        group_state = "1";
                        groupResult(group_state);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                String str = String.valueOf(error);
                if (str.contains("Application is blocked")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("myNewUrl", "no");
                    editor.commit();
                    Intent intent = new Intent(AboutProgram.this, StartView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void mGroupsLeave(String group) {
        // Counterpart of the join call: a response containing "1" sets group_state to "0", so the
        // next tap joins again.
        VKRequest request = VKApi.groups().leave(VKParameters.from("group_id", group));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String result = response.json.getString("response");
                    System.out.println("response" + result);
                    if (result.contains("1")) {
                        group_state = "0";
                        groupResult(group_state);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                String str = String.valueOf(error);
                if (str.contains("Application is blocked")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("myNewUrl", "no");
                    editor.commit();
                    Intent intent = new Intent(AboutProgram.this, StartView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * On each tap, animates the card's alpha from 0 to 1 over 200 ms, setting the background
     * resource again on every frame.
     */
    private void myAnimClick() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRelativeLayout.setAlpha((float) animation.getAnimatedValue());
                mRelativeLayout.setBackgroundResource(R.drawable.btn_selector_vk);
            }
        });
        valueAnimator.setDuration(200L);
        valueAnimator.start();
    }
}
