/*
 * Runs a GPS walk-tracking screen: it starts TrackerService and shows a map. Every three seconds
 * while resumed, it rebuilds the route from the legs stored in DatabaseHelper, draws them as red
 * lines and sums their length into metres. Finish stops the service and, if at least a metre was
 * covered, banks the distance as steps through DistanceCalls. The success callback refreshes stats
 * through UserCalls, and either stats outcome ends in bankingFinished, which stores a Journey,
 * clears the legs and closes. Backing out while tracking or with distance recorded asks first and
 * discards the legs.
 */
package com.renravia.worldwalking.steps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragmentActivity;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Journey;
import com.renravia.worldwalking.data.Leg;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTrack extends WWFragmentActivity {

    private CustomMapFragment mapFragment;
    private GoogleMap googleMap;

    private Timer timer;

    boolean finished = false;

    /**
     * True while TrackerService is meant to be running; the buttons and the back handling read it
     * to choose between pausing, resuming and prompting.
     */
    private boolean startedTracking = false;
    /**
     * Rounded route length in metres from the latest redraw; it decides whether Finish banks
     * anything and whether a Journey is saved.
     */
    private int metres = 0;

    public static void start(Activity activity) {
        // Zero coordinates act as "no start point", which makes the map open on a fixed default
        // view.
        start(activity, 0, 0);
    }

    public static void start(Activity activity, double latitude, double longitude) {
        Intent intent = new Intent(activity, ActivityTrack.class);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_track);

        this.prepareButtons();

        // Both start overloads always put these extras, so they are present when the screen is
        // launched through them.
        double lat = getIntent().getExtras().getDouble("lat");
        double lng = getIntent().getExtras().getDouble("lng");

        this.prepareMap(lat, lng);

        // Tracking begins at once here; the GPS-enabled check only guards the Resume button.
        this.startedTracking = true;
        this.startTracking();
    }

    @Override
    public void onBackPressed() {

        // With nothing running and nothing recorded there is nothing to lose, so back closes
        // without asking.
        if(startedTracking || metres > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle("Stop Tracking?").setMessage("You will lose any steps you haven't saved.");

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // OK discards the stored legs and stops the service before closing, so nothing
                    // recorded gets banked.
                    DatabaseHelper.getInstance(ActivityTrack.this).deleteLegs();
                    ActivityTrack.this.stopTracking();

                    finish();
                }
            });

            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer is cancelled in onPause, so each resume creates a new one. If the map isn't
        // ready yet, the timer starts only once a non-null map arrives while still resumed.
        if(this.googleMap != null) {
            this.timer = new Timer();
            this.timer.schedule(new RedrawMapTask(), 0, 3000);
        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {

                    if(map != null) {
                        ActivityTrack.this.googleMap = map;

                        // Only the first answer while resumed starts a timer, so onPause can
                        // always cancel the one that runs.
                        if(ActivityTrack.this.timer == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            ActivityTrack.this.timer = new Timer();
                            ActivityTrack.this.timer.schedule(new RedrawMapTask(), 0, 3000);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(this.timer != null) {
            this.timer.cancel();
        }
    }

    @Override
    protected void applyFonts() {
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textTitle));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonPauseResume));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonFinish));
    }

    private void prepareButtons() {
        Button buttonSave = (Button) findViewById(R.id.buttonFinish);
        buttonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stopping first means no new legs arrive while the distance is banked; if banking
                // fails, the screen stays open with the button on Resume.
                if(startedTracking) {
                    ActivityTrack.this.stopTracking();

                    ActivityTrack.this.startedTracking = false;
                    ((Button) findViewById(R.id.buttonPauseResume)).setText("Resume" );
                }

                // Under one metre there is nothing to bank, so the legs are cleared and the screen
                // closes. Otherwise the amount sent is metres times Codes.METRES_TO_FOOTSTEPS as a
                // float string, labelled as plain steps.
                if(metres >= 1) {
                    // Tracked metres are banked as steps
                    DistanceCalls.bankDistance(ActivityTrack.this, ActivityTrack.this, String.valueOf((float) ActivityTrack.this.metres * (float) Codes.METRES_TO_FOOTSTEPS), Preferences.StepsType.STEPS.getStepsTypeAPILabel());
                    // The dialog stays up until bankDistanceFailed or bankingFinished hides it.
                    showProgressDialog("Banking steps...");
                } else {
                    DatabaseHelper.getInstance(ActivityTrack.this).deleteLegs();
                    finish();
                }

            }
        });

        Button buttonPauseResume = (Button) findViewById(R.id.buttonPauseResume);
        buttonPauseResume.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Resuming starts the service only when the GPS provider is enabled, and only then
                // does the button offer Pause.
                if (startedTracking == false) {
                    if (!GPSOn(ActivityTrack.this)) {
                        showNoGPSDialog(ActivityTrack.this);
                    } else {
                        startedTracking = true;
                        startTracking();

                        ((Button) findViewById(R.id.buttonPauseResume)).setText("Pause");
                    }
                } else {

                    ActivityTrack.this.stopTracking();
                    ActivityTrack.this.startedTracking = false;

                    ((Button) findViewById(R.id.buttonPauseResume)).setText("Resume" );
                }
            }
        });
    }

    /**
     * Only the GPS provider counts; network-based location being on does not make this true.
     */
    public static boolean GPSOn(Context c){
        return ((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The dialog can't be dismissed by tapping outside or pressing back. Yes opens the system
     * location settings, and the user presses Resume again to have GPS re-checked.
     */
    public static void showNoGPSDialog(final Context c) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);

        dialogBuilder.setTitle("No GPS")
                .setMessage("Your GPS is switched off. Turn it on now?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });


        AlertDialog showGPSAlert = dialogBuilder.create();
        showGPSAlert.show();
    }

    /**
     * The commit attaches the fragment asynchronously, so the GoogleMap is obtained later through
     * getMapAsync in onResume.
     */
    private void prepareMap(double lat, double lng) {
        mapFragment = CustomMapFragment.newInstance(lat, lng);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.googleMapContainer, mapFragment);
        transaction.commit();
    }

    /**
     * From Android O, the service is started with startForegroundService, which obliges it to call
     * startForeground soon after.
     */
    private void startTracking() {
        Intent intent = new Intent(this, TrackerService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void stopTracking() {
        stopService(new Intent(this, TrackerService.class));
    }

    /**
     * Banking succeeded, so stats are fetched next; the progress dialog stays up until
     * bankingFinished.
     */
    public void bankDistanceSucceeded(Distance distance) {
        UserCalls.stats(this, this);

        toast(Helpers.apiDistanceToCurrentDisplayDistance(this, distance.distance, false) + " added");
    }

    /**
     * Legs and metres are left untouched, so pressing Finish again retries with the same distance.
     */
    public void bankDistanceFailed(boolean hasMessage, String messageToDisplay) {
        hideProgressDialog();
        if(hasMessage) {
            showMessage(messageToDisplay);
        } else {
            noConnection();
        }
    }

    /**
     * The cached totals are updated before the Journey is saved and the screen closes.
     */
    public void statsSucceeded(int totalDistance, int bankedDistance, int newNotifications) {
        Preferences.setTotalDistance(this, totalDistance);
        Preferences.setBankedDistance(this, bankedDistance);

        bankingFinished();
    }

    /**
     * The distance is already banked by this point, so a stats failure still finishes the banking
     * normally.
     */
    public void statsFailed(boolean hasMessage, String messageToDisplay) {
        bankingFinished();
    }

    /**
     * Saves a Journey only when some distance was recorded, then clears the legs and resets metres
     * before closing.
     */
    private void bankingFinished() {
        hideProgressDialog();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        if(metres > 0) {
            Journey j = new Journey();
            j.createdAt = Calendar.getInstance(Locale.getDefault());
            j.metres = metres;

            j.id = databaseHelper.saveJourney(j);
        }

        databaseHelper.deleteLegs();
        metres = 0;

        finish();
    }

    /**
     * A map fragment that keeps its starting point in its arguments bundle. The framework restores
     * that bundle when it re-creates the fragment, which is why there is a public empty
     * constructor and a newInstance factory.
     */
    public static class CustomMapFragment extends SupportMapFragment {

        double lat;
        double lng;

        public CustomMapFragment() {

        }

        public static CustomMapFragment newInstance(double lat, double lng) {
            CustomMapFragment cmf = new CustomMapFragment();

            Bundle args = new Bundle();
            args.putDouble("lat", lat);
            args.putDouble("lng", lng);
            cmf.setArguments(args);
            return cmf;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // The my-location layer needs location permission; without it, the Maps
                    // library throws a SecurityException.
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(true);

                    CustomMapFragment.this.lat = CustomMapFragment.this.getArguments().getDouble("lat");
                    CustomMapFragment.this.lng = CustomMapFragment.this.getArguments().getDouble("lng");

                    // The 0,0 sentinel from start(Activity) shows a wide default view at zoom 6;
                    // any other point is shown close up at zoom 15.
                    if(CustomMapFragment.this.lat == 0 && CustomMapFragment.this.lng == 0) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.395337, -3.434661), 6));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CustomMapFragment.this.lat, CustomMapFragment.this.lng), 15));
                    }
                }
            });
        }
    }

    /**
     * Runs on the Timer's background thread: the database read and the distance sum happen there,
     * while every map change is posted to the UI thread with runOnUiThread.
     */
    class RedrawMapTask extends TimerTask {
        @Override
        public void run() {

            ArrayList<Leg> legs = DatabaseHelper.getInstance(ActivityTrack.this).getLegs();
            // Legs are put in Leg's natural order so that consecutive ones can be joined below.
            Collections.sort(legs);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted before any polyline, so the queued clear runs first and the map shows
                    // only this pass's lines.
                    googleMap.clear();
                }
            });

            Leg prevLeg = null;
            PolylineOptions lineRed = null;

            double totalMetres = 0f;

            for(int i=0; i<legs.size(); i++) {
                Leg leg = legs.get(i);

                if(i > 0) {
                    prevLeg = legs.get(i-1);
                } else {
                    prevLeg = null;
                }

                float[] result = new float[1];
                // distanceBetween writes the leg's length in metres into result[0]; every leg
                // counts toward the total, whether it is joined to a line or not.
                Location.distanceBetween(leg.latStart, leg.lngStart, leg.latEnd, leg.lngEnd, result);

                totalMetres += result[0];

                // A leg joins the current line only when it starts exactly where the previous leg
                // ended, and then only its end point is appended. For legs A→B, B→C and D→E, the
                // first two make one line A, B, C and the third starts another.
                if(prevLeg != null && prevLeg.latEnd == leg.latStart && prevLeg.lngEnd == leg.lngStart) {


                    lineRed.add(new LatLng(leg.latEnd, leg.lngEnd));
                } else {

                    // The finished line is handed to the UI thread before a new one replaces it;
                    // the final copy keeps the reference that the Runnable needs.
                    if(lineRed != null) {
                        final PolylineOptions lineRedFinal = lineRed;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                googleMap.addPolyline(lineRedFinal);
                            }
                        });
                    }

                    // Each new line gets the red colour, the configured width and both endpoints
                    // of its first leg.
                    lineRed = new PolylineOptions();

                    lineRed.color(getResources().getColor(R.color.red));
                    lineRed.width(getResources().getDimension(R.dimen.googleMapLineWidth));

                    lineRed.add(new LatLng(leg.latStart, leg.lngStart));
                    lineRed.add(new LatLng(leg.latEnd, leg.lngEnd));
                }
            }

            // The last line never meets a break inside the loop, so it is added here.
            if(lineRed != null) {
                final PolylineOptions lineRedFinal = lineRed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.addPolyline(lineRedFinal);
                    }
                });
            }

            // Written on the timer thread and read later on the UI thread by the buttons and the
            // back handling; for example, 1234.6 metres becomes 1235.
            metres = (int) Math.round(totalMetres);
        }
    }
}
