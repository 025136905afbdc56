/*
 * Supplies rows for a list of past games, one per GameInfo in a list that setData replaces.
 * getView inflates a single row layout and pins a ViewHolder to it as the view's tag, so a
 * recycled row only rebinds its text and thumbnail through ViewHolder.setData. The last position
 * is its own view type with a different background. The thumbnail is either fetched through the
 * application's shared Volley ImageLoader, with the holder as the listener, or set to one of two
 * bundled avatars.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.util.ImageCache;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PreviousGamesAdapter  extends BaseAdapter {
	
    private final int TYPE_ROW = 0;
    private final int TYPE_BOTTOM = 1;
	
	private List<GameInfo> data  = null;
	private Context context = null;
	private LayoutInflater mInflater = null;
	
	private ImageFetcher mImageWorker;
	
	/**
	 * The context must be a FragmentActivity, because it is cast to one to find or create the
	 * image cache; any other context throws ClassCastException here.
	 */
	public PreviousGamesAdapter(Context c){
		context = c;
		data = new ArrayList<GameInfo>();
		mImageWorker = new ImageFetcher(context, 90);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache((FragmentActivity) context, AppSettings.IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the game ids, not the positions.
		return data.get(position).getGameId();
	}
	
    @Override
    public int getItemViewType(int position) {
        // Only the final row is TYPE_BOTTOM: with five games, position 4 is the bottom row and
        // positions 0 to 3 are plain rows. An empty list gives -1 as the last index, which no
        // position matches.
        return position == (data.size() - 1) ? TYPE_BOTTOM : TYPE_ROW;
    }
	
	@Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, since ListView keeps
        // one recycling pool per view type.
        return 2;
    }
	
	/**
	 * Caches a row's child views and also serves as the image callback, so a finished download
	 * lands in the thumbnail of whichever row this holder currently serves.
	 */
	public class ViewHolder implements ImageLoader.ImageListener {
		private TextView nameText;
		private TextView roundText;
		private TextView userGuess;
		private TextView timeStampView;
		
		private ImageView thumbnail;
		
		/**
		 * The pending or finished image load for the current row, kept so the next bind can cancel
		 * it.
		 */
		private ImageLoader.ImageContainer imageRequest;
		
		public void setupFriendView(View v) {
			nameText = (TextView) v.findViewById(R.id.homeItemNameText);
			roundText = (TextView) v.findViewById(R.id.homeItemRoundText);
			userGuess = (TextView) v.findViewById(R.id.homeItemUserText);
			timeStampView = (TextView) v.findViewById(R.id.timeStamp);
			thumbnail = (ImageView) v.findViewById(R.id.homeItemImage);
		}
		
		public void setupBottomView(View v) {
			v.setBackgroundResource(R.drawable.listrow_bottom_button);
		}
		
		public void setData(GameInfo item, int position) {
			
			// Holders are recycled across rows. Cancelling the old request stops a late
			// response for an earlier row from overwriting this thumbnail, photo or avatar.
			if(imageRequest != null) {
				imageRequest.cancelRequest();
			}

			// A remote photo is loaded only when a URL is present and the partner either is not
			// random or lets random players see the photo. Otherwise the parity of the partner id
			// picks the avatar, so id 7 gets shared_avatar1 and id 4 gets shared_avatar0.
			if(!item.getImageUrl().equals("") && 
				(!item.isRandomPartner() || item.doesPartnerShowPhotoToRandom()))
			{
				imageRequest = STSTApplication.getInstance().getImageLoader().get(
						item.getImageUrl(), this);
			} 
			else
			{
				if(item.getPartnerId() % 2 == 0)
					thumbnail.setImageResource(R.drawable.shared_avatar0);
				else
					thumbnail.setImageResource(R.drawable.shared_avatar1);
			}
			
			nameText.setText(item.getFbName());
			userGuess.setText(item.getCurrentUserGuess());
			// The completed_rounds string resource is formatted with the round count.
			roundText.setText(roundText.getContext().getResources().getString(R.string.completed_rounds, item.getNumberOfRounds()));
			timeStampView.setText(item.getTimeStamp());
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			// Volley's ImageLoader may call this first with isImmediate true and a null bitmap
			// when the image is not cached. That clears the thumbnail until the real response
			// arrives.
			thumbnail.setImageBitmap(response.getBitmap());
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		GameInfo item = data.get(position);
		
		if(convertView == null) {
			
			convertView = mInflater.inflate(R.layout.previous_games_item, parent, false);
		
			holder = new ViewHolder();
		
			
			// Every row, including the bottom one, binds the same child views; the bottom row only
			// gets a different background on top.
			holder.setupFriendView(convertView);
			if(getItemViewType(position) == TYPE_BOTTOM)
				holder.setupBottomView(convertView);
			
			convertView.setTag(holder);
			
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		holder.setData(item, position);
		

		return convertView;
	}
	
	/**
	 * A null list is ignored and the current rows stay. Otherwise the given list itself becomes
	 * the adapter's backing list.
	 */
	public void setData(List<GameInfo> inData) {
		if(inData != null) {
			data = inData;
			notifyDataSetChanged();
		}
	}
}
