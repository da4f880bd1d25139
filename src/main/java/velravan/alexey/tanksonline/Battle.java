package velravan.alexey.tanksonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import velravan.alexey.share.BattleControl;
import velravan.alexey.share.BattleStatistics;
import velravan.alexey.share.Bonus;
import velravan.alexey.share.Map;
import velravan.alexey.share.MapsCollection;
import velravan.alexey.share.Shoot;
import velravan.alexey.share.StepControl;
import velravan.alexey.share.Tank;
import velravan.alexey.share.UserControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * map, handler, control, context, isOnline, allThreads and batleMapSize are static, so inner
 * classes and the shot and tank constructors can reach them as Battle.map and so on. Each keeps
 * its value beyond a single call: clearHeap nulls map, control and context, GameOver nulls
 * handler, and stopAllThreads nulls allThreads.
 */
public class Battle extends Activity {

    // constants
    final static String TAG = "battle_log";


    // interface
    private InterstitialAd interstitial;
    private static final String SCREEN_LABEL = "battle";
    /**
     * Read once in onCreate; every TankOnDevice built later hides its name label when this is
     * false.
     */
    private boolean showNames;

    // game
    // cоздаём разноцветные анимированные танки
    Bitmap allTankBitmaps[][] = new Bitmap[5][4];
    /**
     * Static so that shot and tank code can post to it. inicialization creates it on the UI thread
     * and GameOver sets it back to null, which is why every sender checks for null first; anything
     * sent after the game ends is dropped.
     */
    public static Handler handler = null;
    /**
     * Application context, set in inicialization and nulled by clearHeap. Views built by the inner
     * classes use it, so none may be created before inicialization or after onStop.
     */
    public static Context context;
    /**
     * Taken from the intent extra. NetMessageProcessor.disconnect sets it to false mid-battle,
     * which switches shots and tanks to their offline code paths and makes showOnDevice and
     * exploitOnDevice start posting messages.
     */
    static boolean isOnline;
    NetworkTanksOnline net;
    /**
     * Every game thread is started through a startThread method that adds it here. stopAllThreads
     * replaces the field with null before interrupting, so a null list also means no new thread
     * may start; onStart creates a fresh list.
     */
    static ArrayList<Thread> allThreads;
    /**
     * Id of the tank the player steers. Offline it is 1000001 plus the number of team-0 bots;
     * online, netMap takes it from the server as id % 1000000 + 1000000. Its last three digits
     * (compared with % 1000) identify the player's tank and shots, and in GameOver a value of 500
     * or more in those digits means team 1.
     */
    int controlledTank;
    /**
     * Shots are never removed from this list: an exploded or removed shot has its slot set to
     * null, so every loop over it must skip null entries. The copy-on-write list lets game threads
     * add shots while the UI thread iterates.
     */
    CopyOnWriteArrayList<ShootOnDevice> allShoots;
    /**
     * 4×4 tile pieces of one map cell each. redrawMap fills them and empties them again, so they
     * hold data only during a redraw.
     */
    Bitmap kirpichiMicro[][], woterMicro[][], betonMicro[][],
            kamuflaziMicro[][], baseMicro[][];
    /**
     * Volatile because game and network code read it off the UI thread. It becomes true only in
     * onCreate and false in onPause, GameOver and clearHeap, so once it is cleared this activity
     * instance never builds a battle again.
     */
    volatile boolean isGameContinue;
    /**
     * Created by GameOver to wait before the ad. onBackPressed uses it both as the sign that the
     * game has ended and to cut that wait short.
     */
    Thread killActivityThread;
    /**
     * team0Bots comes from the intent; team1Bots is filled by fillTeam1bots with one level entry
     * per bot. isLastTankofThisTeamCreated treats an empty list as meaning the team's last tank
     * has been created.
     */
    ArrayList<Integer> team0Bots, team1Bots;
    /**
     * Codes 0 to 3 from the intent; addUserTank gives the player's tank one bonus for each code
     * present.
     */
    List<Integer> bonuses;
    SPBattleControl battleControl;
    // display
    int currentDisplayHeight, currentDisplayWidth, animSize;
    /**
     * Side of the square battlefield in pixels. It is always a whole multiple of 80, so one map
     * cell (batleMapSize / 80) is a whole number of pixels. The other sizes follow from it: a tank
     * is /20 (4 cells), a shot /40 (2 cells) and a tank explosion /10 (8 cells).
     */
    public static int batleMapSize; // размер основного игрового поля
    FrameLayout mainFrame;
    /**
     * Battlefield of the current battle, which other code receives as Battle.map.
     * onWindowFocusChanged treats null as meaning the battle has not been built yet; addButleMap
     * creates it and clearHeap nulls it.
     */
    public static MapOnDevice map;
    // UI
    static Control control; // управление
    ImageView fon;
    /**
     * Text overlay created on first focus. It shows the level or waiting text, is hidden when the
     * battle starts, and its fon layout later receives the result and rating views.
     */
    InformationField info;
    /**
     * Built last in addButleMap. exploiteShoot and exploiteTank take their explosion views from
     * it, so no explosion can be shown before that step has run.
     */
    ExplosionsPool explosionsPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onStart");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.battle);
        // Read before any TankOnDevice exists, because each tank decides the visibility of its
        // name once, in its constructor.
        showNames = Storage.getBoolean("showNames", this);
        TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
        sendTracker();
        to.getSounds().startFonMuzic();
        to.getSounds().startbattle();
        // Loading starts now so the ad has the whole battle to arrive.
        preLoadAD();
        // onWindowFocusChanged builds the battle only while this is true.
        isGameContinue = true;
    }

    private void sendTracker() {
        // Get tracker.
        Tracker t = ((TanksOnlineApp) getApplication())
                .getTracker(TanksOnlineApp.TrackerName.GLOBAL_TRACKER);

        // Set screen name.
        t.setScreenName(SCREEN_LABEL);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Pre-load an ad a while before it is needed so that the user does not have
     * to wait as long.
     */

    private void preLoadAD() {
        // Each call makes a new InterstitialAd and requests one ad. The field always points at the
        // newest instance, so displayInterstitial checks the most recently requested ad.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure the whole load is repeated, so loading is retried after every failed
                // attempt.
                preLoadAD();
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Shows the ad if it is ready. Otherwise restart the game
     */

    public void displayInterstitial() {
        // Called from background threads (the GameOver wait thread and the back-button thread), so
        // the ad check is moved to the UI thread. A loaded ad is shown and an "adMob_show" event
        // is tracked; otherwise an "adMob_skip" event is sent before the activity finishes.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                    Tracker t = ((TanksOnlineApp) getApplication())
                            .getTracker(TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
                    t.send(new HitBuilders.EventBuilder().setCategory("AD")
                            .setAction("adMob_show").build());
                } else {
                    Tracker t = ((TanksOnlineApp) getApplication())
                            .getTracker(TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
                    t.send(new HitBuilders.EventBuilder().setCategory("AD")
                            .setAction("adMob_skip").build());
                    // System.exit(0) follows finish, so the whole process ends at once instead of
                    // returning to an earlier screen.
                    finish();
                    System.exit(0);
                }

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        TanksOnlineApp applicationContext = (TanksOnlineApp) getApplicationContext();
        // Each start gets a fresh list. stopAllThreads in onStop leaves the field null, and
        // without a new list startThread would start nothing after a restart.
        allThreads = new ArrayList<Thread>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume", "isGameContinue" + isGameContinue);
        // GameOver stores false under "game". Returning to this screen once that flag is false
        // finishes the activity and ends the process.
        boolean b = Storage.getBoolean("game", this);
        if (!b) {
            finish();
            System.exit(0);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        /**
         * Make sure that any critical initialisation coding should go here
         */
        if (isGameContinue && hasFocus && Battle.map == null) {
            // Order matters: batleMapSize must be known before inicialization scales the tank
            // bitmaps, and the extras (isOnline, sPLevel) must be read before the posted runnables
            // use them.
            getScreenParams();
            loadIntentExtra();
            inicialization();
            statistics = new BattleStatistics();
            // Network messages arrive as local broadcasts named "NetMessage"; onDestroy
            // unregisters this receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mMessageReceiver, new IntentFilter("NetMessage"));

            if (isOnline) {
                // Online play reuses the connection held by BaseBuilder. If it is null the battle
                // is still built, but the watchdog is not started.
                net = BaseBuilder.net;
                if (net != null) {
                    net.startMaxIntervalWatchDog();
                }
            }

            // Created before the runnables below, because they write to it.
            info = new InformationField(mainFrame, this);
            if (handler != null) {
                // The background is posted after 200 ms and the map and controls after 400 ms.
                // Offline play starts 3 s after focus while the level text is on screen. Online,
                // nothing starts here: the battle begins when the server's map message (108)
                // arrives.
                handler.postDelayed(addFon, 200);
                handler.postDelayed(addButleMap, 400);
                if (!isOnline) {
                    handler.postDelayed(startSinglePlayerBattle, 3000);
                }
            }

        }
    }

    private void loadIntentExtra() {
        team0Bots = getIntent()
                .getIntegerArrayListExtra("botsTeam0");
        bonuses = getIntent().getIntegerArrayListExtra("bonuses");
        isOnline = getIntent().getBooleanExtra("isOnline", false);
        // -1 when the extra is absent. saveResult runs only for sPLevel >= 0, and the level number
        // shown to the user is sPLevel + 1.
        sPLevel = getIntent().getIntExtra("SPLevel", -1);
    }

    private void getScreenParams() {
        Display display = getWindowManager().getDefaultDisplay();
        currentDisplayHeight = display.getHeight();
        currentDisplayWidth = display.getWidth();
        // Taken from the shorter side, so the square map fits in both orientations.
        batleMapSize = calculateBattleMapSize();
    }

    /**
     * Calculate the map size of battle. We should multiple 80 to avoid little
     * image
     *
     * @return
     */

    int calculateBattleMapSize() {
        // Rounds the shorter side down to a multiple of 80. For example, 1920×1080 gives 1080 / 80
        // = 13, so 1040 px, while 1280×720 gives exactly 720.
        int result;
        if (currentDisplayWidth > currentDisplayHeight) {
            result = currentDisplayHeight / 80 * 80;
        } else {
            result = currentDisplayWidth / 80 * 80;
        }
        return result;
    }

    void inicialization() {
        // A Handler built with no arguments binds to the current thread's looper. Since this runs
        // on the UI thread, every message later sent from game threads is handled on the UI
        // thread.
        handler = new MyHandler(this);
        allShoots = new CopyOnWriteArrayList<ShootOnDevice>();
        team1Bots = new ArrayList<Integer>();
        // Stored statically for the inner classes and for access as Battle.context.
        context = getApplicationContext();
        mainFrame = (FrameLayout) findViewById(R.id.main);
        kirpichiMicro = new Bitmap[4][4];
        woterMicro = new Bitmap[4][4];
        betonMicro = new Bitmap[4][4];
        kamuflaziMicro = new Bitmap[4][4];
        baseMicro = new Bitmap[4][4];

        // Twenty tank bitmaps (one per sprite and orientation) are decoded once here, so
        // TankUpdater only swaps references when a tank turns.
        allTankBitmaps[0][0] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank1, batleMapSize / 20, batleMapSize / 20, 0);
        allTankBitmaps[0][1] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank1, batleMapSize / 20, batleMapSize / 20, 90);
        allTankBitmaps[0][2] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank1, batleMapSize / 20, batleMapSize / 20, 180);
        allTankBitmaps[0][3] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank1, batleMapSize / 20, batleMapSize / 20, 270);
        allTankBitmaps[1][0] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank2, batleMapSize / 20, batleMapSize / 20, 0);
        allTankBitmaps[1][1] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank2, batleMapSize / 20, batleMapSize / 20, 90);
        allTankBitmaps[1][2] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank2, batleMapSize / 20, batleMapSize / 20, 180);
        allTankBitmaps[1][3] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank2, batleMapSize / 20, batleMapSize / 20, 270);
        allTankBitmaps[2][0] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank3, batleMapSize / 20, batleMapSize / 20, 0);
        allTankBitmaps[2][1] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank3, batleMapSize / 20, batleMapSize / 20, 90);
        allTankBitmaps[2][2] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank3, batleMapSize / 20, batleMapSize / 20, 180);
        allTankBitmaps[2][3] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank3, batleMapSize / 20, batleMapSize / 20, 270);
        allTankBitmaps[3][0] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank4, batleMapSize / 20, batleMapSize / 20, 0);
        allTankBitmaps[3][1] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank4, batleMapSize / 20, batleMapSize / 20, 90);
        allTankBitmaps[3][2] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank4, batleMapSize / 20, batleMapSize / 20, 180);
        allTankBitmaps[3][3] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank4, batleMapSize / 20, batleMapSize / 20, 270);
        allTankBitmaps[4][0] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank_user, batleMapSize / 20, batleMapSize / 20, 0);
        allTankBitmaps[4][1] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank_user, batleMapSize / 20, batleMapSize / 20, 90);
        allTankBitmaps[4][2] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank_user, batleMapSize / 20, batleMapSize / 20, 180);
        allTankBitmaps[4][3] = UtilMetods.getBitmap(Battle.context,
                R.drawable.tank_user, batleMapSize / 20, batleMapSize / 20, 270);

    }

    /**
     * Builds the rating panel from a string of fields, each ended by the marker "%^#|#^%" and
     * taken three at a time per line. The panel covers the lower half of the screen in portrait
     * and the right half in landscape, with a title row followed by one 100 px row per triple.
     */
    private View createViewFromResultString(String statistic) {
        Log.d(TAG, "statistic:" + statistic);
        ScrollView scrollView = new ScrollView(context);
        FrameLayout.LayoutParams params;
        if (currentDisplayHeight > currentDisplayWidth) {
            params = new FrameLayout.LayoutParams(
                    currentDisplayWidth, currentDisplayHeight / 2);
            params.topMargin = currentDisplayHeight / 2;
        } else {
            params = new FrameLayout.LayoutParams(
                    currentDisplayWidth / 2, currentDisplayHeight);
            params.leftMargin = currentDisplayWidth / 2;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        scrollView.setLayoutParams(params);
        scrollView.setBackgroundResource(R.drawable.buttons_fon);

        LinearLayout linearLayout = new LinearLayout(context);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        AutoResizeTextView title = new AutoResizeTextView(context);
        title.setTextSize(300);
        title.setMaxTextSize(300);
        linearLayout.addView(title);
        title.setText(getResources().getString(R.string.levelRating) + ":");
        title.resizeText(scrollView.getWidth(), 100);
        title.setBackgroundResource(R.drawable.buttons_fon);

        if (currentDisplayHeight > currentDisplayWidth) {
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    currentDisplayWidth, 100));
        } else {
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    currentDisplayWidth / 2, 100));
        }

        int position = 0;
        // Each pass consumes three marked fields: the first is printed before ". ", the second is
        // compared with the stored login, and the third follows the localised result label. For
        // the fields 1, A, 42 the line reads "1. A", then the result label, then "42".
        while (statistic.contains("%^#|#^%")) {
            AutoResizeTextView line = new AutoResizeTextView(context);
            line.setTextSize(300);
            line.setMaxTextSize(300);
            linearLayout.addView(line);
            // Only the first line (position 0 before the increment) opens a yellow font tag around
            // its first field, which highlights the top entry.
            String text = position++ == 0 ? "<font  color='yellow'>" : "";
            text += statistic.substring(0, statistic.indexOf("%^#|#^%"))
                    + (position == 1 ? "</font>" : "") + ". ";
            statistic = statistic.substring(statistic.indexOf("%^#|#^%")
                    + "%^#|#^%".length());
            // The second field gets a red font tag when it equals, ignoring case, the first value
            // from Storage.getLoginPass, so the player's own entry stands out.
            text += (statistic.substring(0, statistic.indexOf("%^#|#^%"))
                    .equalsIgnoreCase(Storage.getLoginPass(context).getX()) ? "<font  color='red'>"
                    : "")
                    + statistic.substring(0, statistic.indexOf("%^#|#^%"))
                    + (position == 1 ? "</font>" : "")
                    + " "
                    + getResources().getString(R.string.result) + ": ";
            statistic = statistic.substring(statistic.indexOf("%^#|#^%")
                    + "%^#|#^%".length());
            text += statistic.substring(0, statistic.indexOf("%^#|#^%"));
            statistic = statistic.substring(statistic.indexOf("%^#|#^%")
                    + "%^#|#^%".length());

            // Html.fromHtml turns the font tags into coloured spans before the text is shown.
            line.setText(Html.fromHtml(text));
            line.resizeText(scrollView.getWidth(), 100);
            line.setBackgroundResource(R.drawable.buttons_fon);

            if (currentDisplayHeight > currentDisplayWidth) {
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        currentDisplayWidth, 100));
            } else {
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        currentDisplayWidth / 2, 100));
            }
        }
        return scrollView;
    }

    @Override
    protected void onPause() {
        // Clearing the flag stops NetMessageProcessor from handling further messages (except
        // ratings) and keeps onWindowFocusChanged from building a new battle.
        isGameContinue = false;
        super.onPause();
    }

    private void stopAllAnimations() {
        // Cancels each shot's move animation and stops its frame animation, then cancels any
        // running animation on each tank's frame. Null slots left by exploded shots and tanks are
        // skipped.
        if (allShoots != null) {
            for (int i = 0; i < allShoots.size(); i++) {
                ShootOnDevice shoot = allShoots.get(i);
                if (shoot != null) {
                    Animation moveAnimation = shoot.move;
                    if (moveAnimation != null) {
                        moveAnimation.cancel();
                    }

                    AnimationDrawable shootAnimation = shoot.mAnimation;
                    if (shootAnimation != null) {
                        shootAnimation.stop();
                    }
                }
            }
        }
        if (map != null && map.allTanks != null) {
            for (int i = 0; i < map.allTanks.size(); i++) {
                TankOnDevice tank = (TankOnDevice) map.allTanks.get(i);
                if (tank != null && tank.frameBig != null) {
                    Animation tankAnimation = tank.frameBig.getAnimation();
                    if (tankAnimation != null) {
                        tankAnimation.cancel();
                    }
                }
            }
        }
    }

    private void removeListeners() {
        // Cancels each shot's move animation; the animation listeners themselves stay attached.
        if (allShoots != null) {
            for (int i = 0; i < allShoots.size(); i++) {
                ShootOnDevice shoot = allShoots.get(i);
                if (shoot != null && shoot.move != null) {
                    shoot.move.cancel();
                }
            }
        }
    }

    private void stopAllThreads() {
        // The field is set to null before any interrupt, so a startThread call that runs during
        // this method sees null and starts nothing. Each thread is interrupted, with a 10 ms pause
        // on the calling thread after each one; how a thread reacts to the interrupt is up to its
        // own code.
        ArrayList<Thread> tmp = allThreads;
        allThreads = null;
        if (tmp != null) {
            for (int i = 0; i < tmp.size(); i++) {
                tmp.get(i).interrupt();
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Tears the battle down on the UI thread: two passes of animation cancelling, thread
        // interrupts and handler purging, then clearHeap and the music stop. The sleeps add up to
        // about 1.3 s of blocked main thread, plus 10 ms per thread in each pass.
        System.out.println("battle stop 0");
        super.onStop();
        System.out.println("onPause 0");
        removeListeners();
        stopAllThreads();
        stopAllAnimations();
        if (handler != null) {
            // Drops every queued message and runnable, including delayed network updates and a
            // startSinglePlayerBattle that has not run yet.
            handler.removeCallbacksAndMessages(null);
        }
        System.out.println("onPause 1");
        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The second pass catches shots, animations and messages that threads still running after
        // the first interrupt added during the 300 ms pause.
        removeListeners();
        stopAllThreads();
        stopAllAnimations();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        System.out.println("onPause 2");
        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("onPause 4");
        try {
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        // Runs after both passes, so no queued handler work can reach map or control after they
        // are nulled.
        clearHeap();
        System.out.println("onPause 6");
        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        // Prints the threads still alive in the UI thread's group to standard output.
        Thread.currentThread().getThreadGroup().list();

        try {
            TimeUnit.MILLISECONDS.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        System.out.println("onPause 7");
        TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
        // Background music stops only at the very end of the teardown.
        to.getSounds().stopFonMusic();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onWindowFocusChanged.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Repeats calculateBattleMapSize and the frame placement of MapOnDevice.createFrames for
        // the new display size, changing only layout parameters.
        Display display = getWindowManager().getDefaultDisplay();
        currentDisplayHeight = display.getHeight();
        currentDisplayWidth = display.getWidth();
        if (currentDisplayWidth > currentDisplayHeight) {
            batleMapSize = currentDisplayHeight / 80 * 80;
        } else {
            batleMapSize = currentDisplayWidth / 80 * 80;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                batleMapSize, batleMapSize);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (currentDisplayWidth > currentDisplayHeight) {
            // In landscape the free width is split 2 : 1 around the map, leaving the left two
            // thirds for the direction pad and the right third for the fire button. A 1280×720
            // screen gives map 720, free width 560, leftMargin 373 and topMargin 0.
            params.leftMargin = (currentDisplayWidth - batleMapSize) * 2 / 3;
            params.topMargin = (currentDisplayHeight - batleMapSize) / 2;
        } else {
            params.leftMargin = (currentDisplayWidth - batleMapSize) / 2;
            params.topMargin = (currentDisplayWidth - batleMapSize) / 2;
        }
        if (map != null) {
            if (map.batleMapFrame != null) {
                map.batleMapFrame.setLayoutParams(params);
            }
            if (map.batleIvLayer3 != null) {
                map.batleIvLayer3.setLayoutParams(params);
            }
        }
        if (control != null) {
            // Controls are resized and moved before the background is redrawn for the new size.
            control.resetPosition();
        }
        runOnUiThread(addFon);
    }

    private void clearHeap() {
        System.out.println("clear heap");
        // Cleared first, so any thread still checking the flag stops acting while the views are
        // removed.
        isGameContinue = false;
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        if (control != null) {
            // Detaches the touch listeners and removes both control frames from the screen.
            control.remove();
        }
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        battleControl = null;
        info = null;
        if (map != null && map.allTanks != null) {
            // Tank references are dropped before the map views are removed.
            map.allTanks.clear();
        }
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        if (map != null) {

            map.remove();
        }
        try {
            TimeUnit.MILLISECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        // Dropping these references makes map == null again, so no static field keeps the battle's
        // views or bitmaps reachable. handler is left as it is here; GameOver nulls it.
        map = null;
        control = null;
        context = null;
        allShoots = null;
        net = null;
        kirpichiMicro = null;
        woterMicro = null;
        betonMicro = null;
        kamuflaziMicro = null;
        baseMicro = null;
        explosionsPool = null;
    }

    // кнопка назад
    @Override
    public void onBackPressed() {
        System.out.println("back pressed0");
        // While the battle still runs (no killActivityThread yet), a worker thread ends it as a
        // win for team 1, which is a loss for a team-0 player. It then interrupts the wait thread
        // that GameOver has just created and shows the ad at once.
        if (killActivityThread == null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    new GameOver(1, null);
                    if (killActivityThread != null) {
                        killActivityThread.interrupt();
                        displayInterstitial();
                    }
                }
            });
            t.start();
        } else {
            // Once GameOver has run, a press cancels the remaining wait and shows the ad
            // immediately.
            killActivityThread.interrupt();
            isGameContinue = false;
            displayInterstitial();
        }
    }

    /**
     * Touch controls: a direction pad at the bottom left and a fire button at the bottom right,
     * whose state is kept through UserControl's getters and setters. Offline, each tank's
     * StepControl receives Battle.control; online, every change is also sent to the server.
     */
    public class Control extends UserControl {

        Orientation orientation;
        ShootButton shootButton;

        public Control() {
            super();
            // Orientation must be built first, because ShootButton's size calculation reads
            // orientation.orientationControlSize.
            orientation = new Orientation();
            shootButton = new ShootButton();
        }

        /**
         * Size is recomputed before position, because both setPosition methods subtract the new
         * size from the display size.
         */
        void resetPosition() {
            orientation.setSize();
            orientation.setPosition();
            shootButton.setSize();
            shootButton.setPosition();
        }

        /**
         * Listeners are removed before the frames, so no touch reaches a control that is being
         * detached.
         */
        void remove() {
            orientation.orientationControlFrame.setOnTouchListener(null);
            shootButton.shootButtonFrame.setOnTouchListener(null);
            mainFrame.removeView(orientation.orientationControlFrame);
            mainFrame.removeView(shootButton.shootButtonFrame);

        }

        private void sendControlStatus() {
            if (isOnline && net != null) {
                // Message type 3 carries orientation, the moving flag and the firing flag, e.g.
                // "1|true|false" for moving right without firing.
                net.sendMsg(3, getOrientation()
                        + "|" + getIsMove() + "|" + isFire());
            }
        }

        /**
         * Direction pad: five stacked full-size images of which exactly one is visible. Index 4 is
         * the neutral image and 0 to 3 are the pressed directions.
         */
        class Orientation {
            // элементы управления ориентацией
            private int orientationControlSize;
            private ImageView[] orientationImages = new ImageView[5];
            private FrameLayout orientationControlFrame;

            public Orientation() {
                super();
                calculateOrientationSize();
                orientationControlFrame = new FrameLayout(context);
                mainFrame.addView(orientationControlFrame);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        orientationControlSize, orientationControlSize);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = currentDisplayHeight - orientationControlSize;
                orientationControlFrame.setLayoutParams(params);

                createImages();
                setVisible(4);
                addOnTouchListener();
            }

            private void calculateOrientationSize() {
                // In portrait the size is limited by the space below the map and by two thirds of
                // the width: 720×1280 with map 720 gives min(560, 480) = 480. In landscape it is
                // two thirds of the width left beside the map, e.g. 373 on 1280×720.
                if (currentDisplayHeight > currentDisplayWidth) {
                    orientationControlSize = Math.min(
                            currentDisplayHeight - batleMapSize,
                            currentDisplayWidth * 2 / 3);
                } else {
                    orientationControlSize = (currentDisplayWidth - batleMapSize) * 2 / 3;
                }
            }

            private void createImages() {
                // The image order 0 up, 1 right, 2 down, 3 left matches the orientation codes of
                // tanks and shots, so setVisible can take an orientation directly.
                for (int i = 0; i < 5; i++) {
                    int resId = 0;
                    switch (i) {
                        case 0:
                            resId = R.drawable.orientation_control_up;
                            break;
                        case 1:
                            resId = R.drawable.orientation_control_right;
                            break;
                        case 2:
                            resId = R.drawable.orientation_control_dawn;
                            break;
                        case 3:
                            resId = R.drawable.orientation_control_left;
                            break;
                        case 4:
                            resId = R.drawable.orientation_control;
                            break;
                    }
                    orientationImages[i] = new ImageView(context);
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            getResources(), resId);
                    // Each image is scaled to the full pad size so the stacked views overlap
                    // exactly.
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            orientationControlSize, orientationControlSize,
                            false);
                    orientationImages[i].setImageBitmap(bitmap);
                    orientationControlFrame.addView(orientationImages[i]);
                }

            }

            void setVisible(int layer) {
                for (int i = 0; i < 5; i++) {
                    if (i != layer) {
                        orientationImages[i].setVisibility(View.INVISIBLE);
                    } else {
                        orientationImages[i].setVisibility(View.VISIBLE);
                    }
                }
            }

            void setSize() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) orientationControlFrame
                        .getLayoutParams();
                calculateOrientationSize();
                params.width = orientationControlSize;
                params.height = orientationControlSize;
                orientationControlFrame.setLayoutParams(params);
            }

            void setPosition() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) orientationControlFrame
                        .getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = 0;
                params.topMargin = currentDisplayHeight - orientationControlSize;
                orientationControlFrame.setLayoutParams(params);
            }

            private void addOnTouchListener() {
                orientationControlFrame.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Coordinates are relative to the pad, running from 0 to
                        // orientationControlSize on both axes.
                        float xOfTouch = event.getX();
                        float yOfTouch = event.getY();
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                                || event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                            // вверх1
                            int newOrientation = -1;
                            // The two diagonals split the pad into four triangles. With size 300,
                            // (150, 20) is up, (280, 150) right, (150, 280) down and (20, 150)
                            // left. A point exactly on the diagonal from top right to bottom left,
                            // such as (100, 200), matches no branch and keeps -1.
                            if (xOfTouch >= yOfTouch
                                    && orientationControlSize - xOfTouch > yOfTouch) {
                                newOrientation = 0;
                            } else
                                // вправо2
                                if (xOfTouch >= yOfTouch
                                && orientationControlSize - xOfTouch < yOfTouch) {
                                newOrientation = 1;
                            } else
                                // вниз3
                                if (xOfTouch < yOfTouch
                                && xOfTouch > orientationControlSize - yOfTouch) {
                                newOrientation = 2;
                            } else
                                // влево4
                                if (xOfTouch < yOfTouch
                                && xOfTouch < orientationControlSize - yOfTouch) {
                                newOrientation = 3;
                            }
                            boolean isUpdated = false;
                            // A message is sent only when the direction changes or the moving flag
                            // would change, so after the first event, finger moves inside one
                            // triangle send nothing.
                            if (getOrientation() != newOrientation
                                    || (newOrientation >= 0 && !getIsMove())
                                    || (newOrientation < 0 && getIsMove())) {
                                isUpdated = true;
                            }
                            setOrientation(newOrientation);
                            // Moving is set on every down or move event, even when no direction
                            // was found.
                            setIsMove(true);

                            if (newOrientation >= 0) {
                                setVisible(newOrientation);
                            }
                            if (isUpdated) {
                                sendControlStatus();
                            }
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Lifting the finger stops the tank, shows the neutral image and
                            // always reports the new state.
                            setIsMove(false);
                            setVisible(4);
                            sendControlStatus();
                        }
                        return true;
                    }
                });

            }

        }

        /**
         * Fire button: two stacked images, buttons[0] for released and buttons[1] for pressed;
         * pressing only changes which one is visible.
         */
        class ShootButton {
            private FrameLayout shootButtonFrame;
            private ImageView[] buttons = new ImageView[2];
            private int shootButtonsSize;

            public ShootButton() {
                super();
                // Needs the pad's size, so the Orientation must already exist.
                calculateShootButtonSize();
                shootButtonFrame = new FrameLayout(context);
                mainFrame.addView(shootButtonFrame);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        shootButtonsSize, shootButtonsSize);
                shootButtonFrame.setLayoutParams(params);
                setPosition();
                createImages();
                addOnTouchListener();
            }

            private void calculateShootButtonSize() {
                if (currentDisplayHeight > currentDisplayWidth) {
                    // In portrait the size is the width the pad leaves free, capped by the space
                    // below the map: 720×1280 with pad 480 gives min(240, 560) = 240. In landscape
                    // it is one third of the free width, capped at half the height: 1280×720 gives
                    // min(186, 360) = 186.
                    shootButtonsSize = Math.min(currentDisplayWidth
                            - orientation.orientationControlSize,
                            currentDisplayHeight - batleMapSize);
                } else {
                    shootButtonsSize = Math.min(
                            (currentDisplayWidth - batleMapSize) / 3,
                            currentDisplayHeight / 2);
                }
            }

            private void addOnTouchListener() {
                shootButtonFrame.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean updated = false;
                        // Any down, second-finger down or move event sets firing; only the change
                        // from not firing sends a message.
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                                || event.getActionMasked() == MotionEvent.ACTION_DOWN
                                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                            if (!isFire()) {
                                updated = true;
                            }
                            setIsFire(true);
                            buttons[0].setVisibility(View.INVISIBLE);
                            buttons[1].setVisibility(View.VISIBLE);
                        }
                        // Releasing the last finger stops firing.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (isFire()) {
                                updated = true;
                            }
                            setIsFire(false);
                            buttons[0].setVisibility(View.VISIBLE);
                            buttons[1].setVisibility(View.INVISIBLE);
                        }
                        if (updated) {
                            sendControlStatus();
                        }
                        return true;
                    }
                });

            }

            private void createImages() {
                buttons = new ImageView[2];
                buttons[0] = new ImageView(context);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.redbutton0);
                bitmap = Bitmap.createScaledBitmap(bitmap, shootButtonsSize,
                        shootButtonsSize, false);
                buttons[0].setImageBitmap(bitmap);
                shootButtonFrame.addView(buttons[0]);

                buttons[1] = new ImageView(context);
                Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),
                        R.drawable.redbutton1);
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, shootButtonsSize,
                        shootButtonsSize, false);
                buttons[1].setImageBitmap(bitmap2);
                shootButtonFrame.addView(buttons[1]);
                buttons[1].setVisibility(View.INVISIBLE);
            }

            void setSize() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shootButtonFrame
                        .getLayoutParams();
                calculateShootButtonSize();
                params.width = shootButtonsSize;
                params.height = shootButtonsSize;
                shootButtonFrame.setLayoutParams(params);
            }

            void setPosition() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shootButtonFrame
                        .getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.LEFT;
                // Anchored to the bottom-right corner of the screen.
                params.leftMargin = currentDisplayWidth - shootButtonsSize;
                params.topMargin = currentDisplayHeight - shootButtonsSize;
                shootButtonFrame.setLayoutParams(params);
            }
        }
    } // Control end

    /**
     * Device side of the battlefield, drawn on two bitmap-backed canvases. layer1 sits in
     * batleMapFrame under tanks, shots and bonuses and holds water, base and side shading. layer3
     * is a separate view added to mainFrame after that frame, so it is drawn above every tank; it
     * holds bricks, beton and kamuflazh shifted up and left by sdvigX and sdvigY.
     */
    public class MapOnDevice extends Map {

        private FrameLayout batleMapFrame;
        private ImageView batleIvLayer1;
        private Canvas layer1Canvas;
        private ImageView batleIvLayer3;
        private Canvas layer3Canvas;
        private Bitmap[][] kirpichi;
        private Bitmap[][] water;
        private Bitmap[][] beton;
        private Bitmap[][] kamuflazh;
        private Bitmap[][] base;
        HashMap<Pair<Integer, Integer>, Integer> allConstructions;

        @SuppressWarnings("deprecation")
        public MapOnDevice() {
            super();
            // The field initialisers for k_0 through b_d run before this body, so batleMapSize
            // must already be set when a MapOnDevice is created.
            createFrames();
            batleIvLayer1.invalidate();

            // sdvigX is half a cell and sdvigY one cell, e.g. 4 and 9 px when batleMapSize is 720
            // (a 9 px cell).
            sdvigX = batleMapSize / 80 / 2;
            sdvigY = batleMapSize / 80;
        }

        private void createFrames() {
            // create
            batleMapFrame = new FrameLayout(context);
            mainFrame.addView(batleMapFrame);
            batleIvLayer1 = new ImageView(context);
            batleMapFrame.addView(batleIvLayer1, new FrameLayout.LayoutParams(
                    batleMapSize, batleMapSize));
            Bitmap canvasBitmap = Bitmap.createBitmap(batleMapSize,
                    batleMapSize, Bitmap.Config.ARGB_4444);
            layer1Canvas = new Canvas(canvasBitmap);
            batleIvLayer1.setImageBitmap(canvasBitmap);

            batleIvLayer3 = new ImageView(context);
            // Added to mainFrame after batleMapFrame, so this layer is drawn above that frame and
            // everything later added inside it.
            mainFrame.addView(batleIvLayer3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    batleMapSize, batleMapSize);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            Bitmap canvasBitmapKamuflazh = Bitmap.createBitmap(batleMapSize,
                    batleMapSize, Bitmap.Config.ARGB_4444);
            layer3Canvas = new Canvas(canvasBitmapKamuflazh);
            batleIvLayer3.setImageBitmap(canvasBitmapKamuflazh);

            // layers Position
            if (currentDisplayWidth > currentDisplayHeight) {
                params.leftMargin = (currentDisplayWidth - batleMapSize) * 2 / 3;
                params.topMargin = (currentDisplayHeight - batleMapSize) / 2;
            } else {
                params.leftMargin = (currentDisplayWidth - batleMapSize) / 2;
                params.topMargin = (currentDisplayWidth - batleMapSize) / 2;
            }
            batleMapFrame.setLayoutParams(params);
            batleIvLayer3.setLayoutParams(params);
        }

        void remove() {
            // Removes the tank, shot and bonus views inside the frame, then both layers from the
            // screen.
            batleMapFrame.removeAllViewsInLayout();
            mainFrame.removeView(batleMapFrame);
            mainFrame.removeView(batleIvLayer3);
        }

        // 3000001 - кирпич, 3000002 - вода, 3000003 - бетон, 3000004 - камуфляж, 3000005 - база
        Bitmap getMicroSpriteBitmap(int buildId, int x, int y) {
            // Each type's 4×4 pieces are cut on first request and then kept. x and y must be 0 to
            // 3, and an unknown buildId returns null.
            Bitmap result = null;
            switch (buildId) {
                case Map.KIRPICHI:
                    if (kirpichi == null) {
                        loadMicroSprites(buildId);
                    }
                    result = kirpichi[x][y];
                    break;
                case Map.VODA:
                    if (water == null) {
                        loadMicroSprites(buildId);
                    }
                    result = water[x][y];
                    break;
                case Map.BETON:
                    if (beton == null) {
                        loadMicroSprites(buildId);
                    }
                    result = beton[x][y];
                    break;
                case Map.KAMUFLAZH:
                    if (kamuflazh == null) {
                        loadMicroSprites(buildId);
                    }
                    result = kamuflazh[x][y];
                    break;
                case Map.BASE:
                    if (base == null) {
                        loadMicroSprites(buildId);
                    }
                    result = base[x][y];
                    break;
            }
            return result;
        }

        /**
         * Scales the type's sprite to one tank (batleMapSize / 20, i.e. four cells) and cuts it
         * into 4×4 one-cell pieces stored as [column][row]. With batleMapSize 720 the sprite is 36
         * px and piece [1][2] starts at (9, 18).
         */
        void loadMicroSprites(int i) {
            Bitmap[][] bitmap = null;
            int resId = 0;
            switch (i) {
                case Map.KIRPICHI:
                    kirpichi = new Bitmap[4][4];
                    bitmap = kirpichi;
                    resId = R.drawable.kirpichi;
                    break;
                case Map.VODA:
                    water = new Bitmap[4][4];
                    bitmap = water;
                    resId = R.drawable.water;
                    break;
                case Map.BETON:
                    beton = new Bitmap[4][4];
                    bitmap = beton;
                    resId = R.drawable.beton;
                    break;
                case Map.KAMUFLAZH:
                    kamuflazh = new Bitmap[4][4];
                    bitmap = kamuflazh;
                    resId = R.drawable.kamuflazh;
                    break;
                case Map.BASE:
                    base = new Bitmap[4][4];
                    bitmap = base;
                    resId = R.drawable.base;
                    break;
            }
            Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
            b = Bitmap.createScaledBitmap(b, batleMapSize / 20,
                    batleMapSize / 20, false);
            for (int i_ = 0; i_ < 4; i_++) {
                for (int j = 0; j < 4; j++) {
                    Bitmap b1;
                    // For the base, columns are rotated by two: (i_ + 6) % 4 maps 0, 1, 2, 3 to 2,
                    // 3, 0, 1, so piece [0][j] is cut from the third column. redrawMap slices
                    // baseMicro the same way.
                    if (i != Map.BASE) {
                        b1 = Bitmap.createBitmap(b, batleMapSize * i_ / 80,
                                batleMapSize * j / 80, batleMapSize / 80,
                                batleMapSize / 80);
                    } else {
                        b1 = Bitmap
                                .createBitmap(b, (i_ + 6) % 4 * batleMapSize
                                                / 80, batleMapSize * j / 80,
                                        batleMapSize / 80, batleMapSize / 80);
                    }
                    bitmap[i_][j] = b1;
                }
            }
        }

        /**
         * Pixel offsets by which layer3 items are drawn up and to the left; set in the
         * constructor.
         */
        int sdvigX, sdvigY;

        @Override
        public void eraseMicroSprite(int x, int y) {
            // CLEAR mode makes the filled rectangle fully transparent instead of painting over it.
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Clears the cell on layer1 at its true place and on layer3 at the shifted place. With
            // batleMapSize 720 and cell (10, 5), layer1 clears (90, 45)–(99, 54) and layer3 clears
            // (86, 36)–(95, 45).
            layer1Canvas.drawRect(batleMapSize * x / 80, batleMapSize * y / 80,
                    (x + 1) * batleMapSize / 80, (y + 1) * batleMapSize / 80,
                    paint);
            layer3Canvas.drawRect(batleMapSize * x / 80 - sdvigX, batleMapSize
                    * y / 80 - sdvigY, (x + 1) * batleMapSize / 80 - sdvigX,
                    (y + 1) * batleMapSize / 80 - sdvigY, paint);

            eraseMicroSprite3d(x, y);
        }

        /**
         * Repairs the area around an erased cell. It restores a water piece to the left and
         * redraws the 3D edges of solid neighbours. It clears a triangle on layer1, and one on
         * layer3 when the right neighbour is not solid, then redraws the left and upper
         * neighbours.
         */
        void eraseMicroSprite3d(int x, int y) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            layer1Canvas.drawRect(batleMapSize * x / 80, batleMapSize * y / 80,
                    (x + 1) * batleMapSize / 80, (y + 1) * batleMapSize / 80,
                    paint);
            // The water sprite is decoded and scaled again on each erase. (x - 1) % 4 and y % 4
            // pick the same piece redrawMap uses for that cell, so the texture stays continuous.
            if (Battle.map.getMicroSprite(x - 1, y) == Map.VODA) {
                Bitmap b = BitmapFactory.decodeResource(getResources(),
                        R.drawable.water);
                b = Bitmap.createScaledBitmap(b, batleMapSize / 20,
                        batleMapSize / 20, false);
                b = Bitmap.createBitmap(b, (x - 1) % 4 * batleMapSize / 80, y % 4
                                * batleMapSize / 80, batleMapSize / 80,
                        batleMapSize / 80);
                layer1Canvas.drawBitmap(b, (x - 1) * batleMapSize / 80, batleMapSize
                        * y / 80, new Paint());
            }

            // A solid neighbour's edge can be cleared along with the cell, so it is drawn again.
            if (Battle.map.getMicroSprite(x - 1, y) == Map.BETON) {
                drawSprite3d(x - 1, y - 1);
            }

            if (Battle.map.getMicroSprite(x + 1, y) == Map.BETON
                    || Battle.map.getMicroSprite(x + 1, y) == Map.KIRPICHI) {
                drawSprite3d(x + 1, y);
            }

            // Triangle from the cell's top-left corner down its left edge and back to a point
            // sdvigX to the left, cleared on layer1.
            Path path2 = new Path();
            path2.moveTo(batleMapSize * x / 80, batleMapSize * y / 80);
            path2.lineTo(batleMapSize * x / 80, (y + 1) * batleMapSize / 80);
            path2.lineTo(batleMapSize * x / 80 - sdvigX, batleMapSize * y / 80);
            path2.lineTo(batleMapSize * x / 80, batleMapSize * y / 80);
            path2.close();
            layer1Canvas.drawPath(path2, paint);

            // When nothing solid stands to the right, the triangle above the cell's right edge on
            // layer3 is cleared as well.
            if (Battle.map.getMicroSprite(x + 1, y) != Map.BETON
                    && Battle.map.getMicroSprite(x + 1, y) != Map.KIRPICHI) {
                Path path3 = new Path();
                path3.moveTo((x + 1) * batleMapSize / 80, batleMapSize * y / 80);
                path3.lineTo((x + 1) * batleMapSize / 80 - sdvigX, batleMapSize
                        * y / 80);
                path3.lineTo((x + 1) * batleMapSize / 80 - sdvigX, (y - 1)
                        * batleMapSize / 80);
                path3.lineTo((x + 1) * batleMapSize / 80, batleMapSize * y / 80);
                path3.close();
                layer3Canvas.drawPath(path3, paint);
            }
            drawSprite3d(x - 1, y);
            drawSprite3d(x, y - 1);
        }

        /**
         * For a brick or beton cell, draws the _0 piece on layer1 at the cell and the _d piece one
         * cell to the left on layer1. It also draws the _r piece on layer3 one row up, unless the
         * right neighbour is brick, beton or kamuflazh. Other cell values draw nothing.
         */
        private void drawSprite3d(int x, int y) {
            if (Battle.map.getMicroSprite(x, y) == Map.KIRPICHI
                    || Battle.map.getMicroSprite(x, y) == Map.BETON) {
                Battle.map.layer1Canvas.drawBitmap(Battle.map.getMicroSprite(x, y) == Map.KIRPICHI ? k_0
                        : b_0, batleMapSize * x / 80, batleMapSize * y / 80, null);
                Battle.map.layer1Canvas.drawBitmap(Battle.map.getMicroSprite(x, y) == Map.KIRPICHI ? k_d
                        : b_d, (x - 1) * batleMapSize / 80, batleMapSize * y / 80,
                        null);

                if (Battle.map.getMicroSprite(x + 1, y) != Map.BETON
                        && Battle.map.getMicroSprite(x + 1, y) != Map.KIRPICHI
                        && Battle.map.getMicroSprite(x + 1, y) != Map.KAMUFLAZH) {
                    Battle.map.layer3Canvas.drawBitmap(Battle.map.getMicroSprite(x, y) == Map.KIRPICHI ? k_r
                            : b_r, batleMapSize * x / 80, (y - 1) * batleMapSize / 80,
                            null);
                }
            }
        }

        /**
         * Edge pieces of one cell each, decoded when the map is created; they depend on
         * batleMapSize already being set.
         */
        Bitmap k_0 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.k_0), batleMapSize / 80,
                batleMapSize / 80, false);
        Bitmap k_r = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.k_r), batleMapSize / 80,
                batleMapSize / 80, false);
        Bitmap k_d = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.k_d), batleMapSize / 80,
                batleMapSize / 80, false);
