/*
 * Drives a tank on its own thread while it occupies a 4x4 block of micro cells on the shared map,
 * each cell marked with the tank's id. The constructor places the block and hands the thread to
 * startThread. run waits 200 ms, then calls iiAlgoritm until isalive becomes false, and finally
 * clears the block and calls updateInDevice. The move methods shift the block one cell at a time.
 * makeDamage lowers health; when the tank dies it either schedules game over or passes player
 * control to the healthiest living teammate.
 */
package velravan.alexey.share;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public abstract class Tank extends Thread {

    /**
     * Starts at -1 before any direction is set; this class itself never reads or changes it.
     */
    public int currentOritntation = -1;
    public boolean isMouving = false;
    public boolean isalive = true;
    public int id;
    public int health;
    public int startHelth;
    public int xPositionMICROFrame;
    public int yPositionMICROFrame;
    public int iiLevel;
    public boolean isBot;
    public boolean isteam0;
    public int shootInterval = 1000;

    public long lastShoot;
    public Map gameMap;
    public int stepInterval = 100;
    /**
     * Hits are ignored while this is above zero. makeDamage resets it to 2 after each hit it
     * accepts, and nothing in this class lowers it.
     */
    public int undeadLimit = 10;
    public LinkedList<Pair> currentWay = new LinkedList<>();
    public static final int KILL_ENEMY_BASE = 1;
    public static final int KILL_ENEMY_TANK = 2;
    public static final int KILL_ENEMY_BASE_IGNORE_ALL = 3;
    public int currentActionID;
    public StepControl ii;
    public String tankName;
    public int moveTime = 100;
    public int script = 0;

    public Tank(boolean isbot, boolean isteam0, int iilevel, int xpositionMICROFrame, int ypositionMICROFrame, int id, int health, Map map) {
        // Folds ids into one range: 5 and 1000005 both become 1000005, so the map marks and the
        // thread name use a value of at least one million for non-negative input.
        this.id = id % 1000000 + 1000000;
        this.health = health;
        startHelth = health;
        this.xPositionMICROFrame = xpositionMICROFrame;
        this.yPositionMICROFrame = ypositionMICROFrame;
        this.iiLevel = iilevel;
        this.isBot = isbot;
        this.isteam0 = isteam0;
        gameMap = map;
        // Marks the 4x4 block from the given corner before the thread is started, so the first
        // step already finds the tank on the map.
        registrateOnMap();
        setName("tank" + this.id);
        startThread(this);
    }

    public abstract void startThread(Thread t);

    public void iiAlgoritm() throws InterruptedException {
        ii.botStep();
    }

    @Override
    public void run() {
        try {
            TimeUnit.MILLISECONDS.sleep(200);
        } catch ( InterruptedException ex) {
            currentThread().interrupt();
        }
        try {
            while (isalive) {
                iiAlgoritm();
            }
            System.out.println("tank id:" + id + "isDead");
            removeFromMap();
            updateInDevice();
        } catch ( InterruptedException ex) {
            System.out.println("tank id:" + id + "interrupted");
        }
    }

    public void registrateOnMap() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                gameMap.setMicroSprite(this.xPositionMICROFrame + i, this.yPositionMICROFrame + j, 0, this.id);
            }
        }
    }

    void findWayToEnemyBase() {
        Integer[] enemyBasePosition = new Integer[2];
        // Index 1 is the target x and index 0 the target y, matching how the comparison below
        // pairs them. x is 38, and y is 0 when the id's low part is under 500, else 76.
        enemyBasePosition[1] = 19 * 2;
        if (id%1000000<500)
            enemyBasePosition[0] = 0;
         else    enemyBasePosition[0] = 38 * 2;
        
        for (int i = 80; i > 0; i--) {
            if (Math.abs(xPositionMICROFrame - enemyBasePosition[1]) > Math.abs(yPositionMICROFrame - enemyBasePosition[0])) {
                int xdif = (enemyBasePosition[1] - xPositionMICROFrame);
            }
        }
    }

    public abstract void updateInDevice();

    public abstract void shoot();

    public abstract boolean isLastTankofThisTeamCreated();

    /**
     * Moves the block up one cell by freeing its bottom row and claiming the row above. From y 10
     * (rows 10 to 13) it frees row 13, takes row 9 and ends at y 9. Nothing here checks bounds or
     * occupancy.
     */
    public void moveU() {
        for (int i = 0; i < 4; i++) {
            gameMap.setMicroSprite(xPositionMICROFrame + i, yPositionMICROFrame + 3, 0);
            gameMap.setMicroSprite(xPositionMICROFrame + i, yPositionMICROFrame - 1, id);
        }
        yPositionMICROFrame--;
    }

    /**
     * Same one-cell shift to the right: it frees column x and claims column x plus 4.
     */
    public void moveR() {
        for (int i = 0; i < 4; i++) {
            gameMap.setMicroSprite(xPositionMICROFrame, yPositionMICROFrame + i, 0);
            gameMap.setMicroSprite(xPositionMICROFrame + 4, yPositionMICROFrame + i, id);
        }
        xPositionMICROFrame++;
    }

    public void moveD() {
        for (int i = 0; i < 4; i++) {
            gameMap.setMicroSprite(xPositionMICROFrame + i, yPositionMICROFrame, 0);
            gameMap.setMicroSprite(xPositionMICROFrame + i, yPositionMICROFrame + 4, id);

        }
        yPositionMICROFrame++;
    }

    public void moveL() {
        for (int i = 0; i < 4; i++) {
            gameMap.setMicroSprite(xPositionMICROFrame + 3, yPositionMICROFrame + i, 0);
            gameMap.setMicroSprite(xPositionMICROFrame - 1, yPositionMICROFrame + i, id);
        }
        xPositionMICROFrame--;
    }

    public void removeFromMap() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                gameMap.setMicroSprite(xPositionMICROFrame + i, yPositionMICROFrame + j, id, 0);
            }
        }
    }

    private boolean isGameOver() {
        return isLastTankofThisTeamCreated() && isLastTankofThisTeamOnMap();
    }

    private void tryRespawn() {
        // The dying tank already has isalive false, so the pick is always a living teammate. That
        // teammate is reincarnated and made player controlled by clearing isBot.
        Tank respawn = choiseBot();
        if (respawn != null) {
            respawn.reincornation();
            respawn.isBot = false;
            System.out.println("resp :" + respawn.id);
        }
    }

    /**
     * Returns true only when the hit counts. Example: health 3, undeadLimit 0 and damage 1 give
     * health 2, undeadLimit 2 and true; an immediate second hit returns false.
     */
    public boolean makeDamage(int damage) {
        boolean damaged = false;
        if (undeadLimit <= 0) {
            health = health - damage;
            undeadLimit = 2;
            if (health <= 0) {
                // Clearing isalive ends the run loop, and removing the block here frees its cells
                // at once.
                isalive = false;
                removeFromMap();
                if (isGameOver()) {
                    System.out.println("last tank is dead!");
                    // Game over is reported from a separate thread after 3 seconds, so this call
                    // returns immediately. It passes 1 when the dead tank is in team 0, else 0.
                    Thread t = new Thread(new Runnable() {

                        public void run() {
                            try {
                                TimeUnit.SECONDS.sleep(3);
                            } catch ( InterruptedException e ) {
                                e.printStackTrace();
                            }
                            gameMap.gameOver(isteam0 ? 1 : 0);
                        }
                    });
                    t.start();
                } else if (!isBot) {
                    tryRespawn();
                }
            }
            damaged = true;
        } 
        return damaged;
    }

    public abstract void reincornation();

    /**
     * True when no non-null tank of this team in allTanks is alive; tanks of the other team and
     * null slots are skipped.
     */
    boolean isLastTankofThisTeamOnMap() {
        for (int i = 0; i < gameMap.allTanks.size(); i++) {
            Tank curTank = gameMap.allTanks.get(i);
            if (curTank != null) {
                if (!(curTank.isteam0 == this.isteam0)) {
                    continue;
                }
                if (curTank.isalive) {
                    return false;
                }
            }
        }
        return true;
    }

    private Tank choiseBot() {
        Tank result = null;
        for (int i = 0; i < gameMap.allTanks.size(); i++) {
            Tank t = gameMap.allTanks.get(i);
            if (t != null) {
                if (t.isalive) {
                    if (t.isteam0 == this.isteam0) {
                        System.out.println("t.isteam0:" + t.isteam0 + "    isteam0:" + this.isteam0);
                        if (result == null) {
                            result = t;
                        } else if (result.health < t.health) {
                            result = t;
                        }
                    }

                }
            }
        }
        return result;
    }
}
