/*
 * Splits the stamp list into pages of four stamps each. It keeps the page count in step with
 * GameConstants by registering itself as the stamp-list listener. The fragment for the last page
 * is created with an extra true flag.
 */
package com.EvnoLin.SayTheSameThing.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.StampList;
import com.EvnoLin.SayTheSameThing.fragments.StampFragment;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

public class StampPagerAdapter extends FragmentPagerAdapter implements GameConstants.OnStampListChangeListener {
    private int mNumPages;
	
	public StampPagerAdapter(FragmentManager fm) {
		super(fm);
		GameConstants.getInstance().setOnStampListChangeListener(this);
		// Rounds up so a partial page still gets its own page: 9 stamps give 3 pages, 8 give 2,
		// and none gives 0.
		mNumPages = (int) Math.ceil(GameConstants.getInstance().stampList.size() / 4.0);
        LogUtil.log("StampPagerAdapter mNumPages=" + mNumPages);
	}

	@Override
	public Fragment getItem(int position) {
        if(position == mNumPages - 1) {
            return StampFragment.create(position, true);
        } else {
            return StampFragment.create(position);
        }
	}

	@Override
	public int getCount() {
		return mNumPages;
	}

	@Override
	public void onChange(StampList stampList) {
		// Uses the same rounding as the constructor; notifyDataSetChanged makes the pager read
		// getCount again.
		mNumPages = (int) Math.ceil(stampList.size() / 4.0);
		notifyDataSetChanged();
	}

}
