package velravan.alexey.tanksonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android plays it: media the host knows, activities launched from intents
 * with window focus, and the main looper run forward beside the game's own threads.
 */
class Screen {

    /** Starts the game server's stand-in from its file, as README does, and waits until it listens. */
    static Process startServer(int battleSeconds) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/GameServer.java", "52145", "" + battleSeconds).redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.contains("listening")) throw new IllegalStateException("server: " + line);
        new Thread(() -> out.lines().forEach(l -> { })).start();
        return server;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity and runs the looper through its posted UI steps. */
    static Activity launch() throws Exception {
        fresh();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(launch);
    }

    /** A new process: the game's static state starts empty, the host's settings point at this machine. */
    static void fresh() {
        // The activities left open are paused and stopped, and the broadcasts start anew, so none
        // of them hears the next one's network messages.
        for (ActivityController<? extends Activity> open : controllers.values()) open.pause().stop();
        controllers.clear();
        try {
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Frames come every 16 ms of the looper's clock, as on a device, and do not move the
        // clock themselves: the game's endless animations then leave the looper idle in between.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LoginActivity.net = null;
        BaseBuilder.net = null;
        BaseBuilder.allConstructions = null;
        BaseBuilder.addedBots.clear();
        Battle.map = null;
        Battle.handler = null;
        Storage.setString(Storage.HOST, app(), "127.0.0.1");
    }

    /** Starts the activity an intent names, as Android does, and gives it window focus. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controller.get().onWindowFocusChanged(true);
        controllers.put(controller.get(), controller);
        run(1000);
        return controller.get();
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
            new java.util.HashMap<Activity, ActivityController<? extends Activity>>();

    /** Leaves the activity as Android does when another one covers it: pause, then stop. */
    static void close(Activity activity) throws InterruptedException {
        controllers.remove(activity).pause().stop();
        run(100);
    }

    /** The activity that the given one asked Android to start next. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started from " + from);
        return open(intent);
    }

    /** Runs the main looper for about ms of both its clock and the wall clock. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text on screen, hints of empty fields included, and icons, in view order. */
    static List<String> texts(Activity activity) {
        List<String> result = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
            if (shown.length() > 0 && !"null".equals(shown) && !result.contains(shown)) result.add(shown);
        } else if (view instanceof ImageView && view.isClickable()) {
            result.add("(icon)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), result);
        }
    }

    /** Taps the shown text, as a finger does, and lets the screen answer. */
    static void tap(Activity activity, String text) throws InterruptedException {
        click(activity, text);
        run(600);
    }

    /** The nearest clickable view around the shown text takes the click. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" is not on screen: " + texts(activity));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The player of the music now playing. */
    static android.media.MediaPlayer music() throws ReflectiveOperationException {
        java.lang.reflect.Field player = TanksOnlineApp.Sounds.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (android.media.MediaPlayer) player.get(((TanksOnlineApp) app()).getSounds());
    }

    /** Types into the field that shows the hint. */
    static void type(Activity activity, String hint, String text) {
        ((TextView) find(activity.getWindow().getDecorView(), hint)).setText(text);
    }

    /** A finger on cell (x, y) of the base builder's 20x20 field, which is moved up over the menu. */
    static void touchCell(Activity activity, int x, int y) throws InterruptedException {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int size = width / 80 * 80;
        int up = (int) (width * 5.5 / 5.0 - (height - size));
        View frame = activity.findViewById(R.id.batleFrame);
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                (x + 0.5f) * size / 20, (y + 0.5f) * size / 20 - up, 0));
        run(100);
    }

    /** Taps button i of the base builder's catalog page (0 walls, 1 bots, 2 bonuses). */
    static void tapCatalog(Activity activity, int page, int i) throws InterruptedException {
        ViewGroup menu = (ViewGroup) ((ViewGroup) find(activity.findViewById(R.id.uc),
                android.widget.HorizontalScrollView.class)).getChildAt(0);
        ((ViewGroup) menu.getChildAt(page)).getChildAt(i).performClick();
        run(100);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return null;
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals("" + ((TextView) view).getHint()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