// кирпичи бетон
        Bitmap b_0 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.b_0), batleMapSize / 80,
                batleMapSize / 80, false);
        Bitmap b_r = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.b_r), batleMapSize / 80,
                batleMapSize / 80, false);
        Bitmap b_d = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.b_d), batleMapSize / 80,
                batleMapSize / 80, false);

        @Override
        public void removeBonus(int bonusId) {
            // Removes every bonus with the given id; the loop does not stop at the first match.
            for (int i = 0; i < allBonuses.size(); i++) {
                BonusOnDevice bonus = (BonusOnDevice) allBonuses.get(i);
                if (bonus != null && bonus.id == bonusId) {
                    bonus.remove();
                }
            }
        }

        @Override
        public void exploiteShoot(int shootId) {
            // Only the first shot with this id explodes.
            for (int i = 0; i < Battle.this.allShoots.size(); i++) {
                ShootOnDevice shoot = Battle.this.allShoots.get(i);
                if (shoot != null && shoot.getShootId() == shootId) {
                    shoot.exploide();
                    break;
                }
            }
        }

        @Override
        public void damageTank(int tankId, int shootId) {
            // tank.makeDamage(1) is evaluated for any tank found, before the shooter test, so
            // reordering the conditions would change whether damage is applied. Player statistics
            // and the redraw message follow only when the shot's last three digits match
            // controlledTank's; for example, shot 2007003 and tank 1000003 both end in 003.
            Tank tank = getTankById(tankId);
            if (tank != null && tank.id == tankId && tank.makeDamage(1)
                    && controlledTank % 1000 == shootId % 1000) {
                if (statistics != null && statistics.teams[0] != null) {
                    statistics.teams[0].userHit();
                }
                if (!tank.isalive && statistics != null && statistics.teams[0] != null) {
                    statistics.teams[0].userKill();
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage(1, 0, 0, tank);
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void baseDamage(boolean isTeam0) {
            // arg1 is 1 when team 0's base was hit. handlerProcessor passes arg1 to GameOver as
            // the winner, so a hit on one team's base makes the other team win.
            if (handler != null) {
                Message msg = handler
                        .obtainMessage(10, isTeam0 ? 1 : 0, 0);
                handler.sendMessage(msg);
            }

            // play sound
            TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
            to.getSounds().baseDamage();
        }

        void redrawMap() {

            // prepaire
            Bitmap b;

            // Full redraw: slices the five sprites into the *Micro arrays, clears layer1, draws
            // every non-empty cell of the 80×80 grid and empties the arrays again. Each cell uses
            // piece [x % 4][y % 4], so one sprite covers a 4×4 block of cells.
            b = BitmapFactory.decodeResource(getResources(),
                    R.drawable.kirpichi);
            b = Bitmap.createScaledBitmap(b, batleMapSize / 20,
                    batleMapSize / 20, false);
            Bitmap b1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.water);
            b1 = Bitmap.createScaledBitmap(b1, batleMapSize / 20,
                    batleMapSize / 20, false);
            Bitmap b2 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.beton);
            b2 = Bitmap.createScaledBitmap(b2, batleMapSize / 20,
                    batleMapSize / 20, false);
            Bitmap b3 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.kamuflazh);
            b3 = Bitmap.createScaledBitmap(b3, batleMapSize / 20,
                    batleMapSize / 20, false);
            Bitmap b4 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.base);
            b4 = Bitmap.createScaledBitmap(b4, batleMapSize / 20,
                    batleMapSize / 20, false);

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    kirpichiMicro[i][j] = Bitmap.createBitmap(b, batleMapSize
                            * i / 80, batleMapSize * j / 80, batleMapSize / 80,
                            batleMapSize / 80);
                    woterMicro[i][j] = Bitmap.createBitmap(b1, batleMapSize * i
                            / 80, batleMapSize * j / 80, batleMapSize / 80,
                            batleMapSize / 80);
                    betonMicro[i][j] = Bitmap.createBitmap(b2, batleMapSize * i
                            / 80, batleMapSize * j / 80, batleMapSize / 80,
                            batleMapSize / 80);
                    kamuflaziMicro[i][j] = Bitmap.createBitmap(b3, batleMapSize
                            * i / 80, batleMapSize * j / 80, batleMapSize / 80,
                            batleMapSize / 80);
                    // Uses the same column rotation as loadMicroSprites does for the base.
                    baseMicro[i][j] = Bitmap.createBitmap(b4, (i + 6) % 4
                                    * batleMapSize / 80, batleMapSize * j / 80,
                            batleMapSize / 80, batleMapSize / 80);

                }
            }
            // clear
            Battle.map.layer1Canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // 3000001 - кирпич, 3000002 - вода, 3000003 - бетон
            for (int x = 0; x < 80; x++) {
                for (int y = 0; y < 80; y++) {
                    // A value of 0 means an empty cell and is skipped.
                    int currentMicroSprite = Battle.map.getMicroSpriteWithKamuflazh(x, y);
                    if (currentMicroSprite != 0) {
                        // Bricks, beton and kamuflazh go on layer3, shifted by sdvig so they rise
                        // above tanks. Water goes on layer1 unshifted and the base on layer1
                        // shifted. Any other non-zero value is drawn with a brick piece on layer1.
                        switch (currentMicroSprite) {
                            case Map.KIRPICHI:
                                Battle.map.layer3Canvas.drawBitmap(
                                        kirpichiMicro[x % 4][y % 4], batleMapSize
                                                * x / 80 - sdvigX, batleMapSize * y
                                                / 80 - sdvigY, null);
                                break;
                            case Map.VODA:
                                Battle.map.layer1Canvas.drawBitmap(
                                        woterMicro[x % 4][y % 4], batleMapSize * x
                                                / 80, batleMapSize * y / 80, null);
                                break;
                            case Map.BETON:
                                Battle.map.layer3Canvas.drawBitmap(
                                        betonMicro[x % 4][y % 4], batleMapSize * x
                                                / 80 - sdvigX, batleMapSize * y / 80
                                                - sdvigY, null);
                                break;
                            case Map.KAMUFLAZH:
                                Battle.map.layer3Canvas.drawBitmap(
                                        kamuflaziMicro[x % 4][y % 4], batleMapSize
                                                * x / 80 - sdvigX, batleMapSize * y
                                                / 80 - sdvigY, null);
                                break;
                            case Map.BASE:
                                Battle.map.layer1Canvas.drawBitmap(
                                        baseMicro[x % 4][y % 4], batleMapSize * x
                                                / 80 - sdvigX, batleMapSize * y / 80
                                                - sdvigY, null);
                                break;

                            default:
                                Battle.map.layer1Canvas.drawBitmap(
                                        kirpichiMicro[x % 4][y % 4], batleMapSize
                                                * x / 80 - sdvigX, batleMapSize * y
                                                / 80 - sdvigY, null);
                                break;
                        }
                        // Adds the 3D edges after each non-empty cell; cells drawn later can paint
                        // over the edges of earlier ones.
                        drawSprite3d(x, y);
                    }

                }
            }
            Battle.map.batleIvLayer1.invalidate();

            // Entries are cleared so the pieces can be garbage-collected; the arrays themselves
            // stay for the next redraw.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    kirpichiMicro[i][j] = null;
                    woterMicro[i][j] = null;
                    betonMicro[i][j] = null;
                    kamuflaziMicro[i][j] = null;
                    baseMicro[i][j] = null;
                }
            }
        }

        @Override
        public void gameOver(int teamWinner) {
            // result stays null when statistics are missing, and GameOver then shows no score.
            int[] result = null;
            if (statistics != null && statistics.teams[0] != null) {
                // Elapsed whole seconds since the battle started, e.g. 95400 ms gives 95.
                result = statistics.teams[0].getResult((int) (System.currentTimeMillis() - timeStampStartBattle) / 1000);
            }

            new GameOver(teamWinner,
                    result);
        }
    }

    /**
     * A shot whose model lives in Shoot; this subclass adds the ImageView, its straight-line
     * TranslateAnimation and the messages to the UI thread.
     */
    class ShootOnDevice extends Shoot {

        ImageView shootImage;
        AnimationDrawable mAnimation;
        TranslateAnimation move;

        public ShootOnDevice(int xPositionMICROFrame_,
                             int yPositionMICROFrame_, int shootId_, int shootType_,
                             int orientation_) {
            super(xPositionMICROFrame_, yPositionMICROFrame_, shootId_,
                    shootType_, orientation_, Battle.map);
        }

        @Override
        public void iiStepAlgoritm() throws InterruptedException {
            // Offline the base step runs; online, ii.onlineShootStep is called instead.
            if (!isOnline) {
                super.iiStepAlgoritm();
            } else {
                ii.onlineShootStep();
            }
        }

        @Override
        public void exploide() {
            // Online, the image is moved two screen widths to the left on the UI thread rather
            // than removed, which hides it while the view stays attached.
            if (!isOnline) {
                super.exploide();
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shootImage
                                .getLayoutParams();
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.leftMargin = -currentDisplayWidth * 2;
                        shootImage.setLayoutParams(params);
                    }
                });

            }
        }

        void remove() {
            // Calls interrupt on this shot, detaches its image if it is attached, and nulls its
            // slot in allShoots instead of removing the entry.
            this.interrupt();
            if (shootImage.getParent() != null) {
                ((FrameLayout) shootImage.getParent()).removeView(shootImage);
            }
            if (allShoots != null && allShoots.contains(this)) {
                allShoots.set(allShoots.indexOf(this), null);
            }

        }

        @Override
        public void createFrames(int orientation_) {
            // The image is batleMapSize / 40 (two cells) square, e.g. 18 px at 720.
            shootImage = new ImageView(context);
            shootImage.setLayoutParams(new FrameLayout.LayoutParams(
                    batleMapSize / 40, batleMapSize / 40));
            Bitmap b = BitmapFactory.decodeResource(getResources(),
                    R.drawable.shoot);
            Matrix matrix = new Matrix();
            // The sprite is rotated by 0 to 270 degrees for orientation 0 to 3 before scaling, so
            // it faces its direction.
            matrix.postRotate(orientation_ * 90);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                    matrix, true);
            b = Bitmap.createScaledBitmap(b, batleMapSize / 40, batleMapSize / 40,
                    true);
            shootImage.setImageBitmap(b);
            addExploiteAnimation();

            // Each animation starts at the shot's cell in pixels and travels batleMapSize / 20 *
            // 20 in the shot's direction (0 up, 1 right, 2 down, 3 left). Because batleMapSize is
            // a multiple of 80, that distance is the whole map side. The animation is only started
            // later, by createShoot.
            switch (orientation_) {
                case 0:
                    move = new TranslateAnimation(xPositionMICROFrame
                            * batleMapSize / 80, xPositionMICROFrame
                            * batleMapSize / 80, yPositionMICROFrame * batleMapSize
                            / 80, yPositionMICROFrame * batleMapSize / 80 - batleMapSize
                            / 20 * 20);
                    break;
                case 1:
                    move = new TranslateAnimation(xPositionMICROFrame
                            * batleMapSize / 80, xPositionMICROFrame
                            * batleMapSize / 80 + batleMapSize / 20 * 20,
                            yPositionMICROFrame * batleMapSize / 80, yPositionMICROFrame
                            * batleMapSize / 80);
                    break;
                case 2:
                    move = new TranslateAnimation(xPositionMICROFrame
                            * batleMapSize / 80, xPositionMICROFrame
                            * batleMapSize / 80, yPositionMICROFrame * batleMapSize
                            / 80, yPositionMICROFrame * batleMapSize / 80 + batleMapSize
                            / 20 * 20);
                    break;
                case 3:
                    move = new TranslateAnimation(xPositionMICROFrame
                            * batleMapSize / 80, xPositionMICROFrame
                            * batleMapSize / 80 - batleMapSize / 20 * 20,
                            yPositionMICROFrame * batleMapSize / 80, yPositionMICROFrame
                            * batleMapSize / 80);
                    break;
            }
