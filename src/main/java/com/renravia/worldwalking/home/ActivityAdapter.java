/*
 * Shows user activity entries in a list, using one of two layouts chosen by Format, and lets
 * callers append further pages of entries. In ACTIVITY format the adapter reports one extra row
 * past the data, drawn as a loading indicator, for as long as the last page added was non-empty.
 * JOURNEY_ACTIVITY never pages. Each entry row shows up to two circular images fetched through the
 * shared Volley image loader, plus a subject, a description and a time, with its views cached in a
 * ViewHolder tag.
 */
package com.renravia.worldwalking.home;

import android.content.Context;
import android.graphics.Paint;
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
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.ImageHelper;

import java.util.ArrayList;

public class ActivityAdapter extends ArrayAdapter<UserActivity> {

	/**
	 * Each format carries the row layout it inflates. The two formats also differ in the font used
	 * for the time and in how the description markup is rendered.
	 */
	public enum Format {
		ACTIVITY(R.layout.activity),
		JOURNEY_ACTIVITY(R.layout.journey_activity);

		private int layoutId;

		Format(int layoutId) {

			this.layoutId = layoutId;
		}

		public int getLayoutId() {

			return layoutId;
		}
	}

	private Context context;
	private ArrayList<UserActivity> activities;
	private ImageLoader imageLoader;
	private Format format;
	/**
	 * True while another page may follow, and while true it adds the loading row to getCount.
	 */
	private boolean morePages;

	public ActivityAdapter(Context context, ArrayList<UserActivity> activities, Format format) {

		super(context, format.getLayoutId(), activities);

		this.context = context;
		this.activities = activities;
		this.format = format;
		// An initially empty list starts with no loading row.
		this.morePages = (format != Format.JOURNEY_ACTIVITY) && activities.size() > 0;
		imageLoader = WWApplication.getInstance(context).getImageLoader();
	}

	/**
	 * Appends to the held list in place. morePages is judged on the page just added, not on the
	 * total, so the first empty page ends paging: adding 20 entries keeps the loading row, and
	 * adding 0 removes it.
	 */
	public void addPage(ArrayList<UserActivity> activities) {

		this.activities.addAll(activities);
		morePages = (format != Format.JOURNEY_ACTIVITY) && activities.size() > 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		// With 10 entries and more pages to come the count is 11, and position 10 is the loading
		// row.
		return activities.size() + (morePages ? 1 : 0);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// The extra last row shows a loading indicator while more pages remain
		if ((format == Format.ACTIVITY) && morePages && (position == activities.size())) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View loadingView = inflater.inflate(R.layout.loading_entry, parent, false);
			// The null tag makes getView inflate a new row instead of reusing this loading view if
			// the list later hands it back for recycling.
			loadingView.setTag(null);
			return loadingView;
		}

		UserActivity activity = activities.get(position);
		ViewHolder viewHolder;
		if (view == null || view.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(format.getLayoutId(), null);

			viewHolder = new ViewHolder();
			viewHolder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			viewHolder.imageView2 = (ImageView) view.findViewById(R.id.imageView2);
			viewHolder.textViewSubject = (TextView) view.findViewById(R.id.textViewSubject);
			viewHolder.textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
			viewHolder.textViewTime = (TextView) view.findViewById(R.id.textViewTime);

			// Subpixel text flags and fonts are set once at inflation because they do not change
			// from one entry to the next.
			viewHolder.textViewSubject.setPaintFlags(viewHolder.textViewSubject.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			viewHolder.textViewDescription.setPaintFlags(viewHolder.textViewDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			viewHolder.textViewTime.setPaintFlags(viewHolder.textViewTime.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

			viewHolder.textViewSubject.setTypeface(Fonts.bariolRegular(context));
			viewHolder.textViewDescription.setTypeface(Fonts.bariolLight(context));

			if (format == Format.ACTIVITY)
				viewHolder.textViewTime.setTypeface(Fonts.bariolLightItalic(context));
			else if (format == Format.JOURNEY_ACTIVITY)
				viewHolder.textViewTime.setTypeface(Fonts.bariolLight(context));

			view.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder)view.getTag();

		setImageUrl(viewHolder.imageView1, activity.url1);

		// GONE removes the second image's space when an entry has only one image.
		if (activity.url2 == null)
			viewHolder.imageView2.setVisibility(View.GONE);
		else {
			viewHolder.imageView2.setVisibility(View.VISIBLE);
			setImageUrl(viewHolder.imageView2, activity.url2);
		}

		viewHolder.textViewSubject.setText(activity.subject);

		// ACTIVITY renders the description as HTML. JOURNEY_ACTIVITY strips that one font-color
		// tag and its closing tag and shows the rest as plain text.
		if (format == Format.ACTIVITY)
			viewHolder.textViewDescription.setText(Html.fromHtml(activity.description));
		else if (format == Format.JOURNEY_ACTIVITY) {
			String description = activity.description.replace("<font color=#3ACEC9>", "").replace("</font>", "");
			viewHolder.textViewDescription.setText(description);
		}

		viewHolder.textViewTime.setText(activity.time);

		return view;
	}

	/**
	 * The ImageContainer returned by the loader is stored in the view's tag so that a later call
	 * can cancel it. Images are requested at 46 dp square and cut to a circle of the same size,
	 * and a null or empty URL shows a transparent image instead.
	 */
	private void setImageUrl(final ImageView imageView, String url) {

		// A recycled row drops the request and image of the row it showed before.
		if (imageView.getTag() != null) ((ImageLoader.ImageContainer) imageView.getTag()).cancelRequest();
		imageView.setImageDrawable(null);
		if ((url != null) && (url.length() > 0)) {
			final int sizePx = (int) DrawHelper.dpToPixels(context, 46);
			imageView.setTag(imageLoader.get(url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {

					// Volley can call back first with a null bitmap while the request is still
					// pending, so only a real bitmap is applied. Errors leave the image empty.
					if (imageContainer.getBitmap() != null)
						imageView.setImageBitmap(ImageHelper.sliceBitmapCircular(imageContainer.getBitmap(), sizePx));
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}, sizePx, sizePx));
		} else
			imageView.setImageResource(android.R.color.transparent);
	}

	/**
	 * Holds a row's views so that lookups and font setup happen only at inflation.
	 */
	private static class ViewHolder {
		public ImageView imageView1;
		public ImageView imageView2;
		public TextView textViewSubject;
		public TextView textViewDescription;
		public TextView textViewTime;
	}
}
