/*
 * Runs a battle as three threads: this one, started by its own constructor through the abstract
 * startThread, creates a BotCreater and then a BonusCreater, and each of those starts itself the
 * same way. BotCreater moves queued bots from the two team lists into allTanks at corner spawn
 * points, and BonusCreater places bonuses on free map cells while gameInProcess stays true.
 * stopBattle clears that flag and interrupts each thread.
 */
package velravan.alexey.share;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public abstract class BattleControl extends Thread {
	private Map map;
	BotCreater botCreator;
	BonusCreater bonusCreater;
	ArrayList<Integer> botsTeam0;
	ArrayList<Integer> botsTeam1;
	boolean gameInProcess;
	private CopyOnWriteArrayList<Tank> allTanks;

	public BattleControl(Map map_, ArrayList<Integer> botsTeam0_, ArrayList<Integer> botsTeam1_, CopyOnWriteArrayList<Tank> allTanks_) {
		botsTeam0=botsTeam0_;
		botsTeam1=botsTeam1_;
		map=map_;
		allTanks=allTanks_;
		setName("Battle Control");
		startThread(this);
	}

	public void run() {
		System.out.println("battle control started");
		try {
			gameInProcess=true;
			TimeUnit.MILLISECONDS.sleep(10);
			botCreator=new BotCreater();
			TimeUnit.MILLISECONDS.sleep(10);
			bonusCreater=new BonusCreater();
			TimeUnit.MILLISECONDS.sleep(100);
		} catch (InterruptedException e) {
			System.out.println("battle control interrupted");
		}
		System.out.println("battle control ends"); 
	}

	/**
	 * botCreator and bonusCreater are set only in run, so this needs run to have created both
	 * first.
	 */
	public void stopBattle(){
		gameInProcess=false;
		botCreator.interrupt();
		bonusCreater.interrupt();
		for (int i=0;i<map.allBonuses.size();i++){
			Bonus bonus = map.allBonuses.get(i);
			if(bonus!=null){
				bonus.interrupt();
			}
		}


		interrupt();
	}

	class BonusCreater extends Thread{
		public BonusCreater() {
			setName("bonus creater");
			startThread(this);
		}
		public void run (){
			System.out.println("BonusCreater starts");
			try {
				while(gameInProcess){
					// (int)(5+random*10) waits a whole number of seconds from 5 to 14.
					TimeUnit.SECONDS.sleep((int)(5+Math.random()*10));
					// retry random positions until a free 4x4 area is found
					placeFound: while(true){
						// Coordinates stop at 75 so the 4x4 area stays inside the 80x80 grid;
						// camouflage reads as 0, so it counts as free.
						int x = (int)(Math.random()*(76));
						int y = (int)(Math.random()*(76));
						for( int X=0;X<4;X++){
							for( int Y=0;Y<4;Y++){
								if(map.getMicroSprite(x+X,y+Y)!=0){
									continue placeFound;
								}
							}
						}
						Bonus bonus=getBonus(x,y);
						map.allBonuses.add(bonus);
						break placeFound;
					}
				}
			} catch (InterruptedException e) {
				System.out.println("BonusCreater interrupted");
				return;
			}

		}
	}

	class BotCreater extends Thread{
		public BotCreater() {
			setName("bot creater");
			startThread(this);
		}
		public void run (){
			System.out.println("bot creater started");
			try {
				botCreaterProcess();
			} catch (InterruptedException e) {
				System.out.println("bot creater interrupted");
				return;
			}
		}
		private void botCreaterProcess() throws InterruptedException{
			// Each round spawns at most one bot per team and then waits 5 seconds; the loop ends
			// once both lists are empty.
			while(botsTeam0.size()>0 || botsTeam1.size() > 0){
				if(botsTeam0.size()>0){
					// On a coin flip team 0 tries (76,76); otherwise, or when that corner is
					// occupied, it tries (0,76). If that fails too, the bot stays queued for the
					// next round.
					if(Math.random()< 0.5 && checkRespawn(76,76))	{
						addBotTeam0(76,76);
					}else if(checkRespawn(0,76)){
						addBotTeam0(0,76);
					} 
				}
				// Team 1 follows the same rule with corners (0,0) and (76,0).
				if(botsTeam1.size()>0){
					if(Math.random()< 0.5 && checkRespawn(0,0))	{
						addBotTeam1(0,0);
					}else if(checkRespawn(76,0)){
						addBotTeam1(76,0);
					} 
				}
				TimeUnit.SECONDS.sleep(5);
			}
		}

		private boolean checkRespawn(int xPositionOfRespawn, int yPositionOfRespawn) {
			for( int x=0;x<4;x++){
				for( int y=0;y<4;y++){
					if(map.getMicroSprite(xPositionOfRespawn+x,yPositionOfRespawn+y)!=0){
						return false;
					}
				}
			}
			return true;
		}

		private void addBotTeam0(int x,int y) {
			// The head of the queue serves as both tankType and tankModel, and the id uses the
			// size before removal, so with three bots queued the id is 2000003.
			Tank t = getTank(true,true,botsTeam0.get(0),x,y,2000000+botsTeam0.size(),botsTeam0.get(0));
			allTanks.add(t);
			botsTeam0.remove(0);
		}
		private void addBotTeam1(int x,int y) {
			Tank t = getTank(true,false,botsTeam1.get(0),x,y,2000500+botsTeam1.size(),botsTeam1.get(0));
			allTanks.add(t);
			botsTeam1.remove(0);
		}
	}

	public abstract void startThread(Thread thread);
	public abstract Tank getTank(boolean isBot, boolean isTeam0, int tankType, int x,
			int y, int tankId, int tankModel);
	public abstract Bonus getBonus(int x, int y);

}
