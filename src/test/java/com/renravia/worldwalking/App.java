package com.renravia.worldwalking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.api.API;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Preferences;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the backend replacement, waiting for answers, and signing in through the app. */
public class App {

    public static final String SAM = "sam@walkers.example", SAM_PASSWORD = "walking1";
    public static final String ALEX = "alex@walkers.example", ALEX_PASSWORD = "walking2";
    /** A walker with no groups, walks or distance, whom no test changes. */
    public static final String CASEY = "casey@walkers.example", CASEY_PASSWORD = "walking4";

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

    /** Runs the main looper, its clock moving on, until the condition holds, as answers arrive from the server. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        logIn(email, password);
        return nextStarted();
    }

    /** Fills and sends the login form on a new launcher activity. */
    public static LoginActivity logIn(String email, String password) {
        LoginActivity login = launch();
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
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

    private static ActivityController<MainActivity> controller;

    public static MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        until(() -> true);
        return controller.get();
    }

    /** Recreates the last opened main screen, as a rotation does, and returns the new one. */
    public static MainActivity recreate() {
        controller.recreate();
        until(() -> true);
        return controller.get();
    }

    private static NetworkInfo network;

    /** Takes the device's network away, or gives it back, as the app's connection check sees it. */
    public static void offline(boolean off) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(off ? null : network);
    }

    /** Leaves the last opened main screen and comes back to it. */
    public static void resume() {
        controller.pause().resume();
        until(() -> true);
    }

    /** Asks the backend replacement directly, as the walker signed in, for what a test needs in place. */
    public static String api(String method, String path, String form) {
        return api(Preferences.getSessionKey(RuntimeEnvironment.getApplication()), method, path, form);
    }

    public static String api(String key, String method, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Codes.API_PATH + path).openConnection();
            connection.setRequestMethod(method);
            if (key != null) connection.setRequestProperty(API.SESSION_KEY_HEADER, key);
            if (form != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds a list's second row into the view of its first, as scrolling recycles it, once the
     * first row's image has loaded and after the second row's image address is broken.
     */
    public static ImageView recycleFirstRow(ListView listView, int imageId, Runnable breakSecondImage) {
        View row = listView.getAdapter().getView(0, null, listView);
        ImageView image = row.findViewById(imageId);
        until(() -> image.getDrawable() != null);
        breakSecondImage.run();
        listView.getAdapter().getView(1, row, listView);
        until(() -> true);
        return image;
    }

    /**
     * FileProvider keeps the folders of the first test that used it, while each test has folders
     * of its own: a test that takes a photo starts it afresh.
     */
    public static void freshFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pulls a list down to refresh it, as a finger would. */
    public static void pull(View swipeRefreshLayout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers another walker on the backend alone and returns the session key. */
    public static String otherWalker() {
        String form = "name=Pat+Hiker&password=hiking1&privacy_policy_consent=yes&email=" + newEmail();
        try {
            return new JSONObject(api(null, "POST", "auth/register", form)).getJSONObject("data").getString("key");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs in and opens the main screen as LoginActivity asks for it. */
    public static MainActivity main(String email, String password) {
        return open(signIn(email, password));
    }
}
