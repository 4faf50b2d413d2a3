/*
 * Drives the real screens under Robolectric against a local backend started once for the class,
 * checking each account flow end to end. It checks what the user sees in menus and dialogs, which
 * requests reach the backend, and what the repository stores afterwards. Helpers from AccountSteps
 * open screens and tap items, and AppDriver settles pending work and follows the screen each tap
 * opens. Tests that change the backend's data restart it and restore the default in a finally
 * block.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.maven.mavenflip.model.Field;
import com.maven.mavenflip.model.Issue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, from the app's screens: login and logout, registration, forgotten password, purchase, language. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started once for all tests in the class; each test then calls AppDriver.launch against it.
     */
    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    /**
     * Login must ask the backend for the user's permissions, unlock the subscribed issue and keep
     * another issue closed; logout must take the permission away again.
     */
    @Test
    public void loginFetchesThePermissionListAndLogoutTakesItBack() {
        Activity home = AppDriver.launch();
        login(tapMenu(home, R.id.menuLogin), "maria", "maria123");
        // Sair and Entrar are the logout and login menu titles; they swap once Login has stored
        // the credentials and refreshed the menu.
        assertTrue(menuTitles(home).contains("Sair"));
        assertFalse(menuTitles(home).contains("Entrar"));
        assertTrue(AppDriver.backend.requests().toString().contains("/permissions?client=tjrs&username=maria&senha=maria123"));
        // The permission list sets this issue's stored buy value to 2; after logout it is 0 again.
        assertEquals(2, stored(home, "revista", "103").getBuy());

        Activity subscriber = issueScreen(home, "revista", "103");
        assertEquals("Baixar", button(subscriber));
        // Downloading and opening can take a while, so the reader gets up to 30 seconds.
        assertTrue(tapButton(subscriber, 30000) instanceof ViewActivity);

        Activity notGranted = issueScreen(home, "boletim", "202");
        // Getting the same screen back means no new screen opened; the message dialog and an
        // unchanged download status of 0 show that nothing was queued.
        assertTrue(tapButton(notGranted, 500) == notGranted);
        assertTrue(texts(shownDialog()).contains("Seu usuário não tem permissão para esta edição."));
        assertEquals(0, stored(home, "boletim", "202").getDownloadStatus());
        shownDialog().dismiss();

        // Logs out from a screen other than the one that logged in, since the login state is
        // shared through App and the repository.
        tapMenu(notGranted, R.id.menuLogout);
        assertTrue(menuTitles(notGranted).contains("Entrar"));
        assertEquals(0, stored(home, "revista", "103").getBuy());
        Activity again = issueScreen(notGranted, "revista", "103");
        assertTrue(tapButton(again, 1000) == again);
        assertTrue(texts(shownDialog()).contains("Esqueci a senha"));   // the login dialog, not the reader
    }

    /**
     * The registration form's country, region and city lists load one after another from the
     * fields service, and the posted form must carry the chosen ids.
     */
    @Test
    public void registrationLoadsItsListsPostsTheFormAndTheNewUserLogsIn() {
        Activity home = AppDriver.launch();
        tapMenu(home, R.id.menuLogin).findViewById(R.id.register).performClick();
        AppDriver.settle(500);
        Dialog form = shownDialog();
        Spinner country = form.findViewById(R.id.spinnerCountry);
        Spinner region = form.findViewById(R.id.spinnerRegion);
        Spinner city = form.findViewById(R.id.spinnerCity);
        Spinner education = form.findViewById(R.id.spinnerEducation);
        Spinner profession = form.findViewById(R.id.spinnerProfession);
        // The lists fill asynchronously, so each one is awaited before it is checked; the first
        // entry of each is a prompt, not a choice.
        awaitItem(country, "Brasil");
        assertEquals("[Selecione o país, Brasil, Espanha, Estados Unidos]", names(country).toString());
        assertTrue(names(awaitItem(education, "Ensino superior")).contains("Ensino médio"));
        assertTrue(names(awaitItem(profession, "Advogado(a)")).contains("Estudante"));

        choose(country, "Brasil");
        // Regions load only once a country is chosen, and cities only once a region is.
        assertEquals("[Selecione o estado, Rio Grande do Sul, Santa Catarina, São Paulo]", names(awaitItem(region, "Rio Grande do Sul")).toString());
        choose(region, "Rio Grande do Sul");
        AppDriver.settle(1000);
        assertEquals("[Selecione a cidade, Porto Alegre, Caxias do Sul, Pelotas]", names(awaitItem(city, "Porto Alegre")).toString());
        choose(city, "Porto Alegre");
        choose(education, "Ensino superior");
        choose(profession, "Advogado(a)");
        ((EditText) form.findViewById(R.id.editName)).setText("Ana Lima");
        ((EditText) form.findViewById(R.id.editEmail)).setText("ana.lima@exemplo.com");
        ((EditText) form.findViewById(R.id.editPassword)).setText("ana123");
        ((EditText) form.findViewById(R.id.editDateBorn)).setText("01021990");
        ((EditText) form.findViewById(R.id.editPhone)).setText("51999998888");
        ((EditText) form.findViewById(R.id.editCpf)).setText("12345678901");
        form.findViewById(R.id.btOk).performClick();
        AppDriver.settle(3000);

        AlertDialog answer = (AlertDialog) shownDialog();
        assertTrue(texts(answer).contains("Cadastro realizado. Entre com seu e-mail e senha."));
        List<Map<String, String>> registered = AppDriver.backend.registeredUsers();
        Map<String, String> posted = registered.get(registered.size() - 1);
        assertEquals("ana.lima@exemplo.com", posted.get("email"));
        // The posted ids are the backend's ids for the names chosen in the lists.
        assertEquals("1", posted.get("idPais"));
        assertEquals("43", posted.get("idEstado"));
        assertEquals("4301", posted.get("idCidade"));
        assertEquals("3", posted.get("idEscolaridade"));
        assertEquals("1", posted.get("idProfissao"));
        // The phone digits are split, so 51999998888 sends its first two digits, 51, as the area
        // code; the cpf digits 12345678901 arrive masked as 123.456.789-01.
        assertEquals("51", posted.get("dddTelefone"));
        assertEquals("123.456.789-01", posted.get("cpfCnpj"));
        // Confirming the answer closes both the answer and the registration form.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(500);
        assertFalse(form.isShowing());

        // The new account logs in with the e-mail and password just registered.
        login(tapMenu(home, R.id.menuLogin), "ana.lima@exemplo.com", "ana123");
        assertTrue(menuTitles(home).contains("Sair"));
    }

    /**
     * A form without a phone number is still sent, and a send the backend refuses leaves the form
     * open with an error message.
     */
    @Test
    public void registrationWithoutAPhoneIsSentAndAFailedSendingIsShown() throws Exception {
        // Restarts the backend with its data edited so the registration address points at one that
        // refuses requests; the lambda rewrites only that line.
        AppDriver.restartBackendOnEditedData((name, lines) -> lines.replaceAll(line -> line.equals("registerUrl=/register") ? "registerUrl=/register-closed" : line));
        try {
            Activity home = AppDriver.launch();
            ((MavenFlipApp) home.getApplication()).refreshIssues();   // the client's addresses as the backend now gives them
            // Waits for the refresh, so the register address now in use is the edited one.
            AppDriver.awaitRefresh((MavenFlipApp) home.getApplication());
            tapMenu(home, R.id.menuLogin).findViewById(R.id.register).performClick();
            AppDriver.settle(500);
            Dialog form = shownDialog();
            ((EditText) form.findViewById(R.id.editName)).setText("Ana Lima");
            ((EditText) form.findViewById(R.id.editEmail)).setText("ana.lima@exemplo.com");
            ((EditText) form.findViewById(R.id.editPassword)).setText("ana123");
            form.findViewById(R.id.btOk).performClick();   // no phone typed
            AppDriver.settle(3000);
            // Shows the app posted to the address the backend gave, not to a fixed one.
            assertTrue(AppDriver.backend.requests().contains("POST /register-closed"));
            assertTrue(texts(shownDialog()).contains("Erro ao enviar o cadastro. Tente de novo."));
            // The form stays open so the user can send it again.
            assertTrue(form.isShowing());
        } finally {
            // Restores the default data even when an assertion fails, so the other tests see the
            // usual backend.
            AppDriver.restartBackend(null);
        }
    }

    /**
     * The forgotten password and forgotten user links must each open the web screen on the page
     * the backend names.
     */
    @Test
    public void forgottenPasswordAndUserItemsOpenTheirPages() {
        Activity home = AppDriver.launch();
        Dialog login = tapMenu(home, R.id.menuLogin);
        login.findViewById(R.id.txtForgetPassword).performClick();
        Activity page = AppDriver.follow(home, 1000);
        assertTrue(page instanceof GenericWebActivity);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("http://localhost:8765/forget", shadowOf(web).getLastLoadedUrl());

        login.findViewById(R.id.txtForgetUserName).performClick();
        page = AppDriver.follow(home, 1000);
        assertEquals("http://localhost:8765/forget-user", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * A purchase that does not complete leaves the issue unpaid and not downloaded; a publication
     * with a store address must open the store page instead.
     */
    @Test
    public void buyingAPaidIssueEndsUnpaidAndTheIssueStaysClosed() {
        Activity home = AppDriver.launch();
        Activity paid = issueScreen(home, "revista", "102");
        assertEquals("Comprar", button(paid));
        // Request count before buying, so any later requests can be told apart.
        int requests = AppDriver.backend.requests().size();
        assertTrue(tapButton(paid, 500) == paid);
        Dialog buy = shownDialog();
        assertTrue(texts(buy).contains("R$ 9,90"));
        buy.findViewById(R.id.btn_buy).performClick();
        // Staying on the same screen shows the purchase ended without opening the reader.
        assertTrue(AppDriver.follow(paid, 2000) == paid);

        Issue issue = stored(home, "revista", "102");
        assertEquals(0, issue.getBuy());
        assertEquals(0, issue.getDownloadStatus());
        // No request may follow the buy tap, so no pages were fetched; if this fails, the message
        // lists the extra requests.
        assertEquals(String.valueOf(AppDriver.backend.requests().subList(requests, AppDriver.backend.requests().size())), requests, AppDriver.backend.requests().size());   // no pages asked for
        assertTrue(tapButton(paid, 500) == paid);
        // The buy dialog with the price shows again, so the issue is still for sale.
        assertTrue(texts(shownDialog()).contains("R$ 9,90"));   // still for sale
        shownDialog().dismiss();

        // a publication with a store address sells its issues on the store's page
        Activity inStore = issueScreen(home, "boletim", "202");
        assertTrue(tapButton(inStore, 500) == inStore);
        shownDialog().findViewById(R.id.btn_buy).performClick();
        Activity store = AppDriver.follow(inStore, 1000);
        // Selling through the store opens WebStoreActivity on the store page, and the issue stays
        // unbought and not downloaded.
        assertTrue(store instanceof WebStoreActivity);
        assertEquals("http://localhost:8765/store.html", shadowOf((WebView) store.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(0, stored(home, "boletim", "202").getBuy());
        assertEquals(0, stored(home, "boletim", "202").getDownloadStatus());
    }

    /**
     * The device language is Portuguese; a language chosen in the app must change the screen at
     * once and still apply after the app process starts again.
     */
    @Test
    @Config(qualifiers = "pt-rBR")
    public void chosenLanguageRestartsTheScreenInItAndSurvivesARestart() {
        Activity home = AppDriver.launch();
        Activity screen = issueScreen(home, "boletim", "202");
        assertTrue(AppDriver.visibleTexts(screen).contains("Boletins"));

        AlertDialog languages = (AlertDialog) tapMenu(screen, R.id.menu_language);
        assertTrue(texts(languages).contains("English"));
        // Picks the second entry of the language list; the English titles that follow show which
        // entry it is.
        shadowOf(languages.getListView()).performItemClick(1);
        Activity restarted = AppDriver.follow(screen, 1000);
        assertNotSame(screen, restarted);
        // restartActivity finished the old screen and started a new one with the same intent.
        assertTrue(screen.isFinishing());
        assertTrue(AppDriver.visibleTexts(restarted).contains("Newsletters"));

        // the app's process starts again on the device's own language
        MavenFlipApp app = (MavenFlipApp) home.getApplication();
        // Setting the device language back to Portuguese and running onCreate again imitates a new
        // process; the saved LANGUAGE config must still take priority and give English.
        Locale.setDefault(new Locale("pt", "BR"));
        Configuration device = new Configuration(app.getResources().getConfiguration());
        device.setLocale(new Locale("pt", "BR"));
        app.getResources().updateConfiguration(device, app.getResources().getDisplayMetrics());
        app.onCreate();
        Activity after = issueScreen(AppDriver.launch(), "boletim", "202");
        assertEquals("en", after.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.visibleTexts(after).contains("Newsletters"));
    }

    /**
     * Picking a language from a list rebuilt together with its screen must still restart into that
     * language.
     */
    @Test
    @Config(qualifiers = "pt-rBR")
    public void languageListMadeAgainWithItsScreenStillSetsTheLanguage() {
        Activity screen = issueScreen(AppDriver.launch(), "boletim", "202");
        tapMenu(screen, R.id.menu_language);
        screen.recreate();   // as when the device turns: the system makes the screen and its list again
        AppDriver.settle(500);
        // The dialog shown now is the list rebuilt with the recreated screen.
        shadowOf(((AlertDialog) shownDialog()).getListView()).performItemClick(1);
        assertTrue(AppDriver.visibleTexts(AppDriver.follow(screen, 1000)).contains("Newsletters"));
    }

    /**
     * Names of the spinner's Field items in order; an adapter that is not set yet gives an empty
     * list.
     */
    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Field) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Waits until the list loaded from the fields service has the item. */
    private static Spinner awaitItem(Spinner spinner, String name) {
        // Polls every 200 ms for up to 10 seconds and returns the spinner even on timeout, so the
        // next assertion reports what the list holds.
        long end = System.currentTimeMillis() + 10000;
        while (!names(spinner).contains(name) && System.currentTimeMillis() < end) {
            AppDriver.settle(200);
        }
        return spinner;
    }

    private static void choose(Spinner spinner, String name) {
        // Selects by name; the settle gives the dependent list, such as the regions after a
        // country, time to load.
        spinner.setSelection(names(spinner).indexOf(name));
        AppDriver.settle(1000);
    }
}
