/*
 * Feeds a chat list with three kinds of row: round separators, the user's messages and the
 * partner's messages. The rows come from a private copy of the game's chat data. getItemViewType
 * picks the kind of row, and getView inflates the matching layout the first time, keeps a
 * ViewHolder in the view's tag, then rebinds that row's data on every call. The holder looks up
 * its child views once, splits each time stamp into date, time and AM/PM labels, and starts a
 * profile image load whose callback sets the bitmap. refill and addSubmissionItem change the list
 * and then notify the view.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.ChatData;
import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.views.ChatTextView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatScreenAdapter extends BaseAdapter {

    /**
     * Filled from a copy of the game's chat list, so later changes to the game's own list do not
     * show up until refill is called.
     */
    private List<ChatData> data;
    private LayoutInflater mInflater;
    private ImageFetcher mImageWorker;
    private Typeface mTypeface;

    private final int TYPE_SEPARATOR = 0;
    private final int TYPE_USER = 1;
    private final int TYPE_OPPONENT = 2;

    /**
     * The single opponent of this game; every partner row uses this partner's avatar or image.
     */
    private FriendData mPartner;

    public ChatScreenAdapter(Context context, GameData gameData) {

        data = new ArrayList<>();
        data.addAll(gameData.getChatData());

        mPartner = gameData.getPartner();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTypeface = Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf");
    }

    @Override
    public int getItemViewType(int position) {
        // The separator flag is checked before the user flag, so an item marked as both still gets
        // the separator layout.
        return data.get(position).isSeperator() ? TYPE_SEPARATOR : data.get(position).isUser() ? TYPE_USER : TYPE_OPPONENT;
    }
    @Override
    public int getViewTypeCount() {
        // Must match the three distinct type values 0 to 2, because ListView keeps one recycle
        // pool per type and indexes it by the value returned above.
        return 3;
    }
    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewItem;
        ChatData cd = data.get(position);
        // Because recycling happens within one type, a non-null convertView here always came from
        // the same layout, so its tag holds a holder that was set up for that layout.
        int type = getItemViewType(position);

        switch (type) {
            //separator
            case TYPE_SEPARATOR:
                if(view == null) {
                    view = mInflater.inflate(R.layout.chat_list_seperator, null);
                    viewItem = new ViewHolder();
                    // setupSeparatorView stores the holder in the view's tag itself, so the setTag
                    // call below stores the same object a second time.
                    viewItem.setupSeparatorView(view, cd);
                    view.setTag(viewItem);
                }else{
                    viewItem = (ViewHolder)view.getTag();
                }
                // Rebinding runs on every call, new or recycled view, so a recycled row never
                // shows the previous item's round or guesses.
                viewItem.setSeparatorData(cd);
                break;
            //user block
            case TYPE_USER:
                if(view == null) {
                    view = mInflater.inflate(R.layout.chat_list_item_user, null);
                    viewItem = new ViewHolder();
                    // For chat rows, setupChatView both tags the view and starts the profile image
                    // load, so the image is fetched only once per inflated view rather than on
                    // every bind.
                    viewItem.setupChatView(view, cd);
                }else{
                    viewItem = (ViewHolder)view.getTag();
                }
                viewItem.setChatData(cd);
                break;
            //opponent block
            case TYPE_OPPONENT:
                if(view == null) {
                    view = mInflater.inflate(R.layout.chat_list_item_partner, null);
                    viewItem = new ViewHolder();
                    viewItem.setupChatView(view, cd);
                }else{
                    viewItem = (ViewHolder)view.getTag();
                }
                viewItem.setChatData(cd);
                break;
        }

        return view;
    }

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    public void refill(List<ChatData> list){
        data.clear();
        if(list != null)
            data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends a new item built only from the message text to the end of the list and redraws at
     * once; if that item has no time stamp, setChatData shows the progress bar in place of the
     * date.
     */
    public void addSubmissionItem(String message){
        ChatData submission = new ChatData(message);
        data.add(submission);
        notifyDataSetChanged();
    }

    /**
     * One holder class serves both layouts. Only the separator fields or only the chat fields get
     * filled, depending on which setup method ran.
     */
    public class ViewHolder implements ImageLoader.ImageListener {
        public ImageView profileImage;
        public TextView timeText;
        public TextView amPmText;
        public TextView dateText;
        public ChatTextView chatText;

        TextView roundText;
        TextView userText;
        TextView partnerText;

        private ImageView bubbleImage;
        private ProgressBar progressBar;
        private LinearLayout dateLayout;

        private SimpleDateFormat dateFormat;
        private SimpleDateFormat timeFormat;
        private SimpleDateFormat amPmFormat;

        private ImageLoader.ImageContainer imageRequest;
        private boolean isUser = false;

        public void setChatData(ChatData chatData){

            chatText.setText(chatData.getMessage());
            chatText.setDataView(bubbleImage, chatData.isUser());

            // Example: a time stamp of 14:07 on 5 March in the default zone gives "MAR 05",
            // "02:07" and, in an English locale, "PM" after uppercasing.
            if(chatData.getTimeStamp() != null) {

                // When the layout has a progress bar, it is hidden and the date shown again, which
                // undoes the pending state a recycled row may still carry.
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                }
                dateText.setText(dateFormat.format(chatData.getTimeStamp()).toUpperCase(Locale.US));
                timeText.setText(timeFormat.format(chatData.getTimeStamp()).toUpperCase(Locale.US));
                amPmText.setText(amPmFormat.format(chatData.getTimeStamp()).toUpperCase(Locale.US));
            }
            else{
                dateLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        public void setSeparatorData(ChatData chatData){
            // For example, round 3 shows as "Round 3".
            roundText.setText("Round " + chatData.getRound());
            userText.setText(chatData.getUserGuess());
            partnerText.setText(chatData.getPartnerGuess());
        }

        public void setupSeparatorView(View view, ChatData chatData){
            roundText = (TextView)view.findViewById(R.id.chatSeperatorRoundText);
            userText = (TextView)view.findViewById(R.id.chatSeperatorUserText);
            partnerText = (TextView)view.findViewById(R.id.chatSeperatorPartnerText);

            roundText.setTypeface(mTypeface);
            userText.setTypeface(mTypeface);
            partnerText.setTypeface(mTypeface);

            view.setTag(this);
        }

        public void setupChatView(View view, ChatData chatData){
            bubbleImage = (ImageView)view.findViewById(R.id.chatItemBubbleImage);
            profileImage = (ImageView)view.findViewById(R.id.chatItemProfileImage);

            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

            dateLayout = (LinearLayout)view.findViewById(R.id.chatItemDateLayout);
            dateText = (TextView) view.findViewById(R.id.chatItemDate);
            timeText = (TextView) view.findViewById(R.id.chatItemTime);
            amPmText = (TextView) view.findViewById(R.id.chatItemAmPm);

            dateText.setTypeface(mTypeface);
            timeText.setTypeface(mTypeface);
            amPmText.setTypeface(mTypeface);

            chatText = (ChatTextView) view.findViewById(R.id.chatItemMessageText);
            chatText.setTypeface(mTypeface);

            view.setTag(this);

            //set Data
            dateFormat = new SimpleDateFormat("MMM dd");
            // Each holder owns its own formatters, all set to the device's default zone, so times
            // appear in local time.
            dateFormat.setTimeZone(TimeZone.getDefault());
            timeFormat = new SimpleDateFormat("hh:mm");
            timeFormat.setTimeZone(TimeZone.getDefault());
            amPmFormat = new SimpleDateFormat("a");
            amPmFormat.setTimeZone(TimeZone.getDefault());

            // User rows always show the signed-in user's image. Partner rows show either a bundled
            // avatar or a network image.
            if(chatData.isUser()) {
                isUser = true;
                imageRequest = STSTApplication.getInstance().getImageLoader().get(FacebookHandler.currentUser.getImageUrl(), this);

            }
            else {
                if (mPartner.getSocialNetwork() == SocialNetwork.GAMECENTER) {

                    // GAMECENTER partners get one of two bundled avatars, chosen by the parity of
                    // the server id: id 10 gives avatar0 and id 7 gives avatar1.
                    profileImage.setImageResource((mPartner.getGameServerId() % 2 == 0) ? R.drawable.shared_avatar0 : R.drawable.shared_avatar1);
                }
                else {
                    if(imageRequest != null) {
                        imageRequest.cancelRequest();
                    }

                    imageRequest = STSTApplication.getInstance().getImageLoader().get(mPartner.getImageUrl(), this);
                }
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // Volley's ImageLoader may call this first with isImmediate true and a null bitmap
            // while the load is pending, which clears the image, and then again with the loaded
            // bitmap.
            profileImage.setImageBitmap(response.getBitmap());
        }
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }
}
