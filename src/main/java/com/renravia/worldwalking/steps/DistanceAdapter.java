/*
 * Shows a list of distance entries. Each row has a signed amount in the user's display units, a
 * walk title for entries tied to a walk, and a readable time. Rows are inflated once with Bariol
 * text and a ViewHolder in their tag, then refilled when reused.
 */
package com.renravia.worldwalking.steps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

import java.util.ArrayList;

public class DistanceAdapter extends ArrayAdapter<Distance> {

    private Activity activity;
    ArrayList<Distance> distances;

    Typeface bariolRegular;

    public DistanceAdapter(Activity a, ArrayList<Distance> distances) {
        super(a, R.layout.distance, distances);
        this.activity = a;
        this.distances = distances;

        // Loaded once per adapter and shared by every row.
        this.bariolRegular = Fonts.bariolRegular(a);
    }

    private static class ViewHolder {
        public TextView textViewValue;
        public TextView textViewWalk;
        public TextView textViewTime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        Distance distance = distances.get(position);

        // Inflation and styling run only when no tagged view is available; a reused row keeps its
        // holder, fonts and paint flags.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.distance, null);

            holder = new ViewHolder();

            holder.textViewValue = (TextView) vi.findViewById(R.id.textViewValue);
            holder.textViewWalk = (TextView) vi.findViewById(R.id.textViewWalk);
            holder.textViewTime = (TextView) vi.findViewById(R.id.textViewTime);

            // Adds subpixel text positioning to whatever flags the layout already set.
            holder.textViewValue.setPaintFlags(holder.textViewValue.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.textViewWalk.setPaintFlags(holder.textViewWalk.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            holder.textViewTime.setPaintFlags(holder.textViewTime.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            holder.textViewValue.setTypeface(this.bariolRegular);
            holder.textViewWalk.setTypeface(this.bariolRegular);
            holder.textViewTime.setTypeface(this.bariolRegular);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // An entry with no walkId shows a plus sign and no walk; one with a walkId shows a minus
        // sign and that walk's title.
        if(distance.walkId == null) {
            holder.textViewValue.setText("+ " + Helpers.apiDistanceToCurrentDisplayDistance(this.activity, distance.distance, false));
            // Cleared because a recycled row may still hold a previous walk title.
            holder.textViewWalk.setText("");
        } else {
            holder.textViewValue.setText("- " + Helpers.apiDistanceToCurrentDisplayDistance(this.activity, distance.distance, false));

            // The walk is looked up on the current user; if it isn't found, the title is left
            // empty instead of failing.
            Walk walk = Main.getUser(this.activity).getWalk(distance.walkId);

            holder.textViewWalk.setText((walk != null ? walk.title : ""));
        }

        holder.textViewTime.setText(Helpers.getReadableTime(distance.createdAt));

        return vi;
    }

}
