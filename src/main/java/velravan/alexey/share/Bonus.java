/*
 * A bonus thread that goes onto the map when built and counts down its lifetime in seconds before
 * removing itself. Subclasses supply the map and device handling and how the thread starts.
 */
package velravan.alexey.share;

import java.util.concurrent.TimeUnit;

public abstract class  Bonus  extends Thread{
	public int lifeTime;
	public int bonusType;
	public int xPositionMicroFrame;
	public int yPositionMicroFrame;
	/**
	 * Generated ids add 4000000 to this counter, giving the millions digit 4 that
	 * Map.exploideMicroSpriteByXY treats as a bonus.
	 */
	public static int idHash;
	public int id;

	public Bonus(int xPositionMicroFrame_, int yPositionMicroFrame_,
			Integer bonusType_, Integer lifeTime_) {
		xPositionMicroFrame=xPositionMicroFrame_;
		yPositionMicroFrame=yPositionMicroFrame_;
		// A null type becomes 0, 1 or 2 at random; a null lifetime becomes 5 to 24 seconds.
		if(bonusType_==null){
			bonusType=(int) (Math.random()*3);
		}else{
			bonusType=bonusType_;
		}
		if(lifeTime_==null){
			lifeTime=(int) (5+Math.random()*20);
		}else{
			lifeTime=lifeTime_;
		}
		id=idHash++ + 4000000;
		System.out.println("Bonus create"+xPositionMicroFrame+" "+yPositionMicroFrame+" "+bonusType+" "+lifeTime);
		addToMap();
		setName("bonus thread");
		startThread(this);
	} 
	public Bonus(int xPositionMicroFrame_, int yPositionMicroFrame_,
			Integer bonusType_, Integer lifeTime_, int id_) {
		xPositionMicroFrame=xPositionMicroFrame_;
		yPositionMicroFrame=yPositionMicroFrame_;
		if(bonusType_==null){
			bonusType=(int) (Math.random()*3);
		}else{
			bonusType=bonusType_;
		}
		if(lifeTime_==null){
			lifeTime=(int) (5+Math.random()*20);
		}else{
			lifeTime=lifeTime_;
		}
		id=id_;
		System.out.println("Bonus create"+xPositionMicroFrame+" "+yPositionMicroFrame+" "+bonusType+" "+lifeTime);
		addToMap();
		setName("bonus thread");
		startThread(this);
	}
	public void run(){
		try {
			// A lifetime of 3 gives three one-second sleeps. An interrupt seen at the check breaks
			// out and still calls remove; one during sleep goes to the catch and skips it.
			while(lifeTime-->0){
					if(Thread.currentThread().isInterrupted()){
						break;
					}else{
						TimeUnit.SECONDS.sleep(1);
					}
			}
			remove();
		} catch (InterruptedException e) {
			System.out.println("bonus id:"+id+"interrupted"+this);
		}
	}
	public void remove() {
		removeFromMap();
		removeFromDevice();
		interrupt();
		
	}
	public abstract void removeFromDevice();
	public abstract void removeFromMap();
	public abstract void addToMap();
	public abstract void startThread(Thread thread);
	public abstract void showOnDevice();

}
