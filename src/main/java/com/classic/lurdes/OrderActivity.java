/*
 * Sets up the drawer, then a two-page ViewPager whose title follows the page: the avatar title on
 * page 0 and the records title on page 1. The public updateMyCoin inherited from DrawerActivity
 * fulfils UpdateCoinInterface.
 */
package com.classic.lurdes;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.classic.lurdes.fragments.OneFragment;
import com.classic.lurdes.fragments.TwoFragment;
import com.classic.lurdes.interfaces.UpdateCoinInterface;

/**
 * The ordering screen: the avatar and albums tab, and the wall and link tab.
 */
public class OrderActivity extends DrawerActivity implements UpdateCoinInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        initDrawer(R.id.texttool2);
        textTool.setText(R.string.text_avatar);
        // When offline this only shows the dialog; the pages are still built.
        if (!mConnectionTest.isConnected()) {
            mErrorConnectionDialog.show();
        }

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only for pages the fragment manager does not
                // already hold, so each page is made once while it is kept.
                return position == 0 ? new OneFragment() : new TwoFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                textTool.setText(position == 0 ? R.string.text_avatar : R.string.text_records);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Rebuilds the tabs from the adapter, so the icons must be set afterwards; getTabAt(1)
        // exists only because getCount returns 2.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_avatar);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_tab_records);
    }
}
