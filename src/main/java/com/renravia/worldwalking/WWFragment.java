/*
 * Gives the app's fragments the same base as WWActivity: the permissions helper is made in
 * onCreate, and fonts are applied in onActivityCreated, once the view exists. It adds a one-button
 * error dialog, toasts, a blocking progress dialog, a back-press hook the host activity calls, and
 * preset custom animations for fragment transactions.
 */
package com.renravia.worldwalking;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.PermissionsHelper;

public abstract class WWFragment extends Fragment {

    protected PermissionsHelper permissionsHelper;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the host activity; onRequestPermissionsResult forwards each result to it.
        permissionsHelper = new PermissionsHelper(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because dosisSemiBold and dosisBold look up views through getView, which is
        // set by now.
        applyFonts();
    }

    protected abstract void applyFonts();

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void dosisSemiBold(int id) {
        Fonts.dosisSemiBold(getActivity(), ((TextView) getView().findViewById(id)));
    }

    protected void dosisBold(int id) {
        Fonts.dosisBold(getActivity(), ((TextView) getView().findViewById(id)));
    }

    /**
     * Errors appear in an "Oops" dialog with one button, while toast gives a passing note; both
     * show nothing for an empty message.
     */
    protected void showMessage(String message) {
        if (message.length() > 0) {
            Helpers.showOneButtonDialog(getActivity(), "Oops", message);
        }
    }

    protected void toast(String message) {
        if (message.length() > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    protected void noConnection() {
        Toast.makeText(getActivity(), "You aren't connected to the internet.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Spinner without text; like the message form it closes any open one first and consumes every
     * key, back included, so only hideProgressDialog closes it.
     */
    protected void showProgressDialog() {
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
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

    protected void showProgressDialog(String message) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity());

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

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returning true tells MainActivity the fragment has handled back; the default false lets the
     * activity act.
     */
    public boolean backPressed() {
        return false;
    }

    /**
     * Arguments run enter, exit, popEnter, popExit, so popping the transaction back uses the last
     * two.
     */
    protected FragmentTransaction animateBackward(FragmentTransaction fragmentTransaction) {
        return fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out, R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
    }

    /**
     * Uses the same four resources as animateBackward with each enter/exit pair swapped, so
     * forward and backward changes run as opposites.
     */
    protected FragmentTransaction animateForward(FragmentTransaction fragmentTransaction) {
        return fragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out, R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }
}
