/*
 * Drives the app under Robolectric against one GameServer process. The process is started once for
 * the whole class on port 52145 with six-second battles. The tests cover registration and login
 * errors, the online base builder, an online battle from layout to result, battle messages, and
 * the single-player score upload. The server keeps its accounts in memory for the class's
 * lifetime, so each test registers its own login, and a reused login is rejected as taken. Helpers
 * launch the app with fresh static state, tap and type by shown text, and run the main looper long
 * enough for server replies. feed puts a message straight onto the local "NetMessage" broadcast
 * instead of the socket.
 */
package velravan.alexey.tanksonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import velravan.alexey.share.Tank;

/** The online jobs against the game server's stand-in, with battles of six seconds. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 6 is the battle length in seconds that the server passes to its end timer, and the
        // battle test waits 6000 ms for that end, so the two change together.
        server = Screen.startServer(6);
    }

    @AfterClass
    public static void stopServer() {
        // Kills the server process that startServer launched, freeing port 52145.
        server.destroy();
    }

    static Activity loginScreen(String login, String pass, boolean register) throws Exception {
        // launch resets the game's static state and the broadcast manager, so every call starts
        // from the menu as a new process would.
        Activity activity = Screen.launch();
        Screen.tap(activity, "Multiplayer");
        if (register) Screen.tap(activity, "Registration");
        // Fields are found by hint, and the registration form uses different hints from the login
        // form.
        Screen.type(activity, register ? "New login" : "Login", login);
        Screen.type(activity, register ? "New password" : "Password", pass);
        Screen.tap(activity, "Start");
        // 4.5 s of looper and wall time leaves room for the server's reply; the caller then reads
        // either the started activity or the field errors.
        Screen.run(4500);
        return activity;
    }

    static String error(Activity activity, String field) {
        // The field is looked up by the text the test typed into it, e.g. "anna" for the login
        // field or "wrong" for the password field.
        CharSequence error = ((EditText) Screen.find(activity.getWindow().getDecorView(), field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registrationLogsInAndASecondOneFindsTheLoginTaken() throws Exception {
        Activity first = loginScreen("anna", "pass1", true);
        assertTrue(Screen.next(first) instanceof BaseBuilder);
        // The first account still lives in the server process, which answers a taken login with
        // 102 and body -3.
        Activity second = loginScreen("anna", "other", true);
        assertEquals("Login:anna is already taken", error(second, "anna"));
    }

    @Test
    public void loginOpensTheOnlineBuilderAndErrorsShowOnTheirFields() throws Exception {
        loginScreen("boris", "pass1", true);
        // The server answers 102 with -2 for an unknown login and -1 for a wrong password, and
        // each message lands on its own field.
        Activity unknown = loginScreen("nobody", "pass1", false);
        assertEquals("Login:\"nobody\" is not registered", error(unknown, "nobody"));
        Activity wrong = loginScreen("boris", "wrong", false);
        assertEquals("Wrong password", error(wrong, "wrong"));
        Activity right = loginScreen("boris", "pass1", false);
        assertTrue(Screen.next(right) instanceof BaseBuilder);
        assertTrue(Storage.getIsOnline(right));
        // the accepted login leaves the screen free at once
        Activity menu = Screen.launch();
        Screen.tap(menu, "Multiplayer");
        long start = System.nanoTime();
        feed(101, "5|0|");
        // feed itself runs the looper for about 300 ms, so the 2 s bound fails only if handling
        // the reply holds the test thread far longer.
        assertTrue(System.nanoTime() - start < 2000000000L);
        assertTrue(Screen.next(menu) instanceof BaseBuilder);
    }

    /** Logs in, places a brick at cell (3,15), starts and opens the online battle the server answers with. */
    static Battle onlineBattle(String login) throws Exception {
        // This registers rather than logs in, so each caller needs a login not yet used in this
        // class.
        Activity builder = Screen.next(loginScreen(login, "pass1", true));
        // On the server, cell (3,15) becomes its 4x4 block of micro cells starting at (3*4, 15*4)
        // = (12, 60), which the battle test reads back.
        Screen.touchCell(builder, 3, 15);
        Screen.tap(builder, "Start");
        // Between the two waits, the server answers the layout with 116, starts the battle on the
        // client's next control or ping line, and sends the map (108) and the tank (104).
        Screen.run(1500);
        Battle battle = (Battle) Screen.next(builder);
        Screen.run(1500);
        return battle;
    }

    static FrameLayout control(Battle battle, int images) {
        ViewGroup main = battle.findViewById(R.id.main);
        for (int i = 0; i < main.getChildCount(); i++) {
            View child = main.getChildAt(i);
            // Controls are told apart by child count with an ImageView last: the direction pad has
            // 5 images and the fire button 2, and the first match in child order wins.
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() == images
                    && ((FrameLayout) child).getChildAt(images - 1) instanceof android.widget.ImageView) return (FrameLayout) child;
        }
        throw new AssertionError("no control with " + images + " images");
    }

    static void touch(View view, int action, float x, float y) throws InterruptedException {
        // One event at (x, y) with times and meta state 0, then 400 ms of looper so the game's
        // handlers and any server reply run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        Screen.run(400);
    }

    static Tank tank(int id) {
        // allTanks may hold null slots, which are skipped; null comes back when no tank has the
        // id.
        for (Tank t : Battle.map.allTanks) if (t != null && t.id == id) return t;
        return null;
    }

    static void end(Battle battle) throws InterruptedException {
        // killActivityThread is interrupted only when one exists, before the activity is paused
        // and stopped.
        if (battle.killActivityThread != null) battle.killActivityThread.interrupt();
        Screen.close(battle);
    }

    @Test
    public void onlineBattleRunsFromTheLayoutToTheResult() throws Exception {
        Battle battle = onlineBattle("clara");
        assertEquals(Battle.map.KIRPICHI, Battle.map.getMicroSprite(12, 60));
        assertFalse(Screen.texts(battle).toString().contains("Waiting"));
        // 1000001 is GameServer's TANK_ID, the one player tank it sends.
        Tank tank = tank(1000001);
        assertNotNull(tank);
        assertNotNull(((Battle.TankOnDevice) tank).frameBig.getParent());
        FrameLayout pad = control(battle, 5);
        // Half the width and a tenth of the height is the top of the pad, so the test expects
        // orientation 0 and, after release, a y below the server's start of 76, meaning the tank
        // moved up.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 10f);
        Screen.run(600);
        assertEquals(0, tank.currentOritntation);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 10f);
        assertTrue(tank.yPositionMICROFrame < 76);
        // The 2-image control is the fire button, and a DOWN alone is expected to add a shot.
        touch(control(battle, 2), MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(battle.allShoots.isEmpty());
        // This covers the six-second battle, after which the server sends the end (109) and the
        // rating list (117); clara's total is 0 because this test sends no scores.
        Screen.run(6000);
        assertTrue(Screen.texts(battle).toString().contains("You win!"));
        assertTrue(Screen.texts(battle).toString(), Screen.texts(battle).toString().contains("clara Result: 0"));
        end(battle);
    }

    static void feed(int id, String body) throws InterruptedException {
        // Hash 0 and the given body reach the app's local receivers under the action "NetMessage",
        // with no socket involved.
        LocalBroadcastManager.getInstance(Screen.app()).sendBroadcast(new Intent("NetMessage")
                .putExtra("netSendId", id).putExtra("netSendHash", 0).putExtra("netSendMsg", body));
        Screen.run(300);
    }

    @Test
    public void battleMessagesForWallsBonusesAndDisconnection() throws Exception {
        Battle battle = onlineBattle("dora");
        // Bodies follow the protocol the app reads: 107 clears micro cell (12,60), the brick that
        // onlineBattle placed.
        feed(107, "0|12|60");
        assertEquals(0, Battle.map.getMicroSprite(12, 60));
        // 111 puts bonus 4000007 at micro (20,20) and the test reads it at (21,21), inside the
        // bonus; 112 with the same id removes it.
        feed(111, "0|4000007|20|20|1");
        assertEquals(4000007, Battle.map.getMicroSprite(21, 21));
        assertEquals(1, Battle.map.allBonuses.size());
        feed(112, "0|4000007");
        assertEquals(0, Battle.map.getMicroSprite(21, 21));
        // The 104 fields follow GameServer's sendTank order, with 1000600 as the id of a second
        // tank.
        feed(104, "0|1000600|bot|5|0|2|40|40|0|5|100|1000");
        assertNotNull(tank(1000600));
        // 110 with an empty body is expected to turn off the online flag while the battle's
        // controls remain.
        feed(110, "");
        assertFalse(Battle.isOnline);
        assertNotNull(battle.battleControl);
        end(battle);
    }

    @Test
    public void singlePlayerWinSendsTheScoresAndShowsTheRating() throws Exception {
        loginScreen("emil", "pass1", true);
        Battle battle = JoinsTest.singlePlayerBattle(new ArrayList<Integer>());
        Battle.map.exploideMicroSpriteByXY(38, 0, 2000999);
        // Three seconds allow the battle's end and the rating reply; GameServer sets the account
        // total to the sum of the sent scores, which the shown result must equal.
        Screen.run(3000);
        assertTrue(Storage.getInt("sp0", battle) > 0);
        assertTrue(Screen.texts(battle).toString().contains("emil Result: " + Storage.getInt("sp0", battle)));
        end(battle);
    }
}
