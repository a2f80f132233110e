/*
 * Feeds a list of posts to a ListView, with one extra loading row at the end while more pages may
 * exist. The backing list is shared with the caller and grows through addPage. addPage also sets
 * the morePages flag, which getCount and getView both read. Each post row is inflated once, given
 * its Dosis typefaces, and keeps a ViewHolder in its tag so it can be reused.
 */
package com.renravia.worldwalking.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.Post;

import java.util.ArrayList;

public class PostsAdapter extends ArrayAdapter<Post> {

    private static class ViewHolder {
        public TextView textViewTitle;
        public TextView textViewPostedAt;
        public TextView textViewBody;
        public TextView textViewPostedIn1;
        public TextView textViewPostedIn2;
        public TextView textViewReadMore;
    }

    private Activity activity;
    ArrayList<Post> posts;

    /**
     * When true, one row past the last post is reserved for the loading entry.
     */
    private boolean morePages = false;

    Typeface dosisSemibold;
    Typeface dosisBold;

    public PostsAdapter(Activity a, ArrayList<Post> posts) {
        super(a, R.layout.post, posts);
        this.activity = a;
        this.posts = posts;
        // A non-empty first page is taken to mean more may follow; an empty first page shows no
        // loading row.
        this.morePages = (posts.size() > 0);

        this.dosisSemibold = Typeface.createFromAsset(a.getAssets(), "fonts/Dosis-SemiBold.ttf");
        this.dosisBold = Typeface.createFromAsset(a.getAssets(), "fonts/Dosis-Bold.ttf");
    }

    /**
     * Appends to the same list that getView reads, then redraws, so the loading row moves to the
     * new end or disappears when morePages is false.
     */
    public void addPage(ArrayList<Post> page, boolean morePages) {
        posts.addAll(page);
        this.morePages = morePages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 10 posts with morePages true give 11 rows, and the last one is the loading
        // entry.
        return posts.size() + (morePages ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (morePages && position == posts.size()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = inflater.inflate(R.layout.loading_entry, parent, false);

            // The null tag marks this view as unusable for posts, which the check below relies on
            // when the view comes back as convertView.
            vi.setTag(null);

            return vi;
        }

        View vi = convertView;
        ViewHolder holder;

        Post post = posts.get(position);

        // Inflates and styles a row only when there is no view to recycle or the recycled view is
        // the loading row.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.post, null);

            holder = new ViewHolder();

            holder.textViewTitle = (TextView) vi.findViewById(R.id.textViewTitle);
            holder.textViewPostedAt = (TextView) vi.findViewById(R.id.textViewPostedAt);
            holder.textViewBody = (TextView) vi.findViewById(R.id.textViewBody);
            holder.textViewPostedIn1 = (TextView) vi.findViewById(R.id.textViewPostedIn1);
            holder.textViewPostedIn2 = (TextView) vi.findViewById(R.id.textViewPostedIn2);

            holder.textViewReadMore = (TextView) vi.findViewById(R.id.textViewReadMore);

            holder.textViewTitle.setTypeface(this.dosisBold);
            holder.textViewPostedAt.setTypeface(this.dosisSemibold);
            holder.textViewBody.setTypeface(this.dosisSemibold);

            holder.textViewPostedIn1.setTypeface(this.dosisBold);
            holder.textViewPostedIn2.setTypeface(this.dosisSemibold);

            holder.textViewReadMore.setTypeface(this.dosisBold);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        holder.textViewTitle.setText(post.title);
        holder.textViewPostedAt.setText(post.getReadablePostedString());
        holder.textViewBody.setText(post.excerpt);
        holder.textViewPostedIn2.setText(post.category);

        return vi;
    }

}
