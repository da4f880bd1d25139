package velravan.alexey.tanksonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheMenuAndStoresADeviceId() throws Exception {
        Activity activity = Screen.launch();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(Screen.texts(activity).contains("Single player"));
        assertTrue(Screen.texts(activity).contains("(icon)"));
        assertNotNull(Storage.getString(Storage.DEVICE_ID, activity));
    }
}
