package com.maven.mavenflip;

import com.maven.mavenflip.util.ListPublishActivity;

/**
 * Home screen ("banca"): the publications, each opening its issues.
 */
public class NewsStandActivity extends ListPublishActivity {

}
