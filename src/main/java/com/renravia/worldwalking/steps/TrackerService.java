package com.renravia.worldwalking.steps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Leg;

import java.util.ArrayList;

/**
 * A started foreground service. It filters GPS fixes and saves walked legs, holding back legs
 * recorded just after a fast stretch until walking is confirmed.
 */
public class TrackerService extends Service{

	private FusedLocationProviderClient fusedLocationProviderClient;
	private LocationCallback locationCallback;
	private Location previousLocation = null;

	public static final double speedLimit = 10.0d; // mph
	public static final double timeSinceBreakingSpeedLimit = 20.0d; // seconds
	public static final double distanceTravelledSinceBreakingSpeedLimit = 50.0d; // metres
	private boolean speedLimitRecentlyPassed = false;

	/**
	 * Counts only locations accepted by locationMoreAccurate.
	 */
	public int locationsReceived = 0;
	private Location previousLoggedLocation = null;

	// we store locations that haven't been logged because they were while
	// speeding, as we need to check they were the person walking for a while
	// before we know we should log them
	private final ArrayList<Location> previousLocationsProcessedButUnlogged = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);

		// Calls startForeground before location updates are requested. previousLocation is null on
		// the first start, so the notification's lat and lng extras are 0.
		createNotification();

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(1000);
		locationRequest.setMaxWaitTime(5000);
		// A second start replaces the callback of the first, so each fix is handled once.
		if(fusedLocationProviderClient != null) {
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		}
		locationCallback = new LocationCallback(){
			@Override
			public void onLocationResult(LocationResult locationResult){
				if (locationResult == null) {
					return;
				}
				for (Location location : locationResult.getLocations()) {
					handleNewLocation(location);
				}
			}
		};
		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		// Callbacks run on the main thread, so the tracking fields are never touched concurrently.
		fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(fusedLocationProviderClient != null) {
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		}
		super.onDestroy();
	}

	private void handleNewLocation(Location location){
		// Rejected fixes do not advance locationsReceived.
		if(!locationMoreAccurate(location)) return;

		// process distance walked every 8 locations
		if(previousLoggedLocation != null && locationsReceived % 8 == 0){
			processLeg(previousLoggedLocation, location);
		}
		if(locationsReceived % 8 == 0){
			previousLoggedLocation = location;
		}

		previousLocation = location;
		locationsReceived ++;
	}

	private void processLeg(Location startLocation, Location endLocation){
		// metres since last logged location
		double metresSinceLastLog = getDistanceMetres(startLocation, endLocation);
		// this mph may still not be 100% accurate, but it can tell us if they were basically static
		double mph = (metresSinceLastLog / ((endLocation.getTime() - startLocation.getTime()) / 1000.0F)) * 2.23693629;

		if(mph > TrackerService.speedLimit){
			// if too fast, log that limit has recently been passed and flush anything we've processed
			// but not logged, ready to start again
			speedLimitRecentlyPassed = true;
			// Any fast leg restarts the confirmation window from empty.
			previousLocationsProcessedButUnlogged.clear();
		}else if(speedLimitRecentlyPassed){
			// add the current start location if this is a fresh log
			if(previousLocationsProcessedButUnlogged.size() == 0){
				previousLocationsProcessedButUnlogged.add(startLocation);
			}
			previousLocationsProcessedButUnlogged.add(endLocation);
			// Once confirmed, n buffered points are saved as n-1 legs. The buffer is cleared only
			// by the next fast leg, which always comes before the buffer is used again.
			if(previousLocationsProcessedButUnloggedNowValid()){
				speedLimitRecentlyPassed = false;
				for(int i = 1; i < previousLocationsProcessedButUnlogged.size(); i ++){
					saveLeg(
						previousLocationsProcessedButUnlogged.get(i-1),
						previousLocationsProcessedButUnlogged.get(i)
					);
				}
			}
		}else{
			saveLeg(startLocation, endLocation);
		}
	}

	private void saveLeg(Location startLocation, Location endLocation){
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
		Leg leg = new Leg();
		leg.lngStart = startLocation.getLongitude();
		leg.latStart = startLocation.getLatitude();
		leg.lngEnd = endLocation.getLongitude();
		leg.latEnd = endLocation.getLatitude();
		databaseHelper.saveLeg(leg);
	}

	private double getDistanceMetres(Location startLocation, Location endLocation){
		return SphericalUtil.computeDistanceBetween(
			new LatLng(startLocation.getLatitude(), startLocation.getLongitude()),
			new LatLng(endLocation.getLatitude(), endLocation.getLongitude())
		);
	}

	// if the speed limit has been passed, we make sure that we've travelled a certain amount
	// of distance for a certain amount of time before resuming drawing routes, so we don't just
	// draw in weird erratic routes
	private boolean previousLocationsProcessedButUnloggedNowValid(){
		if(previousLocationsProcessedButUnlogged.size() < 2) return false;

		// if valid length of time
		if((previousLocationsProcessedButUnlogged.get(previousLocationsProcessedButUnlogged.size() - 1).getTime() - previousLocationsProcessedButUnlogged.get(0).getTime()) / 1000 < timeSinceBreakingSpeedLimit) return false;

		// if valid amount of metres
		double metres = 0.0d;
		for(int i = 1; i < previousLocationsProcessedButUnlogged.size(); i ++){
			metres += getDistanceMetres(previousLocationsProcessedButUnlogged.get(i-1), previousLocationsProcessedButUnlogged.get(i));
		}
		return metres >= distanceTravelledSinceBreakingSpeedLimit;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	protected boolean locationMoreAccurate(Location location){

		// The first fix is accepted whatever its accuracy.
		if(previousLocation == null) return true;

		float accuracy = location.getAccuracy();
		// An accuracy of 0 means none is known. Fixes with no known accuracy, or worse than 30 m,
		// are rejected.
		if(accuracy == 0F || accuracy > 30F) return false;

		long timeDelta = location.getTime() - previousLocation.getTime();
		boolean twoMinutesLater = timeDelta > 2 * 60 * 1000;
		boolean twoMinutesEarlier = timeDelta < - 2 * 60 * 1000;
		boolean newer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location.
		// because the user has likely moved.
		if(twoMinutesLater){
			return true;
		}
		// If the new location is more than two minutes older, it must be worse
		else if(twoMinutesEarlier){
			return false;
		}

		// The cast truncates toward zero. For example, 10.9 m against 10.2 m gives 0, so the new
		// fix counts as neither more nor less accurate.
		int accuracyDelta = (int) (location.getAccuracy() - previousLocation.getAccuracy());
		boolean lessAccurate = accuracyDelta > 0;
		boolean moreAccurate = accuracyDelta < 0;
		boolean significantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
			previousLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if(moreAccurate){
			return true;
		}else if(newer && !lessAccurate){
			return true;
		}else if(newer && !significantlyLessAccurate && isFromSameProvider){
			return true;
		}
		return false;
	}

	private boolean isSameProvider(String provider1, String provider2){
		if(provider1 == null){
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////// notifications ////


	private void createNotification(){
		String channel_id = "ww_01";

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onwards, and there they are required.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			notificationManager.createNotificationChannel(new NotificationChannel(channel_id, "Activity Tracker", NotificationManager.IMPORTANCE_DEFAULT));
		}

		Intent notificationIntent = new Intent(this, ActivityTrack.class);
		notificationIntent.putExtra("lat", previousLocation != null ? previousLocation.getLatitude() : 0);
		notificationIntent.putExtra("lng", previousLocation != null ? previousLocation.getLongitude() : 0);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that uses request
		// code 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id);
		notificationBuilder.setAutoCancel(false).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Activity Tracker").setContentText("Currently tracking your steps with GPS.")
			.setContentIntent(pendingIntent);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			notificationBuilder.setChannelId(channel_id);
		}

		// startForeground needs a non-zero notification id.
		startForeground(1, notificationBuilder.build());

	}
}
