/*
 * Lets the user send a text message to a group. onActivityCreated reads groupId and wires the Send
 * button. A non-empty message hides the keyboard, opens a progress dialog and goes to
 * GroupCalls.message. messageSucceeded or messageFailed then close the dialog and report the
 * result.
 */
package com.renravia.worldwalking.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

public class FragmentGroupsMessage extends WWFragment {
    /**
     * Holds -1 until onActivityCreated copies the argument; the Send handler reads it at click
     * time.
     */
    private int groupId = -1;

    public static FragmentGroupsMessage newInstance(int groupId) {
        FragmentGroupsMessage fragment = new FragmentGroupsMessage();

        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groupId = getArguments().getInt("groupId");

        prepareButtons();
    }

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextMessage));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonSend));

    }

    private void prepareButtons() {
        getView().findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edittext = (EditText) getView().findViewById(R.id.editTextMessage);
                String message = edittext.getText().toString();

                // Only zero-length text is rejected here, so a message made only of spaces counts
                // as non-empty and is sent.
                if (message.length() == 0) {
                    Helpers.showOneButtonDialog(getActivity(), "Empty Message", "Please enter a message before sending.");
                } else {
                    // The keyboard is closed through the field's window token before the progress
                    // dialog opens.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                    showProgressDialog("Sending message...");
                    // The outer fragment is passed explicitly, because inside the listener "this"
                    // refers to the anonymous OnClickListener.
                    GroupCalls.message(FragmentGroupsMessage.this, getActivity(), groupId, message);
                }
            }
        });
    }

    /**
     * The typed text is cleared only when the user taps OK on the confirmation. If the dialog is
     * dismissed any other way, the text stays in place.
     */
    public void messageSucceeded() {
        hideProgressDialog();

        new AlertDialog.Builder(getActivity())
                .setTitle("Message Sent")
                .setMessage("Your message has been sent to the group administrator.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((EditText) getView().findViewById(R.id.editTextMessage)).setText("");
                    }
                })
                .create()
                .show();
    }

    /**
     * The typed message is kept on failure so the user can send it again. A server message is
     * shown as given; otherwise no connection is reported.
     */
    public void messageFailed(boolean hasServerMessage, String message) {
        hideProgressDialog();
        if (hasServerMessage)
            showMessage(message);
        else
            noConnection();
    }
}
