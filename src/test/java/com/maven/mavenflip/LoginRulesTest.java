/*
 * Runs the login branches through the AccountSteps helpers against the backend AppDriver starts. A
 * wrong password, an empty password and both social sign-in buttons all leave the user logged out.
 * A login asked for by a subscriber issue turns its button into a download. In the buy dialog, a
 * refused login shows the dialog again and an accepted one stores a grant. A purchase recorded in
 * the billing object grants the paid issue after a refresh, with no login.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.Dialog;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.maven.mavenflip.AccountSteps.button;
import static com.maven.mavenflip.AccountSteps.issueScreen;
import static com.maven.mavenflip.AccountSteps.login;
import static com.maven.mavenflip.AccountSteps.menuTitles;
import static com.maven.mavenflip.AccountSteps.shownDialog;
import static com.maven.mavenflip.AccountSteps.stored;
import static com.maven.mavenflip.AccountSteps.tapButton;
import static com.maven.mavenflip.AccountSteps.tapMenu;
import static com.maven.mavenflip.AccountSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The branches of the login (login dialog, buy dialog) and of the access rules of an issue's button. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    @Test
    public void wrongPasswordEmptyFieldAndUnreachableSocialSignInLeaveTheUserOut() {
        Activity home = AppDriver.launch();
        MavenFlipApp app = (MavenFlipApp) home.getApplication();
        // The toast record is cleared before each attempt, so the latest toast belongs to that
        // attempt.
        ShadowToast.reset();
        login(tapMenu(home, R.id.menuLogin), "maria", "errada");
        assertEquals("Acesso negado", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login(tapMenu(home, R.id.menuLogin), "maria", "");
        assertEquals("Acesso negado", ShadowToast.getTextOfLatestToast());

        Dialog dialog = tapMenu(home, R.id.menuLogin);
        dialog.findViewById(R.id.sign_in_button).performClick();
        // follow returns home itself when no other activity starts within 2 s.
        assertTrue(AppDriver.follow(home, 2000) == home);           // nothing here answers Google's sign-in
        dialog.findViewById(R.id.login_button).performClick();
        assertTrue(AppDriver.follow(home, 2000).isFinishing());     // Facebook's sign-in screen gives up
        // After all four attempts the user is still out, the menu still offers "Entrar", and issue
        // 103 has buy 0 stored.
        assertFalse(app.isLogin);
        assertTrue(menuTitles(home).contains("Entrar"));
        assertEquals(0, stored(home, "revista", "103").getBuy());
    }

    @Test
    public void loginAskedByASubscriberIssueOpensItOnceTheListGrantsIt() {
        Activity home = AppDriver.launch();
        Activity subscriber = issueScreen(home, "revista", "103");
        assertEquals("Assinante", button(subscriber));
        // Gives the login dialog 500 ms to show before shownDialog picks it up.
        tapButton(subscriber, 500);
        login(shownDialog(), "maria", "maria123");
        assertEquals("Baixar", button(subscriber));
        // Waits up to 30 s for the download to open the reader.
        assertTrue(tapButton(subscriber, 30000) instanceof ViewActivity);
    }

    @Test
    public void buyDialogLoginRefusedShowsItAgainAndAcceptedOpensAGrantedIssue() {
        Activity home = AppDriver.launch();
        Activity paid = issueScreen(home, "revista", "102");
        tapButton(paid, 500);
        login(shownDialog(), "joao", "errado");
        Dialog again = shownDialog();
        // The reshown dialog is still the buy dialog, with its price text.
        assertTrue(texts(again).contains("R$ 9,90"));
        login(again, "maria", "maria123");
        // An accepted login in the buy dialog stores buy 2 for the issue.
        assertEquals(2, stored(home, "revista", "102").getBuy());
        assertTrue(tapButton(paid, 30000) instanceof ViewActivity);
    }

    @Test
    public void aPurchaseRecordedByTheStoreOpensThePaidIssueWithoutLogin() {
        InAppBillingStandIn billing = AppDriver.billing;
        // Recorded before launch so the store already holds it when the app binds. The finally
        // block consumes it even when an assert fails, so later tests do not see it.
        billing.recordPurchase("revista_102");
        try {
            Activity home = AppDriver.launch();
            MavenFlipApp app = (MavenFlipApp) home.getApplication();
            app.refreshIssues();   // the refresh a return to the network or a pull on the grid runs, with the store bound
            AppDriver.awaitRefresh(app);
            // A store purchase stores buy 1, unlike the 2 stored by a login grant.
            assertEquals(1, stored(home, "revista", "102").getBuy());
            Activity paid = issueScreen(home, "revista", "102");
            assertEquals("Baixar", button(paid));
            assertTrue(tapButton(paid, 30000) instanceof ViewActivity);
            assertFalse(app.isLogin);
        } finally {
            billing.consumePurchase(3, "br.jus.tjrs", "standin-revista_102");
        }
    }
}
