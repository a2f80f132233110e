/*
 * Gives the app's activities a shared base: both onCreate forms create the permissions helper,
 * hide the title and set the layout, then call the subclass's applyFonts. Only the first form
 * locks portrait. It also supplies toasts and a blocking progress dialog, which onDestroy
 * dismisses.
 */
package com.renravia.worldwalking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.PermissionsHelper;

public abstract class WWActivity extends Activity {

    protected PermissionsHelper permissionsHelper;
    ProgressDialog progressDialog;

    /**
     * Subclasses call this instead of the one-argument onCreate; requestWindowFeature must run
     * before setContentView, and applyFonts after it so the views it styles exist.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        permissionsHelper = new PermissionsHelper(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(layout);

        applyFonts();
    }

    /**
     * Same setup without the portrait lock.
     */
    protected void onCreateNotPortrait(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        permissionsHelper = new PermissionsHelper(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);

        applyFonts();
    }

    protected abstract void applyFonts();

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results to the helper, which both onCreate forms create.
        permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * id must name a TextView in the current layout, or the cast fails.
     */
    protected void dosisSemiBold(int id) {
        Fonts.dosisSemiBold(this, ((TextView) findViewById(id)));
    }

    protected void dosisBold(int id) {
        Fonts.dosisBold(this, ((TextView) findViewById(id)));
    }

    /**
     * An empty message shows nothing.
     */
    public void showMessage(String message) {
        if (message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void noConnection() {
        Toast.makeText(this, "You aren't connected to the internet.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Any open dialog is dismissed first, so only one shows; a null message leaves it blank. The
     * key listener consumes every key, back included, so only hideProgressDialog closes it.
     */
    public void showProgressDialog(String message) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);

        if (message != null) {
            progressDialog.setMessage(message);
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window.
        hideProgressDialog();
        super.onDestroy();
    }
}
