/*
 * Base activity whose two-argument onCreate hides the title bar, locks the screen to portrait,
 * inflates the given layout and then calls the subclass's applyFonts, which can use the
 * dosisSemiBold and dosisBold helpers on the views it has just inflated. It also offers message,
 * toast and no-connection helpers. A single progress dialog is kept in a field: each show call
 * dismisses the previous one before creating a new one, and hideProgressDialog dismisses it.
 */
package com.renravia.worldwalking;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

public abstract class WWFragmentActivity extends FragmentActivity {

    /**
     * Holds the most recently shown progress dialog, or null if none has been shown yet.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState, int layoutResID) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(layoutResID);

        // Runs after setContentView so that findViewById in the font helpers can find the inflated
        // views.
        applyFonts();
    }

    protected abstract void applyFonts();

    // Fonts

    protected void dosisSemiBold(int id) {
        // The cast assumes the id names a TextView or a subclass of it, and any other view type
        // throws ClassCastException.
        TextView view = (TextView)findViewById(id);
        Fonts.dosisSemiBold(this, view);
    }

    protected void dosisBold(int id) {
        TextView view = (TextView)findViewById(id);
        Fonts.dosisBold(this, view);
    }

    // Dialogs

    public void showMessage(String message) {
        // An empty message shows nothing. A null message throws NullPointerException on length().
        if (message.length() > 0) {
            Helpers.showOneButtonDialog(this, "Oops", message);
        }
    }

    protected void toast(String message) {
        if (message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void noConnection() {
        Toast toast = Toast.makeText(this, "You aren't connected to the internet.", Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showProgressDialog() {
        // Dismisses any earlier dialog first, so only one spinner is on screen and the field
        // always points at the one showing.
        hideProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Consuming every key, including Back, together with setCancelable(false), means only
        // hideProgressDialog can close the dialog.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progressDialog.show();
    }

    public void showProgressDialog(String message) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);
        // A null message leaves the spinner without text, the same as the no-argument version.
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
       // Does nothing when no dialog has been shown. The field is not cleared, so a later call
       // dismisses the same dialog again.
       if (progressDialog != null) {
           progressDialog.dismiss();
       }
    }
}
