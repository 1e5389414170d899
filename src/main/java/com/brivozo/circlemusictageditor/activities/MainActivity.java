/*
 * Main screen. It initializes the shared ImageLoader and mobile ads, and shows song lists in a
 * ViewPager backed by SongPagerAdapter. The "scroll_pos" extra, which CoverArtActivity carries
 * through its screens, is passed to the adapter so the list can reopen at that position. A
 * page-change listener records the selected page.
 */
package com.brivozo.circlemusictageditor.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.SongPagerAdapter;

public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private Toolbar toolbar;
    private SongPagerAdapter pagerAdapter;
    /**
     * Updated on every page change by the listener registered in onCreate.
     */
    private int currentPage=0;
    private int scrollPosition=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // ImageLoader is a process-wide singleton and must be initialized before any displayImage
        // call, including the one in CoverArtActivity.
        ImageLoader.getInstance().init(config);

        scrollPosition = getIntent().getIntExtra("scroll_pos",0);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        MobileAds.initialize(getApplicationContext(),
                "ca-app-pub-0000000000000000~0000000000");
        viewPager = findViewById(R.id.pager);
        // The adapter gets the fragment manager and the scroll position from the launching intent;
        // it defaults to 0 when there is no extra.
        pagerAdapter = new SongPagerAdapter(getSupportFragmentManager(),scrollPosition);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no menu items.
        return true;
    }
}
