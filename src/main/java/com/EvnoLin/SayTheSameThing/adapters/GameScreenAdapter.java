/*
 * Lists completed rounds while skipping a number of leading entries. Each row shows the round
 * number and both guesses with their stamps. The context must be a GameScreenActivity: it supplies
 * the shared StampFetcher and receives stampGuess when a guess is tapped. getView inflates
 * game_list_item once per view, keeps the holder in the tag, and calls bindData on every call.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.CompletedRound;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.StampFetcher;
import com.EvnoLin.SayTheSameThing.views.GuessView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameScreenAdapter extends BaseAdapter {

    private List<CompletedRound> data;
    private Context context;
    private StampFetcher mImageWorker;
    /**
     * The number of leading rounds that are hidden. Every list position is shifted by this amount
     * before it indexes data.
     */
    private int mOffset;

    public GameScreenAdapter(Context context, List<CompletedRound> rounds){
        data = new ArrayList<>();
        data.addAll(rounds);

        this.context = context;
        // The default skips exactly one round.
        mOffset = 1;
        mImageWorker = ((GameScreenActivity)context).getImageStampWorker();
    }

    public GameScreenAdapter(Context context, List<CompletedRound> rounds, int offset){
        data = new ArrayList<>();
        data.addAll(rounds);

        this.context = context;
        mOffset = offset;
        mImageWorker = ((GameScreenActivity)context).getImageStampWorker();
    }

    @Override
    public int getCount() {
        // Example: 5 rounds with offset 1 give 4 rows, and row 0 reads data[1].
        return data.size() - mOffset;
    }

    @Override
    public Object getItem(int pos) {
        return data.get(mOffset + pos);
    }

    @Override
    public long getItemId(int position) {
        // The user's guess id serves as the row id.
        return data.get(mOffset + position).getUserGuessId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewItem;

        if(view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.game_list_item, null);
            viewItem = new ViewHolder();
            viewItem.setupView(view);
        }else{
            viewItem = (ViewHolder)view.getTag();
        }

        final CompletedRound round = data.get(mOffset + position);

        viewItem.bindData(round);
        return view;
    }

    /**
     * The list is cleared and the view notified before the new rounds go in, with a second notify
     * afterwards. A null list leaves the adapter empty, and the offset still applies to the new
     * list.
     */
    public void refill(List<CompletedRound> list){
        LogUtil.log("GameScreenAdapter refill");
        data.clear();
        notifyDataSetChanged();
        if(list != null) {
            data.addAll(list);
            notifyDataSetChanged();
            LogUtil.log("GameScreenAdapter refill done");
        }
    }

    public class ViewHolder{

        private GuessView userGuess;
        private GuessView partnerGuess;
        private TextView roundText;

        public void setupView(View view){

            userGuess = (GuessView) view.findViewById(R.id.gameItemUserText);
            // Both guess views share the activity's single stamp worker.
            userGuess.setImageWorker(mImageWorker);
            partnerGuess = (GuessView) view.findViewById(R.id.gameItemPartnerText);
            partnerGuess.setImageWorker(mImageWorker);

            roundText = (TextView) view.findViewById(R.id.gameItemRoundText);

            view.setTag(this);
        }
        public void bindData(final CompletedRound round){
            roundText.setText(String.valueOf(round.getRound()));
            // Both guesses must be non-null, since they are uppercased in the US locale before
            // display.
            userGuess.setText(round.getUserGuess().toUpperCase(Locale.US));
            partnerGuess.setText(round.getPartnerGuess().toUpperCase(Locale.US));
            // Stamps are cleared before new ones are added because a recycled row may still hold
            // the previous round's stamps.
            userGuess.clearStamps();
            if(round.getUserStampList() != null) {
                LogUtil.log("GameScreenAdapter adding " + round.getUserStampList().size() + " stamps to user guess");
                for (Stamp stamp : round.getUserStampList()) {
                    userGuess.addStamp(stamp);
                }
            }

            partnerGuess.clearStamps();
            if(round.getPartnerStampList() != null) {
                for (Stamp stamp : round.getPartnerStampList()) {
                    partnerGuess.addStamp(stamp);
                }
            }
            // Each tap passes the tapped GuessView and the id of the guess it shows, so the
            // activity knows which guess to stamp.
            userGuess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.log("GameScreenAdapter clicked on user guess");
                    ((GameScreenActivity)context).stampGuess((GuessView) view, round.getUserGuessId());
                }
            });
            partnerGuess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.log("GameScreenAdapter clicked on partner guess");
                    ((GameScreenActivity)context).stampGuess((GuessView) view, round.getPartnerGuessId());
                }
            });
        }

    }
}
