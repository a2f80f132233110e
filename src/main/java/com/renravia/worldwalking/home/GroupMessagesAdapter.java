/*
 * Builds the rows of a list of groups. Each row shows the group's avatar, its title, and the
 * author, text and time of the first entry in its messages list, plus a red dot when there are new
 * messages. Rows are recycled through a ViewHolder kept in the view's tag. Each avatar is fetched
 * through the application's Volley ImageLoader and cropped to a circle 46 dp across.
 */
package com.renravia.worldwalking.home;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.ImageHelper;

import java.util.ArrayList;

public class GroupMessagesAdapter extends ArrayAdapter<Group> {

	/**
	 * The same list handed to ArrayAdapter, read directly by getCount and getView.
	 */
	ArrayList<Group> groups;
	private Activity activity;
	ImageLoader imageLoader;
	
	public GroupMessagesAdapter(Activity context, ArrayList<Group> groups) {
		super(context, R.layout.group_message, groups);
		this.activity = context;
		this.groups = groups;
		this.imageLoader = WWApplication.getInstance(context).getImageLoader();
	}
    
	@Override
	public int getCount() {
		return groups.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Group group = groups.get(position);
		
		ViewHolder holder;
		// A recycled view without a holder tag is treated like no view and inflated afresh.
		if (convertView == null || convertView.getTag() == null) {
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_message, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.textGroup = (TextView) convertView.findViewById(R.id.textGroup);
			holder.textDescription = (TextView) convertView.findViewById(R.id.textDescription);
			holder.textMessage = (TextView) convertView.findViewById(R.id.textMessage);
			holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
			holder.redDot = convertView.findViewById(R.id.redDot);
			// Typefaces are set only when a row is inflated, since recycled rows keep them.
			holder.textGroup.setTypeface(Fonts.bariolRegular(getContext()));
			holder.textDescription.setTypeface(Fonts.bariolRegular(getContext()));
			holder.textMessage.setTypeface(Fonts.bariolLightItalic(getContext()));
			holder.textTime.setTypeface(Fonts.bariolLightItalic(getContext()));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The same pixel size serves as the maximum width and height of the image request and as
		// the size of the circular crop.
		final int sizePx = (int) DrawHelper.dpToPixels(getContext(), 46.0F);
		// A recycled row drops the request and avatar of the group it showed before.
		if (holder.imageView.getTag() != null) ((ImageLoader.ImageContainer) holder.imageView.getTag()).cancelRequest();
		holder.imageView.setImageDrawable(null);
		// The returned ImageContainer is stored in the image view's tag so the next reuse of this
		// row can cancel it.
		holder.imageView.setTag(imageLoader.get(group.avatarIphoneThumb, new ImageLoader.ImageListener() {
			@Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A null bitmap is skipped, because Volley calls onResponse at once with no bitmap
				// when the image is not yet cached.
				if (response.getBitmap() != null) {
					holder.imageView.setImageBitmap(ImageHelper.sliceBitmapCircular(response.getBitmap(), sizePx));
				}
			}
			// A failed image load leaves the avatar empty.
			@Override public void onErrorResponse(VolleyError error) { }
		}, sizePx, sizePx));
		
		holder.textGroup.setText(group.title);
		// Each group must have at least one message; only the first one is shown, with its text
		// parsed as HTML.
		holder.textDescription.setText(group.messages.get(0).user.displayAs + " Wrote");
		holder.textMessage.setText(Html.fromHtml(group.messages.get(0).message));
		holder.textTime.setText(group.messages.get(0).getReadableTime());
		
		holder.redDot.setVisibility(group.newMessages ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView textGroup;
		public TextView textDescription;
		public TextView textMessage;
		public TextView textTime;
		public View redDot;
	}
	
}
