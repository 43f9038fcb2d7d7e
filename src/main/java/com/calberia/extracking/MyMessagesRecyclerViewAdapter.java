/*
 * Shows a chat-style list of stored Messages rows in a RecyclerView, with each row's content built
 * from views created in code rather than from the layout. Each holder adds a divider, a date
 * heading, a sender heading, a text bubble and an image button to the row's LinearLayout once.
 * Each bind then toggles their visibility and rewrites shared layout params. A row whose sender id
 * differs from the adapter's id is placed on the start side, otherwise on the end side, and half
 * the parent width is used as the opposite margin. Image messages are Base64-decoded and scaled
 * for display, and taps hand the full-size bitmap to the ItemClickListener.
 */
package com.calberia.extracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberia.extracking.sqlite.entity.Messages;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyMessagesRecyclerViewAdapter extends RecyclerView.Adapter<MyMessagesRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, and adapter positions are indices into this list, so a change to the list
     * shows only after the adapter is notified.
     */
    private List<Messages> mMessagesList;
    /**
     * Positions that start a new day: a row whose position is in this list shows the divider and
     * date heading above its message.
     */
    private List<Integer> mListDateIndices;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The viewer's own id: rows whose from-id equals it are drawn on the end side with the time
     * only and no sender name.
     */
    private String mExtId;
    /**
     * One Calendar is shared by every bind and reset from each message date before use, so binds
     * must stay on one thread.
     */
    private Calendar mCalendar = Calendar.getInstance();

    private ItemClickListener mClickListener;
    /**
     * Half the parent's measured width, shared by all rows as the margin that pushes a bubble to
     * one side; for example, a 1080 px list gives 540. It stays 0 until the first holder is
     * created, and also if the parent has not been measured yet.
     */
    private Integer center = 0;

    // data is passed into the constructor
    public MyMessagesRecyclerViewAdapter(Context context, List<Messages> messages, String extId,ItemClickListener listener,List<Integer> listDateIndices) {
        this.mInflater = LayoutInflater.from(context);
        this.mMessagesList = messages;
        this.mContext = context;
        this.mExtId = extId;
        this.mClickListener = listener;
        this.mListDateIndices = listDateIndices;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = mInflater.inflate(R.layout.mymessages_recycleview_row, parent, false);
        // Recomputed each time a holder is created, so later binds of every holder read the latest
        // value.
        center = parent.getMeasuredWidth() / 2;

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d("Constraints", "onBindViewHolder: adapter position: " + position);
        formatRowWithMessage(holder, position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mMessagesList.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Only logs; the holder keeps its views and params, which the next bind overwrites.
        Log.wtf("Constraints", "onViewRecycled " + holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        Log.wtf("Constraints", "onViewDetachedFromWindow " + holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        Log.wtf("Constraints", "onViewAttachedToWindow " + holder);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView msgHeading;
        ImageButton imageButton;
        TextView dateDivider;
        TextView dateHeading;
        /**
         * Used by msgHeading; each bind sets its gravity and margins to place the heading on the
         * sender's side.
         */
        LinearLayout.LayoutParams headingParams;
        /**
         * One instance is given to both textView and imageButton, so a bind that changes it
         * changes both; only the visible one shows the effect.
         */
        LinearLayout.LayoutParams params;
        LinearLayout.LayoutParams dateHeadingParams;
        LinearLayout.LayoutParams dateDividerParams;
        LinearLayout linearLayoutMsgDialog;
        Date prevDate = new Date();



        /**
         * Builds the row's child views once per holder; binds only change text, visibility and
         * params, so rows do not gain extra children when recycled.
         */
        ViewHolder(View itemView) {
            super(itemView);
            linearLayoutMsgDialog = (LinearLayout) itemView.findViewById(R.id.linearLayoutMsgDialog);
            formatView();
        }

        /**
         * Creates the five child views, gives them fixed styling and appends them to the row;
         * calling it a second time would add a second set.
         */
        public void formatView () {
            msgHeading = new TextView(mContext);
            imageButton = new ImageButton(mContext);
            // These weighted params are replaced when the button is added below with the shared
            // params instance.
            imageButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            msgHeading.setTextSize(12);

            textView = new TextView(mContext);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            textView.setTextSize(16);
            // The text is empty at this point; links in bound text come from the auto-link mask
            // set below, which re-runs linkify on each setText.
            Linkify.addLinks(textView, Linkify.ALL);
            textView.setLinksClickable(true);
            textView.setTextIsSelectable(true);
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setLinkTextColor(Color.parseColor("#2f6699"));
            headingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dateHeading = new TextView(mContext);
            dateHeading.setTextSize(14);
            dateHeading.setTypeface(Typeface.DEFAULT_BOLD);
            dateHeadingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dateHeadingParams.gravity = Gravity.CENTER;
            // Pixel margins of 50 above and below the date heading.
            dateHeadingParams.setMargins(0, 50, 0, 50);

            dateDivider = new TextView(mContext);
            dateDivider.setBackgroundColor(Color.LTGRAY);
            // A 2 px full-width grey line shown above the date heading.
            dateDividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);

            String listenerMsg = (mClickListener == null) ? "null" : "not null";
            Log.wtf(getClass().getName(),"listener :" + listenerMsg);

            // The order of these addView calls is the vertical order of the views in the row.
            linearLayoutMsgDialog.addView(dateDivider, dateDividerParams);
            linearLayoutMsgDialog.addView(dateHeading, dateHeadingParams);
            linearLayoutMsgDialog.addView(msgHeading, headingParams);
            linearLayoutMsgDialog.addView(textView, params);
            linearLayoutMsgDialog.addView(imageButton, params);

        }



    }


    // convenience method for getting data at click position
    Messages getItem(int id) {
        // Direct list access; a position outside 0..size-1 throws IndexOutOfBoundsException.
        return mMessagesList.get(id);
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * bitmap is the full decoded image rather than the scaled thumbnail, and position is the
         * adapter position captured when the row was bound.
         */
        void onItemClick(View view, ViewHolder holder, Bitmap bitmap, int position);
        void onItemLongPress(View view, ViewHolder holder, Bitmap bitmap, int position);
    }


    /**
     * Scales the image so its longer side equals maxSize, keeps the aspect ratio and truncates the
     * other side. For example, 1000x500 with 500 gives a ratio of 2.0 and a result of 500x250,
     * while 400x800 gives 0.5 and 250x500. A square image takes the else branch and becomes
     * maxSize on both sides, and images smaller than maxSize are scaled up.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / (float) height;

        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Fills one row: an optional date heading, then one of four layouts chosen by sender (other id
     * or own id) and type (image or text). Any exception, such as an unparseable date, a null
     * from-id or bad Base64, is printed, and the rest of the row keeps whatever an earlier bind
     * left in it.
     */
    public void formatRowWithMessage(ViewHolder holder, int position) {
        try {
            String messageStr = mMessagesList.get(position).getMessage();
            String messageFrom = mMessagesList.get(position).getMessageFrom();
            String messageDate = mMessagesList.get(position).getMessageDate();
            Boolean isImage = mMessagesList.get(position).getIsImage();
            String image = mMessagesList.get(position).getImage();
            String extracking_id = mMessagesList.get(position).getFromExTrackingID();
            // new Date(String) parses the stored date text, such as the Date.toString form written
            // by the message tasks; text it cannot parse throws and ends this bind.
            mCalendar.setTime(new Date(messageDate));
            // Heading time in the device's default zone, such as 3:05 PM followed by a short zone
            // name; Locale.US fixes the AM/PM text.
            SimpleDateFormat headingSdf = new SimpleDateFormat("h:mm a zz", Locale.US);
            String localTimeStr = headingSdf.format(mCalendar.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String dateMessage = new String();

            // Date headings depend only on the precomputed index list, not on a comparison with
            // the previous row.
            if (mListDateIndices.contains(position)) {
                    mCalendar.setTime(new Date(messageDate));
                    String currentDate = sdf.format(mCalendar.getTime());
                    SpannableString strInput = new SpannableString(currentDate);
                    strInput.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                            currentDate.length(), 0);
                    holder.dateHeading.setText(strInput);
                    holder.dateHeading.setVisibility(View.VISIBLE);
                    holder.dateDivider.setVisibility(View.VISIBLE);
            } else {
                // Both views must be hidden on rows without a heading, because a recycled holder
                // may still show one from an earlier position.
                holder.dateDivider.setVisibility(View.GONE);
                holder.dateHeading.setVisibility(View.GONE);
            }

            Log.d("Constraints","formatRowWithMessage: CENTER WIDTH: " + center);

            // Rows from anyone other than mExtId go on the start side with name and time, and the
            // viewer's own rows go on the end side; a null from-id throws here.
            if (!extracking_id.equals(mExtId)) {
                // host/from
                if (isImage) {
                    holder.textView.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.VISIBLE);
                    messageStr = messageFrom + " " + localTimeStr;
                    final SpannableString strInput = new SpannableString(messageStr);
                    strInput.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0,
                            messageStr.length(), 0);
                    holder.headingParams.gravity = Gravity.START;
                    // A right margin of half the list width keeps the heading in the left half.
                    holder.headingParams.setMargins(0, 25, center, 0);

                    // The image is decoded on every bind, so scrolling back to an image row
                    // decodes it again.
                    byte[] decodedString = Base64.decode(image,Base64.DEFAULT);
                    Bitmap bitmapImg = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    // Thumbnails on the other side are scaled to at most 500 px and own-side ones
                    // to 250 px, though both sit in a 500x500 view.
                    Bitmap newImg = getResizedBitmap(bitmapImg,500);

                    holder.imageButton.setImageBitmap(newImg);
                    // Listeners are replaced on each bind and capture this bind's holder, position
                    // and full-size bitmap.
                    holder.imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onItemClick(view, holder, bitmapImg,position);
                        }
                    });
                    holder.imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            mClickListener.onItemLongPress(view, holder, bitmapImg, position);
                            return true;
                        }
                    });
                    // A fixed 500x500 px box for the image; the text branches reset the shared
                    // params to WRAP_CONTENT, so a recycled holder does not keep this size.
                    holder.params.width = 500;
                    holder.params.height = 500;
                    holder.params.gravity = Gravity.START;
                    holder.params.setMargins(0, 0, center, 25);

                    holder.msgHeading.setText(strInput);
                } else {
                    holder.imageButton.setVisibility(View.GONE);
                    holder.textView.setVisibility(View.VISIBLE);
                    messageStr = messageFrom + " " + localTimeStr;
                    final SpannableString strInput = new SpannableString(messageStr);
                    strInput.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0,
                            messageStr.length(), 0);
                    holder.headingParams.gravity = Gravity.START;
                    holder.headingParams.setMargins(0, 25, center, 0);

                    // The message text is coloured white to stand out on the bubble background; a
                    // null message throws.
                    final SpannableString spannableString = new SpannableString(mMessagesList.get(position).getMessage());
                    final int length = mMessagesList.get(position).getMessage().length();

                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
                            length, 0);

                    holder.params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.params.gravity = Gravity.START;
                    holder.params.setMargins(0, 0, center, 25);

                    // The bubble background is chosen by side: roundedcorner for others,
                    // clientmessage for the viewer's own.
                    holder.textView.setBackgroundResource(R.drawable.roundedcorner);
                    holder.msgHeading.setText(strInput);
                    holder.textView.setText(spannableString);
                }
            } else {
                // Client/to
                if (isImage) {
                    holder.textView.setVisibility(View.GONE);
                    holder.imageButton.setVisibility(View.VISIBLE);
                    final SpannableString strInput = new SpannableString(localTimeStr);
                    strInput.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0,
                            localTimeStr.length(), 0);
                    holder.headingParams.gravity = Gravity.END;
                    holder.headingParams.setMargins(0, 25, 25, 0);

                    byte[] decodedString = Base64.decode(image,Base64.DEFAULT);
                    Bitmap bitmapImg = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    Bitmap newImg = getResizedBitmap(bitmapImg,250);

                    holder.imageButton.setImageBitmap(newImg);

                    holder.imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mClickListener.onItemClick(view, holder, bitmapImg, position);
                        }
                    });
                    holder.imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            mClickListener.onItemLongPress(view, holder, bitmapImg, position);
                            return true;
                        }
                    });
                    holder.params.width = 500;
                    holder.params.height = 500;
                    holder.params.gravity = Gravity.END;
                    // A left margin of half the list width plus 25 px on the right keeps the
                    // viewer's own images in the right half.
                    holder.params.setMargins(center, 0, 25, 25);

                    holder.msgHeading.setText(strInput);
                } else {
                    holder.textView.setVisibility(View.VISIBLE);
                    holder.imageButton.setVisibility(View.GONE);
                    final SpannableString strInput = new SpannableString(localTimeStr);
                    strInput.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0,
                            localTimeStr.length(), 0);
                    holder.headingParams.gravity = Gravity.END;
                    holder.headingParams.setMargins(0, 25, 25, 0);

                    final SpannableString spannableString = new SpannableString(mMessagesList.get(position).getMessage());
                    final int length = mMessagesList.get(position).getMessage().length();

                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
                            length, 0);

                    holder.params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.params.gravity = Gravity.END;
                    holder.params.setMargins(center, 0, 25, 25);

                    holder.textView.setBackgroundResource(R.drawable.clientmessage);
                    holder.msgHeading.setText(strInput);
                    holder.textView.setText(spannableString);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
