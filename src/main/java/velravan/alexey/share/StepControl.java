/*
 * Drives one moving game object per step. The object is a bot tank, a user-steered tank, a
 * network-driven tank or a shot, depending on which constructor built the instance. Each public
 * step method is meant to be called in a loop on its own thread. It reads the 80x80 grid of micro
 * cells through the map's getMicroSprite, decides direction, firing and motion, writes the result
 * straight into the Tank or Shot, and then sleeps to set the pace. Bot steps scan four rays for
 * targets, may follow a WayFinder path script, and can sidestep one-cell corners. The pacing
 * counters and keepFire flags belong to the instance.
 */
package velravan.alexey.share;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class StepControl {
	/**
	 * The controlled tank; it is null in a shot controller, so the tank step methods need an
	 * instance built from a tank.
	 */
	Tank tank;
	/**
	 * The controlled shot; only the shot constructor sets it, and only shootStep and
	 * onlineShootStep use it.
	 */
	Shoot shoot;
	public UserControl control;
	/**
	 * Start of the current run of unchanged orientation and motion; pause and userStep measure
	 * elapsed time from here to keep steps on a fixed schedule.
	 */
	private long timeStampStartMouving;
	/**
	 * Per-step probability of firing at a spotted enemy tank or base, set from iiLevel in
	 * setBotParams.
	 */
	private float shanceShoot = 0f;
	/**
	 * Probability of dodging with tryToGoOut right after firing at a target.
	 */
	private float shanceRunAway = 0F;
	/**
	 * Per-step probability of an unaimed shot in the current direction when keepFire does not
	 * forbid it.
	 */
	private float randomShoots = 0F;
	/**
	 * Steps taken since timeStampStartMouving; multiplied by moveTime it gives the time by which
	 * those steps should have finished.
	 */
	private int stepsForward = 0;
	/**
	 * Per-step probability of a random new orientation while no script runs; iiLevel does not
	 * change it.
	 */
	private float turnShanse = 0.05f;
	private boolean stopLook = false; // остановка сканирования если бот стреляет
										// не в ту сторону

	private boolean[] keepFire = new boolean[4];

	// for shoots
	public StepControl(Shoot shoot) {
		this.shoot = shoot;
	}

	// for bot tank
	public StepControl(Tank mainTank) {
		this.tank = mainTank;
		// setBotParams reads tank.lastShoot, shootInterval and iiLevel, so these must already be
		// set on the tank passed in.
		setBotParams();
	}

	// for user control tank
	public StepControl(Tank mainTank, UserControl control) {
		this.tank = mainTank;
		this.control = control;
		setBotParams();
	}

	void setBotParams() {
		// stopLook starts true only if the tank fired within its shoot interval at construction
		// time; botStep clears it again on every step.
		if (System.currentTimeMillis() - tank.lastShoot < tank.shootInterval)
			stopLook = true;
		else
			stopLook = false;

		// Levels 1 to 3 share a small random-fire chance and raise the aimed-fire and dodge
		// chances. Level 4 aims more, always dodges after firing (random is below 1) and never
		// fires at random. Level 0 and any other value keep all three at zero.
		switch (tank.iiLevel) {
		case 0:
			break;
		case 1:
			shanceShoot = 0.1f;
			shanceRunAway = 0f;
			randomShoots = 0.03f;
			break;
		case 2:
			shanceShoot = 0.15f;
			shanceRunAway = 0.1f;
			randomShoots = 0.03f;
			break;
		case 3:
			shanceShoot = 0.2f;
			shanceRunAway = 0.2f;
			randomShoots = 0.03f;
			break;
		case 4:
			shanceShoot = 0.6f;
			shanceRunAway = 1f;
			randomShoots = 0.0f;
			break;
		}
	}

	/**
	 * Moves the tank one step in its current orientation. The switch reads the orientation after
	 * isTankCanGoAndBypass, which may already have given the tank a quarter turn to get around a
	 * corner, so that step then goes sideways. When blocked it only clears isMouving.
	 */
	private void tryToStep() {
		if (isTankCanGoAndBypass(tank.currentOritntation)) {
			switch (tank.currentOritntation) {
			case 0:
				tank.moveU();
				break;
			case 1:
				tank.moveR();
				break;
			case 2:
				tank.moveD();
				break;
			case 3:
				tank.moveL();
				break;
			}
		} else {
			tank.isMouving = false;
		}
	}

	/**
	 * Network-driven variant: it shifts the micro coordinates by one cell directly instead of
	 * calling the move methods, and tries no bypass. When blocked it stops the tank and pushes its
	 * state to the devices at once.
	 */
	private void controlOnlineStep() {
		if (isTankCanGo(tank.currentOritntation)) {
			switch (tank.currentOritntation) {
			case 0:
				tank.yPositionMICROFrame--;
				break;
			case 1:
				tank.xPositionMICROFrame++;
				break;
			case 2:
				tank.yPositionMICROFrame++;
				break;
			case 3:
				tank.xPositionMICROFrame--;
				break;
			}
		} else {
			System.out.println("online step stopped!");
			tank.isMouving = false;
			tank.updateInDevice();
		}
	}

	/**
	 * Advances a live shot by one micro cell and then waits 24 ms; a dead shot returns at once
	 * with no sleep.
	 */
	public void shootStep() throws InterruptedException {

		if (!shoot.isAlive)
			return;
		controlShootStep();
		TimeUnit.MILLISECONDS.sleep(24);
	}

	/**
	 * Same as shootStep, but moves the shot by editing its coordinates, as controlOnlineStep does
	 * for tanks.
	 */
	public void onlineShootStep() throws InterruptedException {
		if (!shoot.isAlive)
			return;
		onlineControlShootStep();
		TimeUnit.MILLISECONDS.sleep(24);
	}

	private void onlineControlShootStep() {
		if (isShootCanGo(shoot.orientation)) {
			switch (shoot.orientation) {
			case 0:
				shoot.yPositionMICROFrame--;
				break;
			case 1:
				shoot.xPositionMICROFrame++;
				break;
			case 2:
				shoot.yPositionMICROFrame++;
				break;
			case 3:
				shoot.xPositionMICROFrame--;
				break;
			}
		} else {
			shoot.exploide();
		}
	}

	private void controlShootStep() {
		// Either moves the shot one cell or, when the cells ahead are blocked or off the map,
		// makes it explode where it is.
		if (isShootCanGo(shoot.orientation)) {
			switch (shoot.orientation) {
			case 0:
				shoot.moveU();
				break;
			case 1:
				shoot.moveR();
				break;
			case 2:
				shoot.moveD();
				break;
			case 3:
				shoot.moveL();
				break;
			}
		} else {
			shoot.exploide();
		}
	}

	/**
	 * Checks four cells across the direction of travel, from one before to two past the shot's
	 * position, in the row or column just ahead. The shot spans two cells along its path, hence
	 * the +2 for right and down. Any map edge ends the check with false.
	 */
	private boolean isShootCanGo(int direction) {
		boolean result = false;

		for (int i = -1; i < 3; i++) {
			int resours = 0;

			switch (direction) {
			case 0:
				if (shoot.yPositionMICROFrame > 0)
					resours = shoot.map.getMicroSprite(shoot.xPositionMICROFrame + i, shoot.yPositionMICROFrame - 1);
				else {
					return result;
				}
				break;
			case 1:
				if (shoot.xPositionMICROFrame + 2 < 80)
					resours = shoot.map.getMicroSprite(shoot.xPositionMICROFrame + 2, shoot.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			case 2:
				if (shoot.yPositionMICROFrame + 2 < 80)
					resours = shoot.map.getMicroSprite(shoot.xPositionMICROFrame + i, shoot.yPositionMICROFrame + 2);
				else {
					return result;
				}
				break;
			case 3:
				if (shoot.xPositionMICROFrame > 0)
					resours = shoot.map.getMicroSprite(shoot.xPositionMICROFrame - 1, shoot.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			}
			// проверка возможности шага
			if (resours != 0) {
				// A tank cell whose value matches the shot's id in the last three digits does not
				// block the shot. Any other tank, another shot, a bonus, the base or either wall
				// type does. Example: tank sprite 1000007 and shot id 2000007 both give 7, so the
				// shot passes.
				if ((isTank(resours) && (resours % 1000) != (shoot.id % 1000)) || isShoot(resours) || isBonus(resours)
						|| resours == Map.BASE || resours == Map.BETON || resours == Map.KIRPICHI) {
					return result;
				}
			}
		}

		result = true;
		return result;
	}

	/**
	 * An online tank's isMouving and orientation come from outside this method. It only moves the
	 * tank, then sleeps one millisecond less than moveTime with no drift correction.
	 */
	public void onlineStep() throws InterruptedException {
		if (isAlive()) {
			// The thread is renamed only when its name differs, so a log line appears once per
			// change of id or level.
			if (!Thread.currentThread().getName().toString()
					.equalsIgnoreCase("bot. online controlled. id:" + tank.id + "  iiLevel:" + tank.iiLevel)) {
				System.out.println("bot thread. old name:" + Thread.currentThread().getName().toString()
						+ " chenged name:bot. online controlled. id:" + tank.id + "  iiLevel:" + tank.iiLevel);
				Thread.currentThread().setName("bot. online controlled. id:" + tank.id + "  iiLevel:" + tank.iiLevel);
			}
			decreaseUndeadLimit();

			if (tank.isMouving) {
				controlOnlineStep();
			}
			TimeUnit.MILLISECONDS.sleep(tank.moveTime - 1);
		}
	}

	public void userStep() throws InterruptedException {
		if (!Thread.currentThread().getName().toString().equalsIgnoreCase("bot. user controlled. id:" + tank.id)) {
			System.out.println("bot thread. old name:" + Thread.currentThread().getName().toString()
					+ " chenged name:bot. user controlled. id:" + tank.id);
			Thread.currentThread().setName("bot. user controlled. id:" + tank.id);
		}

		decreaseUndeadLimit();

		// Orientation and motion are saved before the control input is applied. A change then
		// triggers a device update and restarts the pacing schedule.
		int previusOrientation = tank.currentOritntation;
		boolean previusIsMoving = tank.isMouving;
		boolean updatePositionAndRotationOnDevices = false;

		tank.currentOritntation = control.getOrientation();

		// Motion follows the control on every step; tryToStep clears it again when the way is
		// blocked.
		tank.isMouving = control.getIsMoveSmallStepsSupported();
		if (tank.isMouving)
			tryToStep();

		if (control.isFire() && canShoot()) {
			tank.shoot();
		}

		if (tank.currentOritntation != previusOrientation || previusIsMoving != tank.isMouving) {
			updatePositionAndRotationOnDevices = true;
		}

		if (updatePositionAndRotationOnDevices) {
			timeStampStartMouving = System.currentTimeMillis();
			stepsForward = 0;
			tank.updateInDevice();
		}

		// Pacing: sleep so that step n ends n times moveTime after the last change. Example with
		// moveTime 40: right after a change stepsForward is 0 and elapsed is about 0, so it sleeps
		// 40. On the next step elapsed is 43 and the norm is 40, so it sleeps 40 - 3 = 37. A
		// negative result makes TimeUnit.sleep return at once, and anything above 200 falls back
		// to one moveTime.
		int timeProshlo = (int) (System.currentTimeMillis() - timeStampStartMouving);
		int timeNorma = stepsForward++ * tank.moveTime;
		int timeToSleep = tank.moveTime - (timeProshlo - timeNorma);
		if (timeToSleep > 200) {
			timeToSleep = tank.moveTime;
		}
		TimeUnit.MILLISECONDS.sleep(timeToSleep);
	}

	public void botStep() throws InterruptedException {
		if (isAlive()) {
			renameThread();

			decreaseUndeadLimit();
			// stopLook is cleared here, so the value the constructor set only affects scanning
			// before the first step.
			stopLook = false;
			// keepFire is indexed by orientation (0 up, 1 right, 2 down, 3 left). It is rebuilt
			// from scratch by this step's scans: set when a ray meets the own base, a friendly
			// tank or a bonus. Random and scripted shots skip any flagged direction.
			Arrays.fill(keepFire, false);
			int previusOrientation = tank.currentOritntation;
			boolean previusIsMoving = tank.isMouving;
			boolean updatePositionAndRotationOnDevices = false;

			// Each step starts by assuming motion; selectOtherWay or tryToStep clears it when no
			// way is free.
			tank.isMouving = true; // all shanse to step or not in control
			// unit
			lookAround();

			// lookAround may already have turned the tank toward a target; while no script runs, a
			// random turn can still override that.
			if (tank.script == 0)
				randomTurn();

			// A new script starts with probability iiLevel/2000 per step, for example 4/2000 =
			// 0.002 at level 4, and never at level 0.
			if (tank.script == 0 && Math.random() < (float) tank.iiLevel / 2000) {
				createNewScript(previusIsMoving);
			}

			// A path shorter than two points counts as finished. nextScriptStep reads the last
			// point and may remove it and read the next, so it needs at least two.
			if (tank.currentWay.size() < 2) {
				tank.script = 0;
				tank.currentWay.clear();
			}

			if (tank.script > 0)
				nextScriptStep();

			// Under this script the tank fires on every step whose direction is not
			// keepFire-blocked, without the canShoot check used elsewhere.
			if (tank.script == Tank.KILL_ENEMY_BASE_IGNORE_ALL && tank.currentOritntation >= 0 && !keepFire[tank.currentOritntation]) { // take
																											// tank
																											// and
																											// shoot
																											// base
				tank.shoot();
			}

			// When the way is blocked, any script other than base-ignore-all is dropped and a
			// random free direction is sought. That script instead keeps its heading and keeps
			// shooting.
			if (!isTankCanGo(tank.currentOritntation) && tank.script != Tank.KILL_ENEMY_BASE_IGNORE_ALL) {
				selectOtherWay();
				tank.script = 0;
				tank.currentWay.clear();
			}

			if (tank.isMouving)
				tryToStep();

			if (tank.currentOritntation != previusOrientation || previusIsMoving != tank.isMouving) {
				updatePositionAndRotationOnDevices = true;
			}

			// pause runs whether or not the tank moved, so a bot takes one step per moveTime even
			// while standing.
			pause(updatePositionAndRotationOnDevices);
		}
	}

	/**
	 * Path points are in units of four micro cells and are consumed from the end of the list.
	 * Example: tank at (20,32) with last point (5,8), which is (20,32), so that point is removed.
	 * The next point (6,8) is (24,32); x is larger, so the orientation becomes 1 (right). Vertical
	 * moves are tested before horizontal ones. When the point matches on both axes, no branch runs
	 * and the orientation is kept.
	 */
	private void nextScriptStep() {
		// find the way
		Pair<Integer, Integer> nextStep = tank.currentWay.get(tank.currentWay.size() - 1);

		if (tank.xPositionMICROFrame == nextStep.getX() * 4 && tank.yPositionMICROFrame == nextStep.getY() * 4) {
			tank.currentWay.remove(tank.currentWay.size() - 1);
			nextStep = tank.currentWay.get(tank.currentWay.size() - 1);
		}

		Log.d("WAY", "tank:" + tank.id + "   script:" + tank.script + "   currentX" + tank.xPositionMICROFrame + "|"
				+ tank.yPositionMICROFrame + "  new:" + nextStep.getX() * 4 + "|" + nextStep.getY() * 4);

		// A next point more than four micro cells away on either axis means the tank has left its
		// path. The whole path is cleared, and botStep drops the script on the next step.
		if (tank.xPositionMICROFrame - nextStep.getX() * 4 > 4 || tank.xPositionMICROFrame - nextStep.getX() * 4 < -4
				|| tank.yPositionMICROFrame - nextStep.getY() * 4 > 4
				|| tank.yPositionMICROFrame - nextStep.getY() * 4 < -4) {
			Log.d("WAY", "wronr way. " + tank.currentWay.toString());
			tank.currentWay.clear();
		} else if (nextStep.getY() * 4 < tank.yPositionMICROFrame) {
			tank.currentOritntation = 0;
		} else if (nextStep.getX() * 4 > tank.xPositionMICROFrame) {
			tank.currentOritntation = 1;
		} else if (nextStep.getY() * 4 > tank.yPositionMICROFrame) {
			tank.currentOritntation = 2;
		} else if (nextStep.getX() * 4 < tank.xPositionMICROFrame) {
			tank.currentOritntation = 3;
		}
	}

	/**
	 * Same drift-corrected pacing as in userStep, but a computed sleep above 1000 ms (rather than
	 * 200) falls back to a single moveTime.
	 */
	private void pause(boolean updatePositionAndRotationOnDevices) throws InterruptedException {
		// пауза
		if (updatePositionAndRotationOnDevices) {
			timeStampStartMouving = System.currentTimeMillis();
			stepsForward = 0;
			tank.updateInDevice();
		}

		int timeProshlo = (int) (System.currentTimeMillis() - timeStampStartMouving);
		int timeNorma = stepsForward++ * tank.moveTime;
		int timeToSleep = tank.moveTime - (timeProshlo - timeNorma);
		if (timeToSleep > 1000) {
			timeToSleep = tank.moveTime;
		}
		TimeUnit.MILLISECONDS.sleep(timeToSleep);
	}

	private void selectOtherWay() {
		// limit-- is tested before each try, so eleven random directions are checked. The twelfth
		// draw stops the tank and leaves that draw as its orientation. Draws may repeat.
		int limit = 10;
		while (true) {
			tank.currentOritntation = (int) (Math.random() * 4);
			if (limit-- < 0) {
				tank.isMouving = false;
				return;
			}
			if (isTankCanGo(tank.currentOritntation))
				return;
		}
	}

	/**
	 * The script value is drawn as 1, 2 or 3 with equal chance, and each value sets a different
	 * path target below.
	 */
	private void createNewScript(boolean previusIsMoving) {
		// list 0 - finish; 1 - go to base, 2-go to tank 3- take tank and shoot
		// base
		tank.script = (int) (Math.random() * 3 + 1);

		switch (tank.script) {
		case Tank.KILL_ENEMY_BASE:
			findWayToEnemyBase();
			break;
		case Tank.KILL_ENEMY_TANK:
			findWayToEnemyTank();
			break;
		case Tank.KILL_ENEMY_BASE_IGNORE_ALL:
			findWayToEnemyBase();
			break;
		}
	}

	private void lookAround() {
		// Below iiLevel 2 the bot scans only once the cooldown is over. From level 2 up it also
		// scans while reloading, which still sets keepFire and can turn the tank.
		if (canShoot() || tank.iiLevel >= 2) {
			lookUp();
			lookRight();
			lookDawn();
			lookLeft();
			// The random shot comes after all four scans, so any keepFire flag for the final
			// orientation is already set.
			if (tank.currentOritntation >= 0 && !keepFire[tank.currentOritntation]) {
				randomShoot();
			}
		}
	}

	private void renameThread() {
		if (!Thread.currentThread().getName().toString()
				.equalsIgnoreCase("local bot.  id:" + tank.id + "  iiLevel:" + tank.iiLevel)) {
			System.out.println("bot thread. old name:" + Thread.currentThread().getName().toString()
					+ " chenged name:local bot.  id:" + tank.id + "  iiLevel:" + tank.iiLevel);
			Thread.currentThread().setName("local bot.  id:" + tank.id + "  iiLevel:" + tank.iiLevel);
		}
	}

	private void findWayToEnemyTank() {
		Pair<Integer, Integer> start = new Pair<Integer, Integer>(tank.xPositionMICROFrame / 4,
				tank.yPositionMICROFrame / 4);
		Pair<Integer, Integer> end;
		Tank enemyUserTank = null;

		// Picks the other team's tank with the highest iiLevel; on a tie the first one in allTanks
		// wins, and null slots are skipped.
		for (Tank t : tank.gameMap.allTanks) {
			if (t == null || t.isteam0 == tank.isteam0)
				continue;
			if (enemyUserTank == null || t.iiLevel > enemyUserTank.iiLevel)
				enemyUserTank = t;
		}
		if (enemyUserTank == null) {
			tank.script = 0;
			return;
		}
		end = new Pair<Integer, Integer>(enemyUserTank.xPositionMICROFrame / 4, enemyUserTank.yPositionMICROFrame / 4);

		WayFinder wayFinder = new WayFinder(tank.gameMap, start, end);
		tank.currentWay = wayFinder.getWay();
		// The path's last entry is dropped here, so nextScriptStep starts from the entry before
		// it.
		tank.currentWay.remove(tank.currentWay.size() - 1);
	}

	private void findWayToEnemyBase() {
		Pair<Integer, Integer> start = new Pair<Integer, Integer>(tank.xPositionMICROFrame / 4,
				tank.yPositionMICROFrame / 4);
		// Target cells in path units: (8, 0) for team0 and (11, 19) otherwise, which are micro
		// cells (32, 0) and (44, 76).
		Pair<Integer, Integer> end = new Pair<Integer, Integer>(tank.isteam0 ? 8 : 11, tank.isteam0 ? 0 : 19);

		WayFinder wayFinder = new WayFinder(tank.gameMap, start, end);
		tank.currentWay = wayFinder.getWay();
		tank.currentWay.remove(tank.currentWay.size() - 1);
	}

	/**
	 * Counts down once per step, and the device update fires only at exactly zero. After takeBonus
	 * sets it to 200, one update follows 200 steps later, and values below zero keep falling
	 * without updates.
	 */
	private void decreaseUndeadLimit() {
		tank.undeadLimit--;
		if (tank.undeadLimit == 0)
			tank.updateInDevice();
	}

	/**
	 * When health is zero or below, this also clears isalive on the tank, and the step methods
	 * then do nothing.
	 */
	private boolean isAlive() {
		boolean result = false;
		if (tank.health <= 0)
			tank.isalive = false;
		else
			result = true;
		return result;
	}

	private boolean canShoot() {
		// The test is strictly greater, so a shot exactly shootInterval ms after the last one is
		// not yet allowed.
		return (System.currentTimeMillis() - tank.lastShoot) > tank.shootInterval;
	}

	/**
	 * Dodges off the line of fire along direction. If the tank already faces across that line and
	 * can move, it is left alone. Otherwise (int)(random+0.5) is 0 or 1, so newDirection is
	 * direction+1 or direction+3 mod 4, one of the two perpendiculars; direction 0, for example,
	 * gives 1 or 3. If that one is blocked the other perpendicular is tried, and failing both the
	 * tank turns back, to direction+2.
	 */
	private void tryToGoOut(int direction) {
		if (Math.abs(tank.currentOritntation - direction) % 2 == 1 && isTankCanGo(tank.currentOritntation)) {
			// tank already moves across the line of fire - no changes!
			return;
		}
		int newDirection = ((direction + 1 + (int) (Math.random() + 0.5) * 2) % 4);
		if (isTankCanGo(newDirection))
			tank.currentOritntation = newDirection;
		else if (isTankCanGo((newDirection + 2) % 4))
			tank.currentOritntation = (newDirection + 2) % 4;
		else
			tank.currentOritntation = (direction + 2) % 4;
	}

	private void randomShoot() {
		if (tank.currentOritntation >= 0 && Math.random() < randomShoots && !keepFire[tank.currentOritntation]) {
			tank.shoot();
		}
	}

	private void randomTurn() {
		// About 5% of steps pick a uniformly random orientation, which may equal the current one.
		if (Math.random() < turnShanse)
			tank.currentOritntation = (int) (Math.random() * 4);
	}

	/**
	 * Sprite values carry their category in the millions digit: value / 1000000 gives 1 for tanks,
	 * 2 for shots, 3 for constructions and 4 for bonuses; 3000012, for example, is a construction.
	 */
	private boolean isTank(int resId) {
		return (resId / 1000000 == 1);
	}

	private boolean isShoot(int resId) {
		return (resId / 1000000 == 2);
	}

	private boolean isBonus(int resId) {
		return (resId / 1000000 == 4);
	}

	private boolean isConstruction(int resId) {
		return (resId / 1000000 == 3);
	}

	private boolean isBase(int resId) {
		return (resId == Map.BASE) ? true : false;
	}

	/**
	 * Only tanks and constructions stop a tank; shots and bonuses leave the cell free for
	 * movement.
	 */
	private boolean isBarrier(int resId) {
		return isTank(resId) || isConstruction(resId);
	}

	/**
	 * Applies every bonus in allBonuses whose id equals the sprite value, then removes it. Type 0
	 * sets undeadLimit to 200. Type 1 adds 5 health capped at twice startHelth (start 10 and
	 * health 18 give 20). Type 2 halves shootInterval only while it is above 250 (1000, 500, 250,
	 * then no further).
	 */
	private void takeBonus(int bonusId) {
		for (int j = 0; j < tank.gameMap.allBonuses.size(); j++) {
			Bonus bonus;
			bonus = tank.gameMap.allBonuses.get(j);
			if (bonus != null && bonus.id == bonusId) {
				switch (bonus.bonusType) {
				case 0:
					tank.undeadLimit = 200;
					tank.updateInDevice();
					break;
				case 1:
					tank.health += 5;
					if (tank.health > tank.startHelth * 2)
						tank.health = tank.startHelth * 2;
					tank.updateInDevice();
					break;
				case 2:
					if (tank.shootInterval > 250)
						tank.shootInterval = tank.shootInterval / 2;
					break;
				}
				bonus.remove();
			}
		}
	}

	/**
	 * Looks at the strip of four cells just past the tank's edge in direction; the tank spans four
	 * micro cells each way, and any map edge gives false. For down and left the strip is read in
	 * reverse, so area[0] is always the cell on the tank's left relative to its heading and
	 * area[3] the one on its right. Each free bonus cell found is collected on the spot, so even a
	 * probe picks up bonuses.
	 */
	private boolean isTankCanGo(int direction) {
		boolean result = false;
		boolean area[] = new boolean[4];

		for (int i = 0; i < 4; i++) {
			int resours = 0;

			switch (direction) {
			case 0:
				if (tank.yPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame - 1);
				else {
					return result;
				}
				break;
			case 1:
				if (tank.xPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			case 2:
				if (tank.yPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + (3 - i), tank.yPositionMICROFrame + 4);
				else {
					return result;
				}
				break;
			case 3:
				if (tank.xPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + (3 - i));
				else {
					return result;
				}
				break;
			}

			if (resours != 0 && isBarrier(resours)) {
				area[i] = false;
			} else {
				area[i] = true;
				if (isBonus(resours))
					takeBonus(resours);
			}
		}

		if (area[0] && area[1] && area[2] && area[3]) {
			result = true;
		}
		return result;
	}

	/**
	 * Same probe as isTankCanGo, plus a sidestep when the blockage touches only one end of the
	 * strip.
	 */
	private boolean isTankCanGoAndBypass(int direction) {
		boolean result = false;
		boolean area[] = new boolean[4];
		boolean enemyHere = false; // враг стоит на целой стене. в этом случае
									// обход рассматривать не нужно

		for (int i = 0; i < 4; i++) {
			int resours = 0;

			switch (direction) {
			case 0:
				if (tank.yPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame - 1);
				else {
					return result;
				}
				break;
			case 1:
				if (tank.xPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			case 2:
				if (tank.yPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + (3 - i), tank.yPositionMICROFrame + 4);
				else {
					return result;
				}
				break;
			case 3:
				if (tank.xPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + (3 - i));
				else {
					return result;
				}
				break;
			}

			// A tank cell anywhere in the strip, of either team, rules out a sidestep.
			if (resours / 1000000 == 1) {
				enemyHere = true;
			}

			if (resours != 0 && isBarrier(resours)) {
				area[i] = false;
			} else {
				area[i] = true;
				if (isBonus(resours))
					takeBonus(resours);
			}
		}

		// Example heading up: with area[0] (front-left) blocked and area[2] and area[3] free, a
		// right sidestep is tried. With area[3] blocked and area[0] and area[1] free, a left one
		// is tried. Blocks reaching area[2] from the left or area[1] from the right give false.
		if (area[0] && area[1] && area[2] && area[3]) {
			result = true;
		} else if (!area[0] && area[2] && area[3] && enemyHere == false) {
			if (tryRightBypass(direction)) {
				result = true;
			}
		} else if (area[0] && area[1] && !area[3] && enemyHere == false) {
			if (tryLeftBypass(direction)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Checks the diagonal cell ahead on the left and the whole strip along the tank's left side,
	 * then turns the orientation a quarter turn counterclockwise so tryToStep moves sideways.
	 * Example heading up at (20,32): the diagonal is (19,31), then cells (19,32) to (19,35).
	 */
	private boolean tryLeftBypass(int direction) {
		boolean result = false;

		int resours = 0;
		switch (direction) {
		case 0:
			if (tank.yPositionMICROFrame > 0)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame - 1);
			else
				return result;
			break;
		case 1:
			if (tank.xPositionMICROFrame + 4 < 80)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame - 1);
			else
				return result;
			break;
		case 2:
			if (tank.yPositionMICROFrame + 4 < 80)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + 4);
			else
				return result;
			break;
		case 3:
			if (tank.xPositionMICROFrame > 0)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + 4);
			else
				return result;
			break;
		}

		if (resours != 0 && isBarrier(resours)) {
			return result;
		}

		for (int i = 0; i < 4; i++) {
			switch ((direction + 3) % 4) {
			case 0:
				if (tank.yPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame - 1);
				else {
					return result;
				}
				break;
			case 1:
				if (tank.xPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			case 2:
				if (tank.yPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame + 4);
				else {
					return result;
				}
				break;
			case 3:
				if (tank.xPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			}

			if (resours != 0 && isBarrier(resours)) {
				return result;
			}
		}
		tank.currentOritntation = (tank.currentOritntation + 3) % 4;
		return true;
	}

	/**
	 * Mirror of tryLeftBypass: the diagonal ahead on the right, then the strip along the right
	 * side, then a quarter turn clockwise. Heading up at (20,32): the diagonal is (24,31), then
	 * cells (24,32) to (24,35).
	 */
	private boolean tryRightBypass(int direction) {
		boolean result = false;

		int resours = 0;
		switch (direction) {
		case 0:
			if (tank.yPositionMICROFrame > 0)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame - 1);
			else
				return result;
			break;
		case 1:
			if (tank.xPositionMICROFrame + 4 < 80)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + 4);
			else
				return result;
			break;
		case 2:
			if (tank.yPositionMICROFrame + 4 < 80)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + 4);
			else
				return result;
			break;
		case 3:
			if (tank.xPositionMICROFrame > 0)
				resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame - 1);
			else
				return result;
			break;
		}

		if (resours != 0 && isBarrier(resours)) {
			return result;
		}

		for (int i = 0; i < 4; i++) {
			switch ((direction + 1) % 4) {
			case 0:
				if (tank.yPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame - 1);
				else {
					return result;
				}
				break;
			case 1:
				if (tank.xPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + 4, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			case 2:
				if (tank.yPositionMICROFrame + 4 < 80)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame + i, tank.yPositionMICROFrame + 4);
				else {
					return result;
				}
				break;
			case 3:
				if (tank.xPositionMICROFrame > 0)
					resours = tank.gameMap.getMicroSprite(tank.xPositionMICROFrame - 1, tank.yPositionMICROFrame + i);
				else {
					return result;
				}
				break;
			}

			if (resours != 0 && isBarrier(resours)) {
				return result;
			}
		}
		tank.currentOritntation = (tank.currentOritntation + 1) % 4;
		return true;
	}

	/**
	 * Scans row by row upward, from just above the tank to row 0, across its four columns;
	 * microSpriteAnalize returning false on any cell ends the whole scan.
	 */
	private void lookUp() {
		if (stopLook)
			return;

		for (int y = tank.yPositionMICROFrame - 1; y >= 0; y--) {
			for (int x = tank.xPositionMICROFrame; x < tank.xPositionMICROFrame + 4; x++) {
				if (!microSpriteAnalize(x, y, 0))
					return;
			}
		}
	}

	private void lookRight() {
		if (stopLook)
			return;

		// Column by column outward, as lookUp goes row by row, so the nearest block ends the scan.
		for (int x = tank.xPositionMICROFrame + 4; x < 80; x++) {
			for (int y = tank.yPositionMICROFrame; y < tank.yPositionMICROFrame + 4; y++) {
				if (!microSpriteAnalize(x, y, 1))
					return;
			}
		}

	}

	/**
	 * Same scan downward, from the row just below the tank to row 79.
	 */
	private void lookDawn() {
		if (stopLook)
			return;

		for (int y = tank.yPositionMICROFrame + 4; y < 80; y++) {
			for (int x = tank.xPositionMICROFrame; x < tank.xPositionMICROFrame + 4; x++) {
				if (!microSpriteAnalize(x, y, 2))
					return;
			}
		}

	}

	/**
	 * Scans column by column leftward to column 0 across the tank's four rows.
	 */
	private void lookLeft() {
		if (stopLook)
			return;
		for (int x = tank.xPositionMICROFrame - 2; x >= 0; x--) {
			for (int y = tank.yPositionMICROFrame; y < tank.yPositionMICROFrame + 4; y++) {
				if (!microSpriteAnalize(x, y, 3))
					return;
			}
		}

	}

	// анализ всех точех вокруг танка что бы не стрелять по тем или иным
	// постройкам
	private boolean microSpriteAnalize(int x, int y, int direction) {
		// Returns true to let the scan continue past the cell and false to stop it. Empty cells
		// and any value not matched below let it continue; concrete stops it without further
		// action.
		boolean result = false;

		if (x < 0 && x > 80 && y < 0 && y > 80)
			return result;

		int resource = tank.gameMap.getMicroSprite(x, y);

		if (resource == 0)
			return true;
		if (resource == Map.BETON)
			return false;
		// An enemy base may be fired at and does not stop the ray; the own base stops it and
		// forbids firing that way.
		if (isBase(resource)) { // base
			if (isEnemyBase(x, y, resource)) {
				if (canShoot() && Math.random() < shanceShoot) {
					tank.currentOritntation = direction;
					tank.shoot();
					if (Math.random() < shanceRunAway) {
						tryToGoOut(direction);
					}
				}
				return true;
			} else {
				keepFire[direction] = true;
			}
			return false;
		}

		// Any tank stops the ray. An enemy may be fired at after turning toward it, while a friend
		// marks keepFire.
		if (isTank(resource)) {
			if (isEnemyTank(resource)) {
				if (canShoot() && Math.random() < shanceShoot) {
					tank.currentOritntation = direction;
					tank.shoot();
					if (Math.random() < shanceRunAway) {
						tryToGoOut(direction);
					}
				}
			} else {
				keepFire[direction] = true;
			}
			return false;
		}

		if (isBonus(resource)) {
			// A reachable bonus turns the bot toward it on 30% of sightings, and that direction is
			// kept free of fire.
			if (isTankCanGo(direction) && Math.random() < 0.3f) {
				tank.currentOritntation = direction;
			}
			keepFire[direction] = true;
			return false;
		}

		// Only level 4 reacts to shot sprites: it dodges off the shot's line, and the scan carries
		// on.
		if (tank.iiLevel == 4 && isShoot(resource)) {
			float shanseSdatsya = 300 / (83 - (Math.abs(x - tank.xPositionMICROFrame) + Math.abs(y - tank.yPositionMICROFrame)));

			if (Math.random() < 2.0)
				tryToGoOut(direction);
		}

		return true;
	}

	/**
	 * Decides by map half: for team0 a base with y under 40 is the enemy's, and for the other team
	 * a base with y over 40 is. A base cell on row 40 counts as the tank's own.
	 */
	private boolean isEnemyBase(int x, int y, int resource) {

		if ((y < 40 && tank.isteam0) || (y > 40 && !tank.isteam0)) {
			return true;
		}

		return false;
	}

	/**
	 * Team follows the low digits of the id taken modulo 1000000, which drops the category digit:
	 * below 500 is one side and above 500 the other. Example: tank id 7 and sprite 1000612 give 7
	 * and 612, so they are enemies. A value ending exactly in 500 is an enemy of neither side.
	 */
	private boolean isEnemyTank(int resource) {
		if (tank.id % 1000000 < 500 && resource % 1000000 > 500 || tank.id % 1000000 > 500 && resource % 1000000 < 500)
			return true;
		else
			return false;
	}

}
