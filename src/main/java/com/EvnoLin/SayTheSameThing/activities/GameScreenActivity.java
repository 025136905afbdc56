/*
 * Runs the screen for one game. It reads the game id from the launching intent, fills the screen
 * from a copy cached on disk, then fetches fresh state with GameScreenTask, which reports back
 * through setGames and updateComplete. The notifications setting decides how refreshes arrive:
 * either from push notifications for this game, which call updateGame, or from a polling loop that
 * startUpdating begins and updateComplete keeps going until stopUpdating clears updateGame. The
 * game, finished and chat fragments share one container and are swapped with show/hide
 * transactions that also toggle the banner ad. A stamp board lets the player pick a stamp, tap a
 * guess and post it, followed by an animation. Shared state lives in the GameConstants singleton
 * (GAME_ID, stamp list, banana count) and in the single progressDialog slot.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.ChatData;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.GameNotification;
import com.EvnoLin.SayTheSameThing.NotificationHandler;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.adapters.StampPagerAdapter;
import com.EvnoLin.SayTheSameThing.fragments.GameChatFragment;
import com.EvnoLin.SayTheSameThing.fragments.GameFinishedFragment;
import com.EvnoLin.SayTheSameThing.fragments.GameScreenFragment;
import com.EvnoLin.SayTheSameThing.tasks.GameScreenTask;
import com.EvnoLin.SayTheSameThing.tasks.ManualFinishTask;
import com.EvnoLin.SayTheSameThing.tasks.PlayAgainTask;
import com.EvnoLin.SayTheSameThing.tasks.PostStampTask;
import com.EvnoLin.SayTheSameThing.tasks.ReadObjectFileTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.tasks.UpdateUnreadTask;
import com.EvnoLin.SayTheSameThing.util.AnimUtil;
import com.EvnoLin.SayTheSameThing.util.ImageCache;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;
import com.EvnoLin.SayTheSameThing.util.StampFetcher;
import com.EvnoLin.SayTheSameThing.views.GuessView;
import com.EvnoLin.SayTheSameThing.views.StampboardPageIndicator;
import com.apptentive.android.sdk.Apptentive;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.List;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * Implements three listener interfaces so the activity itself receives AdMob ad callbacks,
 * GameConstants notices (passed on to NoticeUtil) and Flurry ad-space callbacks.
 */
public class GameScreenActivity extends STSTActivity implements AdListener, GameConstants.OnNoticeListener, FlurryAdListener {

    /**
     * Instance logger tagged with the simple class name; some calls use the static LogUtil.log
     * instead.
     */
    private LogUtil log = new LogUtil(GameScreenActivity.class.getSimpleName());

    /**
     * Built in onCreate with a size of 100 dp converted to pixels (density 2.0 gives 200) and
     * handed to fragments through getImageWorker.
     */
    private ImageFetcher mImageWorker;
    /**
     * Latest game state. restoreGameData fills it from disk first, and setGames then replaces it
     * with server data. newGameReady and the "go to store" button set it back to null.
     */
    private GameData gameData;
    private SharedPreferences mPrefs;

    /**
     * Display density, used to turn the dp offsets in stampGuess (137, 32, 114) and the image size
     * into pixels.
     */
    private float mDensity;

    /**
     * Fragment tags used with findFragmentByTag so fragments restored by the fragment manager are
     * reused rather than added twice. TAG_FINISHED is also read as an intent extra key.
     */
    private final String TAG_GAME = "game";
    private final String TAG_CHAT = "chat";
    /**
     * Back stack entry name that closeChat pops back to.
     */
    private final String POP_CHAT = "pop_chat";

    private final String TAG_FINISHED = "finished";
    private GameScreenFragment mGameFragment;
    private GameFinishedFragment mFinishedFragment;
    private GameChatFragment mChatFragment;
    private StampFetcher mImageStampWorker;
    /**
     * Container that spaceDidReceiveAd hands to FlurryAds.displayAd; it stays null until setupAds
     * enables ads.
     */
    public FrameLayout mFlurryBanner;

    private AdView adView;
    private InterstitialAd interstitial;

    /**
     * The one refresh task this activity tracks. updateGame, updateComplete, newGameReady and
     * startUpdating replace it; onPause and cancelCurrentTask cancel it.
     */
    private GameScreenTask gameScreenTask = null;
    private ManualFinishTask manualFinishTask = null;
    private PlayAgainTask playAgainTask;
    /**
     * Single slot for whichever dialog is currently shown. Callers run dismissDialog before
     * storing a new one so the previous dialog is closed. playAgain can also store a plain
     * AlertDialog here.
     */
    private Dialog progressDialog = null;

    /**
     * True only while the polling loop should continue. startUpdating copies it from mPolling,
     * stopUpdating clears it, and updateComplete checks it before starting the next task.
     */
    private boolean updateGame = false;
    /**
     * Chosen once in onCreate: false when notifications are enabled (updates arrive by push), true
     * otherwise (the screen polls).
     */
    private boolean mPolling;

