/*
 * Shows a friend list whose rows change look depending on whether the friend is playing, has been
 * invited, or neither, and the last row also gets a bottom background. The friends and the per-row
 * captions are held as the caller's own lists. getView inflates friends_item once per view, keeps
 * a ViewHolder in the tag, and sets visibility by row type. It then binds the name, caption,
 * thumbnail and click handlers on every call. Any click on a row goes to the fragment's
 * handleItemClick with that row's position.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.fragments.FriendsFragment;
import com.EvnoLin.SayTheSameThing.util.ImageCache;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class FriendListAdapter extends BaseAdapter {
    private List<FriendData> data = null;
    /**
     * Read by the same index as data, and only for playing friends, so it needs an entry at the
     * position of each playing friend.
     */
    private List<String> captions = null;
    private Context context = null;
    private FriendsFragment fragment = null;
    private LayoutInflater mInflater = null;

    /**
     * Four layout states share one layout file and differ only in which child views are visible
     * and in the bottom background.
     */
    private final static int TYPE_ROW = 0;
    private final static int TYPE_BOTTOM = 1;
    private final static int TYPE_PLAYING = 2;
    private final static int TYPE_INVITED = 3;

    private ImageFetcher mImageWorker;

    public FriendListAdapter(Context context, FriendsFragment fragment, List<FriendData> data, List<String> captions){
        this.data = data;
        this.captions = captions;
        this.context = context;
        this.fragment = fragment;
        mImageWorker = new ImageFetcher(this.context, 90);
        // The cast requires the context to be a FragmentActivity; any other context throws
        // ClassCastException here.
        mImageWorker.setImageCache(ImageCache.findOrCreateCache((FragmentActivity) this.context, AppSettings.IMAGE_CACHE_DIR));
        mImageWorker.setImageFadeIn(false);
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FriendData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position comes first, then playing, then invited. With 5 friends, position 4 is
        // TYPE_BOTTOM even if that friend is playing, and a friend who is both playing and invited
        // elsewhere gets TYPE_PLAYING.
        return position == data.size() - 1 ? TYPE_BOTTOM: getItem(position).isPlaying() ? TYPE_PLAYING: getItem(position).isInvited() ? TYPE_INVITED : TYPE_ROW;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four type constants 0 to 3 so that each type gets its own recycle pool.
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View view = convertView;
        ViewHolder viewItem;
        FriendData friendData = data.get(position);

        // Row layout state is set when a view is inflated. Recycled views keep it, which holds
        // because ListView recycles within one view type; only the bottom row, whose friend may
        // be playing, invited or plain, gets its state again on every bind below.
        if(view == null) {
            // Passing the parent with attach false gives the row the parent's layout params
            // without adding it to the parent yet.
            view = mInflater.inflate(R.layout.friends_item, parent, false);
            viewItem = new ViewHolder();

            viewItem.setupFriendView(view);

            switch (getItemViewType(position)){
                case TYPE_ROW:
                    viewItem.setupRow();
                    break;
                case TYPE_BOTTOM:
                    viewItem.setupBottomView();
                    break;
                case TYPE_PLAYING:
                    viewItem.setupPlayingView();
                    break;
                case TYPE_INVITED:
                    viewItem.setupInvitedView();
                    break;

            }
            view.setTag(viewItem);
        }
        else{
            viewItem = (ViewHolder)view.getTag();
        }

        if(getItemViewType(position) == TYPE_BOTTOM){
            if(friendData.isPlaying()){
                viewItem.setupPlayingView();
            }
            else if(friendData.isInvited()){
                viewItem.setupInvitedView();
            }
            else {
                viewItem.setupRow();
            }
        }

        // Binding runs on every call, so text, image and click handlers always follow the current
        // position.
        viewItem.setFriendData(friendData, position);

        return view;
    }

    public class ViewHolder implements ImageLoader.ImageListener{

        private TextView nameTextFull;
        private TextView nameTextHalf;
        private TextView roundText;
        private TextView inviteText;
        private Button inviteButton;
        private RelativeLayout layout;
        private ImageView thumbnail;
        private ImageButton backgroundButton;

        private ImageLoader.ImageContainer imageRequest;

        public void setupFriendView(View view){
            nameTextFull = (TextView) view.findViewById(R.id.friendsItemNameTextFull);
            nameTextHalf = (TextView) view.findViewById(R.id.friendsItemNameTextHalf);
            roundText = (TextView) view.findViewById(R.id.friendsItemLastTextHalf);
            inviteText = (TextView) view.findViewById(R.id.friendsItemInvitedText);
            layout = (RelativeLayout) view.findViewById(R.id.friendsItemLayout);
            inviteButton = (Button) view.findViewById(R.id.friendsItemInviteButton);
            backgroundButton = (ImageButton) view.findViewById(R.id.friendsItemButton);

            thumbnail = (ImageView)view.findViewById(R.id.friendsItemImage);

            // A Typeface is loaded from assets for each new holder, once per inflated row.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf");

            nameTextFull.setTypeface(typeface);
            nameTextHalf.setTypeface(typeface);
            roundText.setTypeface(typeface);
            inviteText.setTypeface(typeface);
            inviteButton.setTypeface(typeface);
        }

        /**
         * Plain state: the full-width name and the invite button are visible.
         */
        public void setupRow(){
            nameTextFull.setVisibility(View.VISIBLE);
            roundText.setVisibility(View.GONE);
            nameTextHalf.setVisibility(View.GONE);
            inviteText.setVisibility(View.GONE);
            inviteButton.setVisibility(View.VISIBLE);
        }

        /**
         * Playing state: the half-width name sits beside the round caption, with no invite
         * controls.
         */
        public void setupPlayingView(){
            nameTextFull.setVisibility(View.GONE);
            inviteText.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);

            roundText.setVisibility(View.VISIBLE);
            nameTextHalf.setVisibility(View.VISIBLE);

        }

        /**
         * Invited state: the full-width name and the invited label are visible, with no button.
         */
        public void setupInvitedView(){
            nameTextFull.setVisibility(View.VISIBLE);
            roundText.setVisibility(View.GONE);
            nameTextHalf.setVisibility(View.GONE);
            inviteText.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
        }

        /**
         * Changes only the background image. The bottom row's visibility state comes from one of
         * the other three methods, which getView calls on every bind.
         */
        public void setupBottomView(){
            backgroundButton.setImageResource(R.drawable.listrow_bottom_button);
        }

        public void setFriendData(FriendData friendData, final int position){

            // Cancelling the recycled row's earlier request keeps a late response for a different
            // friend from landing on this thumbnail.
            if(imageRequest != null)
                imageRequest.cancelRequest();
            imageRequest = STSTApplication.getInstance().getImageLoader().get(friendData.getImageUrl(), this);//request image

            // Only the text view that the current state shows is filled. The hidden view keeps
            // stale text, which stays out of sight.
            if(friendData.isPlaying()){
                nameTextHalf.setText(friendData.getName());
                roundText.setText(captions.get(position));
            }
            else{
                nameTextFull.setText(friendData.getName());
            }

            // Listeners are replaced on each bind so that they capture this row's position rather
            // than the position of the row the view last showed.
            backgroundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleItemClick(position);
                }
            });
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.handleItemClick(position);
                }
            });
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.log("Got a click");
                    fragment.handleItemClick(position);
                }
            });
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // Volley may deliver a null bitmap first while the load is pending, which clears the
            // thumbnail until the real image arrives.
            thumbnail.setImageBitmap(response.getBitmap());
        }
        @Override
        public void onErrorResponse(VolleyError error) {

        }

    }

}
