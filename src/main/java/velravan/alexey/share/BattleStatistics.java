/*
 * Counts shots, hits and kills per team and turns them, with the battle time, into scores.
 */
package velravan.alexey.share;

public class BattleStatistics {
	
	public Team[] teams=new Team[2];

	public BattleStatistics() {
		teams[0]=new Team();
		teams[1]=new Team();
	}

	public class Team{
		private int userShoots=0;
		private int userHits=0;
		private int userKills=0;

		public void userShoot(){
			userShoots++;
		}
		public void userHit(){
			userHits++;
		}
		public void userKill(){
			userKills++;
		}
		
		/**
		 * Order: shots, hits, kills, speed bonus, accuracy bonus, 50 points per kill.
		 */
		public int[] getResult(int battleTime){
			return new int[]{userShoots,userHits,userKills,calculateBonusForSpeed(battleTime),calculateBonusForAccuracy(),userKills*50};
		}

		/**
		 * Integer hit percentage times 10 when above 5, else 0; 12 hits from 40 shots give 30 and
		 * 300.
		 */
		private int calculateBonusForAccuracy() {
			int  i = 0;
			if(userShoots!=0){
				if(userHits*100/userShoots>30){
					i = ((userHits*100/userShoots))*10 ;
				}else if(userHits*100/userShoots>20){
					i = ((userHits*100/userShoots))*10 ;
				}else if(userHits*100/userShoots>10){
					i = ((userHits*100/userShoots))*10 ;
				}else if(userHits*100/userShoots>5){
					i = ((userHits*100/userShoots))*10 ;
				}
			}
			return i;
		}

		/**
		 * Time 10 gives (30-10)*10+200 = 400, time 50 gives (70-50)*2+50 = 90, and 120 or more
		 * gives 0.
		 */
		private int calculateBonusForSpeed(int battleTime) {
			return (
					battleTime<20? (30-battleTime)*10+200: battleTime<40? (50-battleTime)*5+100 : battleTime<60? (70-battleTime)*2+50: battleTime<120? (130-battleTime):0
					);
		}

	}

}
