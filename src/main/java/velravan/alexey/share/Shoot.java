/*
 * A shot is a thread that marks a 2x2 block of grid cells with its id. StepControl drives each
 * step, and the move methods shift the block by one cell. At the grid edge, or when exploide is
 * called, it blasts the 4x4 area around it. run then ends and shows the explosion if exploide has
 * not already done so.
 */
package velravan.alexey.share;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Shoot extends Thread{

	public int xPositionMICROFrame;
	public int yPositionMICROFrame;
	public volatile boolean isAlive=true;
	public int id;
	public static final int MOVE_TIME = 25;
	public final int orientation;
	public StepControl ii;
	private final AtomicBoolean exploited=new AtomicBoolean(false);
	Map map;

	public Shoot(int xPositionMICROFrame_, int yPositionMICROFrame_, int id_, int shootType_, int orientation_, Map map_) {
		xPositionMICROFrame = xPositionMICROFrame_;
		yPositionMICROFrame = yPositionMICROFrame_;
		id=id_;
		orientation=orientation_;
		map=map_;
		createFrames(orientation_) ;
		showOnDevice();
		setName("shoot: "+id);
		ii= new StepControl(this);
		startThread(this);
	}

	public void run(){
		super.run();
		try {
			while(isAlive){
				iiStepAlgoritm();
			}
			removeFromMap();
			// exploide has shown the explosion already when it ended the loop.
			if(!exploited.get()) exploitOnDevice();
		} catch (InterruptedException e) {
			System.out.println("tank id:"+id+"interrupted");
		}

	}

	private void removeFromMap() {
	}

	public abstract void createFrames(int orientation);

	public abstract void exploitOnDevice();

	public int getShootId(){
		return id;
	}

	public void iiStepAlgoritm() throws InterruptedException{
		ii.shootStep();
	}

	/**
	 * For each of the two columns, the cell below is released only if it holds this id, and the
	 * cell above is claimed only if it reads empty. At row 0 the shot explodes instead, yet the
	 * position still moves.
	 */
	void moveU(){
		for( int i=0; i<2;i++){
			if(yPositionMICROFrame == 0 ){
				if(!exploited.get()) exploide();
			}else{
				map.setMicroSprite(xPositionMICROFrame+i, yPositionMICROFrame+1, id, 0);
				map.setMicroSprite(xPositionMICROFrame+i, yPositionMICROFrame-1, 0, id);
			}
		}
		yPositionMICROFrame-=1;
	}
	void moveR(){
		for( int i=0; i<2;i++){
			// The edge is 78 because the block spans x and x+1.
			if(xPositionMICROFrame == 78 ){
				if(!exploited.get()) exploide();
			}else{
				map.setMicroSprite(xPositionMICROFrame, yPositionMICROFrame+i, id, 0);
				map.setMicroSprite(xPositionMICROFrame+2, yPositionMICROFrame+i, 0, id);
			}
		}
		xPositionMICROFrame+=1;
	}
	void moveD(){
		for( int i=0; i<2;i++){
			if(yPositionMICROFrame == 78 ){
				if(!exploited.get()) exploide();
			}else{
				map.setMicroSprite(xPositionMICROFrame+i, yPositionMICROFrame, id, 0);
				map.setMicroSprite(xPositionMICROFrame+i, yPositionMICROFrame+2, 0, id);
			}
		}
		yPositionMICROFrame+=1;
	}
	void moveL(){
		for( int i=0; i<2;i++){
			if(xPositionMICROFrame == 0 ){
				if(!exploited.get()) exploide();
			}else{
				map.setMicroSprite(xPositionMICROFrame+1, yPositionMICROFrame+i, id, 0);
				map.setMicroSprite(xPositionMICROFrame-1, yPositionMICROFrame+i, 0, id);
			}
		}
		xPositionMICROFrame-=1;
	}
	public abstract void showOnDevice();
	public abstract void startThread(Thread thread);
	public void exploide() {
		// The flag limits the blast to a single run, even when two threads explode the shot at
		// once. Clearing isAlive ends the step loop in run().
		if(exploited.compareAndSet(false, true)){
			isAlive=false;
			// Covers the 2x2 block plus a one-cell ring. The shot's own cells are included, and
			// Map clears them without further effect.
			for( int y=-1;y<3;y++){
				for( int x=-1;x<3;x++){
					if((xPositionMICROFrame+x >= 0)&&(xPositionMICROFrame+x < 80)&&(yPositionMICROFrame+y >= 0)&&(yPositionMICROFrame+y < 80))
						if(map.getMicroSprite(xPositionMICROFrame+x,yPositionMICROFrame+y)==0){
						}else{	
							map.exploideMicroSpriteByXY(xPositionMICROFrame+x,yPositionMICROFrame+y,id);
					}
				}
			}
			exploitOnDevice();
		}
	}
}
