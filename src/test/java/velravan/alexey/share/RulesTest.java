/*
 * Exercises the shared model directly, screen callbacks recorded: statistics arithmetic, two
 * threads contending for one cell, a way around a wall, what an explosion reports for each kind of
 * cell, the damage shield, respawn and BattleControl's spawning. RecordingMap turns each callback
 * into a string, so a test can assert which callbacks ran and in what order, and TestTank turns
 * threads, drawing and shooting into no-ops.
 */
package velravan.alexey.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the jobs rest on, on the model classes as the battle screen joins them. */
public class RulesTest {

    /** A map that records what its cells report to the screen. */
    static class RecordingMap extends Map {
        /**
         * Copy-on-write, so callbacks from other threads, such as the delayed game over, can be
         * added while the test thread reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        public void damageTank(int tankId, int shootId) { calls.add("damage " + tankId); }
        public void removeBonus(int i) { calls.add("bonus " + i); }
        public void exploiteShoot(int shootId) { calls.add("shoot " + shootId); }
        public void eraseMicroSprite(int x, int y) { calls.add("erase " + x + "," + y); }
        public void baseDamage(boolean first) { calls.add("base " + first); }
        public void gameOver(int team) { calls.add("winner " + team); }
    }

    /**
     * Adds itself to map.allTanks in the constructor, so the map's list holds every tank a test
     * builds, and answers true to isLastTankofThisTeamCreated so no more tanks of its team are
     * awaited.
     */
    static class TestTank extends Tank {
        boolean reborn;
        TestTank(boolean team0, int x, int y, int id, int health, Map map) {
            super(true, team0, 1, x, y, id, health, map);
            map.allTanks.add(this);
        }
        public void startThread(Thread t) { }
        public void updateInDevice() { }
        public void shoot() { }
        public boolean isLastTankofThisTeamCreated() { return true; }
        public void reincornation() { reborn = true; }
    }

    @Test
    public void battleStatisticsScoreSpeedAccuracyAndKills() {
        BattleStatistics.Team team = new BattleStatistics().teams[0];
        for (int i = 0; i < 10; i++) team.userShoot();
        for (int i = 0; i < 3; i++) team.userHit();
        team.userKill();
        // 10 shots, 3 hits and 1 kill at time 10 give {10, 3, 1, 400, 300, 50}; the next three
        // asserts show entry 3 falling with time: 400 at 10, 200 at 30, 11 at 119 and 0 at 120.
        assertArrayEquals(new int[]{10, 3, 1, 400, 300, 50}, team.getResult(10));
        assertEquals(200, team.getResult(30)[3]);
        assertEquals(11, team.getResult(119)[3]);
        assertEquals(0, team.getResult(120)[3]);
        BattleStatistics.Team poor = new BattleStatistics().teams[1];
        for (int i = 0; i < 20; i++) poor.userShoot();
        poor.userHit();
        // One hit in 20 shots gives 0 in entry 4, where 3 hits in 10 gave 300.
        assertEquals(0, poor.getResult(0)[4]);
    }

    @Test
    public void twoObjectsMovingIntoOneCellNeverBothHoldIt() throws Exception {
        RecordingMap map = new RecordingMap();
        AtomicBoolean overwritten = new AtomicBoolean();
        Thread[] movers = new Thread[2];
        for (int t = 0; t < 2; t++) {
            int id = 1000001 + t;
            // The four-argument setMicroSprite is used as a conditional write: a thread takes the
            // cell only from 0 and frees it only from its own id, for one second or until an
            // overwrite is seen.
            movers[t] = new Thread(() -> {
                long end = System.currentTimeMillis() + 1000;
                while (System.currentTimeMillis() < end && !overwritten.get()) {
                    map.setMicroSprite(10, 10, 0, id);
                    if (map.getMicroSprite(10, 10) == id) {
                        // the cell is this object's until it leaves it
                        for (int k = 0; k < 100; k++) if (map.getMicroSprite(10, 10) != id) overwritten.set(true);
                        map.setMicroSprite(10, 10, id, 0);
                    }
                }
            });
            movers[t].start();
        }
        for (Thread mover : movers) mover.join();
        assertFalse(overwritten.get());
    }

    @Test
    public void wayFinderGoesAroundWaterAndConcrete() {
        Map map = new RecordingMap();
        java.util.HashMap<Pair<Integer, Integer>, Integer> wall = new java.util.HashMap<Pair<Integer, Integer>, Integer>();
        // Water on even x and concrete on odd x from 0 to 18 in row 10 leave x 19 as the only gap.
        for (int x = 0; x < 19; x++) wall.put(new Pair<Integer, Integer>(x, 10), x % 2 == 0 ? Map.VODA : Map.BETON);
        map.addConstruction(wall);
        map.invalidateWayTable();
        LinkedList<Pair<Integer, Integer>> way = new WayFinder(map, new Pair<Integer, Integer>(0, 5),
                new Pair<Integer, Integer>(0, 15)).getWay();
        assertTrue(way.contains(new Pair<Integer, Integer>(19, 10)));
        for (Pair<Integer, Integer> cell : way) assertFalse(cell.getY() == 10 && cell.getX() < 19);
        // getWay lists the cells from the goal back to the start.
        assertEquals(new Pair<Integer, Integer>(0, 15), way.getFirst());
        assertEquals(new Pair<Integer, Integer>(0, 5), way.getLast());
    }

