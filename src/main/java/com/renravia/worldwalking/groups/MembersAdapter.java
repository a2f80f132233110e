/*
 * Shows group members as rows of display name and totalDistance, the distance formatted by
 * Helpers.addCommas. Each row keeps its views in a ViewHolder stored as the view's tag, so
 * recycled rows skip the inflate and lookup. The font is only set when a row is first inflated,
 * because recycled rows keep it.
 */
package com.renravia.worldwalking.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

import java.util.ArrayList;

public class MembersAdapter extends ArrayAdapter<User>
{
   Typeface bariolRegular;

   private static class ViewHolder
   {
      public boolean you;
      public TextView textMemberName;
      public TextView textStepCountValue;
      public ImageView imageView;
   }

   public MembersAdapter(Context context, ArrayList<User> users)
   {
      super(context, R.layout.member, users);

      this.bariolRegular = Fonts.bariolRegular(context);
   }


   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      User user = getItem(position);

      ViewHolder holder = null;

      // A view without a tag was not built here, so a new row is inflated instead of reusing it.
      if (convertView != null && convertView.getTag() != null)
      {
         holder = (ViewHolder) convertView.getTag();
      }
      else
      {
         LayoutInflater inflater = (LayoutInflater) getContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Inflated without a parent, so the row's root layout parameters come from the ListView
         // rather than the XML.
         convertView = inflater.inflate(R.layout.member, null);

         holder = new ViewHolder();
         holder.textMemberName = (TextView)convertView.findViewById(R.id.textMemberName);
         holder.textStepCountValue = (TextView)convertView.findViewById(R.id.textStepCountValue);

         // SET THE FONTS
         holder.textMemberName.setTypeface(this.bariolRegular);
         holder.textStepCountValue.setTypeface(this.bariolRegular);

         convertView.setTag(holder);
      }

      holder.textMemberName.setText(user.displayAs);
      // The step count field shows totalDistance, not a step count.
      holder.textStepCountValue.setText(Helpers.addCommas(user.totalDistance));

      return convertView;
   }
}
