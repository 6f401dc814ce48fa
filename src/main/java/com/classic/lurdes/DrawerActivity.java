/*
 * Subclasses call initDrawer right after setContentView. It fills the shared fields, applies the
 * stored menu settings and header, and creates the connection helpers that subclasses then use.
 * State lives in the default shared preferences: the balance under myCoins, the menu switches
 * instaLink and stopmenu, and the header's userName and userAvatarUrl. Menu items and the coin
 * counter open their screens through WindowService subclasses rather than starting activities
 * here.
 */
package com.classic.lurdes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.services.UpdateAboutService;
import com.classic.lurdes.services.UpdateBayCoinService;
import com.classic.lurdes.services.UpdateWinService;
import com.classic.lurdes.services.UpdateWindowMain;
import com.classic.lurdes.services.UpdateWindowOrder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.VKSdk;

/**
 * The toolbar, coin counter and drawer menu of MainActivity and OrderActivity, the same as on
 * WinCoinActivity and AboutProgram.
 */
public abstract class DrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * The app's default preferences, the same store other screens reach through PreferenceManager
     * with their own context.
     */
    SharedPreferences sharedPreferences;
    Toolbar toolbar;
    TextView textTool;
    TextView tvCoin;
    RelativeLayout coinrl;
    NavigationView navigationView;
    String instaPkgName;
    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;

    /**
     * Call after setContentView: the layout holds the drawer, the toolbar with the title view
     * textToolId and the coin counter.
     */
    void initDrawer(int textToolId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown in the textToolId view instead of the toolbar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        textTool = findViewById(textToolId);

        tvCoin = findViewById(R.id.textcoin);
        tvCoin.setText(sharedPreferences.getString("myCoins", ""));
        coinrl = findViewById(R.id.coincontener);
        // The counter hands its taps to onClick below.
        coinrl.setOnClickListener(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both read navigationView, and applyMenuSettings also reads coinrl, so they must run
        // after the lookups above.
        applyMenuSettings();
        userData();

        // Created last; subclasses use these right after initDrawer returns.
        mConnectionTest = new ConnectionTest(this);
        mErrorConnectionDialog = new ErrorConnectionDialog(this);
    }

    /**
     * The store entry shows only with an "instaLink"; nav_4 and the coin counter work only when
     * "stopmenu" contains "yes".
     */
    void applyMenuSettings() {
        Menu menu = navigationView.getMenu();
        // Kept in a field for openPlayMarketLink; an empty value hides the item, so that link is
        // never built with an empty package.
        instaPkgName = sharedPreferences.getString("instaLink", "");
        menu.findItem(R.id.nav_ex).setVisible(!instaPkgName.isEmpty());
        // A substring check: "yes" turns the store on, while "no" or a missing key turns it off.
        boolean store = sharedPreferences.getString("stopmenu", "").contains("yes");
        coinrl.setEnabled(store);
        menu.findItem(R.id.nav_4).setVisible(store);
    }

    void userData() {
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.textUser)).setText(sharedPreferences.getString("userName", null));
        ImageLoader.getInstance().displayImage(sharedPreferences.getString("userAvatarUrl", null),
                (ImageView) header.findViewById(R.id.imageUser));
    }

    /**
     * Stores and shows the balance; an empty one as "0".
     */
    public void updateMyCoin(String coin) {
        // coin must not be null, because isEmpty is called on it.
        if (coin.isEmpty()) {
            coin = "0";
        }
        // commit writes synchronously, so the balance is stored before the counter changes.
        sharedPreferences.edit().putString("myCoins", coin).commit();
        tvCoin.setText(coin);
    }

    @Override
    public void onClick(View v) {
        startService(new Intent(this, UpdateBayCoinService.class));
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer; with the drawer closed, the press does nothing here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Screens open through WindowService subclasses, which start the activity as a new task
        // and then stop.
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
            // Sign-out ends the VK session and stores myNewUrl as no. It then returns to StartView
            // with CLEAR_TOP and finishes this screen.
            VKSdk.logout();
            sharedPreferences.edit().putString("myNewUrl", "no").commit();
            Intent intent = new Intent(getApplicationContext(), StartView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Closes the drawer after every item; returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openPlayMarketLink() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + instaPkgName)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + instaPkgName)));
        }
    }
}
