/*
 * Asks for runtime permissions for an activity or one of its fragments and reports the outcome to
 * a listener. A permission already granted answers at once with alreadyGranted true. Otherwise the
 * listener is stored under a new request code in a static table. The host must pass the system's
 * result to onRequestPermissionsResult, which removes the entry and answers. Because the table is
 * static, any helper instance can answer a request another instance made.
 */
package com.renravia.worldwalking.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * Runtime permissions: a granted permission answers at once, any other is asked for and answered
 * when its result comes back. Requests wait in one table, so the result is answered whichever
 * helper it reaches, the fragment's or its host activity's.
 */
public class PermissionsHelper {

    public interface PermissionsHandlerListener {
        void permissionAccepted(boolean alreadyGranted);

        void permissionDenied();
    }

    /**
     * An entry leaves this table only when a result with its code is handled.
     */
    private static final HashMap<Integer, PermissionsHandlerListener> waiting = new HashMap<>();
    private static int nextRequestCode = 100;

    private final Activity activity;

    public PermissionsHelper(Activity activity) {
        this.activity = activity;
    }

    public void handlePermissionActivity(String permission, PermissionsHandlerListener listener) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.permissionAccepted(true);
        } else {
            activity.requestPermissions(new String[]{permission}, waitFor(listener));
        }
    }

    public void handlePermissionFragment(Fragment fragment, String permission, PermissionsHandlerListener listener) {
        // The check asks the host activity, because permissions are granted to the whole app.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.permissionAccepted(true);
        } else {
            fragment.requestPermissions(new String[]{permission}, waitFor(listener));
        }
    }

    private static int waitFor(PermissionsHandlerListener listener) {
        // Masked to the low eight bits, so codes run from 100 to 255 and then start again at 0:
        // 256 gives 0.
        int requestCode = nextRequestCode++ & 0xff;
        waiting.put(requestCode, listener);
        return requestCode;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsHandlerListener listener = waiting.remove(requestCode);
        // A code not in the table, such as one from another component's request, is ignored.
        if (listener == null) return;
        // An empty result counts as denied. Only the first entry is read, since each request asks
        // for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.permissionAccepted(false);
        } else {
            listener.permissionDenied();
        }
    }

    /**
     * permissionGroup is a Manifest.permission_group name, e.g. "android.permission-group.STORAGE".
     */
    public void showPermissionDeniedDialog(String permissionGroup) {
        // Keeps the text after the last dot, lower-cased: "android.permission-group.STORAGE" gives
        // "storage".
        String name = permissionGroup.substring(permissionGroup.lastIndexOf('.') + 1).toLowerCase();
        new AlertDialog.Builder(activity)
                .setTitle("Permission Denied")
                .setMessage("World Walking needs the " + name + " permission for this. You can allow it in your phone's settings.")
                .setPositiveButton("OK", null)
                .show();
    }
}
