/*
 * Lists a group's photos and lets the user upload a new one. onActivityCreated reads groupId from
 * the arguments and requests the photo list through GroupCalls, and photosSucceeded and
 * photosFailed handle that result. An upload begins at the Upload button, whose dialog starts the
 * gallery or camera flow of WWImageCaptureFragment. showImportedPicture, the base class hook,
 * sends the picture, and photoSucceeded or photoFailed finish the upload. The photos field is
 * shared by both paths, so an uploaded photo joins the list that was already loaded.
 */
package com.renravia.worldwalking.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.worldwalking.GalleryActivity;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWImageCaptureFragment;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Photo;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class FragmentGroupsGallery extends WWImageCaptureFragment implements PhotosAdapter.PhotosAdapterListener {
    /**
     * Stays -1 until onActivityCreated copies the argument, so neither a load nor an upload should
     * start before then.
     */
    private int groupId = -1;
    /**
     * Null until the first list load or upload completes; each adapter built here wraps this same
     * list.
     */
    private ArrayList<Photo> photos;

    public static FragmentGroupsGallery newInstance(int groupId) {
        FragmentGroupsGallery fragment = new FragmentGroupsGallery();

        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_gallery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groupId = getArguments().getInt("groupId");

        prepareButtons();
        // The spinner stays up until photosSucceeded or photosFailed turns it off. It shows first,
        // since a call without a connection fails at once.
        toggleLoading(true);
        GroupCalls.photos(this, getActivity(), groupId);
    }

    @Override
    protected void showImportedPicture() {
        showProgressDialog("Uploading photo...");
        // Sends the bitmap held by the base class together with groupId and the current user's id.
        // The progress dialog opened above is closed by photoSucceeded or photoFailed.
        GroupCalls.photo(this, getActivity(), getProfilePictureBitmap(), groupId, Main.getUser(getActivity()).id);
    }

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonUpload));
    }

    private void prepareButtons() {
        getView().findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch below matches by position in this array: index 0 opens the gallery
                // and 1 opens the camera. Reordering one means reordering the other.
                CharSequence[] choices = {"Choose from gallery", "Take a photo"};

                new AlertDialog.Builder(getActivity())
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        attemptStartGallery();
                                        break;
                                    case 1:
                                        attemptStartCamera();
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space in the layout, so the screen does not
     * jump when the spinner and the list swap.
     */
    private void toggleLoading(boolean loading) {
        getView().findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void photoClicked(ArrayList<Photo> photos, Photo photo) {
        GalleryActivity.start(getActivity(), photos, photo);
    }

    /**
     * Keeps the list so a later upload can add to it, then builds a fresh adapter that reports
     * clicks back to photoClicked.
     */
    public void photosSucceeded(ArrayList<Photo> photos) {
        toggleLoading(false);
        this.photos = photos;

        PhotosAdapter adapter = new PhotosAdapter(getActivity(), photos, this);
        ((ListView) getView().findViewById(R.id.listView)).setAdapter(adapter);
    }

    /**
     * A server message is shown as given; otherwise the failure is reported as no connection.
     */
    public void photosFailed(boolean hasServerMessage, String message) {
        toggleLoading(false);
        if (hasServerMessage)
            showMessage(message);
        else
            noConnection();
    }

    public void photoSucceeded(Photo photo) {
        // photos is assigned in photosSucceeded; after a failed list load the upload starts a new
        // list. Putting the photo at index 0 places the newest upload at the top, and a new adapter
        // is set so the list shows it.
        if (photos == null) photos = new ArrayList<>();
        photos.add(0, photo); //add to beginning

        PhotosAdapter adapter = new PhotosAdapter(getActivity(), photos, this);
        ((ListView) getView().findViewById(R.id.listView)).setAdapter(adapter);

        hideProgressDialog();
    }

    /**
     * Closes the dialog opened in showImportedPicture before reporting, using the same message
     * rule as photosFailed. The photo list is left unchanged.
     */
    public void photoFailed(boolean hasServerMessage, String message) {
        hideProgressDialog();

        if (hasServerMessage)
            showMessage(message);
        else
            noConnection();
    }
}
