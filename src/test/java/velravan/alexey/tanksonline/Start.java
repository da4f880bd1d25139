package velravan.alexey.tanksonline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game on its host, Robolectric, beside the game server's stand-in on this machine:
 * launches the launcher activity as Android would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        Process server = Screen.startServer(60);
        Result result = JUnitCore.runClasses(Start.class);
        server.destroy();
        System.out.println(result.wasSuccessful() ? "" : "" + result.getFailures());
        // The host's threads (its main looper, the game's music) would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Activity activity = Screen.launch();
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        for (String text : Screen.texts(activity)) System.out.println("  " + text);
    }
}
