package com.maven.mavenflip;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does in the account tests: the options menu, the login dialog, an issue's screen. */
final class AccountSteps {

    private AccountSteps() {
    }

    /** The screen's options menu as the action bar builds it. */
    static Menu menu(Activity screen) {
        // A MenuBuilder stands in for the action bar. onPrepareOptionsMenu runs after
        // onCreateOptionsMenu so that visibility set from the login state applies.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static List<String> menuTitles(Activity screen) {
        Menu menu = menu(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are left out, so the list matches what a user sees, e.g. only one of
            // "Entrar" and "Sair".
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Taps a menu item; returns the dialog it shows, if any. */
    static Dialog tapMenu(Activity screen, int id) {
        MenuItem item = menu(screen).findItem(id);
        screen.onOptionsItemSelected(item);
        // Lets the tap's work run before looking for a dialog.
        AppDriver.settle(500);
        return shownDialog();
    }

    /** The dialog on the screen (waiting for it a while, as a person would), or null. */
    static Dialog shownDialog() {
        // Polls for up to 10 s in 200 ms steps. A dialog that never shows gives null instead of
        // failing here.
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog = ShadowDialog.getLatestDialog();
        while ((dialog == null || !dialog.isShowing()) && System.currentTimeMillis() < end) {
            AppDriver.settle(200);
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<String> texts(Dialog dialog) {
        return AppDriver.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Types user and password in a login form (login dialog or buy dialog) and taps its login button. */
    static void login(Dialog form, String user, String password) {
        ((EditText) form.findViewById(R.id.editLogin)).setText(user);
        ((EditText) form.findViewById(R.id.editPassword)).setText(password);
        form.findViewById(R.id.login).performClick();
        // Three seconds for the login web call and the work it starts.
        AppDriver.settle(3000);
    }

    /** An issue's screen, opened as the issue grid opens it. */
    static Activity issueScreen(Activity from, String cd, String ed) {
        Issue issue = AppDriver.issue((MavenFlipApp) from.getApplication(), cd, ed);
        ((MavenFlipBaseActivity) from).openIssue(issue.getDbId());
        return AppDriver.follow(from, 500);
    }

    static String button(Activity issueScreen) {
        return ((TextView) issueScreen.findViewById(R.id.button)).getText().toString();
    }

    /** Taps the issue's get/read button and follows the screens it opens for up to the given time (or until the reader opens). */
    static Activity tapButton(Activity issueScreen, long millis) {
        // Follows each new screen every 500 ms until the reader is up or time runs out. Callers
        // compare the result with issueScreen to tell that nothing opened.
        issueScreen.findViewById(R.id.button).performClick();
        Activity current = issueScreen;
        long end = System.currentTimeMillis() + millis;
        // do-while, so the screens are followed at least once even with millis 0.
        do {
            current = AppDriver.follow(current, 500);
        } while (!(current instanceof ViewActivity) && System.currentTimeMillis() < end);
        return current;
    }

    static Issue stored(Activity screen, String cd, String ed) {
        return AppDriver.issue((MavenFlipApp) screen.getApplication(), cd, ed);
    }
}
