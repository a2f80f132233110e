// Stand-in for Google sign-in (a sign-in service, not rebuilt): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

public class GoogleSignInOptions {

    public static final class Builder {
        public Builder addExtension(FitnessOptions options) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
