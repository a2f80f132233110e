package com.renravia.worldwalking.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

/**
 * The adapter that displays the search results of a groups search.  Designed
 * to be viewed three per row with a loading bar on the last bit
 */
public class GroupsSearchAdapter extends BaseAdapter
{
   /**
    * Typeface loaded once here and applied only when a row is first inflated, not on every bind.
    */
   Typeface bariolRegular;
   private Context context;
   private ArrayList<Group> groups;
   private boolean morePages = false;
   private ImageLoader imageLoader;
   private GroupsSearchAdapterListener groupsSearchAdapterListener;

   /**
    * Called when the user clicks one of the displayed groups.
    */
   public interface GroupsSearchAdapterListener
   {
      public void groupClicked(Group group);
   }

   /**
    * Private class to hold the groups of three together
    */
   private class GroupSet
   {
      public GroupSet(Group group1, Group group2, Group group3)
      {
         this.group1 = group1;
         this.group2 = group2;
         this.group3 = group3;
      }
      Group group1, group2, group3;
   }

   /**
    * When creating the adapter you must set the groups and the morePages variable.  The morePages
    * variable indicates whether a loading row is shown after the results
    * @param context
    * @param groups
    * @param groupsSearchAdapterListener
    * @param morePages
    */
   public GroupsSearchAdapter(Context context, ArrayList<Group> groups,
                              GroupsSearchAdapterListener groupsSearchAdapterListener, boolean morePages)
   {
      super();
      this.context = context;
      this.imageLoader = WWApplication.getInstance(context).getImageLoader();
      this.groups = groups;
      this.groupsSearchAdapterListener = groupsSearchAdapterListener;
      this.morePages = morePages;
      this.bariolRegular = Fonts.bariolRegular(context);
   }

   /**
    * Lets you know if there are more pages
    * @return
    */
   public boolean getMorePages()
   {
      return this.morePages;
   }

   /**
    * Set the more pages argument.  When more pages is true and you are viewing the
    * last page of this adapter then a loading signal will display instead of results.
    * @param morePages
    */
   public void setMorePages(boolean morePages)
   {
      this.morePages = morePages;
   }

   /**
    * We need to fill rows with groups three per row
    * @return
    */
   @Override
   public int getCount()
   {
      // Integer ceiling of size / 3, so a partial last row still counts: 7 groups give (7 + 2) / 3
      // = 3 rows.
      float pages = (float)(this.groups.size() + 2) / 3;

      // An empty list still yields one row, and getItem gives it three null groups, so it shows
      // three hidden sections.
      int count = (int)pages == 0 ? 1 : (int)pages;

      // If we should have more pages then add a page to show the loading signal
      if (this.morePages)
      {
         count += 1;
      }

      return count;
   }

   /**
    * Get one GroupSet, which represents three groups at a time
    * @param position
    * @return
    */
   @Override
   public Object getItem(int position)
   {
      // Indexes past the end of the list give null, so the last row may hold one or two groups.
      // getView treats a null group as an empty section.
      Group group1 = this.groups.size() > position * 3 ? this.groups.get(position * 3) : null;
      Group group2 = this.groups.size() > position * 3 + 1 ? this.groups.get(position * 3 + 1) : null;
      Group group3 = this.groups.size() > position * 3 + 2 ? this.groups.get(position * 3 + 2) : null;
      return new GroupSet(group1, group2, group3);
   }

   /**
    * Rows have no stable identity, so the row position serves as the id.
    */
   @Override
   public long getItemId(int position)
   {
      return position;
   }

   /**
    * Builds a row of up to three groups, hiding the sections that have no group
    * @param position
    * @param convertView
    * @param parent
    * @return
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // Return the loading view if this is the last element and you have more pages
      if (position == getCount() - 1 && this.morePages)
      {
         LayoutInflater inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.loading_field, parent, false);
         return convertView;
      }

      GroupSet groupSet = (GroupSet)getItem(position);

      ChildViewHolder holder = null;

      // Only views that carry a ChildViewHolder tag are reused; anything else is inflated again.
      if (convertView != null && convertView.getTag() != null)
      {
         holder = (ChildViewHolder) convertView.getTag();
      }
      else
      {
         LayoutInflater inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.adapter_groups_search_child, null);

         holder = new ChildViewHolder();
         holder.section1 = convertView.findViewById(R.id.section1);
         holder.group1 = new GroupSection();
         holder.group1.imageGroup = (NetworkImageView)holder.section1.findViewById(R.id.imageGroup);
         holder.group1.textTitle = (TextView)holder.section1.findViewById(R.id.textTitle);

         holder.section2 = convertView.findViewById(R.id.section2);
         holder.group2 = new GroupSection();
         holder.group2.imageGroup = (NetworkImageView)holder.section2.findViewById(R.id.imageGroup);
         holder.group2.textTitle = (TextView)holder.section2.findViewById(R.id.textTitle);

         holder.section3 = convertView.findViewById(R.id.section3);
         holder.group3 = new GroupSection();
         holder.group3.imageGroup = (NetworkImageView)holder.section3.findViewById(R.id.imageGroup);
         holder.group3.textTitle = (TextView)holder.section3.findViewById(R.id.textTitle);

         // Set the fonts
         holder.group1.textTitle.setTypeface(this.bariolRegular);
         holder.group2.textTitle.setTypeface(this.bariolRegular);
         holder.group3.textTitle.setTypeface(this.bariolRegular);

         convertView.setTag(holder);
      }

      // Each section is fully reset on every bind, because a recycled row still holds the image,
      // text and listener of its earlier position.
      if (groupSet.group1 != null)
      {
         populateGroupSection(groupSet.group1, holder.group1);
         holder.section1.setVisibility(View.VISIBLE);
         holder.section1.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               GroupsSearchAdapter.this.groupsSearchAdapterListener.groupClicked(groupSet.group1);
            }
         });
      }
      else
      {
         // INVISIBLE rather than GONE keeps the empty section's space in the row. The listener is
         // cleared so a hidden section cannot report a group from an earlier bind.
         holder.section1.setVisibility(View.INVISIBLE);
         holder.section1.setOnClickListener(null);
      }

      if (groupSet.group2 != null)
      {
         populateGroupSection(groupSet.group2, holder.group2);
         holder.section2.setVisibility(View.VISIBLE);
         holder.section2.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               GroupsSearchAdapter.this.groupsSearchAdapterListener.groupClicked(groupSet.group2);
            }
         });
      }
      else
      {
         holder.section2.setVisibility(View.INVISIBLE);
         holder.section2.setOnClickListener(null);
      }

      if (groupSet.group3 != null)
      {
         populateGroupSection(groupSet.group3, holder.group3);
         holder.section3.setVisibility(View.VISIBLE);
         holder.section3.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               GroupsSearchAdapter.this.groupsSearchAdapterListener.groupClicked(groupSet.group3);
            }
         });
      }
      else
      {
         holder.section3.setVisibility(View.INVISIBLE);
         holder.section3.setOnClickListener(null);
      }

      return convertView;
   }

   private void populateGroupSection(Group group, GroupSection groupSection)
   {
      // The image is requested through the shared Volley ImageLoader using the group's
      // avatarIphone URL.
      groupSection.imageGroup.setImageUrl(group.avatarIphone, this.imageLoader);
      groupSection.textTitle.setText(group.title);
   }

   private static class ChildViewHolder
   {
      public View section1;
      public GroupSection group1;
      public View section2;
      public GroupSection group2;
      public View section3;
      public GroupSection group3;
   }

   private class GroupSection
   {
      public NetworkImageView imageGroup;
      public TextView textTitle;
   }
}
