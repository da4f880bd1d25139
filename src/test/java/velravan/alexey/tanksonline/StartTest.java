/*
 * Checks the app's first screen. The launcher opens LoginActivity with the menu text and a
 * clickable icon, and it stores a device id. It also plays music: when one track completes, a new
 * player is playing and the first reaches the END state.
 */
package velravan.alexey.tanksonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheMenuAndStoresADeviceId() throws Exception {
        Activity activity = Screen.launch();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(Screen.texts(activity).contains("Single player"));
        assertTrue(Screen.texts(activity).contains("(icon)"));
        assertNotNull(Storage.getString(Storage.DEVICE_ID, activity));
        MediaPlayer first = Screen.music();
        assertTrue(first.isPlaying());
        shadowOf(first).invokeCompletionListener();
        assertTrue(Screen.music().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}
