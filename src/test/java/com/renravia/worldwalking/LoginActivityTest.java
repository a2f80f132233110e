/*
 * Drives the sign-in screen under Robolectric and checks it through its views, dialogs, toasts,
 * stored preferences and the intents it starts. Each test gets its screen from App helpers and
 * acts through clicks, key events or handed-back activity results. Where a server reply is
 * involved, it waits with App.until before asserting. The login and register forms stop at the
 * first broken rule with a titled dialog, so the tests pin the order of those rule checks step by
 * step. Sign-in outcomes are read back through Preferences.hasSessionKey and Main.getUser.
 */
package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The title names the rule that failed, which is how the rule-order tests tell one failed
     * check from the next.
     */
    private static String latestDialogTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void loginRulesAreCheckedInOrderBeforeAnyRequest() {
        // The form shows at once because no session key is stored yet; the stored-session test
        // further down expects the opposite.
        LoginActivity activity = App.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentContainer).getVisibility());

        // With both fields empty, the email check is the first to fire.
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Email Address", latestDialogTitle());
        assertEquals("Please enter your email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An email alone moves the failure on to the password rule, which has its own message.
        App.type(activity, R.id.editTextEmail, App.SAM);
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Please choose a password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A four-letter password is refused under the Password title before any request is made.
        App.type(activity, R.id.editTextPassword, "walk");
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Password", latestDialogTitle());

        // An eight-character password passes the local checks, so this tap reaches the server,
        // which refuses it. The refusal shows only as a toast, and no session key may be left
        // behind.
        App.type(activity, R.id.editTextPassword, "walking9");
        activity.findViewById(R.id.buttonLogin).performClick();
        App.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there was a problem logging in to your account. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.hasSessionKey(activity));
    }

    @Test
    public void logInOpensTheMainScreenOnHome() {
        // App.signIn hands back the intent the screen started, so its target class and extras can
        // be read directly.
        Intent intent = App.signIn(App.SAM, App.SAM_PASSWORD);

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is asked to open on its home page through the startPage extra.
        assertEquals("HOME", intent.getStringExtra("startPage"));
        // The signed-in user is kept where Main.getUser can read it from the application context.
        assertEquals(App.SAM, Main.getUser(RuntimeEnvironment.getApplication()).email);
    }

    @Test
    public void afterTheUserDetailsFailTheFormSignsInAgain() {
        LoginActivity login = App.logIn(App.SAM, App.SAM_PASSWORD);
        // With the connection cut after signing in, the user-details step fails with the offline
        // toast. No session key may remain afterwards, so the screen is not left half signed in.
        App.offline(true);
        App.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You aren't connected to the internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.hasSessionKey(login));

        App.offline(false);
        // Back online, a second tap on the same form completes the whole sign-in and starts the
        // main screen.
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(MainActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aStoredSessionSignsInByItselfToMainOrConsent() {
        App.signIn(App.SAM, App.SAM_PASSWORD);

        // With a session key already stored, launching again signs in without the form. A progress
        // dialog shows and the content stays invisible until the main screen starts.
        LoginActivity again = App.launch();
        assertEquals("Signing In...", shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.contentContainer).getVisibility());
        assertEquals(MainActivity.class.getName(), App.nextStarted().getComponent().getClassName());

        // Logging out and signing in as a walker who is sent to the consent screen checks the
        // other branch of the same automatic sign-in.
        Main.logout(again);
        App.signIn(App.ALEX, App.ALEX_PASSWORD);
        App.launch();
        assertEquals(GDPRConsentActivity.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefusedSessionShowsTheFormWithTheServerMessage() {
        // A key the server does not know makes the stored-session path fail. The form must become
        // visible again, with the server's own text shown as the toast.
        Preferences.setSessionKey(RuntimeEnvironment.getApplication(), "no-such-key");

        LoginActivity activity = App.launch();

        App.until(() -> activity.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerSignsTheNewWalkerIn() {
        LoginActivity login = App.launch();
        // The register panel slides in, so its visibility is awaited before the fields are filled.
        login.findViewById(R.id.buttonCreateAccount).performClick();
        App.until(() -> login.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
        // A new address from App.newEmail is used, since an address that already has an account is
        // refused, as the next test shows.
        String email = App.newEmail();
        // The final true ticks consent, which the stored user then reports as consented.
        App.fillRegister(login, "Jo Trekker", email, email, "trekking", "trekking", true);

        login.findViewById(R.id.buttonRegister).performClick();

        Intent intent = App.nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(email, Main.getUser(login).email);
        assertTrue(Main.getUser(login).consented);
    }

    @Test
    public void registerRulesComeInOrderAndATakenEmailIsRefused() {
        LoginActivity login = App.launch();
        login.findViewById(R.id.buttonCreateAccount).performClick();
        // Each row holds name, email, email again, password, password again and the expected
        // dialog title. Consent stays unticked throughout. Each row changes the fields so that a
        // different rule is the first to fail, ending on Consent once every field passes.
        String[][] steps = {
                {"", "", "", "", "", "Name"},
                {"Jo", "", "", "", "", "Email Address"},
                {"Jo", "jo@walkers.example", "jo@walker.example", "", "", "Email Mismatch"},
                {"Jo", "jo@walkers.example", "jo@walkers.example", "", "", "Email Address"},
                {"Jo", "jo@walkers.example", "jo@walkers.example", "trekking", "trekkin", "Password Mismatch"},
                {"Jo", "jo@walkers.example", "jo@walkers.example", "trek", "trek", "Password"},
                {"Jo", "jo@walkers.example", "jo@walkers.example", "trekking", "trekking", "Consent"},
        };
        for (String[] step : steps) {
            App.fillRegister(login, step[0], step[1], step[2], step[3], step[4], false);
            login.findViewById(R.id.buttonRegister).performClick();
            assertEquals(step[5], latestDialogTitle());
        }

        // With every rule met, the only failure left is the server's, because this address already
        // has an account. It comes back as the general login toast, and no session key is kept.
        App.fillRegister(login, "Jo", App.SAM, App.SAM, "trekking", "trekking", true);
        login.findViewById(R.id.buttonRegister).performClick();
        App.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there was a problem logging in to your account. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.hasSessionKey(login));
    }

    @Test
    public void theRegisterPanelSlidesAwayOnCancelOrBackAndItsRequiredHintsEndInPink() {
        LoginActivity login = App.launch();
        login.findViewById(R.id.buttonCreateAccount).performClick();
        App.until(() -> login.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
        // Cancel hides the panel again, and the login content underneath must be visible.
        login.findViewById(R.id.buttonRegisterCancel).performClick();
        App.until(() -> login.findViewById(R.id.registerPanel).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginContentContainer).getVisibility());

        login.findViewById(R.id.buttonCreateAccount).performClick();
        // Back is consumed while the panel is open: onKeyDown returns true, the panel hides and
        // the activity does not finish.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        App.until(() -> login.findViewById(R.id.registerPanel).getVisibility() == View.INVISIBLE);
        assertFalse(login.isFinishing());

        // The five required register fields must each end their hint with an asterisk.
        int[] required = {R.id.editTextRegisterName, R.id.editTextRegisterEmail, R.id.editTextRegisterEmailAgain,
                R.id.editTextRegisterPassword, R.id.editTextRegisterPasswordAgain};
        for (int id : required) {
            Spanned hint = (Spanned) ((EditText) login.findViewById(id)).getHint();
            assertTrue(hint.toString().endsWith("*"));
            // The spans covering the last character are read and the last of them checked, so the
            // colour span over the asterisk decides the result even where other spans overlap it.
            ForegroundColorSpan[] last = hint.getSpans(hint.length() - 1, hint.length(), ForegroundColorSpan.class);
            assertEquals(Color.parseColor("#D93778"), last[last.length - 1].getForegroundColor());
        }
        // The display name is optional, so its hint carries no asterisk.
        assertFalse(((EditText) login.findViewById(R.id.editTextRegisterDisplayName)).getHint().toString().endsWith("*"));
    }

    /** A picture twice as large as the app sends, as a gallery or a camera gives it. */
    private static void writePicture(OutputStream out) throws Exception {
        // The caller's stream is closed here, so each call needs a new stream.
        Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Opens the avatar chooser and taps one of its items. Item 0 leads to the document picker and
     * item 1 to the camera, as the two avatar tests show.
     */
    private static void chooseAvatar(LoginActivity login, int item) {
        login.findViewById(R.id.buttonAvatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void anAvatarFromTheGalleryIsShownAsACircleAndSentWithTheRegistration() throws Exception {
        // Reading the picked file needs storage permission, which is granted before the screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginActivity login = App.launch();
        login.findViewById(R.id.buttonCreateAccount).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walker.png");
        writePicture(new FileOutputStream(picture));

        chooseAvatar(login, 0);
        Intent picker = App.nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker result is handed back directly, with a file Uri pointing to the picture
        // written above.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Bitmap shown = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.imageViewAvatar)).getDrawable()).getBitmap();
        // A square bitmap with a transparent corner pixel is what a round crop of the picked
        // picture gives.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));

        String email = App.newEmail();
        App.fillRegister(login, "Jo Trekker", email, email, "trekking", "trekking", true);
        login.findViewById(R.id.buttonRegister).performClick();
        App.nextStarted();
        User user = Main.getUser(login);
        // The uploaded avatar is fetched back from its URL and decoded. Its longest side must be
        // 512, so the 1200-wide picture was scaled down before sending.
        assertTrue(user.avatarIphone.contains("/uploads/"));
        try (InputStream in = new URL(user.avatarIphone).openStream()) {
            Bitmap sent = android.graphics.BitmapFactory.decodeStream(in);
            assertEquals(512, Math.max(sent.getWidth(), sent.getHeight()));
        }
    }

    @Test
    public void anAvatarFromTheCameraIsWrittenThroughTheFileProvider() throws Exception {
        // The camera path writes to external storage, so storage is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.freshFileProvider();
        LoginActivity login = App.launch();
        login.findViewById(R.id.buttonCreateAccount).performClick();

        chooseAvatar(login, 1);
        Intent camera = App.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to write through EXTRA_OUTPUT, a content Uri under the app's
        // file provider authority.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renravia.worldwalking.provider", output.getAuthority());
        // The test plays the camera's part: it writes the picture into the pictures directory
        // under the Uri's last path segment. It then returns RESULT_OK with no data, because the
        // photo is found by that path rather than in a result intent.
        writePicture(new FileOutputStream(new File(login.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        shadowOf(login).receiveResult(camera, Activity.RESULT_OK, null);

        assertNotNull(((ImageView) login.findViewById(R.id.imageViewAvatar)).getDrawable());

        // The screen is recreated while the camera app is in front, then the photo comes back.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        chooseAvatar(controller.get(), 1);
        Uri photo = App.nextStarted().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreate() builds a new activity instance, so the output path chosen before must survive
        // the recreation for the result to find the photo.
        LoginActivity recreated = controller.recreate().get();
        writePicture(new FileOutputStream(new File(recreated.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment())));
        // onActivityResult is called with CAMERA_REQUEST directly on the new instance, as the
        // result would arrive after recreation.
        recreated.onActivityResult(WWImageCaptureActivity.CAMERA_REQUEST, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) recreated.findViewById(R.id.imageViewAvatar)).getDrawable());
    }

    @Test
    public void linksOpenTheBrowser() {
        LoginActivity login = App.launch();
        // Buttons and expected addresses are paired by index. Each click must start an ACTION_VIEW
        // intent carrying its address.
        int[] buttons = {R.id.buttonPrivacy, R.id.buttonForgotPassword, R.id.buttonFacebook};
        String[] addresses = {"https://app.example/privacy", "http://app.example", "https://app.example/help/facebook-login"};
        for (int i = 0; i < buttons.length; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(addresses[i], intent.getDataString());
        }
    }
}
