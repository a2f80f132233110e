package com.renravia.worldwalking.walks;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Step;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

/**
 * One page per step. The Previous and Next buttons on each page move the shared ViewPager.
 */
public class MilestonesPagerAdapter extends PagerAdapter {

    private Context context;

    // steps
    private ArrayList<Step> steps;

    // view pager
    private ViewPager viewPager;

    public MilestonesPagerAdapter(Context context, ArrayList<Step> steps, ViewPager viewPager){

        this.context = context;
        this.steps = steps;
        this.viewPager = viewPager;
    }


    @Override
    public boolean isViewFromObject(View view, Object o){

        // Each page's key object is its own view, as returned by instantiateItem.
        return view == o;
    }

    @Override
    public int getCount() {

        return steps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // get the inflater
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container_milestone = inflater.inflate(R.layout.milestone, container, false);

        TextView textTitle1 = (TextView) container_milestone.findViewById(R.id.textTitle1);
        TextView textTitle2 = (TextView) container_milestone.findViewById(R.id.textTitle2);
        TextView textIndex = (TextView) container_milestone.findViewById(R.id.textIndex);
        TextView textDescription = (TextView) container_milestone.findViewById(R.id.textDescription);
        TextView buttonPrevious = (TextView) container_milestone.findViewById(R.id.buttonPrevious);
        TextView buttonNext = (TextView) container_milestone.findViewById(R.id.buttonNext);
        LinearLayout imageContainer = (LinearLayout) container_milestone.findViewById(R.id.imageViewContainer);

        // apply the fonts
        Fonts.bariolRegular(context, textTitle1);
        Fonts.bariolBold(context, textTitle2);
        Fonts.bariolRegular(context, textIndex);
        Fonts.bariolRegular(context, textDescription);
        Fonts.bariolRegular(context, buttonPrevious);
        Fonts.bariolRegular(context, buttonNext);

        // set the milestone title and index
        textTitle2.setText(steps.get(position).title);
        // The index is 1-based, e.g. position 0 of 5 steps shows "1/5".
        textIndex.setText((position + 1) + "/" + steps.size());

        // set the milestone description
        textDescription.setText(Html.fromHtml(steps.get(position).description));
        // The description is parsed as HTML. LinkMovementMethod makes its links respond to taps.
        textDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // get the images for this milestone
        // split the image string into array items
        String[] imagesArray = steps.get(position).imageUrls.split("     "); // split on 5 spaces

        // split drops trailing empty pieces, so the length is 0 when imageUrls holds nothing but
        // separators. An empty imageUrls still gives one empty piece, so it is checked itself.
        if(imagesArray.length == 0 || steps.get(position).imageUrls.length() == 0){

            imageContainer.setVisibility(View.GONE);
        }
        else{

            imageContainer.setVisibility(View.VISIBLE);

            // Thumbnails are 110 by 87 dp with a 7 dp left margin, converted to pixels once per
            // page.
            int imageWidthTemp  = (int)DrawHelper.dpToPixels(context, 110f);
            int imageHeightTemp = (int)DrawHelper.dpToPixels(context, 87f);
            int imageLeftMargin  = (int)DrawHelper.dpToPixels(context, 7f);

            // loop through the images and create an imageview for each
            for(int i = 0;i<imagesArray.length;i++){

                String imageUrl = imagesArray[i];

                // now we have the url, create the imageview
                final ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageWidthTemp,
                    imageHeightTemp
				);
                params.setMargins(imageLeftMargin, 0, 0, 0);
                imageView.setLayoutParams(params);

                // The view is added before loading starts, so the listener fills a view that is
                // already in the row.
                imageContainer.addView(imageView);

                // get and load the file
                ImageLoader imageLoader = WWApplication.getInstance(context).getImageLoader();
                imageLoader.get(imageUrl, ImageLoader.getImageListener(imageView, 0, 0));
            }


        }


        // change page listeners
        if(position == 0){

            // first milestone - just set the previous button to invisible
            buttonPrevious.setVisibility(View.INVISIBLE);
        }
        else{

            buttonPrevious.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Safe to go back because the Previous button is hidden on page 0. The
                    // position is captured from the parameter.
                    viewPager.setCurrentItem(position - 1);
                }
            });
        }

        // The Next button is hidden on the last page, and with a single step both buttons are
        // hidden.
        if(position >= steps.size() - 1){

            // last milestone - just set the next button to invisible
            buttonNext.setVisibility(View.INVISIBLE);
        }
        else{

            buttonNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    viewPager.setCurrentItem(position + 1);
                }
            });
        }

        // add the view to the page then we can return it
        container.addView(container_milestone, 0);

        return container_milestone;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View)object);
    }
}
