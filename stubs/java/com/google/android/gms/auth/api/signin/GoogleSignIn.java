// Stand-in for Google sign-in (a sign-in service, not rebuilt): the device keeps which access was granted;
// requestPermissions grants it and answers the fragment with RESULT_OK, as the sign-in screen
// would once the user agrees.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.HashSet;

public final class GoogleSignIn {

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (!store(context).contains("granted")) return null;
        return new GoogleSignInAccount(store(context).getStringSet("granted", new HashSet<>()));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.getGranted().containsAll(options.getDataTypeNames());
    }

    public static void requestPermissions(Fragment fragment, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        HashSet<String> granted = new HashSet<>(options.getDataTypeNames());
        if (account != null) granted.addAll(account.getGranted());
        store(fragment.requireContext()).edit().putStringSet("granted", granted).commit();
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(requestCode, Activity.RESULT_OK, null));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }
}
