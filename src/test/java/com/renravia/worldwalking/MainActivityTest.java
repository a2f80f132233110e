/*
 * Exercises the main screen after sign-in: the bottom tabs and the fragment each loads, the home
 * totals in steps or kilometres, and the badge counts. It also covers the sidebar opened from the
 * avatar, push registration, the pedometer notice and step import from the fitness history. State
 * is set up through server calls with App.api, changes to Preferences and App.resume. Most checks
 * wait with App.until for loads to finish before reading views. shown, which reads the fragment in
 * fragmentContainer, is how each test tells which page is open.
 */
package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.fitness.Fitness;
import com.renravia.worldwalking.groups.GroupsFragment;
import com.renravia.worldwalking.home.AwardsFragment;
import com.renravia.worldwalking.home.ChatFragment;
import com.renravia.worldwalking.home.HomeFragment;
import com.renravia.worldwalking.home.NotificationsFragment;
import com.renravia.worldwalking.settings.SettingsFragment;
import com.renravia.worldwalking.steps.FragmentStepsSteps;
import com.renravia.worldwalking.steps.StepsFragment;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Preferences;
import com.renravia.worldwalking.walks.WalksFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns whatever fragment sits in the main content container, or null when there is none.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabLoadsItsFragmentAndTakesTheSelectedColour() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        assertTrue(shown(main) instanceof HomeFragment);

        // Tabs and fragment classes are paired by index in click order, ending on Home so the loop
        // leaves the home tab open.
        int[] tabs = {R.id.buttonWalks, R.id.buttonSettings, R.id.buttonSteps, R.id.buttonGroups, R.id.buttonHome};
        Class<?>[] fragments = {WalksFragment.class, SettingsFragment.class, StepsFragment.class, GroupsFragment.class, HomeFragment.class};
        int selected = main.getResources().getColor(R.color.tabSelectedBackground);
        View bar = (View) main.findViewById(R.id.buttonHome).getParent();
        for (int i = 0; i < tabs.length; i++) {
            bar.findViewById(tabs[i]).performClick();
            App.until(() -> true);
            assertTrue(fragments[i].isInstance(shown(main)));
            // The clicked tab takes the selected colour, and the next tab in the array must have
            // colour 0. The modulo wraps the last index, so after Home the check falls on Walks.
            assertEquals(selected, ((ColorDrawable) bar.findViewById(tabs[i]).getBackground()).getColor());
            assertEquals(0, ((ColorDrawable) bar.findViewById(tabs[(i + 1) % tabs.length]).getBackground()).getColor());
        }

        // Clicking the tab that is already open must keep the same fragment instance rather than
        // replace it.
        Fragment home = shown(main);
        main.findViewById(R.id.buttonHome).performClick();
        App.until(() -> true);
        assertSame(home, shown(main));

        // A recreated screen, as after a rotation, stays on its tab.
        main.findViewById(R.id.buttonSteps).performClick();
        App.until(() -> shown(main) instanceof StepsFragment);
        // After recreation the Steps tab must still show its fragment and its colour, with Home
        // back at 0.
        MainActivity recreated = App.recreate();
        assertTrue(shown(recreated) instanceof StepsFragment);
        assertEquals(selected, ((ColorDrawable) recreated.findViewById(R.id.buttonSteps).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) recreated.findViewById(R.id.buttonHome).getBackground()).getColor());
    }

    @Test
    public void homeShowsTheTotalsInTheChosenUnitAndLeadsToSpend() {
        // A newly registered walker starts with 0 banked, and the banked arrow stays hidden while
        // that is so.
        MainActivity main = App.register(App.newEmail(), "trekking");
        View home = shown(main).getView();
        assertEquals("0", text(home, R.id.textStepsBankedValue));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.textStepsBankedArrow).getVisibility());

        // Two kilometres are posted to the server. After resume, the home total in steps becomes
        // 2,916, shown with a thousands separator.
        App.api("POST", "distances", "distance=2&unit=kilometers");
        App.resume();
        App.until(() -> "2,916".equals(text(home, R.id.textStepsBankedValue)));
        // After switching the unit to kilometres, opening the main screen again shows walked and
        // banked values with two decimals and matching labels. The 2 km posted reads back as 2.00.
        Preferences.setStepsType(main, Preferences.StepsType.KILOMETRES);
        App.launch();
        MainActivity again = App.open(App.nextStarted());
        View view = shown(again).getView();
        assertEquals("0.00", text(view, R.id.textStepsWalkedValue));
        assertEquals("Total Kilometres Walked", text(view, R.id.textStepsWalkedLabel));
        assertEquals("2.00", text(view, R.id.textStepsBankedValue));
        assertEquals("Kilometres Banked", text(view, R.id.textStepsBankedLabel));
        // With something banked the arrow shows, and tapping the banked box opens the Steps tab on
        // its FragmentStepsSteps child page.
        assertEquals(View.VISIBLE, view.findViewById(R.id.textStepsBankedArrow).getVisibility());

        view.findViewById(R.id.textStepsBankedContainer).performClick();
        App.until(() -> shown(again) instanceof StepsFragment && shown(again).getChildFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentStepsSteps);
    }

    @Test
    public void badgesShowWhatIsNewAndClearWhenTheirPageOpens() {
        MainActivity main = App.register(App.newEmail(), "trekking");
        // The sidebar list must have loaded before the server activity below is posted.
        App.until(() -> ((ListView) main.findViewById(R.id.sidebarFragmentContainer).findViewById(R.id.listView)).getAdapter() != null);
        // A second walker joins the same group and posts two messages, which must show as two new
        // chats. The notifications badge must also read 2 once this activity and the walker's own
        // join and distance post are in.
        String other = App.otherWalker();
        App.api("POST", "groups/12/join", "");
        App.api(other, "POST", "groups/12/join", "");
        App.api(other, "POST", "groups/12/messages", "message=Morning+all");
        App.api(other, "POST", "groups/12/messages", "message=Who+is+out+today");
        App.api("POST", "distances", "distance=500&unit=footsteps");

        App.resume();
        View window = main.getWindow().getDecorView();
        App.until(() -> "2".equals(text(window, R.id.textNewChats)) && "2".equals(text(window, R.id.textNewNotifications)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textNewChats).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textNewNotifications).getVisibility());

        // Opening the sidebar from the avatar hides the notifications badge. Opening the chat page
        // hides the chat badge and resets its count to 0.
        main.findViewById(R.id.buttonAvatar).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textNewNotifications).getVisibility());
        main.findViewById(R.id.buttonChat).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textNewChats).getVisibility());
        assertEquals("0", text(window, R.id.textNewChats));
    }

    /**
     * Returns the horizontal shift the sidebar tab marker ends on. The marker's animation is
     * evaluated at its end time, and the translation is read from the resulting matrix.
     */
    private static float markerOffset(MainActivity main) {
        Animation slide = main.findViewById(R.id.viewSidebarTabMarker).getAnimation();
        Transformation transformation = new Transformation();
        // An animation that has not been drawn yet has a negative start time, so it is pinned to 0
        // to make start plus duration a real end time.
        if (slide.getStartTime() < 0) slide.setStartTime(0);
        slide.getTransformation(slide.getStartTime() + slide.getDuration(), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void theAvatarTogglesTheSidebarWhosePagesSlideTheMarker() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        // Climbs from the sidebar container up to the direct child of the content root, which is
        // the whole sidebar whose visibility is checked.
        View sidebar = (View) main.findViewById(R.id.sidebarFragmentContainer).getParent();
        while (sidebar.getParent() != main.findViewById(android.R.id.content)) sidebar = (View) sidebar.getParent();
        View menu = sidebar;
        assertFalse(menu.isShown());

        main.findViewById(R.id.buttonAvatar).performClick();
        assertTrue(menu.isShown());
        App.until(() -> ((ImageView) main.findViewById(R.id.imageAvatar)).getDrawable() instanceof BitmapDrawable);
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imageAvatar)).getDrawable();
        // A corner pixel of 0, fully transparent, is what a round crop of the avatar gives.
        assertEquals(0, avatar.getBitmap().getPixel(0, 0));

        // Each sidebar page moves the marker by 85 dp: Awards ends one step to the right, Chat at
        // 0 and Notifications one step to the left. One pixel of rounding is allowed.
        float step = DrawHelper.dpToPixels(main, 85);
        main.findViewById(R.id.buttonAwards).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer) instanceof AwardsFragment);
        assertEquals(step, markerOffset(main), 1);
        main.findViewById(R.id.buttonChat).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer) instanceof ChatFragment);
        assertEquals(0, markerOffset(main), 1);
        main.findViewById(R.id.buttonNotifications).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.sidebarFragmentContainer) instanceof NotificationsFragment);
        assertEquals(-step, markerOffset(main), 1);

        main.findViewById(R.id.buttonAvatar).performClick();
        assertFalse(menu.isShown());
    }

    @Test
    public void theDeviceRegistersForPushOnceTheServerAcceptsIt() {
        // With no stored push token, the main screen obtains one and keeps it.
        Preferences.clearFCMToken(RuntimeEnvironment.getApplication());
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        App.until(() -> Preferences.getFCMToken(main).length() > 0);

        Preferences.clearFCMToken(main);
        String key = Preferences.getSessionKey(main);
        // A session key the server refuses must leave the token empty after resume, because the
        // token is kept only once the server accepts the registration.
        Preferences.setSessionKey(main, "expired");
        App.resume();
        assertEquals("", Preferences.getFCMToken(main));

        // Restoring the real key lets the next resume register again and enables push.
        Preferences.setSessionKey(main, key);
        App.resume();
        App.until(() -> Preferences.getFCMToken(main).length() > 0);
        assertTrue(Preferences.getFCMEnabled(main));
    }

    @Test
    public void thePedometerNoticeShowsUntilClosedOrFollowedToSettings() {
        // The pedometerOn flag makes the pedometer notice appear on the main screen.
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pedometerOn", true).commit();
        App.main(App.SAM, App.SAM_PASSWORD);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pedometer Update", shadowOf(notice).getTitle().toString());
        // Closing the notice with the negative button marks it as seen, so the next start shows
        // only the progress dialog.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.until(() -> Preferences.getPedometerRetiredMessageSeen(RuntimeEnvironment.getApplication()));

        App.main(App.SAM, App.SAM_PASSWORD);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // Clearing the seen flag brings the notice back. Its positive button leads to the Settings
        // tab and also marks it seen.
        Preferences.setPedometerRetiredMessageSeen(RuntimeEnvironment.getApplication(), false);
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> shown(main) instanceof SettingsFragment);
        assertTrue(Preferences.getPedometerRetiredMessageSeen(main));
    }

    /**
     * Turns on Google Fit from Settings. The button is awaited until it is on screen, its
     * confirmation is accepted, and the test waits for the stored on flag.
     */
    private static void connectGoogleFit(MainActivity main) {
        main.findViewById(R.id.buttonSettings).performClick();
        App.until(() -> main.findViewById(R.id.buttonGoogleFit) != null && main.findViewById(R.id.buttonGoogleFit).isShown());
        main.findViewById(R.id.buttonGoogleFit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> Preferences.getGoogleFitOn(main));
    }

    @Test
    public void googleFitStepsOverTwoHundredAreBankedOnResume() throws Exception {
        MainActivity main = App.register(App.newEmail(), "trekking");
        connectGoogleFit(main);
        main.findViewById(R.id.buttonHome).performClick();
        // Steps inserted just after the last import time are newer than anything banked, so the
        // next resume imports them.
        long since = Preferences.getGoogleFitLastDate(main).getTime();
        Fitness.getHistoryClient(main, null).insertSteps(since + 1, 350);
        Thread.sleep(1100);

        App.resume();
        App.until(() -> "You just banked 350 steps with Google Fit".equals(ShadowToast.getTextOfLatestToast()));
        // Home reads whole metres: 240 m is 349 steps.
        App.until(() -> "349".equals(text(shown(main).getView(), R.id.textStepsBankedValue)));
        // The last import time must move past the old one. The server's banked distance in metres
        // must equal 350 steps converted with Codes.METRES_TO_FOOTSTEPS, within 0.01.
        long banked = Preferences.getGoogleFitLastDate(main).getTime();
        assertTrue(banked > since);
        double metres = new JSONObject(App.api("GET", "me/stats", null)).getJSONObject("data").getDouble("banked_distance");
        assertEquals(350 / Codes.METRES_TO_FOOTSTEPS, metres, 0.01);

        // 150 new steps are not over two hundred, so resume banks nothing: no toast appears and
        // the last import time stays the same.
        Fitness.getHistoryClient(main, null).insertSteps(banked + 1, 150);
        Thread.sleep(5);
        // The toast record is reset so that a missing toast can be told apart from the earlier
        // one.
        ShadowToast.reset();
        App.resume();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(banked, Preferences.getGoogleFitLastDate(main).getTime());

        // Clearing the Google sign-in preferences makes the next resume turn Google Fit off.
        main.getSharedPreferences("google_sign_in", 0).edit().clear().commit();
        App.resume();
        assertFalse(Preferences.getGoogleFitOn(main));
    }
}
