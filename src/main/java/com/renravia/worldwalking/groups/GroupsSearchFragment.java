/*
 * Shows a searchable, paged list of groups that the user can open. Once coarse location permission
 * is accepted, a GoogleApiClient connects, and onConnected requests groups near the last known
 * location if nothing is loaded yet; the country list is requested in parallel to build a picker.
 * The search button and bottom-of-list scrolling request pages of 12 through GroupCalls, passing
 * the fragment itself, and the public *Succeeded and *Failed methods take the results. Those
 * methods append to the groups list, which the adapter also reads, and refresh the view.
 * loadingPage keeps page requests from overlapping, and searchPending holds back a new search
 * until the page already on its way returns.
 */
package com.renravia.worldwalking.groups;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.ConfigCalls;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.PermissionsHelper;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;

/**
 * The fragment that contains a list of groups that a user may join
 */
public class GroupsSearchFragment extends WWFragment implements GroupsSearchAdapter.GroupsSearchAdapterListener,
      GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BottomListViewListener
{
   /**
    * Created lazily by displayGroups on the first result, so it is null until then; the search
    * click checks for that.
    */
   private GroupsSearchAdapter groupsSearchAdapter;
   private Location currentLocation;
   private GoogleApiClient googleApiClient;
   /**
    * Empty until a country is picked; both "" and "All" are sent as an empty country, so neither
    * filters.
    */
   private String country = "";
   /**
    * True while a page request is in flight; toggleLoading sets it, and so does
    * onScrollReachedBottom directly.
    */
   private boolean loadingPage = false;
   /**
    * Set when search is pressed while a page is on its way. That page belongs to the old search,
    * so its answer is dropped and the search is sent then.
    */
   private boolean searchPending = false;

   /**
    * The same list object is handed to the adapter, so clear and addAll here change what the list
    * shows after notifyDataSetChanged.
    */
   private ArrayList<Group> groups = new ArrayList<Group>();

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_groups_search, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // The location client is only built once permission is accepted; if it is denied,
      // googleApiClient stays null, onStart and onStop skip it, and no location search runs.
      permissionsHelper.handlePermissionFragment(this, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionsHelper.PermissionsHandlerListener()
      {
         @Override
         public void permissionAccepted(boolean alreadyGranted)
         {
            // Connect to the google api
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                  .addApi(LocationServices.API)
                  .addConnectionCallbacks(GroupsSearchFragment.this)
                  .addOnConnectionFailedListener(GroupsSearchFragment.this)
                  .build();

            // Connecting is asynchronous; onConnected runs later and issues the location search.
            googleApiClient.connect();
         }

         @Override
         public void permissionDenied()
         {
         }
      });

      // Load the countries
      ConfigCalls.countries(GroupsSearchFragment.this, getActivity());

      // Needs getView(), which exists by now because onCreateView has already returned the layout.
      prepareButtons();
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // On the first start the client may still be null or already connecting, so connect is only
      // called when it is idle; this matters after onStop has disconnected it.
      if (googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected())
      {
         googleApiClient.connect();
      }
   }

   @Override
   public void onStop()
   {
      if (googleApiClient != null)
      {
         googleApiClient.disconnect();
      }

      super.onStop();
   }

   @Override
   protected void applyFonts()
   {
      Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTotalGroups));
      Fonts.bariolLightItalic(getActivity(), (TextView)getView().findViewById(R.id.editTextSearch));
      Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textViewCountry));
   }

   private void prepareButtons()
   {
      Button buttonSearch = (Button)getView().findViewById(R.id.buttonSearch);
      buttonSearch.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            EditText editTextSearch = (EditText)getView().findViewById(R.id.editTextSearch);
            // Clearing first makes the new search start at offset 0 and drops rows from the
            // previous search.
            groups.clear();
            if (groupsSearchAdapter != null)
            {
               // A previous search may have switched paging off after a short page, so it is
               // switched back on for the new search.
               groupsSearchAdapter.setMorePages(true);
            }
            if (loadingPage)
            {
               // The in-flight page belongs to the old search, so groupsSucceeded drops it and
               // sends this search then.
               searchPending = true;
            }
            else
            {
               // Offset 0 and page size 12; the page size must match the full-page check in
               // groupsSucceeded.
               GroupCalls.groups(GroupsSearchFragment.this, getActivity(), editTextSearch.getText().toString(), 0, 12, false,
                     country.equals("All") ? "" : country);
            }

            // This also sets loadingPage, so another click before the answer arrives is deferred
            // as well.
            toggleLoading(true);

            // Since this was an explicit click let's hide the keyboard from the edit text
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
         }
      });
   }

   /**
    * Make the progress bar visible and hide results
    * @param loading
    */
   private void toggleLoading(boolean loading)
   {
      // The flag is kept in step with the spinner, so result handlers that call
      // toggleLoading(false) also reopen paging.
      loadingPage = loading;
      View progressBar = getView().findViewById(R.id.progressBar);
      progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
      View listView = getView().findViewById(R.id.listView);
      listView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
   }

   private void displayGroups()
   {
      // Initialize the groups adapter
      if (this.groupsSearchAdapter == null)
      {
         // Runs only once; the adapter starts with morePages true so a loading row follows the
         // first page, and the bottom listener enables paging.
         BottomCallbackListView listView = (BottomCallbackListView)getView().findViewById(R.id.listView);
         this.groupsSearchAdapter = new GroupsSearchAdapter(getActivity(), this.groups, this, true);
         listView.setAdapter(groupsSearchAdapter);
         listView.setBottomListViewListener(this);
      }

      TextView textTotalGroups = (TextView)getView().findViewById(R.id.textTotalGroups);
      // Counts the groups loaded so far, not a server total: 1 gives "Search 1 group" and 13 gives
      // "Search 13 groups".
      textTotalGroups.setText("Search " + this.groups.size() + (this.groups.size() == 1 ? " group" : " groups"));

      this.groupsSearchAdapter.notifyDataSetChanged();
   }

   @Override
   public void onScrollReachedBottom()
   {
      // No adapter means no results yet, and the bottom listener is only set when the adapter is
      // created, so the adapter is non-null here.
      if (!loadingPage && groupsSearchAdapter.getMorePages())
      {
         // Set directly rather than through toggleLoading so the list stays visible, with the
         // adapter's loading row at the bottom.
         loadingPage = true;
         // Load in the next page according to the search terms
         EditText editTextSearch = (EditText)getView().findViewById(R.id.editTextSearch);
         // The offset is the number already loaded: with 24 groups shown, the next request asks
         // for 12 starting at 24.
         GroupCalls.groups(GroupsSearchFragment.this, getActivity(), editTextSearch.getText().toString(), groups.size(), 12, false,
               country.equals("All") ? "" : country);
      }
   }

   // *******************************
   // **** GroupsSearchAdapter Delegate Methods
   // *******************************

   @Override
   public void groupClicked(Group group)
   {
      GroupsGroupActivity.start(getActivity(), group);
   }

   // *******************************
   // **** Group Delegate Methods
   // *******************************

   /**
    * Load in the groups to the view
    * @param groups
    */
   public void groupsSucceeded(ArrayList<Group> groups)
   {
      // The answer belongs to a search that was replaced; it is discarded and loadingPage stays
      // true while the deferred search runs.
      if (searchPending)
      {
         searchPending = false;
         // The text is read now, not at click time, so edits made while waiting are included.
         EditText editTextSearch = (EditText)getView().findViewById(R.id.editTextSearch);
         GroupCalls.groups(GroupsSearchFragment.this, getActivity(), editTextSearch.getText().toString(), 0, 12, false,
               country.equals("All") ? "" : country);
         return;
      }
      toggleLoading(false);

      this.groups.addAll(groups);

      displayGroups();

      // If we did not return a full page then we should not expect more results on the next call
      if (groups.size() < 12)
      {
         this.groupsSearchAdapter.setMorePages(false);
      }
   }

   public void groupsFailed(boolean error, String errorMessage)
   {
      // The flag is cleared on failure too, so a later scroll or search can retry.
      toggleLoading(false);

      if (error)
      {
         showMessage(errorMessage);
      }
      else
      {
         noConnection();
      }
   }

   public void groupsByLocationSucceeded(ArrayList<Group> groups)
   {
      // These results come from onConnected, which does not set loadingPage.
      toggleLoading(false);

      this.groups.addAll(groups);

      displayGroups();

      // No further pages are loaded for location results
      this.groupsSearchAdapter.setMorePages(false);
   }

   public void groupsByLocationFailed(boolean error, String errorMessage)
   {
      toggleLoading(false);

      if (error)
      {
         showMessage(errorMessage);
      }
      else
      {
         noConnection();
      }
   }

   // *******************************
   // **** Config Delegate Methods
   // *******************************
   public void countriesSucceeded(ArrayList<String> stringArray)
   {
      // The country list is modified in place: "All" is put in front so the picker can clear the
      // filter.
      final TextView textViewCountry = (TextView)getView().findViewById(R.id.textViewCountry);
      textViewCountry.setText("Country: All");
      stringArray.add(0, "All");

      final String[] options = stringArray.toArray(new String[0]);
      textViewCountry.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            new AlertDialog.Builder(getActivity())
                  .setItems(options, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Only the selection is stored; the list does not refresh until the next
                        // search.
                        country = options[which];

                        textViewCountry.setText("Country: " + options[which]);
                     }
                  })
                  .show();
         }
      });
   }

   /**
    * On failure the label gets no click handler, so country stays "" and searches are not
    * filtered.
    */
   public void countriesFailed(boolean error, String errorMessage)
   {
   }

   // *******************************
   // **** Location Client
   // *******************************

   /**
    * Called when the GoogleApiClient connects; loads groups near the last known location
    * if nothing has been loaded yet
    */
   @Override
   public void onConnected(Bundle bundle)
   {
      // getLastLocation can return null when no fix is known, in which case no location search is
      // made.
      this.currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

      // Reconnecting after onStop and onStart calls this again; the empty check stops a second
      // location page being appended to loaded results.
      if (this.currentLocation != null && this.groups.size() == 0)
      {
         groups.clear();
         // First page of 12 near the device's coordinates, with no search text.
         GroupCalls.groupsByLocation(this, getActivity(), "", 0, 12, currentLocation.getLatitude(), currentLocation.getLongitude());
      }
   }

   @Override
   public void onConnectionFailed(ConnectionResult connectionResult)
   {

   }

   @Override
   public void onConnectionSuspended(int i)
   {

   }
}
