package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here, and does the host's part only. It starts
 * the stand-in game server, points the stst.server.url setting at it, lets Robolectric create the
 * application from the manifest, starts the launcher activity and follows each activity that the app
 * starts, printing the screen reached. Run it with: mvn -q test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		Hosted.server();
		Class<? extends Activity> screen = com.EvnoLin.SayTheSameThing.activities.SplashActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		while (screen != null) {
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			System.out.println("Screen reached: " + screen.getSimpleName());
			intent = null;
			// Follow the next activity that the app starts, while its clock and tasks run.
			for (int i = 0; i < 100 && intent == null; i++) {
				Hosted.idle(100);
				intent = shadowOf(activity).getNextStartedActivity();
			}
			screen = intent == null ? null
					: Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
		System.out.println("No further screen started; the program waits for its user here.");
	}
}
