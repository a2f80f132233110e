/*
 * Shows one group's chat as a paged list of messages and sends new ones. The two factory methods
 * supply the group id, the title and whether the header is hidden. Pages are requested through
 * GroupCalls.groupMessages, 20 at a time, using the before cursor, and results come back to
 * groupMessagesSucceeded or groupMessagesFailed. loadingPage and morePages decide whether reaching
 * the bottom of the list asks for another page. A pull to refresh clears the adapter and resets
 * the cursor, and a sent text waits in submittedMessage until messageSucceeded adds it to the
 * list.
 */
package com.renravia.worldwalking.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Message;
import com.renravia.worldwalking.groups.MessageAdapter;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ChatGroupFragment extends WWFragment implements BottomListViewListener {
	
	private int groupId;
	/**
	 * Paging cursor: -1 asks for the first page, and after each non-empty page it holds the id of
	 * that page's last message, so a page ending with id 57 makes the next request pass 57.
	 */
	int before = -1;
	
	private MessageAdapter messageAdapter;
	/**
	 * True while a page request is out, so onScrollReachedBottom sends no second one; both the
	 * success and failure callbacks set it back to false.
	 */
	private boolean loadingPage = false;
	/**
	 * Becomes false once a page comes back empty, which stops further page requests until a
	 * refresh loads a non-empty page.
	 */
	private boolean morePages = true;
	/**
	 * The locally built copy of the last sent text, kept so messageSucceeded can add it to the
	 * list without reloading.
	 */
	private Message submittedMessage;
	
	/**
	 * Takes the same arguments as newInstance, but noHeader true makes onActivityCreated hide the
	 * header container.
	 */
	public static ChatGroupFragment newInstanceNoHeader(int groupId, String groupTitle) {
		ChatGroupFragment fragment = new ChatGroupFragment();
		Bundle args = new Bundle();
		args.putInt("groupId", groupId);
		args.putString("groupTitle", groupTitle);
		args.putBoolean("noHeader", true);
		fragment.setArguments(args);
		return fragment;
	}
	public static ChatGroupFragment newInstance(int groupId, String groupTitle) {
		ChatGroupFragment fragment = new ChatGroupFragment();
		Bundle args = new Bundle();
		args.putInt("groupId", groupId);
		args.putString("groupTitle", groupTitle);
		args.putBoolean("noHeader", false);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_chat_group, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments are read here, so the fragment must be made through one of the factory
		// methods; otherwise getArguments returns null.
		groupId = getArguments().getInt("groupId");
		((TextView) getView().findViewById(R.id.textTitle)).setText(getArguments().getString("groupTitle"));
		
		boolean noHeader = getArguments().getBoolean("noHeader");
		getView().findViewById(R.id.headerContainer).setVisibility(noHeader ? View.GONE : View.VISIBLE);
		
		loadingPage = true;
		GroupCalls.groupMessages(this, getActivity(), groupId, 20, before);
		// The first load uses the centre progress bar rather than the swipe spinner.
		toggleLoading(true, false);
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// Clearing the list and resetting before to -1 makes the reload start again from
				// the first page instead of appending to the old rows.
				if (messageAdapter != null) messageAdapter.clear();
				loadingPage = true;
				before = -1;
				GroupCalls.groupMessages(ChatGroupFragment.this, getActivity(), groupId, 20, before);
				toggleLoading(true, true);
			}
		});
		
		getView().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((MainActivity) getActivity()).closeChatGroupFragment();
			}
		});
		
		getView().findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				EditText editTextMessage = (EditText) getView().findViewById(R.id.editTextMessage);
				String message = editTextMessage.getText().toString();
				// An empty field sends nothing; any other text, including only spaces, is sent as
				// typed.
				if (message.length() > 0) {
					submittedMessage = new Message();
					submittedMessage.message = message;
					// createdAt and user are filled in locally because this copy, not data from
					// the server, is what messageSucceeded adds to the list.
					submittedMessage.createdAt = Calendar.getInstance(Locale.getDefault());
					submittedMessage.user = Main.getUser(getActivity());
					
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
					showProgressDialog("Sending message...");
					GroupCalls.message(ChatGroupFragment.this, getActivity(), groupId, message);
				}
			}
		});
		
	}
	
	@Override
	protected void applyFonts() {
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textNoResults));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.editTextMessage));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonSend));
	}
	
	/**
	 * The centre progress bar appears only for non-refresh loads; a refresh keeps the swipe layout,
	 * and so its spinner, on screen. The no-results text is always hidden here, and callers show it
	 * again when needed.
	 */
	private void toggleLoading(boolean loading, boolean isRefreshLoading) {
		getView().findViewById(R.id.progressBar).setVisibility(loading && !isRefreshLoading ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.swipeRefreshLayout).setVisibility(loading && !isRefreshLoading ? View.INVISIBLE : View.VISIBLE);
		// In both loading modes the list stays hidden; only the progress bar and the swipe layout
		// change with isRefreshLoading.
		getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.textNoResults).setVisibility(View.INVISIBLE);
		if (!loading) {
			((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
		}
	}
	
	public void groupMessagesSucceeded(ArrayList<Message> messages) {
		// Results can arrive after the view is destroyed; returning here keeps the findViewById
		// calls below from running on a null view.
		if (getView() == null) return;
		
		toggleLoading(false, false);
		loadingPage = false;
		
		// An empty page leaves before unchanged and sets morePages to false.
		if (messages.size() > 0) before = messages.get(messages.size()-1).id;
		morePages = messages.size() > 0;

		// The first page creates the adapter and registers this fragment for bottom-of-list
		// callbacks; later pages, including those after a refresh, which only clears the adapter,
		// are appended to it.
		if (messageAdapter == null) {
			BottomCallbackListView listView = (BottomCallbackListView) getView().findViewById(R.id.listView);
			listView.setAdapter(messageAdapter = new MessageAdapter(getActivity(), messages, morePages));
			listView.setBottomListViewListener(this);
		} else {
			messageAdapter.addPage(messages, morePages);
		}
		
		TextView noResults = (TextView) getView().findViewById(R.id.textNoResults);
		// "No messages." appears only when an empty page leaves the adapter with no rows at all;
		// an empty later page keeps the loaded messages visible.
		if (!morePages && messageAdapter.getCount() == 0) {
			noResults.setText("No messages.");
			noResults.setVisibility(View.VISIBLE);
		} else {
			noResults.setVisibility(View.INVISIBLE);
		}
			
	}
	
	/**
	 * Leaves before, morePages and the loaded rows as they are, and clears loadingPage so that
	 * either a pull to refresh or another scroll to the bottom can retry.
	 */
	public void groupMessagesFailed(boolean hadResponse, String message) {
		if (getView() == null) return;
		
		toggleLoading(false, false);
		loadingPage = false;
		
		TextView noResults = (TextView) getView().findViewById(R.id.textNoResults);
		noResults.setText("There was an error, pull down to try again.");
		noResults.setVisibility(View.VISIBLE);
	}
	
	public void messageSucceeded() {
		if (getView() == null) return;
		hideProgressDialog();
		((EditText) getView().findViewById(R.id.editTextMessage)).setText("");
		// Before a first page has loaded there is no list to add the message to; that page or a
		// refresh brings it.
		if (messageAdapter != null) messageAdapter.addMessage(submittedMessage);
		((BottomCallbackListView) getView().findViewById(R.id.listView)).smoothScrollToPosition(0);
	}
	
	/**
	 * hadResponse chooses between showing the server's message text and the shared no-connection
	 * notice; the typed text stays in the field for another try.
	 */
	public void messageFailed(boolean hadResponse, String message) {
		if (getView() == null) return;
		hideProgressDialog();
		if (hadResponse) showMessage(message);
		else noConnection();
	}

	@Override
	public void onScrollReachedBottom() {
		// Both guards must pass: no request is already pending, and the last page was not empty.
		if (!loadingPage && morePages) {
			loadingPage = true;
			GroupCalls.groupMessages(this, getActivity(), groupId, 20, before);
		}
	}

}
