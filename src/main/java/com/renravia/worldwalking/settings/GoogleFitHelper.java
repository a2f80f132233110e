/*
 * Reads step counts from Google Fit. googleFitAuthorised checks the last signed-in account against
 * the read access defined by getFitnessOptions. getGoogleFitSteps sums the steps over a date range
 * and passes the total to a listener asynchronously. The read uses the last signed-in account, so
 * callers should check authorisation first.
 */
package com.renravia.worldwalking.settings;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GoogleFitHelper {

    public interface GoogleFitHelperListener {
        void newStepsFound(int steps);
    }

    /**
     * Read-only access to raw step deltas and their aggregate, which is what the daily aggregate
     * request below needs.
     */
    public static FitnessOptions getFitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();
    }

    public static boolean googleFitAuthorised(Context context) {
        // Without a signed-in account there are no permissions to check, so this returns false
        // instead of querying.
        if (GoogleSignIn.getLastSignedInAccount(context) == null) return false;

        return GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(context),
                getFitnessOptions());
    }

    public static void getGoogleFitSteps(Context context,
                                         Date startDate,
                                         Date endDate,
                                         GoogleFitHelperListener googleFitHelperListener) {

        // Step deltas are aggregated into one bucket per day across the range, with both dates
        // given as epoch milliseconds.
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                        .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                        .build();

        Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .readData(readRequest)
                .addOnSuccessListener(
                        response -> {
                            int totalSteps = 0;

                            // Every data point's fields named "steps" are added up, so a range of
                            // three days with 4000, 6000 and 2500 steps yields 12500.
                            for (Bucket bucket : response.getBuckets()) {
                                for (DataSet dataSet : bucket.getDataSets()) {
                                    for (DataPoint dp : dataSet.getDataPoints()) {
                                        for(Field field : dp.getDataType().getFields()) {
                                            if (field.getName().equals("steps")) {
                                                totalSteps += dp.getValue(field).asInt();
                                            }
                                        }
                                    }
                                }
                            }

                            // Reached only on the success path, on the main thread, where Task
                            // success listeners run by default.
                            googleFitHelperListener.newStepsFound(totalSteps);
                        }
                );
    }
}