    @Test
    public void explosionsHitBricksTanksShotsBonusesAndBases() {
        RecordingMap map = new RecordingMap();
        map.setMicroSprite(10, 10, Map.KIRPICHI);
        map.exploideMicroSpriteByXY(10, 10, 2000007);
        assertEquals(0, map.getMicroSprite(10, 10));
        map.setMicroSprite(20, 20, 1000005);
        map.exploideMicroSpriteByXY(20, 20, 2000007);
        // The tank at (20,20) is hit twice, but the expected list holds a single damage call for
        // it.
        map.exploideMicroSpriteByXY(20, 20, 2003005);
        map.setMicroSprite(30, 30, 2000009);
        map.exploideMicroSpriteByXY(30, 30, 2000007);
        map.setMicroSprite(31, 30, 2000007);
        // The shot 2000007 exploding its own cell clears it with no shoot call, while the other
        // shot at (30,30) is reported.
        map.exploideMicroSpriteByXY(31, 30, 2000007);
        map.setMicroSprite(50, 50, 4000001);
        map.exploideMicroSpriteByXY(50, 50, 2000007);
        map.setMicroSprite(60, 60, Map.BETON);
        map.exploideMicroSpriteByXY(60, 60, 2000007);
        map.exploideMicroSpriteByXY(38, 77, 2000007);
        map.exploideMicroSpriteByXY(38, 1, 2000007);
        // Concrete reports nothing and stays; each base cell reports an erase and then its base,
        // true for row 77 and false for row 1.
        assertEquals(Arrays.asList("erase 10,10", "damage 1000005", "shoot 2000009", "bonus 4000001",
                "erase 38,77", "base true", "erase 38,1", "base false"), map.calls);
        assertEquals(0, map.getMicroSprite(30, 30));
        assertEquals(0, map.getMicroSprite(31, 30));
        assertEquals(Map.BETON, map.getMicroSprite(60, 60));
    }

    @Test
    public void damageSparesAShieldedTankAndTheLastTankEndsTheGame() throws Exception {
        RecordingMap map = new RecordingMap();
        TestTank tank = new TestTank(true, 20, 20, 1000001, 2, map);
        // A new tank starts shielded: makeDamage returns false and health stays 2; once
        // undeadLimit is zeroed the hit lands and sets the limit back to 2.
        assertFalse(tank.makeDamage(1));
        assertEquals(2, tank.health);
        tank.undeadLimit = 0;
        assertTrue(tank.makeDamage(1));
        assertEquals(1, tank.health);
        assertEquals(2, tank.undeadLimit);
        tank.undeadLimit = 0;
        assertTrue(tank.makeDamage(1));
        // The second hit kills: the tank's cell is cleared at once, and the game over for team 1
        // arrives later, which the 3.5 s sleep waits for.
        assertFalse(tank.isalive);
        assertEquals(0, map.getMicroSprite(20, 20));
        Thread.sleep(3500);
        assertEquals(Arrays.asList("winner 1"), map.calls);
    }

    @Test
    public void aDeadPlayerIsRebornInTheStrongestTeammate() {
        RecordingMap map = new RecordingMap();
        TestTank player = new TestTank(false, 20, 20, 1000001, 1, map);
        // Only the human player's death leads to rebirth, and the teammate with health 3 takes it
        // over from the one with health 1, ceasing to be a bot.
        player.isBot = false;
        TestTank weak = new TestTank(false, 40, 20, 1000002, 1, map);
        TestTank strong = new TestTank(false, 60, 20, 1000003, 3, map);
        player.undeadLimit = 0;
        player.makeDamage(1);
        assertTrue(strong.reborn && !strong.isBot);
        assertFalse(weak.reborn);
    }

    @Test
    public void battleControlSpawnsBotsInFreeCornersOnly() throws Exception {
        RecordingMap map = new RecordingMap();
        for (int x = 0; x < 4; x++) {
            // Concrete on micro row 76 at x 0..3 and 76..79 covers both bottom corners.
            map.setMicroSprite(x, 76, Map.BETON);
            map.setMicroSprite(76 + x, 76, Map.BETON);
        }
        // Each list holds bot types still to spawn; the spawned type 2 leaves team 1's list from
        // its front.
        ArrayList<Integer> team0 = new ArrayList<Integer>(Arrays.asList(1));
        ArrayList<Integer> team1 = new ArrayList<Integer>(Arrays.asList(2, 3));
        BattleControl control = new BattleControl(map, team0, team1, map.allTanks) {
            public void startThread(Thread thread) { thread.start(); }
            public Tank getTank(boolean isBot, boolean isTeam0, int type, int x, int y, int id, int model) {
                // The requested type is passed on as the TestTank's health.
                return new TestTank(isTeam0, x, y, id, type, map);
            }
            public Bonus getBonus(int x, int y) { return null; }
        };
        Thread.sleep(500);
        control.stopBattle();
        // one bot a team a pass: the second team 1 bot waits five seconds, team 0's corners are walled
        assertEquals(Arrays.asList(1), team0);
        assertEquals(Arrays.asList(3), team1);
        Tank bot = map.allTanks.get(map.allTanks.size() - 1);
        assertFalse(bot.isteam0);
        assertEquals(1000502, bot.id);
        // The spawned team 1 bot stands on the top row, in the left or right corner.
        assertTrue(bot.yPositionMICROFrame == 0 && (bot.xPositionMICROFrame == 0 || bot.xPositionMICROFrame == 76));
    }
}
