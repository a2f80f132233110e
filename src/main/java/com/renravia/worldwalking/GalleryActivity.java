package com.renravia.worldwalking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.data.Photo;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

import uk.co.jasonfry.android.tools.ui.SwipeView;
import uk.co.jasonfry.android.tools.ui.TouchImageView;

/**
 * An activity to display the photos taken on a walk
 */
public class GalleryActivity extends WWActivity
{
    /**
     * Index of the current photo.
     */
    private int index = 0;

    /**
     * A list of photo urls to display.
     */
    private ArrayList<String> photoUrls;

    /**
     * The image loader in use.
     */
    private ImageLoader imageLoader;

    public static void start(Activity caller, ArrayList<Photo> galleryPhotos, Photo selectedPhoto) {
        Intent intent = new Intent(caller, GalleryActivity.class);
        // selectedPhoto must be in galleryPhotos. The URL list below keeps the same order, so this
        // index points at the same photo in it.
        intent.putExtra("startIndex", galleryPhotos.indexOf(selectedPhoto));
        ArrayList<String> urls = new ArrayList<>();
        for (Photo photo : galleryPhotos) {
            urls.add(photo.photoIphone);
        }
        intent.putStringArrayListExtra("photoUrls", urls);
        caller.startActivity(intent);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState  the saved state of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateNotPortrait(savedInstanceState, R.layout.activity_gallery);

        // Get any saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("index")) {
            index = savedInstanceState.getInt("index");
        } else {
            Intent intent = getIntent();
            index = intent.getIntExtra("startIndex", 0);
        }
        imageLoader = WWApplication.getInstance(this).getImageLoader();

        // Setup activity
        Intent intent = getIntent();
        // The URL list is always read from the launching intent; only the index is saved.
        photoUrls = intent.getStringArrayListExtra("photoUrls");
        prepareViewPager();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("index", index);
    }

    /**
     * Apply fonts to Views.
     */
    @Override
    protected void applyFonts() {
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textViewIndex));
    }

    /**
     * Prepare the view pager for display.
     */
    private void prepareViewPager() {

        // Add views
        SwipeView swipeView = findViewById(R.id.swipeView);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One child per photo is added up front, but only the current photo and its neighbours get
        // images loaded.
        for (int i = 0; i < photoUrls.size(); i++) {
            View galleryEntry = inflater.inflate(R.layout.gallery_entry, swipeView, false);
            swipeView.addView(galleryEntry);
        }

        // Populate next and previous views
        populateSwipeView(index);

        // Set listener for page changes
        swipeView.setOnPageChangedListener(new SwipeHandler());

        // Display current photo
        swipeView.scrollToPage(index);

        // Set up index
        TextView textViewIndex = findViewById(R.id.textViewIndex);
        // The count is shown one-based: for example, index 2 of five photos reads "3 of 5".
        textViewIndex.setText((photoUrls.size() > 0 ? index + 1 : 0) + " of " + photoUrls.size());
    }

    /**
     * Populate the child elements of the SwipeView:
     * 1. the current photo
     * 2. the previous photo
     * 3. the next photo
     *
     * @param position  the zero based index of the current photo.
     */
    private void populateSwipeView(int position) {

        // The range is clamped to the list ends. With five photos, position 0 loads 0 to 1,
        // position 2 loads 1 to 3 and position 4 loads 3 to 4.
        int start = position > 0 ? position - 1 : position;
        int finish = position < photoUrls.size() - 1 ? position + 1 : position;

        for (int viewNumber = start; viewNumber <= finish; viewNumber++) {
            populateSwipeViewElement(viewNumber);
        }
    }

    /**
     * Load the photo into the SwipeView child at the given position.
     *
     * @param position  the zero based index of the photo.
     */
    private void populateSwipeViewElement(int position) {

        SwipeView swipeView = findViewById(R.id.swipeView);
        View view = swipeView.getChildContainer().getChildAt(position);

        TouchImageView imageView = view.findViewById(R.id.touchImageView);
        // Children without a TouchImageView are skipped.
        if (imageView != null) {
            imageView.setImageUrl(photoUrls.get(position), imageLoader);
        }
    }

    //
    // Page change handling methods
    //

    /**
     * A listener for page flips in the gallery.
     */
    private class SwipeHandler implements SwipeView.OnPageChangedListener
    {
        /**
         * This method is called when the visible page changes.
         *
         * @param oldPage  the previously visible page.
         * @param newPage  the newly visible page.
         */
        public void onPageChanged(int oldPage, int newPage) {

            SwipeView swipeView = findViewById(R.id.swipeView);

            // The index is stored so onSaveInstanceState saves the page now visible.
            index = newPage;

            TextView textViewIndex = findViewById(R.id.textViewIndex);
            textViewIndex.setText((photoUrls.size() > 0 ? index + 1 : 0) + " of " + photoUrls.size());

            // A step of one page is assumed. The window of loaded photos moves along, so at most
            // three images stay loaded. For example, moving from 2 to 3 loads 4 and clears 1.
            if (newPage > oldPage) {

                //
                // Right swipe to next page
                //

                // Load content of photo after the new page
                if (newPage != photoUrls.size() - 1) {
                    // No photo exists after the last page.
                    populateSwipeViewElement(newPage + 1);
                }

                // Unload photo two pages back
                if (oldPage != 0) {
                    // After a one-step move, oldPage - 1 is two pages behind the new page.
                    View previousView = swipeView.getChildContainer().getChildAt(oldPage - 1);
                    TouchImageView previousImageView = previousView.findViewById(R.id.touchImageView);
                    if (previousImageView != null) {
                        // Clearing the bitmap drops the image, so no more than three photos stay
                        // loaded.
                        previousImageView.setImageBitmap(null);
                    }
                }
            } else {
                // Left swipe to previous page

                // Load content of photo before the new page
                if (newPage != 0) {
                    // A change to the same page also takes this branch. For example, moving from 3
                    // to 2 loads 1 and clears 4.
                    populateSwipeViewElement(newPage - 1);
                }

                // Unload photo two pages ahead
                if (oldPage != photoUrls.size() - 1) {
                    View nextView = swipeView.getChildContainer().getChildAt(oldPage + 1);
                    TouchImageView nextImageView = nextView.findViewById(R.id.touchImageView);
                    if (nextImageView != null) {
                        nextImageView.setImageBitmap(null);
                    }
                }
            }
        }
    }
}
