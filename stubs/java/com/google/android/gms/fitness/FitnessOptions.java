// Stand-in for Google Fit (needs the Play services host): the data types and access an app asks for.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public class FitnessOptions {

    public static final int ACCESS_READ = 0;

    private final Set<String> dataTypeNames;

    private FitnessOptions(Set<String> dataTypeNames) {
        this.dataTypeNames = dataTypeNames;
    }

    public Set<String> getDataTypeNames() {
        return dataTypeNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Set<String> names = new HashSet<>();

        public Builder addDataType(DataType type, int access) {
            names.add(type.getName() + "#" + access);
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(names);
        }
    }
}
