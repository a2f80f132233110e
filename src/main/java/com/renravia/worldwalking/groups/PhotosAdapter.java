/*
 * Presents a flat list of photos as a grid for a list view, with four photos to a row. getCount
 * and getItem map each row position onto a slice of the shared photo list, wrapped in a PhotoSet
 * that holds null for slots past the end of the list. getView binds each of a row's four slots,
 * loads thumbnails through the application's shared Volley image loader, and reports taps to the
 * listener together with the whole list. Row views are reused through a ViewHolder kept in each
 * view's tag.
 */
package com.renravia.worldwalking.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Photo;

import java.util.ArrayList;

public class PhotosAdapter extends BaseAdapter {

	/**
	 * Receives the full photo list along with the tapped photo, so the receiver can place the
	 * tapped photo among all of them.
	 */
	public interface PhotosAdapterListener {
		void photoClicked(ArrayList<Photo> photos, Photo photo);
	}

	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Held by reference and not copied, so row counts and slices are recomputed from its current
	 * size on every call.
	 */
	private ArrayList<Photo> photos;
	private PhotosAdapterListener photosAdapterListener;

	public PhotosAdapter(Context context, ArrayList<Photo> photos,
						 PhotosAdapterListener photosAdapterListener) {

		this.context = context;
		imageLoader = WWApplication.getInstance(context).getImageLoader();
		this.photos = photos;
		this.photosAdapterListener = photosAdapterListener;
	}

	/**
	 * The division rounds up so that a partial last row still counts: 5 photos give (5 + 3) / 4 =
	 * 2 rows, 8 photos also give 2, and 0 photos give 0.
	 */
	@Override
	public int getCount() {

		// Each row holds four photos
		return (photos.size() + 3) / 4;
	}

	/**
	 * Row p covers list indices 4p to 4p + 3, and any index at or past the list size yields null.
	 * With 5 photos, row 1 puts index 4 in slot 1 and null in slots 2 to 4.
	 */
	@Override
	public Object getItem(int position) {

		Photo photo1 = (photos.size() > position * 4) ? photos.get(position * 4) : null;
		Photo photo2 = (photos.size() > position * 4 + 1) ? photos.get(position * 4 + 1) : null;
		Photo photo3 = (photos.size() > position * 4 + 2) ? photos.get(position * 4 + 2) : null;
		Photo photo4 = (photos.size() > position * 4 + 3) ? photos.get(position * 4 + 3) : null;
		return new PhotoSet(photo1, photo2, photo3, photo4);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final PhotoSet photoSet = (PhotoSet)getItem(position);
		ViewHolder viewHolder;
		// A view without a holder tag is inflated fresh instead of being reused, so only views
		// built here are recycled.
		if (view == null || view.getTag() == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_photos_child, null);

			viewHolder = new ViewHolder();
			viewHolder.photoContainer1 = view.findViewById(R.id.photoContainer1);
			viewHolder.photoContainer2 = view.findViewById(R.id.photoContainer2);
			viewHolder.photoContainer3 = view.findViewById(R.id.photoContainer3);
			viewHolder.photoContainer4 = view.findViewById(R.id.photoContainer4);
			viewHolder.imagePhoto1 = (NetworkImageView)view.findViewById(R.id.imagePhoto1);
			viewHolder.imagePhoto2 = (NetworkImageView)view.findViewById(R.id.imagePhoto2);
			viewHolder.imagePhoto3 = (NetworkImageView)view.findViewById(R.id.imagePhoto3);
			viewHolder.imagePhoto4 = (NetworkImageView)view.findViewById(R.id.imagePhoto4);

			view.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder)view.getTag();

		// The four slots are bound the same way: a present photo makes its container visible,
		// loads its thumbnail and reports taps.
		if (photoSet.photo1 != null) {
			viewHolder.photoContainer1.setVisibility(View.VISIBLE);
			viewHolder.imagePhoto1.setImageUrl(photoSet.photo1.photoIphoneThumb, imageLoader);
			viewHolder.imagePhoto1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// photoSet is final and captured, so a tap reports the photo that was bound
					// when this row was last drawn.
					photosAdapterListener.photoClicked(photos, photoSet.photo1);
				}
			});
		} else {
			// An empty slot turns INVISIBLE rather than GONE so it keeps its width and the earlier
			// photos stay in their columns. Clearing the URL and the listener stops a recycled row
			// from still showing or opening the photo it held before.
			viewHolder.photoContainer1.setVisibility(View.INVISIBLE);
			viewHolder.imagePhoto1.setImageUrl(null, imageLoader);
			viewHolder.imagePhoto1.setOnClickListener(null);
		}

		if (photoSet.photo2 != null) {
			viewHolder.photoContainer2.setVisibility(View.VISIBLE);
			viewHolder.imagePhoto2.setImageUrl(photoSet.photo2.photoIphoneThumb, imageLoader);
			viewHolder.imagePhoto2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					photosAdapterListener.photoClicked(photos, photoSet.photo2);
				}
			});
		} else {
			viewHolder.photoContainer2.setVisibility(View.INVISIBLE);
			viewHolder.imagePhoto2.setImageUrl(null, imageLoader);
			viewHolder.imagePhoto2.setOnClickListener(null);
		}

		if (photoSet.photo3 != null) {
			viewHolder.photoContainer3.setVisibility(View.VISIBLE);
			viewHolder.imagePhoto3.setImageUrl(photoSet.photo3.photoIphoneThumb, imageLoader);
			viewHolder.imagePhoto3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					photosAdapterListener.photoClicked(photos, photoSet.photo3);
				}
			});
		} else {
			viewHolder.photoContainer3.setVisibility(View.INVISIBLE);
			viewHolder.imagePhoto3.setImageUrl(null, imageLoader);
			viewHolder.imagePhoto3.setOnClickListener(null);
		}

		if (photoSet.photo4 != null) {
			viewHolder.photoContainer4.setVisibility(View.VISIBLE);
			viewHolder.imagePhoto4.setImageUrl(photoSet.photo4.photoIphoneThumb, imageLoader);
			viewHolder.imagePhoto4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					photosAdapterListener.photoClicked(photos, photoSet.photo4);
				}
			});
		} else {
			viewHolder.photoContainer4.setVisibility(View.INVISIBLE);
			viewHolder.imagePhoto4.setImageUrl(null, imageLoader);
			viewHolder.imagePhoto4.setOnClickListener(null);
		}

		return view;
	}

	/**
	 * Caches the four containers and image views of a row, so findViewById runs only when a row is
	 * inflated.
	 */
	private static class ViewHolder {
		public View photoContainer1;
		public View photoContainer2;
		public View photoContainer3;
		public View photoContainer4;
		public NetworkImageView imagePhoto1;
		public NetworkImageView imagePhoto2;
		public NetworkImageView imagePhoto3;
		public NetworkImageView imagePhoto4;
	}

	/**
	 * One row's slice of the list, in which null fields mark the empty slots of a partial final
	 * row.
	 */
	private class PhotoSet {

		Photo photo1;
		Photo photo2;
		Photo photo3;
		Photo photo4;

		public PhotoSet(Photo photo1, Photo photo2, Photo photo3, Photo photo4) {

			this.photo1 = photo1;
			this.photo2 = photo2;
			this.photo3 = photo3;
			this.photo4 = photo4;
		}
	}
}
