/*
 * Renders a game summary into an off-screen bitmap. The constructor inflates game_card and fills
 * in the player names, the round count, round 0's guess as the headline, and one row for each
 * later round. getBitmap then measures, lays out and draws that detached layout into an
 * 800-pixel-wide bitmap whose height grows with the number of rounds. d1 and d2 are used as the
 * left and right profile images throughout. The data must hold at least one round, because round 0
 * is read directly.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.CompletedRound;
import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.views.FontFitTextView;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.Locale;

public class GameCard {
    private GameData mGameData;
    private Context mContext;
    private RelativeLayout mLayout;
    /**
     * Bitmap width in raw pixels, independent of screen density.
     */
    private final int mWidth = 800;


    public GameCard(Context context, GameData data, Drawable d1, Drawable d2) {
        mContext = context;
        mGameData = data;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (RelativeLayout) inflater.inflate(R.layout.game_card, null);
        addNames();
        setNumberOfRounds(data);
        setWinningGuess(data, d1, d2);
        populateGuesses(data, inflater, d1, d2);
    }

    /**
     * Round 0's user guess is the headline; get(0) throws if the round list is empty.
     */
    private void setWinningGuess(GameData data, Drawable d1, Drawable d2) {
        FontFitTextView tv = (FontFitTextView) mLayout.findViewById(R.id.guess);
        tv.setMaxTextSize(48);
        tv.setText(data.getRounds().get(0).getUserGuess().toUpperCase(Locale.US));
        ((ImageView) mLayout.findViewById(R.id.profile_image_l)).setImageDrawable(d1);
        ((ImageView) mLayout.findViewById(R.id.profile_image_r)).setImageDrawable(d2);
    }

    private void setNumberOfRounds(GameData data) {
        int wins = data.getRounds().size();
        TextView tv = (TextView) mLayout.findViewById(R.id.rounds);
        tv.setText(String.valueOf(wins));
        // The -11 degree rotation of the count is applied here only when AnimatorProxy is needed.
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy proxy = AnimatorProxy.wrap(tv);
            proxy.setRotation(-11f);
        }
        tv = (TextView) mLayout.findViewById(R.id.they_said);
        // The round count is also the format argument of the they_said_the string.
        String text = mContext.getResources().getString(R.string.they_said_the, wins);
        tv.setText(text);
    }


    private void addNames() {
        TextView tv = (TextView) mLayout.findViewById(R.id.playersText);
        // FacebookHandler.currentUser must already be set when a card is built.
        String n1 = FacebookHandler.currentUser.getName();
        String n2 = mGameData.getPartner().getName();
        tv.setText(String.format("%s & %s", n1, n2));
    }

    private void populateGuesses(GameData data, LayoutInflater inflater, Drawable d1, Drawable d2) {
        LinearLayout itemContainer = (LinearLayout) mLayout.findViewById(R.id.itemContainer);
        // Walks from the last round down to index 1, skipping round 0 because it is already the
        // headline. For example, 4 rounds produce rows for rounds 3, 2 and 1 in that order.
        for (int i = data.getRounds().size() - 1; i > 0; i--) {
            CompletedRound round = data.getRounds().get(i);
            // Inflating against the container without attaching gives the row the container's
            // layout params; addView below attaches it.
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.game_card_item,
                    itemContainer, false);
            FontFitTextView tv = (FontFitTextView) item.findViewById(R.id.guess_l);
            tv.setMaxTextSize(30);
            tv.setText(round.getUserGuess().toUpperCase(Locale.US));

            tv = (FontFitTextView) item.findViewById(R.id.guess_r);
            tv.setMaxTextSize(30);
            tv.setText(round.getPartnerGuess().toUpperCase(Locale.US));

            ((ImageView) item.findViewById(R.id.profile_image_l)).setImageDrawable(d1);
            ((ImageView) item.findViewById(R.id.profile_image_r)).setImageDrawable(d2);
            itemContainer.addView(item);
        }
    }

    /**
     * The layout is never attached to a window, so measure and layout must be forced at exact
     * sizes before drawing. Each call allocates a new ARGB_8888 bitmap, at 4 bytes per pixel.
     */
    public Bitmap getBitmap() {
        int height = computeHeight();
        Bitmap b = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(b);
        int specW = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY);
        int specH = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        mLayout.measure(specW, specH);
        mLayout.layout(0, 0, mWidth, height);
        mLayout.draw(c);

        return b;
    }

    private int computeHeight() {
        int constantH = 693;
        // Each row added by populateGuesses gets a 132-pixel band. For example, 4 rounds give 3 *
        // 132 + 693 = 1089 pixels of height.
        int varH = (mGameData.getRounds().size() - 1) * (132);
        return varH + constantH;
    }
}
