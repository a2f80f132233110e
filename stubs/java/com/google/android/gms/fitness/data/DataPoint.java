// Stand-in for Google Fit (needs the Play services host): a step count.
package com.google.android.gms.fitness.data;

public final class DataPoint {

    private final DataType dataType;
    private final int steps;

    public DataPoint(DataType dataType, int steps) {
        this.dataType = dataType;
        this.steps = steps;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getValue(Field field) {
        return new Value(steps);
    }
}
