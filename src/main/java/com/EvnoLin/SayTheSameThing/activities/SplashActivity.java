/*
 * Runs at app launch: counts launches in shared preferences, plays a full-width splash animation
 * on every fifth launch, and then sends the user to the intro, the login screen or the home
 * screen. The finished animation leads into startTitleActivity, and so does a resume after a pause
 * that stopped the splash. That method picks the next screen from the intro flag, the Facebook
 * session, the stored auth token and user id, and the saved login network. Google+ logins finish
 * later through gPlusConnectedListener, which retries once before showing an error dialog. The
 * continueMusic flag is set just before each hand-off, so onPause leaves the background music
 * service running.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GPlusHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.services.BackgroundMusicService;
import com.EvnoLin.SayTheSameThing.util.FrameAnimator;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.jirbo.adcolony.AdColony;
import com.revmob.RevMob;

public class SplashActivity extends STSTActivity {

  private final static LogUtil log = new LogUtil(SplashActivity.class.getSimpleName());

  /**
   * The splash plays when the stored launch count is a multiple of this value.
   */
  private final long SPLASH_FREQUENCY = 5;
  /**
   * Set in onPause once a running splash was stopped, so onResume moves on instead of leaving the
   * user on a halted animation.
   */
  private boolean skipActivity;

  /**
   * Stays null when the splash is skipped, which lets onPause tell the two launch paths apart.
   */
  private FrameAnimator mAnimation;

  // used to avoid stopping the music player when starting the TitleActivity
  // so that the music will be smooth between the 2 Activities
  private boolean continueMusic = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
    AdColony.configure(this, "1.0", "YOUR_ADCOLONY_APP_ID");
    RevMob.start(this, "YOUR_REVMOB_APP_ID");

    boolean showSplash = false;

    SharedPreferences mPrefs = getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE);

    // The count is read before it is incremented, so stored counts 0, 5, 10 and so on show the
    // splash: the first launch, the sixth, the eleventh.
    long timesLoaded = mPrefs.getLong(AppSettings.TIMES_LOADED, 0);
    if (timesLoaded % SPLASH_FREQUENCY == 0) {
      showSplash = true;
    }

    // The new count is committed synchronously before any navigation, so a launch is counted even
    // when the splash is skipped.
    SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
    mPrefsEditor.putLong(AppSettings.TIMES_LOADED, timesLoaded + 1);
    mPrefsEditor.commit();

    if (!showSplash) {
      // On this path the music service is not started here and mAnimation stays null.
      startTitleActivity();
      return;
    } else {
      setContentView(R.layout.splash_screen);

      ImageView splashImage = (ImageView) findViewById(R.id.splashImage);

      Matrix matrix = new Matrix();
      RectF src = new RectF(0, 0, 640, 1136);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      float width = dm.widthPixels;
      // Keeps the 640x1136 art's aspect ratio at full screen width; on a 1080-pixel-wide screen
      // the height is 1080 / 640 * 1136 = 1917.
      float height = width / 640 * 1136;
      RectF dst = new RectF(0, 0, width, height);

      matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
      splashImage.setImageMatrix(matrix);

      // The animation's end is the normal route out of the splash.
      mAnimation = new FrameAnimator((AnimationDrawable) getResources().getDrawable(R.drawable.splash_animation)) {
        @Override
        public void onAnimationFinish() {
          log.d("onAnimationFinish()");
          startTitleActivity();
        }
      };
      splashImage.setImageDrawable(mAnimation);
      // Posting defers the start until the view's message queue runs, after onCreate has returned.
      splashImage.post(new Runnable() {
        public void run() {
          mAnimation.start();
        }
      });

      // start the background music service
      startService(new Intent(SplashActivity.this, BackgroundMusicService.class));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A splash interrupted by a pause is not replayed; the user goes straight to the next screen.
    if (skipActivity) {
      startTitleActivity();
    }
  }

  @Override
  protected void onPause() {
    log.d("onPause");

    AdColony.pause();

    if (mAnimation != null) {
      log.d("stop animation");
      mAnimation.stop();
      skipActivity = true;
    }

    // continueMusic becomes true only once navigation has begun, so the music carries across the
    // hand-off but stops if the user leaves from the splash.
    if (!continueMusic) {
      log.d("stop music");
      stopService(new Intent(SplashActivity.this, BackgroundMusicService.class));
    }

    super.onPause();
  }

  @SuppressLint("NewApi")
  protected void startTitleActivity() {
    SharedPreferences mPrefs = getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE);
    boolean shownIntro = mPrefs.getBoolean(AppSettings.SHOWN_INTRO_HOWTOPLAY, false);

    if (!shownIntro) {
      log.d("go to HowToPlayActivity");
      continueMusic = true;
      Intent myIntent = new Intent(this, HowToPlayActivity.class);
      // Clearing the task removes this activity from the back stack, so Back on the next screen
      // does not return here.
      myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(myIntent);
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    } else {
      Session session = Session.getActiveSession();
      if (session != null && session.isOpened()) {
        goToHomeScreen();
        return;
      } else if (GameConstants.getInstance().AUTH_TOKEN == null && (session == null || session
          .getState() != SessionState.CREATED_TOKEN_LOADED || GameConstants.getInstance().getUserId() == null)) {
        log.d("go to LogInActivity");
        continueMusic = true;
        Intent myIntent = new Intent(this, LogInActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      } else {
        /*
         * Log in with Facebook
         */
        if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_FACEBOOK) {
          // The cached Facebook token is reopened, and navigation goes ahead without waiting for
          // the session to finish opening.
          Session.openActiveSessionFromCache(getApplicationContext());
          goToHomeScreen();
        }
        /*
         * Login with Google+
         */
        else if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_GPLUS) {
          // Navigation waits for gPlusConnectedListener to report the result.
          GPlusHandler.getInstance().connect(gPlusConnectedListener);
        }

      }
    }
  }

  public void goToHomeScreen() {
    log.d("goToHomeScreen");
    continueMusic = true;

    Intent myIntent = new Intent(this, HomeScreenActivity.class);
    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(myIntent);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Allows one silent reconnect after an error without a resolution; nothing sets it back to true,
   * so later such errors go straight to the dialog.
   */
  protected boolean doRetry = true;

  /**
   * Listener for connecting to Google+
   */
  private GPlusHandler.OnGPlusConnectedListener gPlusConnectedListener = new GPlusHandler.OnGPlusConnectedListener() {

    @Override
    public void onConnected() {
      goToHomeScreen();
    }

    @Override
    public void onError(ConnectionResult result) {
      log.e("gPlusConnectedListener onError");
      if (result.hasResolution()) {
        log.d("gPlusConnectedListener onError hasResolution");
        try {
          // Hands the error to the resolution flow that Google Play services provides; if that
          // cannot start, the catch reconnects instead.
          result.startResolutionForResult(SplashActivity.this, GPlusHandler.REQUEST_CODE_RESOLVE_ERR);
        } catch (IntentSender.SendIntentException e) {
          log.d("SendIntentException: " + e.toString());
          GPlusHandler.getInstance().connect(gPlusConnectedListener);
        }
      } else {
        if (doRetry) {
          doRetry = false;
          GPlusHandler.getInstance().connect(gPlusConnectedListener);
        } else {
          showLoginError();
        }
      }
    }

  };

  /**
   * Try Again reconnects with the same listener, and Cancel closes this activity without starting
   * another screen.
   */
  protected void showLoginError() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this);
    dialog.setTitle(R.string.login_error).setMessage(R.string.login_error_message_retry).setPositiveButton("Try Again?",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            GPlusHandler.getInstance().connect(gPlusConnectedListener);
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
      }
    }).create().show();
  }
}
