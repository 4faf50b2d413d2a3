package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;

import com.maven.mavenflip.util.ListPublishActivity;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * After the splash (and the permissions): the home screen the flags ask for.
 */
public class PosSplashActivity extends MavenFlipBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (!getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("true")) {
            intent = new Intent(this, NewsStandActivity.class);
        } else if (getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
            intent = new Intent(this, IssueActivity.class);
            Bundle b = new Bundle();
            b.putString("cd", "");
            intent.putExtras(b);
        } else {
            intent = new Intent(this, ListPublishActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