    /**
     * Chartboost instance. It is non-null only after setupAds has enabled ads, which is why
     * onBackPressed tests it for null.
     */
    public Chartboost cb = null;

    /**
     * Registered in onResume when notifications are on and removed in onPause. Returning false for
     * other games' notifications leaves them to other listeners.
     */
    private NotificationHandler.OnNotificationListener notificationListener = new NotificationHandler.OnNotificationListener() {
        @Override
        public boolean onNotification(GameNotification notification) {
            // If the notification matches this current game, update the game
            if (notification.getGameId().equals(mGameConstants.GAME_ID)) {
                LogUtil.log("GameScreenActivity consuming notification");
                updateGame();
                // consume notification
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * The stamp board views below are looked up lazily by setupStampBoard on the first
     * showStampBoard, so they are null before then.
     */
    private FrameLayout stampBoard;

    private FrameLayout stampPagingLayout;
    private ViewPager stampPager;
    private StampPagerAdapter stampPagerAdapter;
    private StampboardPageIndicator stampPagerIndicator;
    private ImageButton stampPageLeft;
    private ImageButton stampPageRight;
    private FrameLayout stampInstructionsLayout;
    private ImageView stampMonkey;
    private ImageButton stampCloseButton;
    private ProgressBar stampProgress;
    private TextView stampInstructions;

    /**
     * Stamp picked in selectStamp. It is cleared by the close button, by a failed post, or when
     * the exit animation in stampGuess ends.
     */
    private Stamp mSelectedStamp;

    /**
     * Only page selection matters here: it keeps the dot indicator in step with swipes and
     * arrow-button moves.
     */
    private ViewPager.OnPageChangeListener stampBoardPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            stampPagerIndicator.setCurrentPage(arg0);
        }
    };

    /**
     * Steps back one page. ViewPager clamps the index, so pressing this on the first page leaves
     * the pager where it is.
     */
    private View.OnClickListener stampPageLeftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stampPager.setCurrentItem(stampPager.getCurrentItem() - 1);
        }

    };

    /**
     * Steps forward one page; on the last page the clamped index leaves the pager unchanged.
     */
    private View.OnClickListener stampPageRightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stampPager.setCurrentItem(stampPager.getCurrentItem() + 1);
        }

    };

    /**
     * Process-wide GameConstants singleton, fetched in onCreate before anything reads GAME_ID.
     */
    private GameConstants mGameConstants;
    /**
     * showAds is what the lifecycle and ad methods consult. adIsShowing tracks the banner's
     * visibility so showAd and hideAd do nothing when it is already in that state. adSetupComplete
     * makes setupAds initialise the SDKs at most once.
     */
    private boolean showAds = false;
    private boolean adIsShowing;
    private boolean adSetupComplete;
    private boolean mStampBoardLoaded = false;

    /**
     * Overlay whose touch listener gives the stamp board its modes: closeStampboardListener while
     * paging, touchLocationCaptureListener after a stamp is picked, and null when the board is
     * closed.
     */
    private View mTouchCaptureView;
    /**
     * Set while a PostStampTask is in flight so stampGuess ignores further taps.
     */
    private boolean mStampingInProgress;

    /**
     * Last touch position recorded by touchLocationCaptureListener; stampGuess uses it to place
     * the monkey animation.
     */
    protected float mTouchX;
    protected float mTouchY;
    /**
     * True between loadChatScreen and hideChat. updateChatData uses it to mark new chats read
     * while the chat is open.
     */
    private boolean chatShowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate start");
        mGameConstants = GameConstants.getInstance();

        // If the intent has no extras bundle, getExtras returns null, the lookup throws, and the
        // catch ends the activity.
        try {
            mGameConstants.GAME_ID = getIntent().getExtras().getString("GID");
        } catch (Exception e) {
            finish();
        }

        // Starts reading the disk cache right away, using the GAME_ID just set, so cached data can
        // appear before the network fetch returns.
        restoreGameData();

        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously
        int gameImageSize = (int) getResources().getDimension(R.dimen.gameImageSize);
        log.d("gameImageSize=" + gameImageSize);
        mDensity = getResources().getDisplayMetrics().density;
        mImageWorker = new ImageFetcher(this, (int) (100 * mDensity));
        // Both fetchers share the same cache directory, so a bitmap loaded by one can be found by
        // the other.
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, AppSettings.IMAGE_CACHE_DIR));
        mImageWorker.setImageFadeIn(false);

        mImageStampWorker = new StampFetcher(this);
        mImageStampWorker.setImageCache(ImageCache.findOrCreateCache(this, AppSettings.IMAGE_CACHE_DIR));
        mImageStampWorker.setImageFadeIn(false);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_game);

        FragmentManager fm = getSupportFragmentManager();

        mTouchCaptureView = findViewById(R.id.touchCaptureView);

        stampMonkey = ((ImageView)findViewById(R.id.stampMonkey));

        // When opened with the "finished" extra, no game fragment is added here; setGames adds the
        // finished fragment once data arrives. Looking up by tag first avoids a second copy after
        // the fragment manager restores one.
        if (!getIntent().hasExtra(TAG_FINISHED)) {
            mGameFragment = (GameScreenFragment) fm.findFragmentByTag(TAG_GAME);
            if (mGameFragment == null) {
                log.d("create new GameScreenFragment");
                mGameFragment = new GameScreenFragment();

                fm.beginTransaction()
                        .add(R.id.container, mGameFragment, TAG_GAME).commit();
            }
        }

        mPrefs = getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE);
        // With notifications on, only the loading dialog is shown here and the fetch itself starts
        // in onResume through updateGame. With notifications off, polling is chosen and onResume
        // shows its own dialog.
        if (mPrefs.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true)) {
            dismissDialog();
            progressDialog = ProgressDialog.show(GameScreenActivity.this, "",
                    "Updating...", true);
            mGameConstants.setOnNoticeListener(this);
            mPolling = false;
        } else {
            mPolling = true;
        }
        LogUtil.log("TIMING GameScreenActivity onCreate end");
    }

    private void setupAds() {
        log.d("setupAds");
        // The ad switch is the "show_ads" flag in the "store" preferences, which counts as on when
        // it is absent.
        SharedPreferences sharedPrefs = getSharedPreferences("store", MODE_PRIVATE);
        // Ad SDKs are set up at most once per activity, guarded by adSetupComplete. The next
        // branch covers ads being switched off after setup, which hides the banner that was
        // already loaded. Otherwise ads stay on only if they were set up before (a later onStart).
        if (sharedPrefs.getBoolean("show_ads", true) && !adSetupComplete) {
            log.d("show ads");
            showAds = true;
            adView = (AdView) findViewById(R.id.adGame);
            adView.loadAd(new AdRequest());
            cb = Chartboost.sharedChartboost();
            String appId = "YOUR_CHARTBOOST_APP_ID";
            String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
            // Chartboost must get onCreate and startSession before the onStart, onStop and
            // onBackPressed calls made elsewhere in this class.
            cb.onCreate(this, appId, appSignature, null);
            cb.startSession();

            mFlurryBanner = new FrameLayout(this);
            // Routes Flurry ad-space callbacks to this activity, where spaceDidReceiveAd displays
            // into mFlurryBanner.
            FlurryAds.setAdListener(this);
            adSetupComplete = true;
        } else if (!sharedPrefs.getBoolean("show_ads", true) && adSetupComplete) {
            log.d("hide ads");
            showAds = false;
            adView.setVisibility(View.GONE);
        } else {
            log.d("show no ads");
            showAds = adSetupComplete;
        }
    }

    private void setupStampBoard(FragmentManager fm) {
        stampBoard = (FrameLayout) findViewById(R.id.stampboard);

        stampPagingLayout = (FrameLayout) stampBoard.findViewById(R.id.stampboard_layout_paging);
        stampPager = (ViewPager) stampPagingLayout.findViewById(R.id.stampPager);

        // The adapter gets the fragment manager because its pages are fragments.
        stampPagerAdapter = new StampPagerAdapter(fm);
        stampPager.setAdapter(stampPagerAdapter);

        stampPagerIndicator = (StampboardPageIndicator) stampPagingLayout.findViewById(R.id.pageIndicator);
        // Stamps fill pages of four. Dividing by 4d avoids integer truncation before the ceiling:
        // 9 stamps give ceil(2.25) = 3 pages, 8 give 2, and an empty list gives 0.
        stampPagerIndicator.setNumPages((int) Math.ceil(mGameConstants.stampList.size() / 4d));

        stampPager.setOnPageChangeListener(stampBoardPageChangeListener);

        stampPageLeft = (ImageButton) stampPagingLayout.findViewById(R.id.pageLeftButton);
        stampPageRight = (ImageButton) stampPagingLayout.findViewById(R.id.pageRightButton);

        stampPageLeft.setOnClickListener(stampPageLeftListener);
        stampPageRight.setOnClickListener(stampPageRightListener);

        stampInstructionsLayout = (FrameLayout) stampBoard.findViewById(R.id.stampboard_layout_tap);
        stampCloseButton = (ImageButton) stampInstructionsLayout.findViewById(R.id.closeStampboardButton);
        // Returns from instruction mode to paging. The overlay goes back to closing the board on
        // any tap instead of recording touch positions.
        stampCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedStamp = null;
                mTouchCaptureView.setOnTouchListener(closeStampboardListener);
                AnimUtil.hideView(stampInstructionsLayout);
                AnimUtil.showView(stampPagingLayout);
            }
        });

        // The spinner and text are toggled at the end of a successful stamp post in stampGuess.
        stampProgress = (ProgressBar) stampInstructionsLayout.findViewById(R.id.stampProgressSpinner);
        stampInstructions = (TextView) stampInstructionsLayout.findViewById(R.id.stamp_the_word);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart");
        // Called on every onStart, but adSetupComplete keeps the SDK setup to one time per
        // activity. The showAds value it leaves decides whether the sessions below start.
        setupAds();
        Apptentive.onStart(this);
        if (showAds) {
            // These session starts are paired with the onStop calls under the same showAds check.
            cb.onStart(this);
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log.d("onResume");
        // Lets the fetchers resume the work that onPause told them to abandon.
        mImageStampWorker.setExitTasksEarly(false);
        mImageWorker.setExitTasksEarly(false);
        mGameConstants.setOnNoticeListener(this);

        // Notifications on: fetch once now, then rely on the listener to trigger further
        // refreshes. Notifications off: show a dialog and start the polling loop.
        if (mPrefs.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true)) {
            updateGame();
            NotificationHandler.getInstance().addNotificationListener(notificationListener);
        } else {
            LogUtil.log("GameScreenActivity newGameScreenTask");
            dismissDialog();
            progressDialog = ProgressDialog.show(GameScreenActivity.this, "",
                    "Updating...", true);

            startUpdating();
        }
        // Opening a game clears the stored unread count and message text for all notifications,
        // not only this game's.
        log.d("reset notification count");
        SharedPreferences.Editor edit = getSharedPreferences(AppSettings.NOTIFICATIONS, MODE_PRIVATE).edit();
        edit.putInt(AppSettings.NOTIFICATIONS_UNREAD, 0);
        edit.putString(AppSettings.NOTIFICATIONS_MESSAGES, "");
        edit.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        log.d("onPause");
        if (gameScreenTask != null) {
            // Cancels with interrupt only while the task is waiting or running. stopUpdating below
            // then cancels and forgets it in any case.
            switch (gameScreenTask.getStatus()) {
                case PENDING:
                case RUNNING:
                    gameScreenTask.cancel(true);
                    break;
            }
        }

        // Detaches both listeners so no notice or notification reaches the activity while it is
        // paused; onResume attaches them again.
        mGameConstants.setOnNoticeListener(null);
        NotificationHandler.getInstance().removeNotificationListener(notificationListener);
        stopUpdating();
        // Tells both fetchers to drop pending loads while the screen is not visible.
        mImageStampWorker.setExitTasksEarly(true);
        mImageWorker.setExitTasksEarly(true);
    }

    @Override
    public void onStop() {
        log.d("onStop");
        super.onStop();
        // Stops polling again, ends the Apptentive session, and, if ads were enabled, ends the
        // Chartboost and Flurry sessions begun in onStart.
        stopUpdating();
        Apptentive.onStop(this);
        if (showAds) {
            cb.onStop(this);
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public void onDestroy() {
        // The play-again and manual-finish tasks are asked to cancel without interrupting their
        // threads before teardown.
        if (playAgainTask != null) {
            playAgainTask.cancel(false);
        }
        if (manualFinishTask != null) {
            manualFinishTask.cancel(false);
        }
        super.onDestroy();
        stopUpdating();
        dismissDialog();
    }

    /**
     * Stops any refresh first so it does not run alongside the finish request. The cancellable
     * "Submitting..." dialog stays until a later dismissDialog.
     */
    public void handleManualFinish() {
        cancelCurrentTask();
        manualFinishTask = new ManualFinishTask(this);
        manualFinishTask.execute(new String());
        dismissDialog();
        progressDialog = ProgressDialog.show(GameScreenActivity.this, "",
                "Submitting...", true);
        progressDialog.setCancelable(true);
    }

    /**
     * Run at the end of every setGames. The chat fragment re-reads data through getChatList, and
     * new messages count as read if the chat is already open.
     */
    public void updateChatData() {
        if (mChatFragment != null) {
            mChatFragment.updateData();
        }
        if (chatShowing) {
            markChatsAsRead();
        }
    }

    public void setGames(GameData game) {
        dismissDialog();
        // A null game means the fetch failed. Polling stops, and the alert's button navigates up
        // to the home screen.
        if (game == null) {
            stopUpdating();
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Oops!");
            dlgAlert.setMessage("Could not update game! There was a connection problem!");
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NavUtils.navigateUpTo(GameScreenActivity.this, new Intent(GameScreenActivity.this, HomeScreenActivity.class));
                        }
                    });
            dlgAlert.create().show();
            return;
        }
        LogUtil.log("GameScrenActivity game status=" + game.getStatus());
        // The data is stored before the type check, so even an unsupported game stays in gameData
        // until the store button clears it.
        this.gameData = game;
        if (!game.getGameType().equals("NORMAL")) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Oops!");
            dlgAlert.setMessage("You are trying to see a game unsupported by this version of the app! Make sure you have the newest version of the app from Google Play!");
            dlgAlert.setPositiveButton("Go to Google Play", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gameData = null;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AppSettings.GOOGLE_PLAY_LINK));
                    startActivity(intent);
                }
            });
            dlgAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NavUtils.navigateUpTo(GameScreenActivity.this, new Intent(GameScreenActivity.this, HomeScreenActivity.class));
                }
            });
            dlgAlert.create().show();
            return;
        }
        // A finished game shows the finished screen; otherwise the game fragment is updated in
        // place, or created by loadGameScreen if absent.
        if (game.getStatus() == GameData.FINISHED) {
            LogUtil.log("GameScrenActivity game finished");
            // Analytics, the rating prompt and the Kiip moment fire only when the screen was not
            // opened with the "finished" extra, and only once, before the finished screen is
            // loaded. That same extra also stops onCreate from adding the game fragment.
            if (!getIntent().hasExtra(TAG_FINISHED) && mFinishedFragment == null) {
                EasyTracker.getTracker().sendEvent("game", "finished", "rounds", (long) game.getCompletedRounds());
                Apptentive.getRatingModule().logEvent();
                Apptentive.getRatingModule().run(this);
                Kiip.getInstance().saveMoment("Win Game", new Kiip.Callback() {
                    @Override
                    public void onFinished(Kiip kiip, Poptart reward) {
                        // A Kiip reward is passed to onPoptart; a failure is ignored.
                        GameScreenActivity.this.onPoptart(reward);
                    }

                    @Override
                    public void onFailed(Kiip kiip, Exception exception) {

                    }
                });
            }
            // Safe to repeat on every refresh: loadFinishedScreen adds a fragment only when none
            // carries the finished tag.
            loadFinishedScreen();
        } else {
            LogUtil.log("GameScrenActivity game not finished");
            if (mGameFragment != null) {
                mGameFragment.setGameData(game);
            } else {
                loadGameScreen();
            }
        }

        updateChatData();
    }

    /**
     * Closes the screen once the delete it waited for is done, after removing any progress dialog.
     */
    public void deleteComplete() {
        dismissDialog();
        finish();
    }

    public void updateComplete() {
        log.d("updateComplete");
        dismissDialog();
        // While polling, each finished update starts the next task with GAME_REFRESH_SECONDS; the first task
        // uses 0. stopUpdating clears updateGame, which ends this loop.
        if (updateGame) {
            LogUtil.log("GameScreenActivity newGameScreenTask");
            gameScreenTask = new GameScreenTask(GameScreenActivity.this);
            gameScreenTask
                    .execute(Integer.valueOf(GameConstants.GAME_REFRESH_SECONDS));
        }
    }

    /**
     * An id of -1 means creating the new game failed. With a message, an alert appears and its
     * button goes home; without one, the screen goes home at once.
     */
    public void newGameReady(int id, String errorMsg) {
        if (id == -1) {
            if (errorMsg != null) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle("Oops!");
                dlgAlert.setMessage(errorMsg);
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                NavUtils.navigateUpTo(GameScreenActivity.this, new Intent(GameScreenActivity.this, HomeScreenActivity.class));
                            }
                        });
                dlgAlert.create().show();
            } else {
                NavUtils.navigateUpTo(this, new Intent(this, HomeScreenActivity.class));
            }
        } else {
            log.d("newGameReady id=" + id);
            dismissDialog();
            // Switches this screen to the new game: GAME_ID changes, old data is cleared
            // (getChatList returns null until the fetch ends), and the game fragment is reset and
            // shown again. It may have been hidden behind the finished screen.
            gameData = null;
            mGameConstants.GAME_ID = String.valueOf(id);
            log.d("new game id=" + mGameConstants.GAME_ID);

            if (mGameFragment != null) {
                mGameFragment.newGame();

                getSupportFragmentManager().beginTransaction().show(mGameFragment).commit();
            }
            LogUtil.log("GameScreenActivity newGameScreenTask");
            // Fetches the new game immediately, with a delay argument of 0.
            gameScreenTask = new GameScreenTask(GameScreenActivity.this);
            gameScreenTask
                    .execute(Integer.valueOf(0));
        }
    }

    /**
     * Always nulls the field, even when the dialog was not showing, so a second call does nothing.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Clearing the flag before cancelling means a task that still completes will not chain another
     * through updateComplete.
     */
    public void stopUpdating() {
        updateGame = false;
        cancelCurrentTask();
    }

    /**
     * In notification mode mPolling is false, so no task starts here and updateGame stays false.
     */
    public void startUpdating() {
        updateGame = mPolling;
        if (updateGame) {
            gameScreenTask = new GameScreenTask(GameScreenActivity.this);
            gameScreenTask
                    .execute(Integer.valueOf(0));
        }
    }

    /**
     * One-shot refresh. The previous task is cancelled without interrupt and replaced. It leaves
     * the polling flag as it is, so in polling mode the loop carries on from this task.
     */
    public void updateGame() {
        log.d("updateGame");
        dismissDialog();
        if (gameScreenTask != null) {
            gameScreenTask.cancel(false);
        }
        gameScreenTask = new GameScreenTask(GameScreenActivity.this);
        gameScreenTask
                .execute(Integer.valueOf(0));
    }

    /**
     * Interrupts the tracked task and drops the reference; it does not touch updateGame.
     */
    public void cancelCurrentTask() {
        if (gameScreenTask != null) {
            gameScreenTask.cancel(true);
            gameScreenTask = null;
        }
    }

    /**
     * Reuses a chat fragment the manager already holds, hides whichever of the finished or game
     * fragment was visible, and switches to resize mode so the keyboard shrinks the layout instead
     * of covering the input.
     */
    public void loadChatScreen() {
        log.d("loadChatScreen");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mChatFragment = (GameChatFragment) getSupportFragmentManager().findFragmentByTag(TAG_CHAT);
        if (mChatFragment == null) {
            mChatFragment = new GameChatFragment();
            ft.add(R.id.container, mChatFragment, TAG_CHAT);
        } else ft.show(mChatFragment);

        if (mFinishedFragment != null && mFinishedFragment.isVisible()) {
            ft.hide(mFinishedFragment);
        } else if (mGameFragment != null) {
            ft.hide(mGameFragment);
        }
        ft.commit();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideAd();
        chatShowing = true;

        markChatsAsRead();
    }

    /**
     * The unread update runs in the background while the game fragment's chat button is reset at
     * once.
     */
    private void markChatsAsRead() {
        new UpdateUnreadTask().execute();
        if (mGameFragment != null) mGameFragment.resetChatButton();
    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the first chance so an open ad is closed first. Next, an open chat is
        // hidden. Only then does the default back action run.
        if (cb == null || !cb.onBackPressed())
        {
            if (mChatFragment != null && mChatFragment.isVisible()) {
                hideChat();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Reverses loadChatScreen. The finished fragment is preferred when it exists; otherwise the
     * game fragment is shown, or created if it was never added. Input mode goes back to pan.
     */
    public void hideChat() {
        log.d("hideChat");
        chatShowing = false;
        showAd();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (mChatFragment != null) {
            ft.hide(mChatFragment);
        }
        if (mFinishedFragment != null) {
            ft.show(mFinishedFragment);
        } else if (mGameFragment == null) {
            mGameFragment = new GameScreenFragment();
            ft.add(R.id.container, mGameFragment, TAG_GAME);
        } else {
            ft.show(mGameFragment);
        }
        ft.commit();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void loadFinishedScreen() {
        log.d("loadFinishedScreen");
        hideAd();
        // The field is refreshed from the manager, so a fragment already added keeps being used
        // and nothing is added twice.
        mFinishedFragment = (GameFinishedFragment) getSupportFragmentManager().findFragmentByTag(TAG_FINISHED);
        if (mFinishedFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            LogUtil.log("GameScreenActivity adding new GameFinishedFragment");
            mFinishedFragment = (new GameFinishedFragment());
            ft.add(R.id.container, mFinishedFragment, TAG_FINISHED);

            if (mGameFragment != null) ft.hide(mGameFragment);
            if (mChatFragment != null) ft.hide(mChatFragment);
            ft.commit();
        }
    }

    /**
     * Unlike the chat, the finished fragment is removed rather than hidden and its field is
     * cleared. hideChat and onBackPressed then treat the game fragment as the current screen.
     */
    public void loadGameScreen() {
        log.d("loadGameScreen");
        showAd();
        mGameFragment = (GameScreenFragment) getSupportFragmentManager().findFragmentByTag(TAG_GAME);
        if (mGameFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            log.d("adding new mGameFragment");
            mGameFragment = new GameScreenFragment();
            ft.add(R.id.container, mGameFragment, TAG_GAME);

            if (mFinishedFragment != null) {
                ft.remove(mFinishedFragment);
                mFinishedFragment = null;
            }
            if (mChatFragment != null) ft.hide(mChatFragment);
            ft.commit();
        }
    }

    public void closeChat() {
        showAd();
        // Pops every back stack entry above the one named POP_CHAT; flag 0 keeps that entry
        // itself.
        getSupportFragmentManager().popBackStack(POP_CHAT, 0);
    }

    /**
     * Expects mFinishedFragment to be set; playAgain calls this first.
     */
    public void closeFinishedScreen() {
        log.d("closeFinishedScreen");
        showAd();
        getSupportFragmentManager().beginTransaction().remove(mFinishedFragment).commit();
        mFinishedFragment = null;
    }

    /**
     * Null until a game has been loaded or restored.
     */
    public List<ChatData> getChatList() {
        return gameData == null ? null : gameData.getChatData();
    }

    public ImageFetcher getImageWorker() {
        return mImageWorker;
    }

    public StampFetcher getImageStampWorker() {
        return mImageStampWorker;
    }

    public GameData getGameData() {
        return gameData;
    }

    public void setGameData(GameData gameData) {
        this.gameData = gameData;
    }

    /**
     * Reads the object file named from the game id, for example "games_42" for GAME_ID "42". A
     * missing result changes nothing. A restored game is marked cached and, if the game fragment
     * exists, shown with its loading indicator while fresh data is fetched.
     */
    private void restoreGameData() {

        ReadObjectFileTask restoreGameTask = new ReadObjectFileTask(this, "games_" + mGameConstants.GAME_ID);

        restoreGameTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Object>() {

            @Override
            public void onComplete(Object result) {
                if (result != null) {
                    log.d("Successfully restored game data from disk");
                    gameData = (GameData) result;
                    gameData.setCachedGame(true);
                    if (mGameFragment != null) {
                        mGameFragment.setGameData(gameData);
                        mGameFragment.showLoading();
                    }
                }
            }
        });

        restoreGameTask.execute();
    }

    /**
     * Needs the partner of the current game. The new game is requested with the partner's server
     * id, type "NORMAL" and the current id parsed as an int ("42" becomes 42), so GAME_ID must be
     * numeric here.
     */
    public void playAgain() {
        closeFinishedScreen();
        dismissDialog();
        if (gameData != null && gameData.getPartner() != null) {
            progressDialog = ProgressDialog.show(GameScreenActivity.this, "",
                    "Creating...", true);
            progressDialog.setCancelable(true);
            playAgainTask = new PlayAgainTask(this, gameData.getPartner()
                    .getGameServerId(), "NORMAL", Integer
                    .parseInt(mGameConstants.GAME_ID), "", "");
            playAgainTask.execute();
        } else {
            // Without a partner, a message dialog goes into progressDialog so the next
            // dismissDialog closes it.
            progressDialog = new AlertDialog.Builder(GameScreenActivity.this).setTitle("Play Again").setMessage("Unable to play again at this time.").show();
        }
    }

    /**
     * Works only when ads are enabled and the banner is not already visible. adIsShowing starts
     * false, so the first call after setup reveals the banner.
     */
    public void showAd() {
        if (!adIsShowing && showAds) {
            adView.setVisibility(View.VISIBLE);
            adIsShowing = true;
        }
    }

    public void hideAd() {
        if (adIsShowing) {
            adView.setVisibility(View.GONE);
            adIsShowing = false;
        }
    }

    /**
     * Loads an interstitial and registers this activity as its listener; onReceiveAd shows it once
     * it arrives.
     */
    public void showAdMobInterstitial() {
        interstitial = new InterstitialAd(this, "YOUR_ADMOB_INTERSTITIAL_ID");
        interstitial.loadAd(new AdRequest());
        interstitial.setAdListener(this);
    }

    @Override
    public void onReceiveAd(Ad ad) {
        LogUtil.log("Received AdMob ad");
        // Only the interstitial is shown, and only if ads are still enabled; other ads reaching
        // this callback are just logged.
        if (ad == interstitial && showAds) {
            interstitial.show();
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

    }

    @Override
    public void onPresentScreen(Ad ad) {

    }

    @Override
    public void onDismissScreen(Ad ad) {

    }

    @Override
    public void onLeaveApplication(Ad ad) {

    }

    /**
     * Removing the overlay listener lets taps reach the views beneath again. This needs the board
     * set up and mGameFragment non-null.
     */
    public void hideStampBoard() {
        mTouchCaptureView.setOnTouchListener(null);
        AnimUtil.slideOutView(stampBoard);
        AnimUtil.hideView(stampInstructionsLayout);
        AudioSingleton.getInstance().playSoundResource(R.raw.stamptray_raise);

        mGameFragment.setStampboardClosed();
    }

    public void showStampBoard() {
        // The board is wired on first use only; later opens reuse the same views and adapter.
        if (!mStampBoardLoaded) {
            setupStampBoard(getSupportFragmentManager());
            mStampBoardLoaded = true;
        }

        // Paging is shown on every open because a previous session may have ended in instruction
        // mode.
        AnimUtil.showView(stampPagingLayout);
        AnimUtil.slideInView(stampBoard);
        AudioSingleton.getInstance().playSoundResource(R.raw.stamptray_lower);

        mTouchCaptureView.setOnTouchListener(closeStampboardListener);
    }

    /**
     * Any tap on the overlay closes the board; returning true consumes that touch.
     */
    private View.OnTouchListener closeStampboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideStampBoard();
            return true;
        }
    };

    public void selectStamp(Stamp stamp) {
        // A stamp whose cost equals the banana count can still be used: cost 5 with 5 bananas
        // proceeds, while cost 6 brings up the store prompt.
        if (stamp.getBananaCost() > GameConstants.getInstance().getBananaCount()) {
            displayStampBananaAlert();
        } else {
            mSelectedStamp = stamp;
            AnimUtil.hideView(stampPagingLayout);
            AnimUtil.showView(stampInstructionsLayout);
            // From here the overlay records tap positions instead of closing the board.
            mTouchCaptureView.setOnTouchListener(touchLocationCaptureListener);
        }
    }

    /**
     * Returns false so the touch is not consumed and the views beneath still get it; stampGuess
     * later reads the recorded position.
     */
    private View.OnTouchListener touchLocationCaptureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mTouchX = motionEvent.getX();
            mTouchY = motionEvent.getY();

            LogUtil.log("GameScreenActivity touchCaptured at x=" + mTouchX + " y=" + mTouchY);
            return false;
        }
    };

    @SuppressLint("NewApi")
    public void stampGuess(final GuessView view, int guessId) {
        // The flag blocks a second stamp from being posted while one is in flight. It is set back
        // to false when the post completes; a failed post (null result) also drops the choice.
        if (mSelectedStamp != null && !mStampingInProgress) {
            mStampingInProgress = true;
            LogUtil.log("GameScreenActivity Stamping guess");
            mTouchCaptureView.setOnTouchListener(null);
            mGameFragment.showLoading();

            hideStampBoard();
            PostStampTask postStampTask = new PostStampTask(mGameConstants.GAME_ID, guessId, mSelectedStamp);
            postStampTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    log.d("postStampTask complete");
                    mGameFragment.hideLoading();

                    if (result != null) {
                        // Offsets are in dp scaled by density. A touch at (300, 500) with density
                        // 2 gives x = 300 - 64 = 236 and y = 500 - 274 = 226.
                        float y = mTouchY - 137 * mDensity;
                        float x = mTouchX - 32 * mDensity;
                        // On platforms that need it, nineoldandroids' proxy applies the
                        // translation instead of View.setTranslationY.
                        if (AnimatorProxy.NEEDS_PROXY) {
                            AnimatorProxy.wrap(stampMonkey).setTranslationY(y);
                        } else {
                            stampMonkey.setTranslationY(y);
                        }
                        // Slides in from -114 dp to the touch x over 1500 ms. When it ends, the
                        // stamp is added to the guess, unless the selection was cleared meanwhile.
                        final ObjectAnimator monkeyIn = ObjectAnimator.ofFloat(stampMonkey, "translationX", -114*mDensity, x);
                        monkeyIn.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                stampMonkey.setSelected(true);
                                view.setImageWorker(mImageStampWorker);
                                if (mSelectedStamp != null) {
                                    view.addStamp(mSelectedStamp);
                                }
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                stampMonkey.setVisibility(View.VISIBLE);
                            }
                        });
                        monkeyIn.setDuration(1500);
                        // Slides back out after a 500 ms pause, so the whole sequence takes 1500 +
                        // 500 + 1500 = 3500 ms. mSelectedStamp is cleared only at the end.
                        ObjectAnimator monkeyOut = ObjectAnimator.ofFloat(stampMonkey, "translationX", x, -114*mDensity);
                        monkeyOut.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                AnimUtil.setVisibilityGone(stampMonkey);
                                mSelectedStamp = null;
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                stampMonkey.setSelected(false);
                            }
                        });
                        monkeyOut.setDuration(1500);
                        monkeyOut.setStartDelay(500);
                        AnimatorSet set = new AnimatorSet();
                        set.playSequentially(monkeyIn, monkeyOut);
                        // Resets the instruction panel for the next use: spinner hidden,
                        // instruction text shown.
                        stampProgress.setVisibility(View.GONE);
                        stampInstructions.setVisibility(View.VISIBLE);
                        set.start();
                    } else {
                        mSelectedStamp = null;
                    }
                    // Cleared when the post returns, before the animation finishes, so another
                    // stamp can be posted while the monkey is still moving.
                    mStampingInProgress = false;
                }
            });
            postStampTask.execute();
        }
    }

    /**
     * Shows each GameConstants notice in this activity through NoticeUtil.
     */
    @Override
    public void onNotice(final String message, final int type) {
        NoticeUtil.postNotice(this, message, type);
    }

    /**
     * Offers a trip to the store when the player cannot afford a stamp; the negative button only
     * closes the dialog.
     */
    private void displayStampBananaAlert() {

        log.d("show banana alert");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.banana_dialog_title)
                .setMessage(R.string.banana_dialog_stamp_message)
                .setPositiveButton(R.string.banana_dialog_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(GameScreenActivity.this, StoreActivity.class);
                                startActivity(intent);
                                dialog.dismiss();

                            }
                        }).setNegativeButton(R.string.banana_dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialogBuilder.create().show();
    }

    /**
     * Displays the received Flurry ad in the banner container created by setupAds.
     */
    @Override
    public void spaceDidReceiveAd(String adSpace) {
        FlurryAds.displayAd(this, adSpace, mFlurryBanner);
    }

    @Override
    public void onAdClicked(String adSpace) {

    }

    @Override
    public void onAdClosed(String adSpace) {

    }

    @Override
    public void onAdOpened(String adSpace) {

    }

    @Override
    public void onApplicationExit(String adSpace) {

    }

    @Override
    public void onRenderFailed(String adSpace) {

    }

    @Override
    public void onVideoCompleted(String adSpace) {

    }

    /**
     * Returns false for every ad space and type.
     */
    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType flurryAdType) {
        return false;
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {

    }

    /**
     * Reports the ad state that setupAds settled on.
     */
    public boolean isShowingAds() {
        return showAds;
    }
}
