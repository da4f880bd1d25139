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

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity and runs the looper through its posted UI steps. */
    static Activity launch() throws Exception {
        // Frames come every 16 ms of the looper's clock, as on a device, and do not move the
        // clock themselves: the game's endless animations then leave the looper idle in between.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(launch);
    }

    /** Starts the activity an intent names, as Android does, and gives it window focus. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controller.get().onWindowFocusChanged(true);
        run(1000);
        return controller.get();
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

    /** Taps the shown text, as a finger does: the nearest clickable view around it takes the click. */
    static void tap(Activity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("\"" + text + "\" is not on screen: " + texts(activity));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        run(600);
    }

    static View find(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
