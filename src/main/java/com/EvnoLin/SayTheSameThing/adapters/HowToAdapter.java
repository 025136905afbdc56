/*
 * Pages through image resources for a how-to screen, building one ImageButton page per resource,
 * sized to the screen width. instantiateItem inflates the page, scales its image with a matrix,
 * adds it to the ViewPager and returns the view as the page key. isViewFromObject and destroyItem
 * both treat that key as the view. Only the last page reacts to taps: it calls the get-started
 * listener if one is set, or finishes the activity otherwise.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.EvnoLin.SayTheSameThing.R;

import java.util.List;

public class HowToAdapter extends PagerAdapter {

    private List<Integer> resList = null;
    private Context context = null;
    /**
     * Pixels taken off the bottom of the target area that the image is fitted into.
     */
    private int paddingBottom = 0;

    private OnGetStartedListener onGetStartedListener;

    public void setOnGetStartedListener(OnGetStartedListener onGetStartedListener) {
        this.onGetStartedListener = onGetStartedListener;
    }

    public HowToAdapter(List<Integer> resources, int padding, Context context){
        resList = resources;
        this.context = context;
        paddingBottom = padding;
    }

    @Override
    public int getCount() {
        return resList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself.
        return view == ((View) object);
    }
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.howto_pager, collection, false);

        ImageButton image = (ImageButton)v.findViewById(R.id.howToPagerImage);
        image.setImageResource(resList.get(position));

        Matrix matrix = new Matrix();

        Drawable drawable = image.getDrawable();
        // Example: a 400x800 drawable on a screen 1080 wide gives height 1080/400*800 = 2160. With
        // paddingBottom 100 the target is 1080x2060. CENTER scales by min(2.7, 2.575) = 2.575,
        // which gives 1030 wide, centered with a 25 pixel inset on each side.
        RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        float width = context.getResources().getDisplayMetrics().widthPixels;
        float height = (width / drawable.getIntrinsicWidth()) * drawable.getIntrinsicHeight();

        RectF viewRect = new RectF(0, 0, width, height - paddingBottom);

        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        // The matrix takes effect only when the ImageView's scale type is MATRIX.
        image.setImageMatrix(matrix);

        if(position == resList.size() - 1){
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A set listener takes priority. Without one, the context must be an Activity
                    // for finish to work.
                    if(onGetStartedListener != null){
                        onGetStartedListener.onGetStarted();
                    }
                    else {
                        ((Activity) context).finish();
                    }
                }
            });
        }
        else{
            // Earlier pages are disabled so that taps on them do nothing.
            image.setEnabled(false);
        }

        ((ViewPager) collection).addView(v, 0);

        return v;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public interface OnGetStartedListener{
        void onGetStarted();
    }
}
