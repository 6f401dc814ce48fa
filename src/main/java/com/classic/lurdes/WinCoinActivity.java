/*
 * Builds a four-tab screen with a navigation drawer, a coin counter and the user's name and
 * avatar, taking all of them from the default SharedPreferences. onCreate picks one of two setup
 * paths from the "stopwall" preference. Both paths run the same steps and differ only in the page
 * at position 1. Drawer items and the coin counter start services, open a store page, or log out
 * and return to StartView. The coin count is kept under "myCoins" and changed through
 * updateMyCoin. The avatar is downloaded on an AsyncTask and shown in the drawer header once it
 * arrives.
 */
package com.classic.lurdes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.fragments.FragmentNoWall;
import com.classic.lurdes.fragments.FragmentWinFour;
import com.classic.lurdes.fragments.FragmentWinOne;
import com.classic.lurdes.fragments.FragmentWinThree;
import com.classic.lurdes.fragments.FragmentWinTwo;
import com.classic.lurdes.interfaces.UpdateCoinInterface;
import com.classic.lurdes.services.UpdateAboutService;
import com.classic.lurdes.services.UpdateBayCoinService;
import com.classic.lurdes.services.UpdateWinService;
import com.classic.lurdes.services.UpdateWindowMain;
import com.classic.lurdes.services.UpdateWindowOrder;
import com.vk.sdk.VKSdk;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WinCoinActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, UpdateCoinInterface, View.OnClickListener {

    /**
     * Wraps the coin counter. Clicking it starts UpdateBayCoinService through onClick, but
     * applyMenuSettings disables it unless "stopmenu" contains "yes".
     */
    RelativeLayout coinrl;
    TextView textTool;
    Toolbar toolbar;
    TextView textUser;
    CircleImageView avatarUser;
    TextView tvCoin;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Assigned first in onCreate. Every setup step and updateMyCoin read or write through it, so
     * it must be set before initwall or initnowall runs.
     */
    SharedPreferences sharedPreferences;
    NavigationView navigationView;

    private CountDownTimer mCountDownTimer;
    private long mTimerMilliseconds;
    private static final long GAME_LENGTH_MILLISECONDS = 3000;

    String avatarurl;
    String name;
    String coinsText;
    /**
     * Store id read in applyMenuSettings and appended to both store links in openPlayMarketLink.
     * When it is empty, nav_ex is hidden, so no link is built from an empty id.
     */
    String instaPkgName;
    /**
     * Raw "stopwall" value. Any text containing "true" selects the no-wall path; the empty default
     * selects the wall path.
     */
    String stopWall;
    int userid;

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;

    private boolean mGameIsInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        stopWall = sharedPreferences.getString("stopwall", "");
       // Both branches inflate the same layout; only the fragment set chosen by the init method
       // differs.
       if(stopWall.contains("true")) {
            setContentView(R.layout.activity_order);
            initnowall();
        }else {
            setContentView(R.layout.activity_order);
            initwall();
        }


    }

    /**
     * Order matters here. applyMenuSettings needs coinrl and navigationView assigned, userData
     * needs navigationView, and setupTabIcons needs the tabs that setupWithViewPager creates.
     */
    public void initwall(){

        // Shows the error dialog when offline, but setup carries on either way.
        connect();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //Убрал название

        textTool = findViewById(R.id.texttool2);
        textTool.setText(R.string.text_avatar);

        tvCoin = findViewById(R.id.textcoin);
        // With no stored value the counter starts empty rather than "0"; only updateMyCoin turns
        // an empty count into "0".
        coinsText = sharedPreferences.getString("myCoins", "");
        tvCoin.setText(coinsText);

        coinrl = findViewById(R.id.coincontener);
        coinrl.setOnClickListener(this);

        viewPager = findViewById(R.id.viewpager);
        // The adapter must be attached before setupWithViewPager, because the tabs are created
        // from the adapter's pages.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Extending ViewPagerOnTabSelectedListener and calling super makes a tab tap also move the
        // pager. Positions 0 to 3 then set the matching toolbar title; any other position leaves
        // the title unchanged.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int tabNum = tab.getPosition();

                if (tabNum == 0) {
                    textTool.setText(R.string.text_avatar);
                }
                if (tabNum == 1)
                    textTool.setText(R.string.text_records);
                if (tabNum == 2)
                    textTool.setText(R.string.text_sabscribers);
                if (tabNum == 3)
                    textTool.setText(R.string.text_ls);

            }
        });

        // Must come after setupWithViewPager, which creates the tabs this call looks up.
        setupTabIcons();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer. syncState sets the icon to the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Needs navigationView and coinrl assigned, so it cannot move above these lines.
        applyMenuSettings(); //проверка для меню

        userData();

    }

    /**
     * Repeats initwall step for step except for setupViewPagerNoWall, so a change to one path
     * usually belongs in both.
     */
    public void initnowall(){

        connect();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //Убрал название

        textTool = findViewById(R.id.texttool2);
        textTool.setText(R.string.text_avatar);

        tvCoin = findViewById(R.id.textcoin);
        coinsText = sharedPreferences.getString("myCoins", "");
        tvCoin.setText(coinsText);

        coinrl = findViewById(R.id.coincontener);
        coinrl.setOnClickListener(this);

        viewPager = findViewById(R.id.viewpager);
        setupViewPagerNoWall(viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int tabNum = tab.getPosition();

                if (tabNum == 0) {
                    textTool.setText(R.string.text_avatar);
                }
                if (tabNum == 1)
                    textTool.setText(R.string.text_records);
                if (tabNum == 2)
                    textTool.setText(R.string.text_sabscribers);
                if (tabNum == 3)
                    textTool.setText(R.string.text_ls);

            }
        });

        setupTabIcons();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        applyMenuSettings(); //проверка для меню

        userData();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Two separate checks. An empty "instaLink" hides nav_ex. A "stopmenu" value without "yes"
     * (including the empty default) disables the coin counter and hides nav_4, which removes both
     * entry points to UpdateBayCoinService.
     */
    private void applyMenuSettings() {
        instaPkgName = sharedPreferences.getString("instaLink", "");

        if (instaPkgName.isEmpty())
            hideMenuItem(R.id.nav_ex);

        if (!sharedPreferences.getString("stopmenu", "").contains("yes")) {
            coinrl.setEnabled(false);
            hideMenuItem(R.id.nav_4);
        }
    }

    /**
     * Replaces the helper fields each time it runs and only shows the dialog when the test reports
     * no connection; it never stops the caller.
     */
    private void connect() {
        mConnectionTest = new ConnectionTest(this);
        mErrorConnectionDialog = new ErrorConnectionDialog(this);
        if (mConnectionTest.isConnected()) {
        } else {
            mErrorConnectionDialog.show();
        }
    }

    /**
     * Needs at least four tabs. With fewer, getTabAt returns null and the call throws.
     */
    private void setupTabIcons() {

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_avatar);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_tab_records);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_tab_subscribers);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_tab_ls);

    }

    /**
     * The order of addFragment fixes the tab positions that the title listener and setupTabIcons
     * depend on: avatar, records, subscribers, ls.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentWinOne(), "");
        adapter.addFragment(new FragmentWinTwo(), "");
        adapter.addFragment(new FragmentWinThree(), "");
        adapter.addFragment(new FragmentWinFour(), "");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps the same four positions and puts FragmentNoWall in place of FragmentWinTwo at position
     * 1.
     */
    private void setupViewPagerNoWall(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentWinOne(), "");
        adapter.addFragment(new FragmentNoWall(), "");
        adapter.addFragment(new FragmentWinThree(), "");
        adapter.addFragment(new FragmentWinFour(), "");
        viewPager.setAdapter(adapter);
    }

            /**
             * In this class only coinrl registers this listener, so every click that reaches it
             * starts UpdateBayCoinService.
             */
            @Override
           public void onClick(View v) {

               startService(new Intent(WinCoinActivity.this, UpdateBayCoinService.class));
        }


    /**
     * Pages are added before setAdapter and kept as ready-made instances. getPageTitle returns
     * null, so tabs carry only the icons set in setupTabIcons.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance for position, which ranges from 0 to getCount() - 1.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Closes the drawer when it is open on the start side.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each known id runs one action. Unknown ids do nothing, but the drawer still closes, and
        // returning true marks the item as selected.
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
            startService(new Intent(this, UpdateAboutService.class));
        } else if (id == R.id.nav_6) {
            // commit writes synchronously, so "myNewUrl" is already "no" when myExit leaves this
            // screen.
            VKSdk.logout();
            //сбрасываем данные
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("myNewUrl", "no");
            editor.commit();
            myExit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * If StartView is already in the task, CLEAR_TOP removes everything above it. finish()
     * removes this screen in either case.
     */
    public void myExit() {
        Intent intent = new Intent(getApplicationContext(), StartView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Walks only the menu's top-level items and hides every one whose id matches; items inside
     * submenus are not searched.
     */
    private void hideMenuItem(int itemId) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            if (menuItem.getItemId() == itemId) {
                menuItem.setVisible(false);
            }
        }
    }

    private void openPlayMarketLink() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + instaPkgName));
            startActivity(marketIntent);
        } catch (Exception e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + instaPkgName));
            startActivity(marketIntent);
        }
    }

    /**
     * A missing "userName" gives null, which the TextView shows as empty. The avatar is loaded
     * only when online; otherwise the error dialog appears, possibly after connect already showed
     * one.
     */
    private void userData() {

        name = sharedPreferences.getString("userName", null);
        avatarurl = sharedPreferences.getString("userAvatarUrl", null);
        userid = sharedPreferences.getInt("idvk", 0);

        // Header 0 is the drawer's first header view, which holds both the name text and the
        // avatar image.
        textUser = navigationView.getHeaderView(0).findViewById(R.id.textUser);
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
     * doInBackground stores the bitmap in imgLoad off the main thread. onPostExecute then runs on
     * the main thread and puts it in the header. A failed download leaves imgLoad null, and
     * setImageBitmap(null) clears the image.
     */
    public class LoadImageAvatar extends AsyncTask<String, Void, Void> {

        Bitmap imgLoad;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // params[0] is the stored avatar URL. A null URL makes the URL constructor throw
            // inside LoadImageWeb, and the result becomes null.
            imgLoad = LoadImageWeb(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            avatarUser = navigationView.getHeaderView(0).findViewById(R.id.imageUser);
            avatarUser.setImageBitmap(imgLoad);
        }
    }

    /**
     * Blocking network read, so it must run off the main thread. Any exception (bad URL, I/O
     * error) returns null, and decodeStream also returns null for data it cannot decode.
     */
    public static Bitmap LoadImageWeb(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * coin must be non-null. An empty value is stored and shown as "0"; any other value is stored
     * and shown as given. commit finishes before the view changes.
     */
    @Override
    public void updateMyCoin(String coin) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (coin.isEmpty()) {
            editor.putString("myCoins", "0");
            editor.commit();
            tvCoin.setText("0");
        } else {
            editor.putString("myCoins", coin);
            editor.commit();
            tvCoin.setText(coin);
        }
    }

}
