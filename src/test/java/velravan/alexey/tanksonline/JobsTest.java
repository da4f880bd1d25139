/*
 * Drives the app with Robolectric from the launcher, as a user would. Settings taps and sliders
 * must land in Storage and in analytics log lines; single player opens BaseBuilder, whose building
 * and renting follow prices, limits and allowed cells. A single-player battle is played to a win
 * and to a forfeit, and the feedback dialog is checked. The Screen and OnlineTest helpers do the
 * taps, touches and time steps, while logs and all read the captured log and the view tree.
 */
package velravan.alexey.tanksonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import velravan.alexey.share.Pair;
import velravan.alexey.share.Tank;

/** The single-player jobs and the settings, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Joining with "" gives the string form of the list of messages for the tag, which callers
     * search with contains.
     */
    static String logs(String tag) {
        return "" + ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).toList();
    }

    /**
     * Depth first, root included, so passing the decor view yields every matching view in layout
     * order.
     */
    static void all(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    @Test
    public void settingsStoreEveryChangeAndApplyItToTheSounds() throws Exception {
        Activity login = Screen.launch();
        List<View> images = new ArrayList<View>();
        all(login.getWindow().getDecorView(), ImageView.class, images);
        // Clicks every clickable image on the login screen; the settings screen is expected next.
        for (View image : images) if (image.isClickable()) image.performClick();
        Activity settings = Screen.next(login);
        // Each tap flips one stored setting: the sound theme to 1, tank names and vibration to
        // false.
        Screen.tap(settings, "Alternative sounds");
        assertEquals(1, Storage.getInt(Storage.SOUND_THEME, settings));
        Screen.tap(settings, "Show tank names");
        assertFalse(Storage.getBoolean(Storage.SHOWNAMES, settings));
        ((android.widget.ScrollView) Screen.find(settings.getWindow().getDecorView(), android.widget.ScrollView.class)).scrollTo(0, 10000);
        // Scrolls to the bottom and lets 200 ms pass before the Vibration row is tapped.
        Screen.run(200);
        Screen.tap(settings, "Vibration");
        assertFalse(Storage.getBoolean(Storage.VIBRATION, settings));
        List<View> bars = new ArrayList<View>();
        all(settings.getWindow().getDecorView(), SeekBar.class, bars);
        ((SeekBar) bars.get(0)).setProgress(50);
        ((SeekBar) bars.get(1)).setProgress(40);
        ((SeekBar) bars.get(2)).setProgress(30);
        // Slider progress 50, 40 and 30 is stored as volumes 0.5, 0.4 and 0.3, one hundredth per
        // step.
        assertEquals(0.5f, Storage.getFloat(Storage.VOLUME, settings), 0.001f);
        assertEquals(0.4f, Storage.getFloat(Storage.VOLUME_MUSIC, settings), 0.001f);
        assertEquals(0.3f, Storage.getFloat(Storage.VOLUME_FX, settings), 0.001f);
        List<View> texts = new ArrayList<View>();
        all(settings.getWindow().getDecorView(), TextView.class, texts);
        assertTrue(texts.stream().anyMatch(t -> ((TextView) t).getText().toString().contains("Version: 1.0")));
        // leaving the settings goes back to the menu; the process goes on
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission permission) { }
            // checkExit throws, so a System.exit turns into a SecurityException here; every other
            // permission passes, and the finally block removes the manager again.
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Screen.close(settings);
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(settings.isFinishing());
        // The analytics tag carries the screen views and each changed setting as name:value.
        String hits = logs("GoogleAnalytics");
        assertTrue(hits, hits.contains("screen=LoginActivity") && hits.contains("screen=Settings"));
        assertTrue(hits, hits.contains("SOUND_THEME:New") && hits.contains("SHOWNAMES:false") && hits.contains("VIBRATION:false"));
    }

    static Activity builder() throws Exception {
        Activity login = Screen.launch();
        // Stores 150 under "sp0" before single player is chosen; the builder is then expected to
        // show 2007.
        Storage.setInt("sp0", login, 150);
        Screen.tap(login, "Single player");
        assertFalse(Storage.getIsOnline(login));
        return Screen.next(login);
    }

    @Test
    public void singlePlayerOpensTheBuilderWithTheStoredResults() throws Exception {
        Activity builder = builder();
        assertTrue(builder instanceof BaseBuilder);
        assertTrue(Screen.texts(builder).toString(), Screen.texts(builder).contains("2007"));
    }

    static Pair<Integer, Integer> cell(int x, int y) {
        return new Pair<Integer, Integer>(x, y);
    }

    @Test
    public void buildingTheBaseFollowsPricesLimitsAndAllowedCells() throws Exception {
        Activity builder = builder();
        // One brick at (3,15) takes the shown total from 2007 to 1957.
        Screen.touchCell(builder, 3, 15);
        assertEquals(BaseBuilder.KIRPICHI, (int) BaseBuilder.allConstructions.get(cell(3, 15)));
        assertTrue(Screen.texts(builder).contains("1957"));
        Screen.tapCatalog(builder, 0, 1);
        // With item 1 chosen, (4..6,15) are built and (7,15) is refused with the limit toast.
        for (int x = 4; x <= 7; x++) Screen.touchCell(builder, x, 15);
        assertNull(BaseBuilder.allConstructions.get(cell(7, 15)));
        assertEquals("The limit is reached", ShadowToast.getTextOfLatestToast());
        Screen.tapCatalog(builder, 0, 2);
        Screen.touchCell(builder, 9, 19);
        Screen.touchCell(builder, 3, 13);
        // Item 2 is refused at both (9,19) and (3,13).
        assertNull(BaseBuilder.allConstructions.get(cell(9, 19)));
        assertNull(BaseBuilder.allConstructions.get(cell(3, 13)));
        Screen.tapCatalog(builder, 0, 3);
        Screen.touchCell(builder, 8, 16);
        assertEquals(BaseBuilder.KAMUFLAZH, (int) BaseBuilder.allConstructions.get(cell(8, 16)));
        Screen.tapCatalog(builder, 0, 4);
        // Item 4 removes the brick at (3,15); after all the steps the total reads 1847.
        Screen.touchCell(builder, 3, 15);
        assertNull(BaseBuilder.allConstructions.get(cell(3, 15)));
        assertTrue(Screen.texts(builder).contains("1847"));
        // (11,19), a cell MapsCollectionTest keeps free, is refused while (0,18) is accepted.
        assertTrue(((BaseBuilder) builder).isTouchCorrect(0, 18) && !((BaseBuilder) builder).isTouchCorrect(11, 19));
    }

    @Test
    public void rentingBotsAndBonusesSelectsThenBuys() throws Exception {
        Activity builder = builder();
        Screen.tapCatalog(builder, 1, 1);
        assertTrue(BaseBuilder.addedBots.isEmpty());
        // The first tap only selects the bot; the second rents it, adding type 2 and taking the
        // total to 1707.
        Screen.tapCatalog(builder, 1, 1);
        assertEquals(2, (int) BaseBuilder.addedBots.get(0));
        assertTrue(Screen.texts(builder).contains("1707"));
        // Item 4 of the same row empties the rented bots.
        Screen.tapCatalog(builder, 1, 4);
        assertTrue(BaseBuilder.addedBots.isEmpty());
        Screen.tapCatalog(builder, 2, 1);
        Screen.tapCatalog(builder, 2, 1);
        assertTrue(Screen.texts(builder).contains("7"));
        // After two taps on a bonus, too few points remain for a brick, so (3,15) stays empty.
        Screen.touchCell(builder, 3, 15);
        assertNull(BaseBuilder.allConstructions.get(cell(3, 15)));
        assertEquals("Not enough battle points", ShadowToast.getTextOfLatestToast());
        ViewGroup controls = builder.findViewById(R.id.uc);
        HorizontalScrollView menu = (HorizontalScrollView) Screen.find(controls, HorizontalScrollView.class);
        // Clicks the second child of each row in the controls; after 500 ms the menu must be
        // scrolled by its own width.
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (controls.getChildAt(i) instanceof LinearLayout) ((ViewGroup) controls.getChildAt(i)).getChildAt(1).performClick();
        }
        Screen.run(500);
        assertEquals(menu.getWidth(), menu.getScrollX());
    }

    @Test
    public void singlePlayerBattleRunsToAWin() throws Exception {
        Activity builder = builder();
        Screen.touchCell(builder, 3, 15);
        Screen.tap(builder, "Start");
        Screen.tap(builder, "Level : 101\nResult: \n0");
        Battle battle = (Battle) Screen.next(builder);
        Screen.run(3000);
        // Builder cell (x,y) covers micro cells 4x..4x+3 by 4y..4y+3, so (3,15) gives (12,60).
        // (16,24) and (24,0) match getMap(100) and getBase(100): maps[0] has k at x 4 of its first
        // row, placed at y 6, and bases[0] has k at (6,0).
        assertEquals(Battle.map.KIRPICHI, Battle.map.getMicroSprite(12, 60));
        assertEquals(Battle.map.KIRPICHI, Battle.map.getMicroSprite(16, 24));
        assertEquals(Battle.map.KIRPICHI, Battle.map.getMicroSprite(24, 0));
        Tank player = OnlineTest.tank(battle.controlledTank);
        // The player starts on micro row 76, the bottom row of cells.
        assertEquals(76, player.yPositionMICROFrame);
        Screen.run(1000);
        assertTrue(Battle.map.allTanks.stream().anyMatch(t -> t != null && !t.isteam0));
        FrameLayout pad = OnlineTest.control(battle, 5);
        // Holding pad control 5 near its top edge for 500 ms moves the player up.
        OnlineTest.touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 10f);
        Screen.run(500);
        OnlineTest.touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 10f);
        assertTrue(player.yPositionMICROFrame < 76);
        OnlineTest.touch(OnlineTest.control(battle, 2), MotionEvent.ACTION_DOWN, 5, 5);
        // One press on control 2 counts one shot for team 0.
        assertEquals(1, battle.statistics.teams[0].getResult(0)[0]);
        // with a stored login and no server the rating waits, beside the screen
        Storage.saveLoginPass("alex1", "pass1", battle, "device1");
        long start = System.nanoTime();
        // Explodes the enemy base on the top row; the time check shows the win screen comes within
        // 3 seconds, although the rating for the stored login has no server to reach.
        Battle.map.exploideMicroSpriteByXY(38, 0, 2000999);
        Screen.run(500);
        assertTrue(System.nanoTime() - start < 3000000000L);
        assertTrue(Screen.texts(battle).toString().contains("You win!"));
        // A second base explosion after the win; the stored level then reads 101, wins 1, and
        // "sp100" holds a positive result.
        Battle.map.exploideMicroSpriteByXY(39, 1, 2000999);
        assertTrue(Storage.getInt("sp100", battle) > 0);
        assertEquals(101, Storage.getInt(Storage.SP_LEVEL, battle));
        assertEquals(1, Storage.getInt(Storage.WINS, battle));
        assertTrue(logs("Ads").contains("interstitial requested"));
        assertTrue(logs("GoogleAnalytics").contains("screen=battle"));
        OnlineTest.end(battle);
    }

    @Test
    public void backForfeitsAndTheGameEndsItsProcess() throws Exception {
        Battle battle = JoinsTest.singlePlayerBattle(new ArrayList<Integer>());
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission permission) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            battle.onBackPressed();
            // After the back press and 500 ms the "game" flag and isGameContinue are false; the
            // next 100 ms must reach System.exit, which the catch below takes, so reaching fail
            // means the process went on.
            Thread.sleep(500);
            assertFalse(Storage.getBoolean("game", battle));
            assertFalse(battle.isGameContinue);
            Screen.run(100);
            fail("the process goes on after the battle");
        } catch (SecurityException expected) {
            // with no ad loaded, the game ends its process: here the host stops it before that
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void feedbackIsAskedAfterNineWins() throws Exception {
        Activity login = Screen.launch();
        Storage.setInt(Storage.WINS, login, 9);
        // The ask time is stored in milliseconds modulo 1e9 as an int; subtracting 200000000 ms
        // puts it about 55 hours back.
        Storage.setInt(Storage.FEEDBACK_ASK_TIME, login, (int) ((System.currentTimeMillis() - 200000000L) % 1000000000L));
        Screen.tap(login, "Single player");
        Activity builder = Screen.next(login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(1, Storage.getInt(Storage.FEEDBACK_ASKS, builder));
        // The positive button stores FEEDBACK and starts a view of the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(100);
        assertTrue(Storage.getBoolean(Storage.FEEDBACK, builder));
        Intent market = shadowOf(builder).getNextStartedActivity();
        assertEquals("market://details?id=velravan.alexey.tanksonline", market.getDataString());
    }
}
