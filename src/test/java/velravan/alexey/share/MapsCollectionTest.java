/*
 * Checks each single-player level from MapsCollection as one merged cell map. It requires that a
 * fixed set of cells holds nothing or camouflage, that every value is a construction code, and
 * that WayFinder links each spawn corner to its team's target without entering a cell whose
 * way-table cost is 100000 or more.
 */
package velravan.alexey.share;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedList;

public class MapsCollectionTest {

    /**
     * Overrides only the screen callbacks, each as a no-op, so constructions can be loaded and
     * ways found without a screen.
     */
    static Map emptyMap() {
        return new Map() {
            public void damageTank(int status, int shootId) { }
            public void removeBonus(int i) { }
            public void exploiteShoot(int shootId) { }
            public void eraseMicroSprite(int x, int y) { }
            public void baseDamage(boolean first) { }
            public void gameOver(int team) { }
        };
    }

    @Test
    public void everyLevelKeepsSpawnsBasesAndStartFreeAndLeavesBotsAWay() {
        int[][] free = {{0, 0}, {19, 0}, {0, 19}, {19, 19}, {11, 19}, {8, 0},
                {9, 0}, {10, 0}, {9, 1}, {10, 1}, {9, 18}, {10, 18}, {9, 19}, {10, 19}};
        // Fields repeat every 5 levels and bases every 4, so levels 0 to 100 meet all 20 pairings;
        // level 7, for example, gets maps[2] with bases[3].
        for (int level = 0; level <= 100; level++) {
            HashMap<Pair<Integer, Integer>, Integer> cells = new HashMap<Pair<Integer, Integer>, Integer>();
            cells.putAll(new MapsCollection().getMap(level));
            // The field fills rows 6..13 and the base rows 0..5, so the two putAll calls never
            // share a key.
            cells.putAll(new MapsCollection().getBase(level));
            for (int[] cell : free) {
                Integer value = cells.get(new Pair<Integer, Integer>(cell[0], cell[1]));
                assertTrue("level " + level, value == null || value == Map.KAMUFLAZH);
            }
            for (Integer value : cells.values()) assertTrue(value >= Map.KIRPICHI && value <= Map.KAMUFLAZH);
            Map map = emptyMap();
            map.addConstruction(cells);
            // Rebuilt after addConstruction, as every test here does before a WayFinder reads the
            // map.
            map.invalidateWayTable();
            // team 1 spawns at the top corners and heads for (11,19), team 0 the other way to (8,0)
            assertWay(map, level, 0, 0, 11, 19);
            assertWay(map, level, 19, 0, 11, 19);
            assertWay(map, level, 0, 19, 8, 0);
            assertWay(map, level, 19, 19, 8, 0);
        }
    }

    private void assertWay(Map map, int level, int x, int y, int toX, int toY) {
        LinkedList<Pair<Integer, Integer>> way = new WayFinder(map, new Pair<Integer, Integer>(x, y),
                new Pair<Integer, Integer>(toX, toY)).getWay();
        assertNotNull(way);
        for (Pair<Integer, Integer> cell : way) {
            // The message ties a cost of 100000 or more to water or concrete, which no way may
            // cross.
            assertFalse("level " + level + " way through water or concrete at " + cell,
                    map.getWayTable()[cell.getX()][cell.getY()] >= 100000);
        }
    }
}
