// Stand-in for Google Fit (needs the Play services host): an aggregate read over a time range, in buckets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    private final long startTime, endTime, bucketMillis;

    private DataReadRequest(long startTime, long endTime, long bucketMillis) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.bucketMillis = bucketMillis;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getBucketMillis() {
        return bucketMillis;
    }

    public static class Builder {
        private long startTime, endTime, bucketMillis = TimeUnit.DAYS.toMillis(1);

        /**
         * Ignores both data types, which the real builder records for the read.
         */
        public Builder aggregate(DataType input, DataType output) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startTime = unit.toMillis(start);
            endTime = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(startTime, endTime, bucketMillis);
        }
    }
}