// двигаем
            if (move != null) {
                // Covers the full side in 2 s at constant speed: 360 px/s when batleMapSize is
                // 720.
                move.setDuration(2000);
                move.setInterpolator(new LinearInterpolator());
                move.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation paramAnimation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation paramAnimation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation paramAnimation) {
                        // At the end the view is removed through a post followed by runOnUiThread.
                        // Both checks for a null map cover a teardown that ran in between.
                        if (Battle.map != null && Battle.map.batleMapFrame != null) {
                            Battle.map.batleMapFrame.post(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Battle.map != null && Battle.map.batleMapFrame != null) {
                                                Battle.map.batleMapFrame.removeView(shootImage);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }

        }

        private void addExploiteAnimation() {

        }

        @Override
        public void showOnDevice() {
            // Offline only; online, NetMessageProcessor sends the same message codes after a
            // network delay.
            if (!isOnline && handler != null) {
                Message msg = handler.obtainMessage(2, 0, 0, this);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void exploitOnDevice() {
            if (!isOnline && handler != null) {
                // arg1 and arg2 carry the cell; handlerProcessor turns them into pixels.
                Message msg = handler.obtainMessage(3, xPositionMICROFrame,
                        yPositionMICROFrame, this);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void startThread(Thread thread) {
            // The local copy keeps a concurrent stopAllThreads from nulling the list between the
            // check and the add.
            ArrayList<Thread> threads = allThreads;
            if (threads != null) {
                thread.start();
                threads.add(thread);
            }
        }

    }// shoot end

    /**
     * Runs on the UI thread for message 1 and brings one tank's views in line with its model. In
     * its constructor it places the frame on screen and updates the health bar, the sprite, the
     * position animation and the protection animation.
     */
    class TankUpdater {

        public TankUpdater(TankOnDevice currenttank) {
            if (currenttank != null) {
                addTankFrameToScreen(currenttank);
                updateHealthStatus(currenttank);

                // Cell to pixels: cell × (batleMapSize / 20 / 4) minus half of sdvig. At 720 (cell
                // 9, sdvigX 4, sdvigY 9), cell (44, 76) gives x = 394 and y = 680.
                int x = currenttank.xPositionMICROFrame
                        * (batleMapSize / 20 / 4) - map.sdvigX / 2;
                int y = currenttank.yPositionMICROFrame
                        * (batleMapSize / 20 / 4) - map.sdvigY / 2;

                changeTankImage(currenttank);

                // A stopped tank is pinned in place; a moving one restarts its glide from the new
                // position on every update.
                if (!currenttank.isMouving) {
                    stopMoveAnimation(currenttank, x, y);
                } else {
                    startMoveAnimation(currenttank, x, y);
                }
                // The protection animation is added when undeadLimit turns positive and removed
                // when it runs out, and it is never duplicated.
                if (currenttank.undeadLimit > 0 && currenttank.undead == null) {
                    startUndeadAnimation(currenttank);
                } else if (currenttank.undeadLimit <= 0
                        && currenttank.undead != null) {
                    stopUndeadAnimation(currenttank);
                }
            }
        }

        /**
         * Cancels, detaches and drops the protection view, so the next positive undeadLimit
         * creates a new one.
         */
        private void stopUndeadAnimation(TankOnDevice currenttank) {
            if (currenttank.undead.getAnimation() != null) {
                currenttank.undead.getAnimation().cancel();
            }
            currenttank.frameSmall.removeView(currenttank.undead);
            currenttank.undead.setBackgroundDrawable(null);
            currenttank.undead = null;
        }

        @SuppressWarnings("deprecation")
        private void startUndeadAnimation(TankOnDevice currenttank) {
            // Three frames of 100 ms each, looping, drawn over the tank at the same one-tank size
            // and offset as tankIv.
            AnimationDrawable undeadAnimation = new AnimationDrawable();
            undeadAnimation.setOneShot(false);

            int[] explSprites = new int[]{R.drawable.prot0, R.drawable.prot1, R.drawable.prot2};
            for (int i_ : explSprites) {
                BitmapDrawable frame = new BitmapDrawable(getResources(),
                        UtilMetods.getBitmap(Battle.context, i_, batleMapSize
                                / 20, batleMapSize / 20, 0));
                undeadAnimation.addFrame(frame, 100);
            }

            currenttank.undead = new ImageView(context);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    batleMapSize / 20, batleMapSize / 20);
            params2.gravity = Gravity.TOP | Gravity.LEFT;
            params2.topMargin = batleMapSize / 20;
            params2.leftMargin = 0;
            currenttank.frameSmall.addView(currenttank.undead, params2);
            currenttank.undead.setBackgroundDrawable(undeadAnimation);
            AnimationDrawable undeadObject = (AnimationDrawable) currenttank.undead
                    .getBackground();
            undeadObject.start();
        }

        private void startMoveAnimation(TankOnDevice currenttank, int x, int y) {
            // Each glide starts a quarter tank (one cell) behind the tank's position and runs 20
            // tank lengths past it over moveTime × 80 ms. That is 81 cells, about one cell per
            // moveTime ms. The y values subtract batleMapSize / 20 to cancel the top margin of the
            // tank image inside frameSmall. Orientation -1 starts nothing.
            switch (currenttank.currentOritntation) {
                case 0:
                    TranslateAnimation moveUp = new TranslateAnimation(x, x, y
                            - batleMapSize / 20 + batleMapSize / 20 / 4, y - batleMapSize
                            / 20 - batleMapSize / 20 * 20);
                    // For example, moveTime 50 gives 4000 ms for the whole side.
                    moveUp.setDuration(currenttank.moveTime * 4 * 20);
                    moveUp.setInterpolator(new LinearInterpolator());
                    currenttank.frameBig.startAnimation(moveUp);

                    break;
                case 1:
                    TranslateAnimation moveRight = new TranslateAnimation(x
                            - batleMapSize / 20 / 4, x + batleMapSize / 20 * 20, y
                            - batleMapSize / 20, y - batleMapSize / 20);
                    moveRight.setDuration(currenttank.moveTime * 4 * 20);
                    moveRight.setInterpolator(new LinearInterpolator());
                    currenttank.frameBig.startAnimation(moveRight);

                    break;
                case 2:
                    TranslateAnimation moveDown = new TranslateAnimation(x, x, y
                            - batleMapSize / 20 - batleMapSize / 20 / 4, y - batleMapSize
                            / 20 + batleMapSize / 20 * 20);
                    moveDown.setDuration(currenttank.moveTime * 4 * 20);
                    moveDown.setInterpolator(new LinearInterpolator());
                    currenttank.frameBig.startAnimation(moveDown);

                    break;
                case 3:
                    TranslateAnimation moveLeft = new TranslateAnimation(
                            batleMapSize / 20 / 4 + x, x - batleMapSize / 20 * 20, y
                            - batleMapSize / 20, y - batleMapSize / 20);
                    moveLeft.setDuration(currenttank.moveTime * 4 * 20);
                    moveLeft.setInterpolator(new LinearInterpolator());
                    currenttank.frameBig.startAnimation(moveLeft);
                    break;
            }

        }

        private void stopMoveAnimation(TankOnDevice currenttank, int x, int y) {
            // A 1 ms animation with fillAfter holds the frame at the given spot; this is how a
            // stopped tank gets positioned at all.
            TranslateAnimation moveToPosition = new TranslateAnimation(x, x, y
                    - batleMapSize / 20, y - batleMapSize / 20);
            moveToPosition.setDuration(1);
            moveToPosition.setFillAfter(true);
            moveToPosition.setInterpolator(new LinearInterpolator());
            currenttank.frameBig.startAnimation(moveToPosition);
        }

        private void changeTankImage(TankOnDevice currenttank) {
            // Orientation -1 (no direction yet) uses the upward sprite.
            Bitmap b = allTankBitmaps[currenttank.iiLevel - 1][currenttank.currentOritntation == -1 ? 0
                    : currenttank.currentOritntation];

            currenttank.tankIv.setImageBitmap(b);
        }

        private void updateHealthStatus(TankOnDevice currenttank) {
            // Bar width = health / startHelth × tank width; for example, 3 / 5 at batleMapSize 720
            // gives 0.6 × 36 = 21 px. The bar is 3 px high.
            int wightGreenStatus = (int) ((float) currenttank.health / currenttank.startHelth
                    * batleMapSize / 20.0f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    wightGreenStatus, 3);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.topMargin = batleMapSize / 20;
            params.width = wightGreenStatus;
            if (currenttank.healthLine != null) {
                currenttank.healthLine.setLayoutParams(params);
            }
        }

        private void addTankFrameToScreen(TankOnDevice currenttank) {
            // The frame is added only once, and only after the tank has a direction, so a tank
            // with orientation -1 stays off screen.
            if (currenttank.frameBig.getParent() == null
                    && currenttank.currentOritntation >= 0) {
                map.batleMapFrame.addView(currenttank.frameBig,
                        new FrameLayout.LayoutParams(batleMapSize, batleMapSize));
            }
        }

    }

    /**
     * Tank with its views. frameBig covers the whole map and is moved by animations; frameSmall
     * inside it holds the shadow, sprite, health bar, name and exp image at its top-left corner.
     */
    class TankOnDevice extends Tank {

        /**
         * The timePauseforNet value in force when the latest network state was applied to this
         * tank.
         */
        int lastTimePauseForNet;
        ImageView shadow;
        ImageView tankIv;
        FrameLayout healthLine;
        TextView name;
        FrameLayout ottenok;
        ImageView undead;
        ImageView exp;
        FrameLayout frameBig;
        FrameLayout frameSmall;

        public TankOnDevice(boolean bot, boolean team0, int iiLevel_,
                            int xPosition_, int yPosition_, int id_, int health_) {
            super(bot, team0, iiLevel_, xPosition_, yPosition_, id_, health_, Battle.map);
            // A non-bot tank uses sprite row 4, the player sprite, whatever level was passed in.
            if (!isBot) {
                iiLevel = 5;
            }
            frameBig = new FrameLayout(context);
            frameSmall = new FrameLayout(context);
            frameBig.addView(frameSmall, new FrameLayout.LayoutParams(batleMapSize,
                    batleMapSize));

            // создаём тень
            shadow = new ImageView(context);
            shadow.setImageResource(R.drawable.tank_shadow);
            FrameLayout.LayoutParams shadoParams = new FrameLayout.LayoutParams(
                    batleMapSize / 20, batleMapSize / 20);
            shadoParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The shadow is offset from the sprite by half of sdvigX and half of sdvigY.
            shadoParams.topMargin = batleMapSize / 20 + Battle.map.sdvigY / 2;
            shadoParams.leftMargin = Battle.map.sdvigX / 2;
            frameSmall.addView(shadow, shadoParams);

            // добавляем сам танк
            tankIv = new ImageView(context);
            tankIv.setImageBitmap(allTankBitmaps[iiLevel - 1][0]);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    batleMapSize / 20, batleMapSize / 20);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // One tank height of top margin; TankUpdater subtracts the same amount from every y it
            // animates to.
            params.topMargin = batleMapSize / 20;
            params.leftMargin = 0;
            frameSmall.addView(tankIv, params);

            // добавляем линию здоровья
            FrameLayout.LayoutParams paramsHealthLine = new FrameLayout.LayoutParams(
                    batleMapSize / 20, 3);
            paramsHealthLine.gravity = Gravity.TOP | Gravity.LEFT;
            paramsHealthLine.topMargin = batleMapSize / 20;
            healthLine = new FrameLayout(context);
            // Team 0's bar is green and team 1's is red.
            if (team0) {
                healthLine.setBackgroundColor(Color.GREEN);
            } else {
                healthLine.setBackgroundColor(Color.RED);
            }
            healthLine.setLayoutParams(paramsHealthLine);
            frameSmall.addView(healthLine);

            // добавляем имя
            name = new TextView(context);
            if (isBot) {
                name.setText(context.getString(R.string.bot_Level)
                        + iiLevel);
            } else {
                name.setText(context.getString(R.string.you));
            }
            frameSmall.addView(name);
            // если не отображаем имена, делаем его незаметным
            if (!showNames) {
                name.setVisibility(View.INVISIBLE);
            }

            // добавляем опыт
            exp = new ImageView(context);
            // Reuses the sprite's parameters object, so exp sits exactly over the tank sprite.
            frameSmall.addView(exp, params);
            // Set last, so updateInDevice sends nothing until every view above exists.
            creationCompleted = true;

        }

        /**
         * Counts this tank's shots. Multiplied by 1000 it is added to the shot id, so each shot
         * gets its own id while keeping the tank's last three digits.
         */
        int shootHash = 0; // часть id снаряда
        /**
         * Server time, in ms since the battle start, of the last state applied to this tank; read
         * by isMsgOutDate.
         */
        int lastMsgTime = 0;
        boolean creationCompleted = false;
        Runnable removeFromScreen = new Runnable() {

            @Override
            public void run() {
                removeFromScreen();
            }
        };

        /**
         * Posted by exploiteTank 100 ms after an explosion.
         */
        void removeFromScreen() {
            Battle.map.batleMapFrame.removeView(frameBig);
            frameBig.removeAllViewsInLayout();
        }

        @Override
        public void iiAlgoritm() throws InterruptedException {
            // Offline, the tank whose id equals controlledTank follows player input through
            // ii.userStep and the rest use ii.botStep; online, every tank uses ii.onlineStep.
            if (!isOnline) {
                if (id == controlledTank) {
                    ii.userStep();
                } else {
                    ii.botStep();
                }
            } else {
                ii.onlineStep();
            }

        }

        void setTankName(String name_) {
            this.name.setText(name_);
        }

        @Override
        public void updateInDevice() {

            // Any thread may call this: it only posts message 4 (explode) for a dead tank or
            // message 1 (redraw) for a live one.
            if (creationCompleted && handler != null) {
                if (!isalive) {
                    Message msg = handler.obtainMessage(4, 0, 0, this);
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(1, 0, 0, this);
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void shoot() {
            // At most one shot per shootInterval ms.
            if (System.currentTimeMillis() - lastShoot > shootInterval) {
                lastShoot = System.currentTimeMillis();
                // The counter wraps to 0 once it reaches 1000, but only when the shot's start cell
                // (x + 1, y + 1) lies within 1 to 78 on both axes.
                if (xPositionMICROFrame + 1 > 0
                        && yPositionMICROFrame + 1 > 0
                        && xPositionMICROFrame + 1 < 79
                        && yPositionMICROFrame + 1 < 79
                        && shootHash >= 1000) {
                    shootHash = 0;
                }
                // The shot starts one cell right and down from the tank's cell, which centres the
                // 2-cell shot on the 4-cell tank. Its id is tank id % 1000000 + 2000000 +
                // shootHash × 1000; for example, tank 1000003 with shootHash 7 gives 2007003.
                allShoots.add(new ShootOnDevice(xPositionMICROFrame + 1,
                        yPositionMICROFrame + 1, id % 1000000 + 2000000
                        + shootHash++ * 1000, 1, currentOritntation));
                // Only the player's tank adds to the shot count.
                if (id == controlledTank && statistics != null && statistics.teams[0] != null) {
                    statistics.teams[0].userShoot();
                }

            }
        }

        @Override
        public void reincornation() {
            // Taking the controlledTank id makes this tank's later shots and statistics count as
            // the player's; its cells move to the new id. The name is changed on the UI thread.
            removeFromMap();
            id = controlledTank;
            registrateOnMap();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    name.setText(context.getString(R.string.you));
                }
            });

        }

        @Override
        public void startThread(Thread thread) {

            // A thread is only started while the list exists and the game is running. Once
            // stopAllThreads has nulled the list, new tanks get no thread.
            // The local copy keeps a null assignment made between the check and the add from
            // causing a NullPointerException.
            ArrayList<Thread> threads = allThreads;
            if (threads != null && isGameContinue) {
                ii = new StepControl(this, Battle.control);
                if (allThreads != null) {
                    thread.start();
                    threads.add(thread);
                    System.out.println("bot created." + id + "inAllThreads:"
                            + threads.contains(thread));
                }
            }
        }

        @Override
        public void registrateOnMap() {
            // Online, the tank is not registered on the local map.
            if (!isOnline) {
                super.registrateOnMap();
            }
        }

        @Override
        public boolean isLastTankofThisTeamCreated() {
            // True once this tank's team has no bot entries left in its list.
            boolean isLast;
            if (isteam0) {
                if (team0Bots.size() == 0) {
                    isLast = true;
                } else {
                    isLast = false;
                }
            } else {
                if (team1Bots.size() == 0) {
                    isLast = true;
                } else {
                    isLast = false;
                }
            }
            return isLast;
        }
    }

    /**
     * Offline battle control. BattleControl receives the map's tank list, and the factory methods
     * below supply tanks and bonuses that have views.
     */
    class SPBattleControl extends BattleControl {

        public SPBattleControl(Map map_, ArrayList<Integer> team0Bots,
                               ArrayList<Integer> team1Bots) {
            super(map_, team0Bots, team1Bots, Battle.map.allTanks);
        }

        @Override
        public Tank getTank(boolean bot, boolean team0, int iiLevel_,
                            int xPosition_, int yPosition_, int id_, int health_) {
            return new TankOnDevice(bot, team0, iiLevel_, xPosition_,
                    yPosition_, id_, health_);
        }

        @Override
        public Bonus getBonus(int x, int y) {
            return new BonusOnDevice(context, x, y, null, null);
        }

        @Override
        public void startThread(Thread thread) {
            // Threads start only while allThreads exists, so nothing starts after stopAllThreads.
            if (allThreads != null) {
                allThreads.add(thread);
                thread.start();
            }
        }

    }

    /**
     * Ten reusable explosion views, each with a one-shot animation of 22 frames at 50 ms per frame
     * (1.1 s) and frames batleMapSize / 10 square.
     */
    class ExplosionsPool {
        ConcurrentLinkedQueue<ImageView> pool = new ConcurrentLinkedQueue<ImageView>();

        ExplosionsPool() {
            fillPool(10);
        }

        private void fillPool(int size) {
            for (int i = 0; i < size; i++) {
                AnimationDrawable mAnimation = new AnimationDrawable();
                mAnimation.setOneShot(true);

                int[] explSprites = new int[]{R.drawable.expl1,
                        R.drawable.expl2, R.drawable.expl3, R.drawable.expl4,
                        R.drawable.expl5, R.drawable.expl6, R.drawable.expl7,
                        R.drawable.expl8, R.drawable.expl9,
                        R.drawable.expl10, R.drawable.expl11,
                        R.drawable.expl12, R.drawable.expl13,
                        R.drawable.expl14, R.drawable.expl15,
                        R.drawable.expl16, R.drawable.expl17,
                        R.drawable.expl18, R.drawable.expl19,
                        R.drawable.expl20, R.drawable.expl21,
                        R.drawable.expl22};

                for (int i_ : explSprites) {
                    BitmapDrawable frame = new BitmapDrawable(getResources(),
                            UtilMetods.getBitmap(context, i_, batleMapSize / 10,
                                    batleMapSize / 10, 0));
                    mAnimation.addFrame(frame, 50);
                }

                ImageView iv = new ImageView(context);
                iv.setBackgroundDrawable(mAnimation);
                pool.add(iv);
            }
        }

        ImageView getAnimationDrawableExpl() {
            // Round robin: the head is taken and put back at the tail, so the eleventh explosion
            // reuses the first view and restarts its animation. Callers stop the animation before
            // starting it again.
            ImageView result = pool.poll();
            pool.add(result);
            return result;
        }

    }

    /**
     * All work happens in the constructor, which runs once per received broadcast and picks a
     * handler method by message id. Payloads are "|"-separated, and most begin with a server time
     * in ms since the battle start that feeds the delay calculation.
     */
    class NetMessageProcessor {
        public NetMessageProcessor(int msgId_, String msg_) {
            // After the game stops, only 117 is handled, so the rating can still reach the result
            // screen.
            if (isGameContinue || msgId_ == 117) {
                switch (msgId_) {
                    case 108:
                        netMap(msg_);
                        break;
                    case 104:
                        new TankParamsUpdater(msg_);
                        break;
                    case 109:
                        netGameEnd(msg_);
                        break;
                    case 105:
                        shootCreate(msg_);
                        break;
                    case 106:
                        shootExploite(msg_);
                        break;
                    case 107:
                        eraseConstructionOnMap(msg_);
                        break;
                    case 110:
                        disconnect();
                        break;
                    case 111:
                        addBonus(msg_);
                        break;
                    case 112:
                        removeBonus(msg_);
                        break;
                    case 117:
                        showRating(msg_);
                        break;
                    default:
                        Log.e("battle_log", "Unknown net MSG");
                }
            }
        }

        /**
         * Rude but simple algoritm of control Battle delay.
         *
         * @param delay
         */

        private void delayControl(int delay) {
            // Tunes timePauseforNet, the extra wait added to every scheduled network event. A
            // positive delay means events are scheduled too far ahead, so the pause shrinks by
            // 1000, 50 or 1 ms. A negative delay means they arrive late, so the pause grows by 50,
            // 30 or 3 ms. Between -10 and 10 ms nothing changes; for example, a delay of 300
            // lowers the pause by 50.
            if (delay > 1000) {
                timePauseforNet -= 1000;
            } else if (delay > 200) {
                timePauseforNet -= 50;
            } else if (delay > 10) {
                timePauseforNet -= 1;
            } else if (delay < -1000) {
                timePauseforNet += 50;
            } else if (delay < -100) {
                timePauseforNet += 30;
            } else if (delay < -10) {
                timePauseforNet += 3;
            }
            Log.v("TankiLog", "delay:" + delay + ".    timePauseforNet:"
                    + timePauseforNet);
        }

        private void netMap(String msg) {
            // The first map message marks the start of an online battle; later server times are
            // measured from this moment.
            if (timeStampStartBattle == 0) {
                timeStampStartBattle = System.currentTimeMillis();
            }
            // Cells arrive as "x|y|value||" groups followed by the controlled tank id. For
            // example, "3|4|V||5|4|V||1000002" sets two cells and gives controlledTank 1000002.
            while (msg.contains("||")) {
                int xPosition_ = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                int yPosition_ = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));

                map.setMicroSprite(xPosition_, yPosition_,
                        Integer.parseInt(msg.substring(msg.indexOf("|") + 1,
                                msg.indexOf("||"))));

                msg = msg.substring(msg.indexOf("||") + 2);
            }
            // Normalised to the 1000000 range whatever prefix the server uses.
            controlledTank = Integer.parseInt(msg) % 1000000 + 1000000;

            System.out.println("controlledTank:"
                    + (controlledTank % 1000000 + 1000000));

            // The map is drawn only after all cells are set, and then the waiting text is hidden.
            map.redrawMap();
            info.hide();
        }

        private void shootCreate(String msg) {
            // Payload "time|id|orientation|x|y".
            int time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            // Delay = timePauseforNet + server time - local elapsed time; for example, pause 100,
            // time 5000 and elapsed 4950 give 150 ms.
            int delay = (int) (timePauseforNet + time - (System
                    .currentTimeMillis() - timeStampStartBattle));
            delayControl(delay);

            msg = msg.substring(msg.indexOf("|") + 1);

            int id_ = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int orientation_ = Integer.parseInt(msg.substring(0,
                    msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);

            int x_ = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int y = Integer.parseInt(msg);
            // The id is rebased into the 2000000 range used for shots, keeping its last three
            // digits.
            ShootOnDevice newShoot = new ShootOnDevice(x_, y,
                    id_ % 1000000 + 2000000, 1, orientation_);
            allShoots.add(newShoot);
            Message message = handler
                    .obtainMessage(2, 0, 0, newShoot);
            // Handler treats a negative delay as zero, so late events run at once.
            handler.sendMessageDelayed(message, delay);
        }

        private void shootExploite(String msg) {
            // Payload "time|id|x|y". The shot's cell is set to the server's value before the
            // explosion is scheduled; an unknown id is ignored.
            int time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            int delay = (int) (timePauseforNet + time - (System
                    .currentTimeMillis() - timeStampStartBattle));

            delayControl(delay);

            msg = msg.substring(msg.indexOf("|") + 1);
            int id_ = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int x_ = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int y = Integer.parseInt(msg);
            for (int i = 0; i < allShoots.size(); i++) {
                ShootOnDevice shoot = allShoots.get(i);
                if (shoot != null && shoot.getShootId() == id_) {
                    shoot.xPositionMICROFrame = x_;
                    shoot.yPositionMICROFrame = y;
                    Message message = handler.obtainMessage(
                            3, shoot.xPositionMICROFrame,
                            shoot.yPositionMICROFrame, shoot);
                    handler.sendMessageDelayed(message, delay);
                    break;
                }
            }
        }

        private void eraseConstructionOnMap(String msg) {
            // Payload "time|x|y"; the remaining "x|y" goes to message 8.
            int time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            int delay = (int) (timePauseforNet + time - (System
                    .currentTimeMillis() - timeStampStartBattle));
            delayControl(delay);

            msg = msg.substring(msg.indexOf("|") + 1);
            Message message = handler.obtainMessage(8, 0, 0, msg);
            handler.sendMessageDelayed(message, delay);
        }

        private void netGameEnd(String msg) {
            // Payload "winner|" followed by six values, each ending in "|".
            int teamWinner = Integer
                    .parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int[] statistic = new int[6];
            for (int i = 0; i < 6; i++) {
                statistic[i] = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
            }
            new GameOver(teamWinner, statistic);

        }

        private void disconnect() {
            // The battle goes on locally: isOnline turns false and a new SPBattleControl with no
            // extra bots takes over the existing map.
            if (isGameContinue) {
                isOnline = false;
                net.disconnect();
                battleControl = new SPBattleControl(map,
                        new ArrayList<Integer>(), new ArrayList<Integer>());
                Log.d("TankiLog", "net 110. disconnect.");
            }

        }

        private void addBonus(String msg) {
            // Payload "time|id|x|y|type". Here the delay only tunes timePauseforNet, and the bonus
            // is added at once.
            int time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            int delay = (int) (timePauseforNet + time - (System
                    .currentTimeMillis() - timeStampStartBattle));
            delayControl(delay);

            msg = msg.substring(msg.indexOf("|") + 1);
            int id = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int x = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            msg = msg.substring(msg.indexOf("|") + 1);
            int y = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            Integer type = Integer.parseInt(msg.substring(msg.indexOf("|") + 1));

            if (map != null && map.allBonuses != null) {
                map.allBonuses.add(new BonusOnDevice(context, x, y, type, 100000, id));
            }
        }

        private void removeBonus(String msg) {
            // Payload "time|id"; every bonus with that id is removed.
            int time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
            int delay = (int) (timePauseforNet + time - (System
                    .currentTimeMillis() - timeStampStartBattle));
            delayControl(delay);

            msg = msg.substring(msg.indexOf("|") + 1);
            int id = Integer.parseInt(msg);

            if (map != null && map.allBonuses != null) {
                for (int i = 0; i < map.allBonuses.size(); i++) {
                    BonusOnDevice bns = (BonusOnDevice) map
                            .allBonuses.get(i);
                    if (bns.id == id) {
                        bns.remove();
                    }
                }
            }
        }

        private void showRating(final String msg) {
            Log.d(TAG, "showRating:" + msg);
            // Added on the UI thread to the result overlay that showStatistic filled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    info.fon.addView(createViewFromResultString(msg));
                    Log.d(TAG, "add rating:");
                }
            });

        }

        /**
         * Applies one tank state message of twelve fields: time, id, name, health, action,
         * orientation, x, y, undeadLimit, iiLevel, moveTime and shootInterval. An unknown tank
         * with health above 0 is created; a known tank is updated after the computed delay.
         */
        class TankParamsUpdater {

            int time;
            int delay;
            int id;
            String name;
            int helth;
            int curAction;
            int orientetion;
            int xPosition;
            int yPosition;
            int undeadLimit;
            int iiLevel;
            int moveTime, shootInterval;
            TankOnDevice tank;
            int backlogCompensationDelay = 0;
            int backlogCompensationX = 0, backlogCompensationY = 0;

            public TankParamsUpdater(String msg) {
                parseMsg(msg);

                tank = (TankOnDevice) getTankById(id);
                if (isMsgOutDate()) {
                    return;
                }
                TankOnDevice tank = (TankOnDevice) getTankById(id);
                if (tank == null) {
                    // A report for an unknown tank that is already dead creates nothing.
                    if (helth > 0) {
                        createNewTank();
                    }
                } else {
                    updateCurrentTank(tank);
                }
            }

            /**
             * Check if msg appeared with big delay.
             *
             * @return
             */

            private boolean isMsgOutDate() {
                // With battle start S, now N and delay d < 0, the message is dropped when S +
                // lastMsgTime > N - d. For example, with S 0, N 10000 and d -200, it is dropped
                // when lastMsgTime exceeds 10200.
                return tank != null && delay < 0
                        && timeStampStartBattle + tank.lastMsgTime > (System
                        .currentTimeMillis() - delay);
            }

            private void updateCurrentTank(final TankOnDevice tank_) {
                // The new state is applied only after delay, so it appears at the moment the
                // server stamped it. Its stamp is kept for isMsgOutDate.
                tank_.lastMsgTime = time;
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tank_.lastTimePauseForNet = timePauseforNet;
                        tank_.health = helth;
                        tank_.currentOritntation = orientetion;
                        tank_.xPositionMICROFrame = xPosition;
                        tank_.yPositionMICROFrame = yPosition;
                        tank_.isMouving = curAction == 1;
                        tank_.isalive = helth > 0;
                        tank_.undeadLimit = undeadLimit;
                        tank_.moveTime = moveTime;
                        tank_.shootInterval = shootInterval;
                        tank_.updateInDevice();

                        // The name is reset only when it differs, which saves a setText on every
                        // update.
                        if (!tank_.name.getText().toString()
                                .equalsIgnoreCase(name)) {
                            tank_.name.setText(name);
                        }

                    }
                }, delay);

            }

            private TankOnDevice createNewTank() {
                // Network tanks are all created as bots, so their sprite row comes from the
                // server's iiLevel. Ids whose last three digits are below 500 go to team 0; for
                // example, 1000503 joins team 1.
                TankOnDevice newTank = new TankOnDevice(true, id % 1000 < 500,
                        iiLevel, xPosition,
                        yPosition, id, helth);
                newTank.lastTimePauseForNet = timePauseforNet;
                newTank.lastMsgTime = time;
                newTank.name.setText(name);
                newTank.currentOritntation = orientetion;
                if (newTank.currentActionID == 1) {
                    newTank.isMouving = true;
                } else {
                    newTank.isMouving = false;
                }
                newTank.isMouving = curAction == 1;
                newTank.xPositionMICROFrame = xPosition;
                newTank.yPositionMICROFrame = yPosition;

                map.allTanks.add(newTank);
                newTank.updateInDevice();
                return newTank;
            }

            private void parseMsg(String msg) {
                // Fields are read in order, each cut off at the next "|"; the delay is computed as
                // soon as the time is known.
                time = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                delay = (int) (time + timePauseforNet - (System
                        .currentTimeMillis() - timeStampStartBattle));

                delayControl(delay);

                // Only a lag worse than 100 ms is recorded.
                if (delay < -100) {
                    backlogCompensationDelay = delay;
                }
                id = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                name = msg.substring(0, msg.indexOf("|"));
                msg = msg.substring(msg.indexOf("|") + 1);
                helth = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                curAction = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                orientetion = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                if (curAction == 1 && orientetion == 0) {
                    backlogCompensationY -= Math.abs(backlogCompensationDelay / 100);
                }
                if (curAction == 1 && orientetion == 1) {
                    backlogCompensationX += Math.abs(backlogCompensationDelay / 100);
                }
                if (curAction == 1 && orientetion == 2) {
                    backlogCompensationY += Math.abs(backlogCompensationDelay / 100);
                }
                if (curAction == 1 && orientetion == 3) {
                    backlogCompensationX -= Math.abs(backlogCompensationDelay / 100);
                }
                // backlogCompensationDelay is non-zero only for a delay below -100 ms, so the
                // toast needs a delay below -200 ms, e.g. -350.
                if (backlogCompensationDelay != 0) {
                    System.out.println("compinsation:" + backlogCompensationDelay / 100 +
                            ". \n backlogCompensationX:" + backlogCompensationX + "\n backlogCompensationY:" + backlogCompensationY);
                    // warn about a slow connection, at most once every 2 seconds
                    if (Math.abs(backlogCompensationDelay) > 200
                            && System.currentTimeMillis() - lastToastTime > 2000) {
                        Toast.makeText(context, context.getString(R.string.badInternet),
                                Toast.LENGTH_SHORT).show();
                        lastToastTime = System.currentTimeMillis();
                    }
                }
                xPosition = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                yPosition = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                undeadLimit = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                iiLevel = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                moveTime = Integer.parseInt(msg.substring(0,
                        msg.indexOf("|")));
                msg = msg.substring(msg.indexOf("|") + 1);
                shootInterval = Integer.parseInt(msg);
            }

        }

    }

    /**
     * Ends the battle, with all work done in the constructor. The stored "game" flag is cleared on
     * every call, but the rest runs only once because isGameContinue is cleared first.
     */
    class GameOver {
        String battleStatistic;
        boolean isWin;

        public GameOver(int teamWinner, int[] result) {
            // Written before the guard, so even a repeated call leaves the game marked as over for
            // onResume.
            Storage.setBoolean("game", context, false);
            if (isGameContinue) {
                isGameContinue = false;
                removeListeners();
                stopAllThreads();
                stopAllAnimations();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                // Nulled after purging, so every later send from threads still winding down is
                // skipped.
                handler = null;
                System.out.println("Game end!");
                boolean win = true;
                // The team is read from the last three digits, where below 500 means team 0.
                // controlledTank 1000001 (digits 001) wins when teamWinner is 0 and loses when it
                // is 1.
                if (teamWinner == 0) {
                    if (controlledTank % 1000 >= 500) {
                        win = false;
                    }
                } else {
                    if (controlledTank % 1000 < 500) {
                        win = false;
                    }
                }
                isWin = win;
                playSound();
                // result is null when, for example, the back button ended the battle, and then no
                // score is shown or saved.
                if (result != null) {
                    showStatistic(result);
                    if (win && sPLevel >= 0) {
                        saveResult(result);
                        // The rating goes out on its own thread: it may connect and wait for the
                        // login, which the screen must not wait for.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendResultForRating(result);
                            }
                        }).start();
                        // Wins are counted only for single-player levels (sPLevel >= 0).
                        int wins = Storage.getInt("wins", context);
                        Storage.setInt("wins", context, ++wins);
                    }
                }

                // Waits 10 s after a win or 5 s after a loss, stores the outcome under "looser",
                // then shows the ad. An interrupt during the wait returns without an ad, leaving
                // the ad to whoever interrupted.
                killActivityThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "show ad start");
                        try {
                            if (isWin) {
                                TimeUnit.SECONDS.sleep(10);
                                Storage.setBoolean("looser", context, false);
                            } else {
                                TimeUnit.SECONDS.sleep(5);
                                Storage.setBoolean("looser", context, true);
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The ad is also skipped when an interrupt arrives after the sleep has
                        // ended.
                        if (!killActivityThread.isInterrupted()) {
                            displayInterstitial();
                        }
                    }
                });
                killActivityThread.setName("pause before finish");
                killActivityThread.start();
            }
        }

        private void sendResultForRating(int[] result) {
            // Runs only with stored login data. It collects the best score of every unlocked level
            // as "s0|s1|...|", makes sure a connection exists and is logged in, waits up to 30 ×
            // 200 ms = 6 s for the login, then sends message type 8. For example, sPLevel 1 with
            // stored scores 120 and 95 sends "1|120|95|".
            if (Storage.getLoginPass(context) != null) {
                String allLevelsResult = "";
                for (int i = 0; i < Storage.getInt("splevel", context); i++) {
                    allLevelsResult += Storage.getInt("sp" + i, context) + "|";
                }
                if (net == null) {
                    net = LoginActivity.net;
                }
                if (net == null) {
                    net = new NetworkTanksOnline(context);
                }
                if (!net.isConnected()) {
                    net.connect();
                    net.relogin();
                }
                int i = 0;
                // An interrupt ends the wait early; the message is still sent.
                while (i < 30 && (net == null || !net.isLogined)) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException e) {
                        Log.e("Network_Log", "netThread interrupted");
                        break;
                    }
                    i++;
                }
                net.sendMsg(8, sPLevel + "|" + allLevelsResult);
            }
        }

        private void saveResult(int[] result) {
            // Keeps the best total of the three score parts per level; for example, 40 + 30 + 20 =
            // 90 replaces a stored 75.
            Storage.setInt("sp" + sPLevel, context, Math.max(
                    result[3] + result[4] + result[5],
                    Storage.getInt("sp" + sPLevel, context)));
            // splevel becomes at least sPLevel + 1, so sendResultForRating includes this level.
            Storage.setInt("splevel", context,
                    Math.max(sPLevel + 1, Storage.getInt("splevel", context)));
        }

        private void showStatistic(int[] result) {
            // result layout: [0] shots, [1] hits, [2] kills, [3] to [5] scores for time, accuracy
            // and kills. Accuracy is hits × 100 / shots in integer arithmetic, so 7 of 20 gives
            // 35%, and it is 0 when there were no shots, which avoids division by zero. The score
            // parts appear only on a win.
            battleStatistic = getResources().getString(
                    R.string.yourScore)
                    + ":"
                    + "\n"
                    + getResources().getString(R.string.yourShoots)
                    + ":  "
                    + result[0]
                    + "\n"
                    + getResources().getString(R.string.yourAccuracy)
                    + ":  "
                    + (result[0] > 0 ? result[1] * 100 / result[0] : 0)
                    + "%\n"
                    + getResources().getString(R.string.kills)
                    + ":  "
                    + result[2]
                    + "\n\n"
                    + (isWin ? getResources().getString(R.string.scoreForTime)
                    + ":  " + result[3] + "\n"
                    + getResources().getString(R.string.scoreForAccuracy)
                    + ":  " + result[4] + "\n"
                    + getResources().getString(R.string.scoreForKills)
                    + ":  " + result[5] + "\n\n" : "");
            // A loss always shows a total of 0.
            final String itogo = isWin ? getResources().getString(
                    R.string.totalScore)
                    + ":  "
                    + (result[3] + result[4] + result[5])
                    + "\n"
                    : "Result score: 0\n";
            // GameOver may be created off the UI thread, so the overlay is built on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    info.show();
                    info.setText("");

                    AutoResizeTextView stat = new AutoResizeTextView(context);
                    if (isWin) {
                        stat.setText(context.getString(R.string.youWin)
                                + "\n" + battleStatistic + itogo);
                    } else {
                        stat.setText(context.getString(R.string.youLose)
                                + "\n" + battleStatistic + itogo);
                    }

                    stat.setMaxTextSize(300.0f);
                    stat.setTextSize(300.0f);
                    stat.setGravity(Gravity.CENTER);
                    info.fon.addView(stat);
                    // Statistics take the upper half in portrait and the left half in landscape,
                    // beside the rating panel.
                    if (currentDisplayHeight > currentDisplayWidth) {
                        stat.resizeText(currentDisplayWidth,
                                currentDisplayHeight / 2);
                        stat.setLayoutParams(new FrameLayout.LayoutParams(
                                currentDisplayWidth, currentDisplayHeight / 2));
                    } else {
                        stat.resizeText(currentDisplayWidth / 2,
                                currentDisplayHeight);
                        stat.setLayoutParams(new FrameLayout.LayoutParams(
                                currentDisplayWidth / 2, currentDisplayHeight));
                    }

                }
            });
        }

        private void playSound() {
            TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
            if (isWin) {
                to.getSounds().gameWin();
            } else {
                to.getSounds().gameOver();
            }
        }

    }

    /**
     * Holds the activity through a weak reference; messages that arrive after it has been
     * collected are dropped.
     */
    class MyHandler extends Handler {

        WeakReference<Battle> wrActivity;

        public MyHandler(Battle activity_) {
            wrActivity = new WeakReference<Battle>(activity_);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Battle activity = wrActivity.get();
            if (activity != null) {
                activity.handlerProcessor(msg);
            }
        }

    }

    void handlerProcessor(Message msg) {
        // Dispatch for messages from game and network code, always run on the UI thread: 1 redraws
        // a tank, 2 starts a shot, 3 explodes a shot, 4 explodes a tank, 5 adds (arg1 0) or
        // removes a bonus frame, 8 erases a cell and 10 handles a base hit.
        switch (msg.what) {
            case 1: // tank update all
                if (msg.obj != null) {
                    new TankUpdater((TankOnDevice) msg.obj);
                }
                break;
            case 2: // shoot create
                if (msg.obj != null) {
                    createShoot((ShootOnDevice) msg.obj);
                }
                break;
            case 3: // shoot explointe
                if (msg.obj != null) {
                    // Cell to pixels: × batleMapSize / 20 / 4, which equals one cell of
                    // batleMapSize / 80 for sizes that are multiples of 80; cell 10 at 720 is 90
                    // px.
                    exploiteShoot((ShootOnDevice) msg.obj, msg.arg1
                            * batleMapSize / 20 / 4, msg.arg2 * batleMapSize / 20
                            / 4);
                }
                break;
            case 4: // tank explointe
                if (msg.obj != null) {
                    exploiteTank((TankOnDevice) msg.obj);
                }
                break;
            case 5: // add/remove bonus
                if (msg.obj != null) {
                    if (msg.arg1 == 0) {
                        addBonus((FrameLayout) msg.obj);
                    } else {
                        removeBonus((FrameLayout) msg.obj);
                    }
                }
                break;
            case 8: // erase construction
                // The visuals are erased before the cell value is cleared, because
                // eraseMicroSprite3d reads the neighbouring values.
                String tmp = (String) msg.obj;
                int xPosition_ = Integer.parseInt(tmp.substring(0,
                        tmp.indexOf("|")));
                int yPosition_ = Integer.parseInt(tmp.substring(tmp
                        .indexOf("|") + 1));
                map.eraseMicroSprite(xPosition_, yPosition_);
                map.setMicroSprite(xPosition_, yPosition_,
                        0);
                break;
            // arg1 is the winning team passed on from baseDamage.
            case 10:
                int[] stat = null;
                if (statistics != null) {
                    stat = statistics.teams[0].getResult((int) (System
                            .currentTimeMillis() - timeStampStartBattle) / 1000);
                }
                new GameOver(msg.arg1, stat);
                break;
        }
    }

    private Tank getTankById(int id) {
        // Returns the first non-null tank with a matching id, or null.
        Tank result = null;
        if (map != null)
            for (int i = 0; i < map.allTanks.size(); i++) {
                if (map.allTanks.get(i) != null
                        && map.allTanks.get(i).id == id) {
                    result = map.allTanks.get(i);
                    break;
                }
            }
        return result;
    }

    private void createShoot(final ShootOnDevice curShoot) {
        if (curShoot != null) {
            TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
            float shootVoiceVolume;
            // The player's own shots play at full volume and others at 0.3. The second argument is
            // the shot's column as a fraction of the 80-cell width.
            if (curShoot.id % 1000 == controlledTank % 1000) {
                shootVoiceVolume = 1.0f;
            } else {
                shootVoiceVolume = 0.3f;
            }
            to.getSounds().tankShoot(shootVoiceVolume,
                    curShoot.xPositionMICROFrame / 80f);

            // The view is attached only once, then its move animation starts.
            if (curShoot.shootImage.getParent() == null) {
                map.batleMapFrame.addView(curShoot.shootImage);
            }
            curShoot.shootImage.startAnimation(curShoot.move);
        }
    }

    private void exploiteShoot(final ShootOnDevice curShoot, int x, int y) {
        // The shot image is moved two screen widths to the left to hide it at once; remove() takes
        // it away 1000 ms later.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) curShoot.shootImage
                .getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = -currentDisplayWidth * 2;
        curShoot.shootImage.setLayoutParams(params);
        ImageView iv;
        {
            // Stopping first lets a reused view restart its one-shot animation from the first
            // frame.
            iv = explosionsPool.getAnimationDrawableExpl();
            AnimationDrawable mAnimation = (AnimationDrawable) iv
                    .getBackground();
            mAnimation.stop();

        }
        if (iv.getParent() == null) {
            map.batleMapFrame.addView(iv);
        }
        params = new FrameLayout.LayoutParams(batleMapSize / 40, batleMapSize / 40);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = x;
        params.topMargin = y;
        iv.setLayoutParams(params);
        ((AnimationDrawable) iv.getBackground()).start();

        // The slot is nulled now, so loops over allShoots stop seeing this shot.
        if (allShoots.contains(curShoot)) {
            allShoots.set(allShoots.indexOf(curShoot), null);
        }

        mainFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                curShoot.remove();
            }
        }, 1000);

    }

    private void exploiteTank(TankOnDevice currenttank) {
        // create visual
        Animation curAnimation = currenttank.frameBig.getAnimation();
        // Stops the tank's glide, then shows an explosion box batleMapSize / 10 (8 cells) wide.
        // Its left edge is one cell right of the tank's cell minus two cells; for example, cell 40
        // at 720 gives 41 × 9 - 18 = 351 px.
        if (curAnimation != null) {
            curAnimation.cancel();
        }
        ImageView iv;
        iv = explosionsPool.getAnimationDrawableExpl();
        AnimationDrawable mAnimation = (AnimationDrawable) iv.getBackground();
        mAnimation.stop();
        if (iv.getParent() == null) {
            map.batleMapFrame.addView(iv);
        }
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                batleMapSize / 10, batleMapSize / 10);
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.leftMargin = (currenttank.xPositionMICROFrame + 1) * batleMapSize
                / 80 - batleMapSize / 40;
        params2.topMargin = (currenttank.yPositionMICROFrame + 1) * batleMapSize
                / 80 - batleMapSize / 40;
        iv.setLayoutParams(params2);
        ((AnimationDrawable) iv.getBackground()).start();
        // A null slot keeps the indices of the other tanks unchanged while loops skip it.
        if (map.allTanks.contains(currenttank)) {
            map.allTanks.set(map.allTanks.indexOf(currenttank), null);
        }

        // The frame shrinks to 1×1 and moves off screen at once; the view itself is removed 100 ms
        // later.
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(1, 1);
        params3.gravity = Gravity.TOP | Gravity.LEFT;
        params3.leftMargin = -currentDisplayWidth * 2;
        currenttank.frameBig.setLayoutParams(params3);

        // remove from screen after explointe animation
        mainFrame.postDelayed(currenttank.removeFromScreen, 100);

        TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
        // The player's own tank explodes at full volume and others at half.
        if (currenttank.id % 1000 == controlledTank % 1000) {
            to.getSounds().tankExploision(1.0f,
                    currenttank.xPositionMICROFrame / 80f);
        } else {
            to.getSounds().tankExploision(0.5f,
                    currenttank.xPositionMICROFrame / 80f);
        }
    }

    private void addBonus(FrameLayout bonusFrame) {
        System.out.println("add bonus ");
        if (map.batleMapFrame != null) {
            map.batleMapFrame.addView(bonusFrame);
        }
    }

    private void removeBonus(FrameLayout bonusFrame) {
        if (map.batleMapFrame != null) {
            map.batleMapFrame.removeView(bonusFrame);
        }
    }

    /**
     * Draws the whole screen background into one bitmap: tiled fon3, a darkened square under the
     * map, and the ramka frame 1.14 times the map size centred on it. It runs again on a
     * configuration change and reuses the same ImageView.
     */
    Runnable addFon = new Runnable() {

        @Override
        public void run() {
            if (fon == null) {
                fon = new ImageView(context);
                mainFrame.addView(fon);
            }
            Bitmap bitmap = Bitmap.createBitmap(currentDisplayWidth,
                    currentDisplayHeight, Bitmap.Config.ARGB_4444);
            fon.setImageBitmap(bitmap);
            Canvas fonCanvas = new Canvas(bitmap);
            Bitmap fonSprite = BitmapFactory.decodeResource(getResources(),
                    R.drawable.fon3);
            // W / tile width + 1 columns cover a partial last tile; for example, with 200 px
            // tiles, 1280 / 200 + 1 = 7 tiles give 1400 px.
            for (int i = 0; i < (currentDisplayWidth / fonSprite.getWidth() + 1); i++) {
                for (int j = 0; j < (currentDisplayHeight / fonSprite
                        .getHeight() + 1); j++) {
                    fonCanvas.drawBitmap(fonSprite, fonSprite.getWidth() * i,
                            fonSprite.getHeight() * j, new Paint());
                }
            }
            // For example, 720 × 1.14 = 820.8, truncated to 820, so the frame overhangs the map by
            // 50 px on each side.
            int ramkaSize = (int) (batleMapSize * 1.14f);
            Bitmap ramka = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ramka);
            ramka = Bitmap.createScaledBitmap(ramka, ramkaSize, ramkaSize,
                    false);

            Bitmap.createScaledBitmap(fonSprite, batleMapSize / 5,
                    batleMapSize / 5, false);
            Paint paint = new Paint();
            // Alpha 0xc0 is 192 of 255, about 75% black.
            paint.setColor(Color.parseColor("#c0000000"));
            paint.setStyle(Paint.Style.FILL);
            // Landscape uses the same 2/3 placement as the map layers. On 1280×720 the dark square
            // spans (373, 0) to (1093, 720) and the frame starts at (323, -50).
            if (currentDisplayWidth > currentDisplayHeight) {
                fonCanvas.drawRect(
                        (currentDisplayWidth - batleMapSize) * 2 / 3,
                        (currentDisplayHeight - batleMapSize) / 2,
                        batleMapSize + (currentDisplayWidth - batleMapSize)
                                * 2 / 3,
                        batleMapSize + (currentDisplayHeight - batleMapSize)
                                / 2, paint);
                fonCanvas.drawBitmap(ramka,
                        (currentDisplayWidth - batleMapSize) * 2 / 3
                                + (batleMapSize - ramkaSize) / 2,
                        (currentDisplayHeight - ramkaSize) / 2,
                        new Paint());
            } else {
                fonCanvas.drawRect(
                        (currentDisplayWidth - batleMapSize) / 2,
                        (currentDisplayWidth - batleMapSize) / 2,
                        batleMapSize + (currentDisplayWidth - batleMapSize)
                                / 2,
                        batleMapSize + (currentDisplayWidth - batleMapSize)
                                / 2, paint);
                fonCanvas.drawBitmap(ramka,
                        (currentDisplayWidth - ramkaSize) / 2,
                        (currentDisplayWidth - ramkaSize) / 2,
                        new Paint());
            }
        }
    };//addFon end

    /**
     * Single-player level, counted from 0; -1 when the intent has none.
     */
    private int sPLevel = -1;

    /**
     * Builds the map first and the controls after it, so the control frames are added later and
     * drawn above the map; the explosion pool comes last.
     */
    Runnable addButleMap = new Runnable() {

        @Override
        public void run() {
            map = new MapOnDevice();
            if (!isOnline) {
                addAllConstructions();
            }
            control = new Control();
            showInfoText();
            explosionsPool = new ExplosionsPool();
        }

        void addAllConstructions() {
            // Offline constructions come from BaseBuilder first (if any), then from the level map
            // and its base. The map is drawn once all are added, and invalidateWayTable follows.
            if (BaseBuilder.allConstructions != null) {
                map.addConstruction(BaseBuilder.allConstructions);
            }
            // local constructions
            map.addConstruction(new MapsCollection().getMap(sPLevel));
            map.addConstruction(new MapsCollection().getBase(sPLevel));
            map.redrawMap();
            map.invalidateWayTable();
        }

        // Online, the waiting text shows the user's score taken from BaseBuilder.net.
        void showInfoText() {
            if (!isOnline) {
                info.setText(context.getString(R.string.level)
                        + (sPLevel + 1));
            } else {
                info.setText(context.getString(R.string.waiting2player)
                        + BaseBuilder.net.userScore
                        + context.getString(R.string.wins));
            }
            info.show();
        }

    };// add batle map

    /**
     * Offline start, 3 s after first focus. It sets up the enemies, then the player tank, then the
     * control that runs them; timeStampStartBattle is set last.
     */
    Runnable startSinglePlayerBattle = new Runnable() {

        @Override
        public void run() {
            fillTeam1bots();
            addUserTank();
            battleControl = new SPBattleControl(map, team0Bots,
                    team1Bots);
            info.hide();
            timeStampStartBattle = System.currentTimeMillis();
        }

        void fillTeam1bots() {
            // Keeps adding team-1 bots with random levels until their levels add up to at least
            // sPLevel + 5, so the last bot may overshoot. For example, level 0 needs 5, and bots
            // 2, 2, 2 total 6.
            int eachBot = 1;
            for (int i = sPLevel + 5; i > 0; i -= eachBot) {
                if (sPLevel < 5) {
                    // Level ranges from truncating Math.random() × n + k: below 5 gives 1–2, 5 to
                    // 9 gives 1–3, 10 to 19 gives 2–4, 20 to 29 gives 3–4, and 30 or more always
                    // gives 4.
                    eachBot = (int) (Math.random() * 2 + 1);
                } else if (sPLevel >= 5 && sPLevel < 10) {
                    eachBot = (int) (Math.random() * 3 + 1);
                } else if (sPLevel >= 10 && sPLevel < 20) {
                    eachBot = (int) (Math.random() * 3 + 2);
                } else if (sPLevel >= 20 && sPLevel < 30) {
                    eachBot = (int) (Math.random() * 2 + 3);
                } else if (sPLevel >= 30) {
                    eachBot = 4;
                }
                team1Bots.add(eachBot);
            }

        }

        // добавляем данные пользовательского танка
        void addUserTank() {
            // Player tank at cell (44, 76) with 5 health and id 1000000 + team0Bots.size() + 1,
            // the same value stored in controlledTank.
            TankOnDevice userTank = new TankOnDevice(false, true, 4, 44, 76,
                    1000000 + team0Bots.size() + 1, 5);
            controlledTank = team0Bots.size() + 1000001;
            map.allTanks.add(userTank);
            // Bonus codes: 0 adds 5 health, 1 halves shootInterval, 2 adds 20000 to undeadLimit
            // and 3 halves moveTime.
            if (bonuses.contains(0)) {
                userTank.health += 5;
            }
            if (bonuses.contains(1)) {
                userTank.shootInterval /= 2;
            }
            if (bonuses.contains(2)) {
                userTank.undeadLimit += 20000;
            }
            if (bonuses.contains(3)) {
                userTank.moveTime /= 2;
            }
        }

    };


    /**
     * Time of the last bad-connection toast, shared by all TankParamsUpdater instances.
     */
    long lastToastTime;
    /**
     * Each broadcast carries netSendId and netSendMsg. A missing id becomes 0, which
     * NetMessageProcessor logs as unknown while the game is running.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int msgId_ = intent.getIntExtra("netSendId", 0);
            String msg_ = intent.getStringExtra("netSendMsg");
            Log.d(TAG, "mMessageReceiver:" + msg_);
            new NetMessageProcessor(msgId_, msg_);
        }
    };

    /**
     * Created on first focus; teams[0] receives the player's shot, hit and kill counts.
     */
    BattleStatistics statistics;
    /**
     * Wall-clock start of the battle in ms, 0 until set. Elapsed time and every network delay are
     * measured from it.
     */
    long timeStampStartBattle = 0;
    /**
     * Extra ms added to server times when network events are scheduled; delayControl tunes it.
     */
    int timePauseforNet = 0;
}// main
