/*
 * Robolectric tests that drive the Settings tab of MainActivity through clicks, then check button
 * labels, dialogs, stored preferences, started intents and the server's answers. Most tests
 * register or log in through App helpers and open the tab with settings(), which returns only once
 * the apps container is visible. They then click and wait with App.until until a label or
 * preference changes. Dialog checks read the latest dialog that ShadowAlertDialog recorded, so
 * each check must follow the click that opened that dialog. The Fitbit test follows the authorize
 * address to its redirect over HTTP and hands that redirect back through LoginActivity.
 */
package com.renravia.worldwalking.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.GDPRDeleteActivity;
import com.renravia.worldwalking.LoginActivity;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.home.HomeFragment;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Presses the positive button of the most recent alert dialog. The always-true App.until adds
     * no wait condition of its own, only whatever App.until does before it checks.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> true);
    }

    /**
     * Returns the fragment now in the activity's main container, or null when the container is
     * empty, which the instanceof checks below allow for.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Reads the text of a TextView found by id inside the given view. An id that names another
     * kind of view fails with ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing title into the text "null", so a dialog without a title fails
     * the equality checks instead of throwing.
     */
    private static String title() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The Settings tab, once GET apps has answered. */
    private static View settings(MainActivity main) {
        // Each of the three conditions is needed: the fragment type, its view existing, and the
        // apps container being visible, which marks the apps answer as arrived.
        main.findViewById(R.id.buttonSettings).performClick();
        App.until(() -> shown(main) instanceof SettingsFragment && shown(main).getView() != null
                && shown(main).getView().findViewById(R.id.appsContainer).getVisibility() == View.VISIBLE);
        return shown(main).getView();
    }

    @Test
    public void notificationsSwitchAsTheServerAnswers() {
        // Waits for an FCM token before opening Settings, because the label is expected to read On
        // as soon as the tab shows.
        MainActivity main = App.register(App.newEmail(), "trekking");
        App.until(() -> Preferences.getFCMToken(main).length() > 0);
        View view = settings(main);
        assertEquals("Notifications: On", text(view, R.id.buttonSetNotifications));

        view.findViewById(R.id.buttonSetNotifications).performClick();
        // The progress message is read right after the click, while the update is still pending,
        // before the wait for the label to change.
        assertEquals("Updating settings...", shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        App.until(() -> text(view, R.id.buttonSetNotifications).equals("Notifications: Off"));

        // With the token cleared, a click first obtains a new token and leaves the label at Off.
        // Only the following click switches notifications back On.
        Preferences.clearFCMToken(main);
        view.findViewById(R.id.buttonSetNotifications).performClick();
        App.until(() -> Preferences.getFCMToken(main).length() > 0);
        assertEquals("Notifications: Off", text(view, R.id.buttonSetNotifications));
        view.findViewById(R.id.buttonSetNotifications).performClick();
        App.until(() -> text(view, R.id.buttonSetNotifications).equals("Notifications: On"));
    }

    /**
     * Values go in order: name, email, email again, password, password again. The array needs at
     * least five entries, and a sixth entry such as the expected title is ignored.
     */
    private static void fill(MainActivity main, String[] values) {
        int[] fields = {R.id.editTextRegisterName, R.id.editTextRegisterEmail, R.id.editTextRegisterEmailAgain,
                R.id.editTextRegisterPassword, R.id.editTextRegisterPasswordAgain};
        for (int i = 0; i < fields.length; i++) App.type(main, fields[i], values[i]);
    }

    @Test
    public void theProfileIsEditedAfterItsRulesAndKeepsGroupsAndWalks() throws Exception {
        // Granted before the profile steps, which pick a picture from a file in the cache
        // directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String email = App.newEmail();
        App.register(email, "trekking");
        // Joining group 9 and starting route 6 through the API gives the user one group and one
        // walk, which the saved profile must keep.
        App.api("POST", "groups/9/join", "");
        App.api("POST", "journeys", "route_id=6");
        // Relaunching and opening the activity that the launch started means the Settings tab is
        // read by a MainActivity created after the group and walk exist.
        App.launch();
        MainActivity main = App.open(App.nextStarted());
        View view = settings(main);
        view.findViewById(R.id.buttonProfile).performClick();
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
        assertEquals("Jo Trekker", text(view, R.id.editTextRegisterName));
        assertEquals(email, text(view, R.id.editTextRegisterEmail));

        // Each row holds five field values followed by the dialog title that Register must raise.
        // An empty name gives Name, and a blank email gives Email Address. Two different emails
        // give Email Mismatch, "climbing" against "climbin" gives Password Mismatch, and the
        // matching five-letter "climb" still gives Password. Rows that keep the current email
        // leave the repeat field empty without an Email Mismatch.
        String[][] steps = {
                {"", email, "", "", "", "Name"},
                {"Jo Hillwalker", "", "", "", "", "Email Address"},
                {"Jo Hillwalker", "jo@hills.example", "jo@hill.example", "", "", "Email Mismatch"},
                {"Jo Hillwalker", email, "", "climbing", "climbin", "Password Mismatch"},
                {"Jo Hillwalker", email, "", "climb", "climb", "Password"},
        };
        for (String[] step : steps) {
            fill(main, step);
            view.findViewById(R.id.buttonRegister).performClick();
            assertEquals(step[5], title());
        }

        // Writes a 400 by 400 PNG into the cache directory; the avatar result below points at this
        // file.
        File picture = new File(main.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view.findViewById(R.id.buttonAvatar).performClick();
        // Picks the first entry of the avatar chooser. The activity that the entry started is then
        // answered with RESULT_OK and the file's Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(main).receiveResult(App.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String newEmail = App.newEmail();
        // A valid row: a fresh email typed twice and a matching eight-letter password.
        fill(main, new String[]{"Jo Hillwalker", newEmail, newEmail, "climbing", "climbing"});
        view.findViewById(R.id.buttonRegister).performClick();

        // Waits on the stored user's email, then checks the name, an uploaded avatar path, and
        // that the group and walk counts are still one each.
        App.until(() -> newEmail.equals(Main.getUser(main).email));
        assertEquals("Jo Hillwalker", Main.getUser(main).displayAs);
        assertTrue(Main.getUser(main).avatarIphone.contains("/uploads/"));
        assertEquals(1, Main.getUser(main).groups.size());
        assertEquals(1, Main.getUser(main).walks.size());
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.INVISIBLE);
        App.until(() -> ((ImageView) main.findViewById(R.id.imageAvatar)).getDrawable() != null);

        // Closes the register panel two ways: a back press hides it without finishing the
        // activity, and the Cancel button hides it too.
        view.findViewById(R.id.buttonProfile).performClick();
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.INVISIBLE);
        assertFalse(main.isFinishing());
        view.findViewById(R.id.buttonProfile).performClick();
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.buttonRegisterCancel).performClick();
        App.until(() -> view.findViewById(R.id.registerPanel).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theChosenUnitIsUsedForDistancesElsewhere() {
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        View view = settings(main);
        // Labels are indexed like the unit dialog's items. The loop clicks items 2, 1 and 0, so
        // Miles, km and Steps are each checked once.
        String[] labels = {"Chosen Unit: Steps", "Chosen Unit: km", "Chosen Unit: Miles"};
        for (int i = 2; i >= 0; i--) {
            view.findViewById(R.id.buttonSteps).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(labels[i], text(view, R.id.buttonSteps));
        }
        // The test ends on kilometres (item 1), so Home shows "Kilometres Banked" and an empty
        // balance formatted as "0.00".
        view.findViewById(R.id.buttonSteps).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        main.findViewById(R.id.buttonHome).performClick();
        App.until(() -> shown(main) instanceof HomeFragment && shown(main).getView() != null);
        assertEquals("Kilometres Banked", text(shown(main).getView(), R.id.textStepsBankedLabel));
        assertEquals("0.00", text(shown(main).getView(), R.id.textStepsBankedValue));
    }

    @Test
    public void googleFitConnectsThroughItsPermissionsAndDisconnects() {
        // Connecting asks first in a dialog titled like the button. Confirming switches the
        // preference on, authorises Google Fit and stores a last date.
        MainActivity main = App.register(App.newEmail(), "trekking");
        View view = settings(main);
        assertEquals("Connect to Google Fit", text(view, R.id.buttonGoogleFit));
        view.findViewById(R.id.buttonGoogleFit).performClick();
        assertEquals("Connect to Google Fit", title());
        confirm();
        App.until(() -> Preferences.getGoogleFitOn(main));
        assertTrue(GoogleFitHelper.googleFitAuthorised(main));
        assertNotNull(Preferences.getGoogleFitLastDate(main));
        assertEquals("Disconnect from Google Fit", text(view, R.id.buttonGoogleFit));

        // Disconnecting needs no confirmation here. Afterwards, the latest dialog carries the
        // notice that the account is no longer connected.
        view.findViewById(R.id.buttonGoogleFit).performClick();
        App.until(() -> !Preferences.getGoogleFitOn(main));
        assertFalse(GoogleFitHelper.googleFitAuthorised(main));
        assertEquals("Connect to Google Fit", text(view, R.id.buttonGoogleFit));
        assertEquals("Your Google account is no longer connected to this app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** What the browser does with the authorize address: the redirect it is sent to. */
    private static Uri redirect(String address) throws Exception {
        // Redirects are not followed, so the 302 status and its Location header can be read. Any
        // other status fails the assertion.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    private static MainActivity returnFromFitbit(Uri uri) {
        // Builds LoginActivity with a VIEW intent for the redirect, as the browser would return
        // it. LoginActivity must start an intent whose startPage is SETTINGS, and that intent is
        // opened as the returned MainActivity.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        Intent intent = App.nextStarted();
        assertEquals("SETTINGS", intent.getStringExtra("startPage"));
        return App.open(intent);
    }

    @Test
    public void fitbitConnectsThroughItsRedirectAndDisconnects() throws Exception {
        MainActivity main = App.register(App.newEmail(), "trekking");
        View view = settings(main);
        assertEquals("Connect to Fitbit", text(view, R.id.buttonFitbit));
        view.findViewById(R.id.buttonFitbit).performClick();
        // Clicking Fitbit starts an intent whose data is exactly Codes.FITBIT_AUTH_URL; that
        // address is then followed to get the redirect.
        Intent tab = App.nextStarted();
        assertEquals(Codes.FITBIT_AUTH_URL, tab.getDataString());

        MainActivity back = returnFromFitbit(redirect(tab.getDataString()));
        View settings = shown(back).getView();
        App.until(() -> text(settings, R.id.buttonFitbit).equals("Disconnect from Fitbit"));
        // Checks the server's apps answer as raw JSON text: while connected, the fitbit entry is
        // not null, and after disconnecting it is.
        assertFalse(App.api("GET", "apps", null).contains("\"fitbit\":null"));

        settings.findViewById(R.id.buttonFitbit).performClick();
        App.until(() -> text(settings, R.id.buttonFitbit).equals("Connect to Fitbit"));
        assertTrue(App.api("GET", "apps", null).contains("\"fitbit\":null"));

        // A return carrying error=access_denied still opens Settings, which shows the failure
        // message once its view exists.
        MainActivity refused = returnFromFitbit(Uri.parse("worldwalking://fitbit?error=access_denied"));
        App.until(() -> shown(refused).getView() != null);
        assertEquals("Fitbit connect failed. Please ensure you click the Allow button when connecting.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loggingOutDisconnectsGoogleFit() {
        // Turns Google Fit on first so that logging out has a connection to end.
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        main.findViewById(R.id.buttonSettings).performClick();
        // Uses main.findViewById rather than settings(), so this waits only for the Google Fit
        // button to be shown, not for the apps container.
        App.until(() -> main.findViewById(R.id.buttonGoogleFit) != null && main.findViewById(R.id.buttonGoogleFit).isShown());
        main.findViewById(R.id.buttonGoogleFit).performClick();
        confirm();
        App.until(() -> Preferences.getGoogleFitOn(main));

        View logout = main.findViewById(R.id.buttonLogout);
        logout.performClick();
        // Logging out asks about Google Fit first. Confirming ends the connection, finishes the
        // activity, clears the session key and starts LoginActivity.
        assertEquals("Disconnect from Google Fit?", title());
        confirm();

        App.until(() -> !Preferences.getGoogleFitOn(main));
        assertFalse(GoogleFitHelper.googleFitAuthorised(main));
        assertTrue(main.isFinishing());
        assertFalse(Preferences.hasSessionKey(main));
        assertEquals(LoginActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aboutHelpAndSupportOpenTheirPagesOrSayThereIsNoEmailApp() {
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        View view = settings(main);
        view.findViewById(R.id.buttonDelete).performClick();
        Intent delete = App.nextStarted();
        assertEquals(GDPRDeleteActivity.class.getName(), delete.getComponent().getClassName());
        // The default passed to getBooleanExtra is true, so the assertion fails both when the
        // extra is missing and when it is true.
        assertFalse(delete.getBooleanExtra("fromGDPRConsentActivity", true));

        view.findViewById(R.id.buttonAbout).performClick();
        // Builds the started intent into a real SettingsAboutActivity to check that its web view
        // loads the bundled about page.
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class, App.nextStarted()).setup().get();
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());

        // Buttons and addresses are paired by index; each click must start an intent carrying the
        // matching address.
        int[] links = {R.id.buttonHelp, R.id.buttonWebsite, R.id.buttonPrivacy};
        String[] addresses = {"http://stridehub.example/help", "http://stridehub.example", "https://stridehub.example/privacy"};
        for (int i = 0; i < links.length; i++) {
            view.findViewById(links[i]).performClick();
            assertEquals(addresses[i], App.nextStarted().getDataString());
        }

        view.findViewById(R.id.buttonSupport).performClick();
        // Support starts an intent that wraps the email intent in EXTRA_INTENT, and the first
        // recipient of that email intent is checked.
        Intent email = App.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@stridehub.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With activity checking on, starting an intent that no activity can handle fails as it
        // would on a device. The second Support click must then show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view.findViewById(R.id.buttonSupport).performClick();
        assertEquals("You don't have any email apps installed on your phone.", ShadowToast.getTextOfLatestToast());
    }
}
