/*
 * Robolectric tests for GPS tracking through the Track tab, ActivityTrack and TrackerService.
 * fix() builds fixes due north of a fixed start, timed by a static clock, and give() simulates
 * each fix and then advances the main looper by five seconds. The tests read back the legs saved
 * in DatabaseHelper to see which fixes the service kept and when it stopped saving. The clock and
 * the database instance are shared, so a test that counts legs first clears any left over.
 */
package com.renravia.worldwalking.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renravia.worldwalking.App;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Leg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** GPS tracking: the Track tab, ActivityTrack and TrackerService. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * METRE is the latitude change for one metre, taking one degree as 111,195 m; 7 m north adds 7
     * × METRE degrees.
     */
    private static final double START_LAT = 55.95, START_LNG = -3.19, METRE = 1 / 111195.0;
    /**
     * A shared clock in milliseconds; each fix adds its gap, so fix times only grow, even from one
     * test to the next.
     */
    private static long time = 1_800_000_000_000L;

    /**
     * Turns the GPS provider on or off and returns the shadow used to simulate fixes.
     */
    private static ShadowLocationManager gps(boolean on) {
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return gps;
    }

    /** A fix the device's GPS gives, metres north of the start, seconds after the last. */
    private static Location fix(double metresNorth, float accuracy, int seconds) {
        // The long multiplier keeps the arithmetic in long. Both the wall time and the elapsed
        // time come from the same clock, in milliseconds and nanoseconds.
        time += seconds * 1000L;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(START_LAT + metresNorth * METRE);
        location.setLongitude(START_LNG);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    /** The GPS gives a fix, and the device's clock moves on to the next one. */
    private static void give(ShadowLocationManager gps, Location fix) {
        gps.simulateLocation(fix);
        // Runs main-looper work that falls due within the next five seconds, so the service
        // handles each fix before the next one arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static TrackerService startService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // Asserts that the next started service is TrackerService, then creates it and runs its
        // start command with flags 0 and start id 1.
        return Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1).get();
    }

    private static ArrayList<Leg> legs() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getLegs();
    }

    private static GoogleMap map(SupportMapFragment fragment) {
        // A one-element array lets the callback hand the map back out; the wait ends once the map
        // is ready.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        App.until(() -> map[0] != null);
        return map[0];
    }

    private static void openTrack(MainActivity main) {
        main.findViewById(R.id.buttonSteps).performClick();
        App.until(() -> StepsTest.steps(main) != null && StepsTest.steps(main).getView() != null);
        StepsTest.steps(main).getView().findViewById(R.id.tabTrack).performClick();
        App.until(() -> true);
    }

    private static void answerPermission(MainActivity main, int result) {
        // Answers the last permission request with its own request code and a single result for
        // fine location.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result});
        App.until(() -> true);
    }

    @Test
    public void aTrackedWalkIsDrawnInRedAndBankedAsFootsteps() throws Exception {
        ShadowLocationManager gps = gps(true);
        // The fix given before registering sets the start position: the Track map centres on
        // START_LAT at zoom 15, and Start passes that latitude on.
        gps.simulateLocation(fix(0, 10, 0));
        MainActivity main = App.register(App.newEmail(), "trekking");
        openTrack(main);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        App.until(() -> StepsTest.page(main) instanceof FragmentStepsTrack && StepsTest.page(main).getView() != null);
        FragmentStepsTrack track = (FragmentStepsTrack) StepsTest.page(main);
        GoogleMap trackMap = map((SupportMapFragment) track.getChildFragmentManager().findFragmentById(R.id.googleMapContainer));
        App.until(() -> trackMap.getCamera() != null);
        assertEquals(START_LAT, trackMap.getCamera().target.latitude, 1e-9);
        assertEquals(15, trackMap.getCamera().zoom, 0);

        track.getView().findViewById(R.id.buttonStart).performClick();
        Intent intent = App.nextStarted();
        assertEquals(START_LAT, intent.getDoubleExtra("lat", 0), 1e-9);
        ActivityController<ActivityTrack> controller = Robolectric.buildActivity(ActivityTrack.class, intent).setup();
        ActivityTrack activity = controller.get();
        TrackerService service = startService();
        // Seventeen fixes 7 m apart and five seconds apart, that is 1.4 m/s over 119 m. By the
        // end, two legs are saved.
        for (int i = 1; i <= 17; i++) give(gps, fix(7 * i, 10, 5));
        assertEquals(2, legs().size());

        GoogleMap map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.googleMapContainer));
        // After the pause and resume, the map holds one red line of three points for the two saved
        // legs.
        controller.pause().resume();
        App.until(() -> map.getPolylines().size() == 1);
        PolylineOptions line = map.getPolylines().get(0);
        assertEquals(3, line.getPoints().size());
        assertEquals(activity.getResources().getColor(R.color.red), line.getColor());

        activity.findViewById(R.id.buttonFinish).performClick();
        // Finishing banks 112 m as "163 steps added"; 112 × 1.458 gives 163.3. The legs are then
        // cleared, and both the local journey and the server's banked distance read 112.
        App.until(() -> "163 steps added".equals(ShadowToast.getTextOfLatestToast()));
        App.until(activity::isFinishing);
        assertEquals(0, legs().size());
        assertEquals(112, DatabaseHelper.getInstance(activity).getJourneys().get(0).metres, 0.5);
        assertEquals(112, new JSONObject(App.api("GET", "me/stats", null)).getJSONObject("data").getDouble("banked_distance"), 0.01);
        // The service was built through Robolectric, so it is destroyed by hand.
        service.onDestroy();
    }

    @Test
    public void inaccurateFixesAreDroppedAndAFastStretchIsLeftOut() {
        ShadowLocationManager gps = gps(true);
        // Clears legs left over in the shared database so the counts below start from zero.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).deleteLegs();
        App.launch().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), TrackerService.class));
        TrackerService service = startService();
        // Started a second time, it keeps one callback, which stopping removes.
        service.onStartCommand(new Intent(service, TrackerService.class), 0, 2);

        // Eight fixes from 0 to 49 m save no leg. The 500 m fix with 50 m accuracy saves none
        // either, and the next accurate fix at 56 m saves the first leg.
        give(gps, fix(0, 10, 0));
        for (int i = 1; i <= 7; i++) give(gps, fix(7 * i, 10, 5));
        give(gps, fix(500, 50, 5));
        assertEquals(0, legs().size());
        give(gps, fix(56, 10, 5));
        assertEquals(1, legs().size());

        double at = 56;
        // Eight fixes 100 m apart and five seconds apart, that is 20 m/s, add no leg. Eight more
        // at 7 m steps add one leg, whose span is 8 × 7 = 56 m.
        for (int i = 1; i <= 8; i++) give(gps, fix(at += 100, 10, 5));
        assertEquals(1, legs().size());
        for (int i = 1; i <= 8; i++) give(gps, fix(at += 7, 10, 5));
        assertEquals(2, legs().size());
        Leg walked = legs().get(1);
        assertEquals(56, (walked.latEnd - walked.latStart) / METRE, 0.5);
        // After the service is destroyed, nine further fixes save no leg.
        service.onDestroy();
        for (int i = 1; i <= 9; i++) give(gps, fix(at += 7, 10, 5));
        assertEquals(2, legs().size());
    }

    @Test
    public void pauseStopsTheServiceAndBackDropsTheLegs() {
        gps(true);
        // Building the activity starts the service, which the first assertion consumes from the
        // started-services queue.
        Intent intent = new Intent(App.launch(), ActivityTrack.class).putExtra("lat", 0.0).putExtra("lng", 0.0);
        ActivityTrack activity = Robolectric.buildActivity(ActivityTrack.class, intent).setup().get();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertNotNull(application.getNextStartedService());
        TextView pause = activity.findViewById(R.id.buttonPauseResume);

        // Pause stops the service and shows Resume. With GPS off, Resume gives No GPS and stays
        // paused; with GPS on, it resumes and starts the service again.
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        assertEquals(TrackerService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        gps(false);
        pause.performClick();
        assertEquals("No GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Resume", pause.getText().toString());
        gps(true);
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        assertNotNull(application.getNextStartedService());

        // A blank saved leg gives the back press something to discard. Confirming Stop Tracking
        // finishes the activity and empties the legs.
        DatabaseHelper.getInstance(activity).saveLeg(new Leg());
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Tracking?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(activity::isFinishing);
        assertEquals(0, legs().size());

        // A fresh activity with no legs finishes as soon as Finish is pressed.
        ActivityTrack nothing = Robolectric.buildActivity(ActivityTrack.class, intent).setup().get();
        nothing.findViewById(R.id.buttonFinish).performClick();
        assertTrue(nothing.isFinishing());
    }

    @Test
    public void withoutGpsOrPermissionTrackingIsNotOpened() {
        // With the permission denied, a Permission Denied dialog appears. Once it is granted with
        // GPS still off, the tab click opens location settings, and an OK result with GPS on loads
        // the Track page.
        gps(false);
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        openTrack(main);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission Denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StepsTest.steps(main).getView().findViewById(R.id.tabTrack).performClick();
        Intent resolution = App.nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.getAction());
        gps(true);
        shadowOf(main).receiveResult(resolution, Activity.RESULT_OK, null);
        App.until(() -> StepsTest.page(main) instanceof FragmentStepsTrack && StepsTest.page(main).getView() != null);

        // With GPS off again, Start gives the No GPS dialog instead of starting tracking.
        gps(false);
        StepsTest.page(main).getView().findViewById(R.id.buttonStart).performClick();
        assertEquals("No GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
