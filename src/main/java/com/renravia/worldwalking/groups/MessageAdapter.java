/*
 * Lists group messages, with an optional loading row after the last message while more pages
 * exist. Messages sent by the current user use the message_you layout and the name "You"; others
 * use the message layout and the sender's first name. Avatars are fetched through Volley's
 * ImageLoader at 46dp square and cropped to a circle. The request is kept in the image view's tag
 * so a recycled row can cancel it. addMessage puts a new message at index 0, and addPage appends
 * older pages at the end and updates morePages.
 */
package com.renravia.worldwalking.groups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Message;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.ImageHelper;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message>
{
   private Activity activity;
   ArrayList<Message> messages;
   private boolean morePages = false;
   private ImageLoader imageLoader;

   private static class ViewHolder
   {
      public boolean you;
      public ImageView imageView;
      public TextView textName;
      public TextView textMessage;
   }

   public MessageAdapter(Activity activity, ArrayList<Message> messages, boolean morePages)
   {
      super(activity, R.layout.message, messages);

      this.activity = activity;
      this.messages = messages;
      this.morePages = morePages;
      this.imageLoader = WWApplication.getInstance(getContext()).getImageLoader();
   }

   public void addPage(ArrayList<Message> messages, boolean morePages)
   {
      this.messages.addAll(messages);
      this.morePages = morePages;
      notifyDataSetChanged();
   }

   public void addMessage(Message message)
   {
      this.messages.add(0, message);
      notifyDataSetChanged();
   }

   @Override
   public int getCount()
   {
      // One extra row for loading: 20 messages with more pages gives 21 rows.
      return messages.size() + (morePages ? 1 : 0);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // The loading row sits just past the last message; its null tag stops it from being reused
      // as a message row below.
      if (morePages && position == messages.size())
      {
         convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_entry, parent, false);
         convertView.setTag(null);
         return convertView;
      }

      Message message = messages.get(position);
      boolean you = message.user.id == Main.getUser(activity).id;

      ViewHolder holder = null;

      // The two layouts differ, so a recycled row is reused only when it was built for the same
      // sender side; otherwise a new one is inflated.
      if (convertView != null && convertView.getTag() != null &&
            ((ViewHolder) convertView.getTag()).you == you)
      {
         holder = (ViewHolder) convertView.getTag();
      }
      else
      {
         convertView = ((LayoutInflater) activity
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(you ? R.layout.message_you : R.layout.message, null);

         holder = new ViewHolder();
         holder.you = you;
         holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
         holder.textName = (TextView)convertView.findViewById(R.id.textName);
         holder.textMessage = (TextView)convertView.findViewById(R.id.textMessage);

         holder.textName.setPaintFlags(holder.textName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
         holder.textMessage.setPaintFlags(holder.textMessage.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

         holder.textName.setTypeface(Fonts.bariolBold(getContext()));

         holder.textMessage.setTypeface(Fonts.bariolRegular(getContext()));

         convertView.setTag(holder);
      }
      final ViewHolder holderFinal = holder;

      // get the image size based on a dp since we don't know the actual pixel dimensions
      final int sizePx = (int)DrawHelper.dpToPixels(getContext(), 46);
      // A recycled row drops the request and avatar of the sender it showed before.
      if (holder.imageView.getTag() != null) ((ImageLoader.ImageContainer) holder.imageView.getTag()).cancelRequest();
      holder.imageView.setImageDrawable(null);
      // get returns an ImageContainer that is kept in the tag so the next bind of this row can
      // cancel it; sizePx caps the decoded width and height.
      holder.imageView.setTag(imageLoader.get(message.user.avatarIphoneThumb, new ImageLoader.ImageListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
         }

         @Override
         public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
         {
            // Volley may answer at once with a null bitmap when the image is not cached, and calls
            // again when it loads, so only a real bitmap is drawn.
            if (response.getBitmap() != null) {
               holderFinal.imageView.setImageBitmap(ImageHelper.sliceBitmapCircular(response.getBitmap(), sizePx));
            }
         }
      }, sizePx, sizePx));

      // Uses the same sender test as the layout choice, so the "You" layout always shows "You".
      holder.textName.setText(message.user.id == Main.getUser(activity).id ? "You" : message.user.firstname);
      holder.textMessage.setText(message.message);

      return convertView;
   }


}
