/*
 * Robolectric tests that drive the consent and account-deletion screens against the backend
 * replacement through the App helpers. A walker without consent is sent to consent on every
 * sign-in until they agree, and agreeing needs its checkbox before the main screen opens. Deleting
 * from consent needs a checkbox, while deleting from settings needs the correct password. Both
 * deletion paths end at a cleared login screen, and the server then refuses that walker's sign-in.
 */
package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Consent and account deletion: GDPRConsentActivity and GDPRDeleteActivity. */
@RunWith(RobolectricTestRunner.class)
public class GDPRTest {

    private static String className(Intent intent) {
        // Every started intent here names its target explicitly, so the component is never null.
        return intent.getComponent().getClassName();
    }

    private static void awaitToast(String text) {
        // Runs the looper until the latest toast matches, because server answers arrive
        // asynchronously.
        App.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertSignInRefused(String email, String password) {
        // Uses logIn rather than signIn: a refused sign-in starts no activity, so only the toast
        // shows the outcome.
        App.logIn(email, password);
        awaitToast("Sorry, there was a problem logging in to your account. Please try again.");
    }

    @Test
    public void consentOpensTheMainScreenAndTheNextSignInGoesStraightThere() {
        Intent intent = App.signIn(App.ALEX, App.ALEX_PASSWORD);
        assertEquals(GDPRConsentActivity.class.getName(), className(intent));
        // A second launch before any agreement still leads to consent, so the first sign-in alone
        // does not record it.
        App.launch();
        assertEquals(GDPRConsentActivity.class.getName(), className(App.nextStarted()));
        GDPRConsentActivity consent = Robolectric.buildActivity(GDPRConsentActivity.class, intent).setup().get();

        consent.findViewById(R.id.buttonAgree).performClick();
        // Read at once without waiting, because the unticked box is refused before any request is
        // sent.
        assertEquals("Please confirm you agree to the Privacy Policy", ShadowToast.getTextOfLatestToast());

        ((CheckBox) consent.findViewById(R.id.checkTerms)).setChecked(true);
        consent.findViewById(R.id.buttonAgree).performClick();
        Intent main = App.nextStarted();
        assertEquals(MainActivity.class.getName(), className(main));
        // The main screen is asked to open on its home page.
        assertEquals("HOME", main.getStringExtra("startPage"));
        assertTrue(consent.isFinishing());

        // Once consent is given, a fresh launch goes straight to the main screen.
        App.launch();
        assertEquals(MainActivity.class.getName(), className(App.nextStarted()));
    }

    @Test
    public void declineDeletesTheAccountAfterItsCheckbox() {
        // This walker is used only by this test, since the test deletes the account.
        GDPRConsentActivity consent = Robolectric.buildActivity(GDPRConsentActivity.class, App.signIn("robin@walkers.example", "walking3")).setup().get();
        consent.findViewById(R.id.buttonDecline).performClick();
        Intent intent = App.nextStarted();
        // The extra marks a deletion that came from consent. That shows the checkbox instead of
        // the password field, as the next two asserts check.
        assertTrue(intent.getBooleanExtra("fromGDPRConsentActivity", false));
        GDPRDeleteActivity delete = Robolectric.buildActivity(GDPRDeleteActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, delete.findViewById(R.id.checkTerms).getVisibility());
        assertEquals(View.GONE, delete.findViewById(R.id.editPassword).getVisibility());

        delete.findViewById(R.id.buttonDelete).performClick();
        // The unticked box stops deletion before any request is sent.
        assertEquals("Please confirm you wish to delete your account", ShadowToast.getTextOfLatestToast());

        ((CheckBox) delete.findViewById(R.id.checkTerms)).setChecked(true);
        delete.findViewById(R.id.buttonDelete).performClick();
        awaitToast("Your account has been deleted.");
        Intent login = App.nextStarted();
        assertEquals(LoginActivity.class.getName(), className(login));
        // CLEAR_TASK leaves the login screen as the only activity after deletion.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The stored session key is removed as well as the account.
        assertFalse(Preferences.hasSessionKey(delete));

        // The server itself now refuses the deleted walker.
        assertSignInRefused("robin@walkers.example", "walking3");
    }

    @Test
    public void cancelOrBackReturnsToConsent() {
        // App.launch only supplies a Context for the intent. The consent extra is what sends both
        // cancel and back to consent.
        Intent intent = new Intent(App.launch(), GDPRDeleteActivity.class).putExtra("fromGDPRConsentActivity", true);
        GDPRDeleteActivity delete = Robolectric.buildActivity(GDPRDeleteActivity.class, intent).setup().get();
        delete.findViewById(R.id.buttonCancel).performClick();
        assertEquals(GDPRConsentActivity.class.getName(), className(App.nextStarted()));
        assertTrue(delete.isFinishing());

        // A new activity is built for the back check because the first one is already finishing.
        delete = Robolectric.buildActivity(GDPRDeleteActivity.class, intent).setup().get();
        delete.onBackPressed();
        assertEquals(GDPRConsentActivity.class.getName(), className(App.nextStarted()));
    }

    @Test
    public void deleteFromSettingsAsksForTheRightPassword() {
        // A newly registered walker, so this deletion touches no account the other tests use.
        String email = App.newEmail();
        MainActivity main = App.register(email, "trekking");
        main.findViewById(R.id.buttonSettings).performClick();
        // The settings page appears asynchronously, so the test waits for its delete button.
        App.until(() -> main.findViewById(R.id.buttonDelete) != null);
        main.findViewById(R.id.buttonDelete).performClick();
        Intent intent = App.nextStarted();
        GDPRDeleteActivity delete = Robolectric.buildActivity(GDPRDeleteActivity.class, intent).setup().get();
        // Coming from settings, with no consent extra, the checkbox is hidden and the password is
        // asked for instead.
        assertEquals(View.GONE, delete.findViewById(R.id.checkTerms).getVisibility());

        delete.findViewById(R.id.buttonDelete).performClick();
        // An empty password is refused before any request is sent.
        assertEquals("Please confirm your password", ShadowToast.getTextOfLatestToast());

        App.type(delete, R.id.editPassword, "trekkin");
        delete.findViewById(R.id.buttonDelete).performClick();
        awaitToast("Your password is incorrect.");
        // After a wrong password the form stays visible for another try.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.mainContainer).getVisibility());

        App.type(delete, R.id.editPassword, "trekking");
        delete.findViewById(R.id.buttonDelete).performClick();
        awaitToast("Your account has been deleted.");
        assertEquals(LoginActivity.class.getName(), className(App.nextStarted()));
        // The account is gone on the server, so the same email and password are refused.
        assertSignInRefused(email, "trekking");
    }
}
