package com.renravia.worldwalking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Test helpers: the backend replacement, waiting for answers, and signing in through the app. */
public class App {

    public static final String SAM = "sam@walkers.example", SAM_PASSWORD = "walking1";
    public static final String ALEX = "alex@walkers.example", ALEX_PASSWORD = "walking2";

    private static void awaitServer() {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8089)) {
                return;
            } catch (Exception e) {
                sleep();
            }
        }
        fail("the backend replacement is not listening");
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, as answers arrive from the server. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        fail("timed out waiting");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The launcher activity, with nothing stored. */
    public static LoginActivity launch() {
        awaitServer();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    public static Intent nextStarted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> application.peekNextStartedActivity() != null);
        return application.getNextStartedActivity();
    }

    /** Signs in on the login form and returns the intent the app then starts. */
    public static Intent signIn(String email, String password) {
        LoginActivity login = launch();
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return nextStarted();
    }

    public static String newEmail() {
        return "walker" + System.nanoTime() + "@walkers.example";
    }

    public static void fillRegister(Activity login, String name, String email, String emailAgain, String password, String passwordAgain, boolean consent) {
        type(login, R.id.editTextRegisterName, name);
        type(login, R.id.editTextRegisterEmail, email);
        type(login, R.id.editTextRegisterEmailAgain, emailAgain);
        type(login, R.id.editTextRegisterPassword, password);
        type(login, R.id.editTextRegisterPasswordAgain, passwordAgain);
        ((CheckBox) login.findViewById(R.id.checkConsent)).setChecked(consent);
    }

    /** Registers a new walker on the form and opens the main screen as LoginActivity asks for it. */
    public static MainActivity register(String email, String password) {
        LoginActivity login = launch();
        fillRegister(login, "Jo Trekker", email, email, password, password, true);
        login.findViewById(R.id.buttonRegister).performClick();
        return open(nextStarted());
    }

    public static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        until(() -> true);
        return main;
    }

    /** Signs in and opens the main screen as LoginActivity asks for it. */
    public static MainActivity main(String email, String password) {
        return open(signIn(email, password));
    }
}
