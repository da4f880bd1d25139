/*
 * Covers the joins between screens and the network: the multiplayer login form, connection errors
 * with no server, a replaced wall in the builder, music across the builder-to-battle switch, and
 * the network client's queue and watchdog against a local socket. The last two tests check respawn
 * and tile redraw in a running single-player battle. singlePlayerBattle opens a level-0 battle
 * with the given team 0 bots, and JobsTest uses it too.
 */
package velravan.alexey.tanksonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import velravan.alexey.share.Pair;
import velravan.alexey.share.Tank;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    @Test
    public void multiplayerButtonBringsInTheLoginScreen() throws Exception {
        Activity activity = Screen.launch();
        Screen.tap(activity, "Multiplayer");
        assertTrue(Screen.texts(activity).containsAll(java.util.Arrays.asList("Login", "Password", "Registration", "Start")));
        EditText pass = (EditText) Screen.find(activity.getWindow().getDecorView(), "Password");
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        // single player chosen while the multiplayer button still slides away
        Activity again = Screen.launch();
        // Single player is chosen 100 ms after Multiplayer, while its button is still sliding
        // away, and the builder must still open.
        Screen.click(again, "Multiplayer");
        Screen.run(100);
        Screen.click(again, "Single player");
        Screen.run(1000);
        assertTrue(Screen.next(again) instanceof BaseBuilder);
    }

    @Test
    public void loginWithDigitsIsAcceptedAndNoServerGivesTheConnectionError() throws Exception {
        Activity activity = Screen.launch();
        Screen.tap(activity, "Multiplayer");
        Screen.type(activity, "Login", "alex1");
        Screen.type(activity, "Password", "pass1");
        EditText login = (EditText) Screen.find(activity.getWindow().getDecorView(), "alex1");
        Screen.tap(activity, "Start");
        // A login with digits gets no error, and "Connecting…" shows until the 7 s allowed end
        // with the connection error toast.
        assertNull(login.getError());
        assertTrue(Screen.texts(activity).contains("Connecting…"));
        Screen.run(7000);
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineStartWithoutServerShowsTheConnectionError() throws Exception {
        Screen.fresh();
        // The online flag is set before the builder opens, so its Start goes to the network.
        Storage.setIsOnline(Screen.app(), true);
        Activity builder = Screen.open(new Intent(Screen.app(), BaseBuilder.class));
        Screen.tap(builder, "Start");
        Screen.run(7000);
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replacingAWallKeepsTheNewOne() throws Exception {
        Screen.fresh();
        Activity builder = Screen.open(new Intent(Screen.app(), BaseBuilder.class));
        Screen.touchCell(builder, 3, 15);
        Screen.tapCatalog(builder, 0, 1);
        // Touching the brick cell again with item 1 replaces the brick with water.
        Screen.touchCell(builder, 3, 15);
        assertEquals(BaseBuilder.VODA, (int) BaseBuilder.allConstructions.get(new Pair<Integer, Integer>(3, 15)));
    }

    @Test
    public void battleMusicPlaysOnAfterTheBuilderStops() throws Exception {
        Screen.fresh();
        ActivityController<BaseBuilder> builder = Robolectric.buildActivity(BaseBuilder.class).setup();
        Screen.run(1000);
        // Follows the platform's order for a switch: builder paused, battle created, then builder
        // stopped; the music must outlast the stop.
        builder.pause();
        Robolectric.buildActivity(Battle.class, new Intent().putExtra("isOnline", false)).create();
        builder.stop();
        assertTrue(Screen.music().isPlaying());
    }

    @Test
    public void messagesThatWaitedGoAfterTheLoginAndPingsOutliveNoConnection() throws Exception {
        Screen.fresh();
        Storage.saveLoginPass("alex1", "pass1", Screen.app(), "device1");
        try (ServerSocket server = new ServerSocket(52145, 5, InetAddress.getByName("127.0.0.1"))) {
            NetworkTanksOnline net = new NetworkTanksOnline(Screen.app());
            net.startMaxIntervalWatchDog();
            // Message 8 is queued before any connection, and the watchdog runs unconnected for 1
            // s.
            net.sendMsg(8, "0|100|");
            Thread.sleep(1000);
            net.connect();
            Socket client = server.accept();
            client.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Quoted because split takes a regular expression.
            String separator = Pattern.quote(NetworkClient.RAZDELITEL);
            assertEquals("1", in.readLine().split(separator)[0]);
            // Answers the first message, id 1, with id 101; within four lines after that, the
            // waiting message 8 and a message with id 7 must arrive.
            new PrintWriter(client.getOutputStream(), true).println("101" + NetworkClient.RAZDELITEL + "1" + NetworkClient.RAZDELITEL + "5|0|");
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < 4 && !(ids.contains("8") && ids.contains("7")); i++) ids.add(in.readLine().split(separator)[0]);
            assertTrue(ids.toString(), ids.contains("8") && ids.contains("7"));
            net.disconnect();
        }
    }

    static Battle singlePlayerBattle(ArrayList<Integer> bots) throws Exception {
        Screen.fresh();
        // Sets the "game" flag before opening a level-0 battle with no bonuses; 2.5 s lets it
        // start.
        Storage.setBoolean("game", Screen.app(), true);
        Intent intent = new Intent(Screen.app(), Battle.class).putExtra("SPLevel", 0)
                .putIntegerArrayListExtra("botsTeam0", bots)
                .putIntegerArrayListExtra("bonuses", new ArrayList<Integer>());
        Battle battle = (Battle) Screen.open(intent);
        Screen.run(2500);
        return battle;
    }

    @Test
    public void respawnedTankHoldsItsCellsUnderThePlayersId() throws Exception {
        ArrayList<Integer> bots = new ArrayList<Integer>();
        bots.add(1);
        Battle battle = singlePlayerBattle(bots);
        Screen.run(1500);
        Tank player = null, bot = null;
        for (Tank t : Battle.map.allTanks) {
            if (t != null && t.id == battle.controlledTank) player = t;
            else if (t != null && t.isteam0) bot = t;
        }
        int oldId = bot.id;
        player.undeadLimit = 0;
        // With the shield off, damage equal to its health kills the player, and within 300 ms the
        // team 0 bot carries the player's id.
        player.makeDamage(player.health);
        Screen.run(300);
        assertEquals(battle.controlledTank, bot.id);
        int own = 0;
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 80; y++) {
                assertFalse(Battle.map.getMicroSprite(x, y) == oldId);
                if (Battle.map.getMicroSprite(x, y) == bot.id) own++;
            }
        }
        // A tank covers 4x4 micro cells, so 16 must hold the new id and none the old.
        assertEquals(16, own);
        Screen.close(battle);
    }

    @Test
    public void destroyedBrickBesideWaterRedrawsOnlyTheWaterCell() throws Exception {
        Battle battle = singlePlayerBattle(new ArrayList<Integer>());
        Battle.map.setMicroSprite(4, 5, Battle.map.VODA);
        Battle.map.setMicroSprite(5, 5, Battle.map.KIRPICHI);
        Battle.map.exploideMicroSpriteByXY(5, 5, 2000999);
        FrameLayout main = battle.findViewById(R.id.main);
        // the field's frame comes right after the background image
        FrameLayout mapFrame = (FrameLayout) main.getChildAt(main.indexOfChild(Screen.find(main, ImageView.class)) + 1);
        Bitmap ground = ((BitmapDrawable) ((ImageView) mapFrame.getChildAt(0)).getDrawable()).getBitmap();
        // Pixel size of one micro cell, as the map is 80 micro cells across.
        int cell = Battle.batleMapSize / 80;
        // A nonzero alpha (top byte) shows the water tile drawn at its own micro cell (4,5).
        assertTrue(ground.getPixel(4 * cell, 5 * cell) >>> 24 > 0);
        // the old slip drew the water tile at (x - 1) * size / 20, 16 cells further on each axis
        assertEquals(0, ground.getPixel(4 * cell * 4 + 1, 5 * cell * 4 + 1) >>> 24);
        Screen.close(battle);
    }
}
