/*
 * Robolectric tests for the Steps tab: the page each tab loads, the history list, banking distance
 * by hand, spending it on a walk, and switching the unit. open() shows the Steps fragment if it is
 * not already shown, clicks a tab, and waits for the child page of the requested type. steps() and
 * page() are package-level, so TrackTest uses them too. Most tests start from walkerOnARoute(),
 * then bank distance and compare header(), which reads the value and label, for example "2.50
 * Kilometres Banked".
 */
package com.renravia.worldwalking.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Steps tab: its pages, history, banking by hand, spending and the unit. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {

    /**
     * Casts whatever fills the main container; a fragment of another kind throws
     * ClassCastException, and an empty container gives null.
     */
    static StepsFragment steps(MainActivity main) {
        return (StepsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The Steps fragment's child container uses the same id as the activity's, so it is looked up
     * in the child fragment manager.
     */
    static Fragment page(MainActivity main) {
        return steps(main).getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static <T extends Fragment> T open(MainActivity main, int tab, Class<T> type) {
        // Clicks the Steps button only when another fragment is shown, so repeated calls reuse the
        // same Steps fragment.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof StepsFragment)) {
            main.findViewById(R.id.buttonSteps).performClick();
            App.until(() -> steps(main) != null && steps(main).getView() != null);
        }
        steps(main).getView().findViewById(tab).performClick();
        // Waiting for both the page type and its view makes the cast and the callers' getView()
        // calls succeed.
        App.until(() -> type.isInstance(page(main)) && page(main).getView() != null);
        return type.cast(page(main));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String header(MainActivity main) {
        return text(steps(main).getView(), R.id.textStepsBankedValue) + " " + text(steps(main).getView(), R.id.textStepsBankedLabel);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /** A new walker who has started route 1 and chosen kilometres. */
    private static MainActivity walkerOnARoute() {
        // Route 1 gives the walker one walk to spend on. The unit is stored before the launch, so
        // the opened activity starts with kilometres.
        App.register(App.newEmail(), "trekking");
        App.api("POST", "journeys", "route_id=1");
        Preferences.setStepsType(RuntimeEnvironment.getApplication(), Preferences.StepsType.KILOMETRES);
        App.launch();
        return App.open(App.nextStarted());
    }

    /**
     * Types the amount, presses Add and confirms, without waiting; callers wait on the header for
     * the new balance.
     */
    private static void bank(MainActivity main, String amount) {
        FragmentStepsAdd add = open(main, R.id.tabAdd, FragmentStepsAdd.class);
        App.type(main, R.id.editAmount, amount);
        add.getView().findViewById(R.id.buttonAdd).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachTabLoadsItsPageAndSlidesTheMarker() {
        // Location permission and an enabled GPS provider let the Track tab load its page in the
        // loop below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        int[] tabs = {R.id.tabAdd, R.id.tabSpend, R.id.tabTrack, R.id.tabHistory};
        Class<?>[] pages = {FragmentStepsAdd.class, FragmentStepsSteps.class, FragmentStepsTrack.class, FragmentStepsHistory.class};
        for (int i = 0; i < tabs.length; i++) {
            open(main, tabs[i], pages[i].asSubclass(Fragment.class));
            assertTrue(pages[i].isInstance(page(main)));
            // Checked on every round, so each tab click must start an animation on the marker.
            assertTrue(steps(main).getView().findViewById(R.id.viewTabMarker).getAnimation() != null);
        }
        // Casey has nothing banked, and the header shows that in steps with no decimals.
        assertEquals("0 Steps Banked", header(main));
    }

    @Test
    public void historyListsBankedAndSpentDistanceOrOffersToAddSome() {
        MainActivity main = walkerOnARoute();
        FragmentStepsHistory history = open(main, R.id.tabHistory, FragmentStepsHistory.class);
        // A new walker has no distances, so the empty view shows, and its Add Steps button opens
        // the Add page.
        App.until(() -> history.getView().findViewById(R.id.noDistancesContainer).getVisibility() == View.VISIBLE);
        history.getView().findViewById(R.id.buttonAddSteps).performClick();
        App.until(() -> page(main) instanceof FragmentStepsAdd);

        // Banks 2 km, then spends 0.5 km on the user's first walk through the API. Row 0 holds the
        // spend posted second, with its walk name, and row 1 holds the earlier bank, with no walk
        // name.
        App.api("POST", "distances", "distance=2&unit=kilometers");
        int walk = Main.getUser(main).walks.get(0).id;
        App.api("POST", "journeys/" + walk + "/distance", "distance=0.5&unit=kilometers&source=android");
        FragmentStepsHistory again = open(main, R.id.tabHistory, FragmentStepsHistory.class);
        ListView list = again.getView().findViewById(R.id.listView);
        App.until(() -> list.getAdapter() != null);
        View spent = list.getAdapter().getView(0, null, list), banked = list.getAdapter().getView(1, null, list);
        assertEquals("- 0.50 kilometres", text(spent, R.id.textViewValue));
        assertEquals("Edinburgh Old Town Trail", text(spent, R.id.textViewWalk));
        assertEquals("+ 2.00 kilometres", text(banked, R.id.textViewValue));
        assertEquals("", text(banked, R.id.textViewWalk));
        assertTrue(text(banked, R.id.textViewTime).length() > 0);
    }

    @Test
    public void distanceBankedByHandIsConfirmedFirstAndRefreshesTheBalance() {
        MainActivity main = walkerOnARoute();
        FragmentStepsAdd add = open(main, R.id.tabAdd, FragmentStepsAdd.class);
        // "far" is not a number, so the Enter Distance dialog appears. The confirmation repeats
        // "2.5" as typed, while the toast and header show two decimals and the field is cleared.
        App.type(main, R.id.editAmount, "far");
        add.getView().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Enter Distance", title());

        App.type(main, R.id.editAmount, "2.5");
        add.getView().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Are You Sure?", title());
        assertEquals("Are you sure you want to add 2.5 kilometres?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        App.until(() -> "2.50 kilometres added".equals(ShadowToast.getTextOfLatestToast()));
        App.until(() -> header(main).equals("2.50 Kilometres Banked"));
        assertEquals("", text(add.getView(), R.id.editAmount));
    }

    @Test
    public void spendingMovesTheWalkOnAfterItsChecks() {
        MainActivity main = walkerOnARoute();
        bank(main, "2.5");
        App.until(() -> header(main).equals("2.50 Kilometres Banked"));
        FragmentStepsSteps spend = open(main, R.id.tabSpend, FragmentStepsSteps.class);
        App.until(() -> spend.getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && spend.getView().findViewById(R.id.hasBankedContainer).getVisibility() == View.VISIBLE);
        SeekBar slider = spend.getView().findViewById(R.id.seekBar);
        // With 2.5 km banked, the slider's maximum is 2, so only whole units can be chosen here.
        assertEquals(2, slider.getMax());

        // The checks come in order: no amount on the slider gives Oops, then a missing walk is
        // reported, then choosing item 0 names the walk.
        spend.getView().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Oops", title());
        assertEquals("Please use the slider to choose some kilometres first.", shadowOf(dialog()).getMessage().toString());
        slider.setProgress(1);
        spend.getView().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Please choose a walk.", shadowOf(dialog()).getMessage().toString());

        spend.getView().findViewById(R.id.textChooseWalk).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Edinburgh Old Town Trail", text(spend.getView(), R.id.textChooseWalk));
        spend.getView().findViewById(R.id.buttonAdd).performClick();
        App.until(() -> "1.00 spent".equals(ShadowToast.getTextOfLatestToast()));
        App.until(() -> header(main).equals("1.50 Kilometres Banked"));
        // One kilometre spent leaves 2.50 minus 1.00, or 1.50, and the walk's distance reads
        // "1000.0" in the me?include=walks answer.
        assertTrue(App.api("GET", "me?include=walks", null).contains("\"distance\":\"1000.0\""));
    }

    @Test
    public void withNothingBankedThereIsNothingToSpendAndNoWalkToChoose() {
        // Casey has nothing banked, so the none-banked view shows and choosing a walk gives a No
        // Walks dialog.
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        FragmentStepsSteps spend = open(main, R.id.tabSpend, FragmentStepsSteps.class);
        App.until(() -> spend.getView().findViewById(R.id.hasNoneBankedContainer).getVisibility() == View.VISIBLE);
        spend.getView().findViewById(R.id.textChooseWalk).performClick();
        assertEquals("No Walks", title());
    }

    @Test
    public void theChosenUnitChangesTheLabelsSliderAndHeader() {
        MainActivity main = walkerOnARoute();
        bank(main, "2");
        App.until(() -> header(main).equals("2.00 Kilometres Banked"));

        FragmentStepsAdd add = open(main, R.id.tabAdd, FragmentStepsAdd.class);
        add.getView().findViewById(R.id.buttonChangeUnit).performClick();
        // Item 2 is Miles; the choice updates the Add page's unit text and is stored in
        // preferences.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Miles", text(add.getView(), R.id.textUnit));
        assertEquals(Preferences.StepsType.MILES, Preferences.getStepsType(main));

        FragmentStepsSteps spend = open(main, R.id.tabSpend, FragmentStepsSteps.class);
        App.until(() -> spend.getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && spend.getView().findViewById(R.id.hasBankedContainer).getVisibility() == View.VISIBLE);
        spend.getView().findViewById(R.id.buttonChangeUnit).performClick();
        // Item 0 is Steps, chosen from the Spend page. 2 km becomes a slider maximum of 2916, that
        // is 1,458 steps per kilometre, and the header groups it as "2,916".
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Spend Steps", text(spend.getView(), R.id.textTitle));
        assertEquals(2916, ((SeekBar) spend.getView().findViewById(R.id.seekBar)).getMax());
        assertEquals("2,916 Steps Banked", header(main));
    }
}
