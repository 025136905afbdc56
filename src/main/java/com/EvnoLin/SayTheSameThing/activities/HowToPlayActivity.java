/*
 * Shows the how-to-play slides in a ViewPager and records that the intro was seen. generateList
 * supplies thirteen slide images to HowToAdapter, and a page listener swaps the visible buttons on
 * the last two pages. The done button and the adapter's get-started callback both call done(). On
 * the first run, done() stores the flag and opens LogInActivity in a new, cleared task; otherwise
 * it simply finishes.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.adapters.HowToAdapter;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class HowToPlayActivity extends STSTActivity {

	private LogUtil log = new LogUtil(HowToPlayActivity.class.getSimpleName());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.howto_screen);
		
		final ViewPager howtoPager = (ViewPager) findViewById(R.id.howToPager);
		final Button doneButton = (Button) findViewById(R.id.howToDoneButton);
		final Button nextButton = (Button) findViewById(R.id.howToNextButton);
		final Button tipsButton = (Button) findViewById(R.id.howToTipsButton);
		final Button videoButton = (Button) findViewById(R.id.howToVideoButton);

		
		HowToAdapter howtoAdapter = new HowToAdapter(generateList(), 50, this);
		
		View moreTips = findViewById(R.id.moreTips);
		// The font loaded from assets is applied only to the text of the more-tips view.
		final Typeface typeface = Typeface.createFromAsset( getAssets(), "GothamRnd-Medium.otf" );
		TextView textView  = (TextView) moreTips.findViewById(R.id.text);
		textView.setTypeface(typeface);
		
		howtoPager.setAdapter(howtoAdapter);
		howtoPager.setCurrentItem(0);
		
		howtoAdapter.setOnGetStartedListener(new HowToAdapter.OnGetStartedListener() {
			
			@Override
			public void onGetStarted() {
				done();
			}
		});

		howtoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The indices match generateList: index 12 is the last of thirteen slides and
				// shows the tips and video buttons. Swiping back to 11 restores done and next.
				// Other pages change nothing, so the buttons keep whatever state they last had.
				if (position == 12) {
					videoButton.setVisibility(View.VISIBLE);
					doneButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
					tipsButton.setVisibility(View.VISIBLE);
				}
				else if (position == 11) {
					videoButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					tipsButton.setVisibility(View.GONE);
				}
			}
			
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advances one page. Next is hidden on the last page, so it never runs past index
				// 12.
				howtoPager.setCurrentItem(howtoPager.getCurrentItem() + 1);
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				done();
			}
		});
		
		tipsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
              // Opens the tips page in whatever app handles ACTION_VIEW for the URL.
              String url = "http://game.example/moretips";
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setData(Uri.parse(url));
              startActivity(i);				
			}
		});
		
		videoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			      // Opens the video page the same way as the tips button.
			      String url = "http://game.example/howtoplayvideo";
			      Intent i = new Intent(Intent.ACTION_VIEW);
			      i.setData(Uri.parse(url));
			      startActivity(i);				
			}
		});
	}

	private void done() {
		
		log.d("done");
		
		// The flag defaults to false, so only the first completion sends the user on to login.
		// Later visits come from inside the app and simply return.
		SharedPreferences mPrefs = getSharedPreferences(AppSettings.SETTINGS,
				MODE_PRIVATE);
		if (!mPrefs.getBoolean(AppSettings.SHOWN_INTRO_HOWTOPLAY, false)) {
			SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
			mPrefsEditor.putBoolean(AppSettings.SHOWN_INTRO_HOWTOPLAY, true);
			mPrefsEditor.commit();

			Intent myIntent = new Intent(HowToPlayActivity.this,
					LogInActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
		}
		else
			finish();

	}

	/**
	 * The order of the list sets the page index, so the position checks in onPageSelected depend
	 * on it: adding or removing a slide shifts pages 11 and 12.
	 */
	private List<Integer> generateList() {
		List<Integer> imageIds = new ArrayList<Integer>();
		imageIds.add(R.drawable.howtoplay_slide0);
		imageIds.add(R.drawable.howtoplay_slide1);
		imageIds.add(R.drawable.howtoplay_slide2);
		imageIds.add(R.drawable.howtoplay_slide3);
		imageIds.add(R.drawable.howtoplay_slide4);
		imageIds.add(R.drawable.howtoplay_slide5);
		imageIds.add(R.drawable.howtoplay_slide6);
		imageIds.add(R.drawable.howtoplay_slide7);
		imageIds.add(R.drawable.howtoplay_slide8);
		imageIds.add(R.drawable.howtoplay_slide9);
		imageIds.add(R.drawable.howtoplay_slide10);
		imageIds.add(R.drawable.howtoplay_slide11);
		imageIds.add(R.drawable.howtoplay_slide12);
		return imageIds;
	}
}
