package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.maven.mavenflip.adapter.HelpAdapter;
import com.maven.mavenflip.model.Help;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

/**
 * Tutorial shown once after the splash. A tap on a page closes it (HelpAdapter removes the
 * pager's container) and the app goes on to PosSplashActivity.
 */
public class TutorialActivity extends MavenFlipBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        String[] titles = getResources().getStringArray(R.array.tutorial_titles);
        String[] texts = getResources().getStringArray(R.array.tutorial_texts);
        ArrayList<Help> helps = new ArrayList<Help>();
        for (int i = 0; i < titles.length; i++) {
            Help help = new Help();
            help.setIcon(R.drawable.logo);
            help.setTitle(titles[i]);
            help.setText(texts[i]);
            help.setBackground(R.drawable.fundo);
            helps.add(help);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new HelpAdapter(this, helps));

        ((ViewGroup) findViewById(R.id.tutorialRoot)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                App.getDatasourcereadonly().setConfig("TUTORIAL_READ", "true");
                startActivity(new Intent(TutorialActivity.this, PosSplashActivity.class));
                finish();
            }
        });
    }
}
