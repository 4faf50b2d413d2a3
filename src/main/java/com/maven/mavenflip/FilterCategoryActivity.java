/*
 * Lists the app's menu categories in a vertical RecyclerView. A menu cached as a JSON array in the
 * default shared preferences under "menuJson" replaces App.appMenu if present. If a menu is then
 * available, the adapter is initialised and the progress bar is swapped for the list. Otherwise
 * the progress bar stays until an EventMenuJson arrives on EventBus, and its JSON is handed to the
 * adapter. The activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.maven.mavenflip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.maven.mavenflip.adapter.CategoryFilterAdapter;
import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterCategoryActivity extends MavenFlipBaseActivity {
    private RecyclerView mRecycler;
    private ProgressBar progressBar;
    private CategoryFilterAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must run first, because the lines below use mRecycler and progressBar.
        findViews();

        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mAdapter = new CategoryFilterAdapter(this, App.appMenu);

        SharedPreferences sharedUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default of "" means no menu is cached, and App.appMenu is then kept as it is.
        String menuJson = sharedUser.getString("menuJson", "");
        if (!menuJson.isEmpty()) {
            Gson gson = new Gson();
            // Gson turns the stored JSON array into AppMenu objects. Malformed JSON makes fromJson
            // throw a JsonSyntaxException here.
            AppMenu[] appMenuArray = gson.fromJson(menuJson, AppMenu[].class);
            App.appMenu = new ArrayList<AppMenu>(Arrays.asList(appMenuArray));
        }

        // With no menu yet, the progress bar stays visible and the list waits for onEvent.
        if (App.appMenu != null) {
            mAdapter.initMenu();

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (mRecycler != null) {
                mRecycler.setVisibility(View.VISIBLE);
            }
        }

        mRecycler.setAdapter(mAdapter);

        // This guard is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void findViews() {
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The event is delivered on the main thread, which is required because the handler changes
     * view visibility. Events are ignored while mAdapter is still null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMenuJson event) {
        if (mAdapter != null) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (mRecycler != null) {
                mRecycler.setVisibility(View.VISIBLE);
            }

            mAdapter.updateMenu(event.menuJson);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The finally block makes sure super.onDestroy still runs if unregistering throws.
            EventBus.getDefault().unregister(this);
        } finally {
            super.onDestroy();
        }
    }
}
