// Stand-in for Google sign-in (a sign-in service, not rebuilt): the account on this device and the access granted.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public class GoogleSignInAccount {

    private final Set<String> granted;

    GoogleSignInAccount(Set<String> granted) {
        this.granted = granted;
    }

    Set<String> getGranted() {
        return granted;
    }
}
