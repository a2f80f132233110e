// Stand-in for Google Fit (needs the Play services host): the device's step history: timed step samples that a
// run adds with insertSteps, summed for real into the requested time range and buckets.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public class HistoryClient {

    private final Context context;

    HistoryClient(Context context) {
        this.context = context;
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("fitness_history", Context.MODE_PRIVATE);
    }

    /** Records steps taken at a time, as the phone's step counter would. */
    public Task<Void> insertSteps(long timeMillis, int steps) {
        String key = String.valueOf(timeMillis);
        // Adds to a SharedPreferences count keyed by the sample's millisecond time; the real
        // HistoryClient has no insertSteps and writes to Google Fit through insertData.
        store(context).edit().putInt(key, store(context).getInt(key, 0) + steps).commit();
        return Tasks.forResult(null);
    }

    /**
     * Sums only the local samples into an already completed task and ignores the requested data
     * types.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        int count = (int) Math.max(1, (request.getEndTime() - request.getStartTime() + request.getBucketMillis() - 1) / request.getBucketMillis());
        int[] sums = new int[count];
        for (Map.Entry<String, ?> sample : store(context).getAll().entrySet()) {
            long time = Long.parseLong(sample.getKey());
            if (time >= request.getStartTime() && time < request.getEndTime()) {
                sums[(int) ((time - request.getStartTime()) / request.getBucketMillis())] += (Integer) sample.getValue();
            }
        }
        ArrayList<Bucket> buckets = new ArrayList<>();
        for (int steps : sums) {
            ArrayList<DataPoint> points = new ArrayList<>();
            if (steps > 0) points.add(new DataPoint(DataType.AGGREGATE_STEP_COUNT_DELTA, steps));
            ArrayList<DataSet> dataSets = new ArrayList<>();
            dataSets.add(new DataSet(points));
            buckets.add(new Bucket(dataSets));
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }
}
