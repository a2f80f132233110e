/*
 * Shows a group's chat messages a page at a time and lets the user post a new one. The group id
 * arrives as an intent extra from start(), and onCreate requests the first page through
 * GroupCalls.messages. The first successful page builds the adapter and makes this activity the
 * list's bottom-reached listener; later pages are appended to that adapter. The before cursor,
 * loadingPage and morePages together decide whether reaching the bottom asks for another page. A
 * sent message is held in submittedMessage until messageSucceeded adds it to the adapter.
 */
package com.renravia.worldwalking.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWActivity;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.Message;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GroupsChatActivity extends WWActivity implements BottomListViewListener {

    /**
     * Page size for each request; a page that comes back with exactly this many messages is taken
     * to mean more may follow.
     */
    private static final int MESSAGE_TAKE = 20;

    /**
     * Cursor sent with each page request: -1 for the first page, then the id of the last message
     * of the latest non-empty page.
     */
    int before = -1;
    private int groupId;
    private boolean loadingPage = false;
    private boolean morePages = true;
    private MessageAdapter messageAdapter;
    private Message submittedMessage;

    public static void start(Activity context, Group group) {
        Intent intent = new Intent(context, GroupsChatActivity.class);
        intent.putExtra("groupId", group.id);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_groups_chat);

        // Depends on the extra put by start(); an intent with no extras makes getExtras() return
        // null here.
        groupId = getIntent().getExtras().getInt("groupId");

        prepareButtons();

        // This dialog is hidden again in messagesSucceeded or messagesFailed.
        showProgressDialog("Loading...");
        getPage();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    @Override
    protected void applyFonts() {
        dosisSemiBold(R.id.textViewHeader);
        dosisSemiBold(R.id.editTextMessage);
        dosisSemiBold(R.id.buttonSend);
    }

    private void prepareButtons() {
        ((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonSend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editTextMessage = (EditText) findViewById(R.id.editTextMessage);
                String message = editTextMessage.getText().toString();
                // Empty input sends nothing, but text made only of spaces is still sent.
                if(message.length() > 0) {
                    // Built on the device so it can be added to the list once the send succeeds,
                    // stamped with the device's current time and the user held by Main.
                    submittedMessage = new Message();
                    submittedMessage.message = message;
                    submittedMessage.createdAt = Calendar.getInstance(Locale.getDefault());
                    submittedMessage.user = Main.getUser(GroupsChatActivity.this);


                    // Closes the soft keyboard before the progress dialog covers the screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);

                    showProgressDialog("Sending message...");
                    GroupCalls.message(GroupsChatActivity.this, GroupsChatActivity.this, groupId, message);
                }
            }
        });

    }

    private void getPage() {
        // Set before the request so onScrollReachedBottom cannot start a second request for the
        // same page while this one is pending.
        loadingPage = true;
        GroupCalls.messages(GroupsChatActivity.this, GroupsChatActivity.this, groupId, MESSAGE_TAKE, before);
    }

    public void messagesSucceeded(ArrayList<Message> messages) {
        hideProgressDialog();

        if(messages.size() > 0) {
            // An empty page leaves before unchanged. Example: a page whose last message has id 512
            // makes the next request send 512 as before.
            before = messages.get(messages.size() - 1).id;
        }

        loadingPage = false;
        // Example: 20 messages set morePages true, while 7, or an empty page, set it false, so
        // reaching the bottom stops requesting pages.
        morePages = (messages.size() == MESSAGE_TAKE);

        // Paging can only start after this first branch, because it is what attaches this activity
        // as the bottom listener.
        if(messageAdapter == null) {
            BottomCallbackListView listView = (BottomCallbackListView)findViewById(R.id.listView);
            messageAdapter = new MessageAdapter(GroupsChatActivity.this, messages, morePages);
            listView.setAdapter(messageAdapter);

            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setBottomListViewListener(this);
        } else {
            messageAdapter.addPage(messages, morePages);
        }
    }

    public void messagesFailed(boolean hasServerMessage, String serverMessage) {
        hideProgressDialog();

        // Cleared so a later bottom scroll can retry; before was not changed, so the same page is
        // requested again.
        loadingPage = false;

        if(hasServerMessage) {
            showMessage(serverMessage);
        } else {
            noConnection();
        }
    }

    public void messageSucceeded() {
        hideProgressDialog();

        // Without a first page there is no list yet to add the message to.
        if(messageAdapter != null) messageAdapter.addMessage(submittedMessage);

        BottomCallbackListView listView = (BottomCallbackListView)findViewById(R.id.listView);
        // Scrolls to position 0 even when there was no adapter to add the message to.
        listView.smoothScrollToPosition(0);
    }

    public void messageFailed(boolean hasServerMessage, String serverMessage) {
        hideProgressDialog();

        if(hasServerMessage) {
            showMessage(serverMessage);
        } else {
            noConnection();
        }
    }

    @Override
    public void onScrollReachedBottom() {
        // Ignores bottom events while a page request is pending or after a short page.
        if(!loadingPage && morePages) {
            getPage();
        }
    }
}
