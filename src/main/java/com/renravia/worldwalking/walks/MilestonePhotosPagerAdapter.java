/*
 * Shows one milestone photo, the step's imageIphone URL, loaded through the application's Volley
 * ImageLoader into an inflated page. The pager holds exactly one page, so position is never used.
 */
package com.renravia.worldwalking.walks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Step;

public class MilestonePhotosPagerAdapter extends PagerAdapter {

	private Context context;
	private Step step;

	public MilestonePhotosPagerAdapter(Context context, Step step){
		
		this.context = context;
		this.step = step;
    }
	@Override
	public boolean isViewFromObject(View view, Object o){
        return view == o;
	}
	@Override
	public int getCount() {

		return 1;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// get the inflater
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout container_milestone = (RelativeLayout)inflater.inflate(R.layout.milestone_photo, container, false);

        // move on to the photo
        ImageLoader imageLoader = WWApplication.getInstance(context).getImageLoader();
        ImageView imageView = (ImageView) container_milestone.findViewById(R.id.imageView);
        // Resource ids 0 tell Volley's listener to set no placeholder and no error image, so the
        // view stays empty until the image loads.
        imageLoader.get(step.imageIphone, ImageLoader.getImageListener(imageView, 0, 0));

		// add the view to the page then we can return it
		container.addView(container_milestone, 0);
		
		// The page view itself is the key object; isViewFromObject compares by identity and
		// destroyItem removes this same view.
		return container_milestone;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
}
