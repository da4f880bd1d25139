/*
 * Holds the 80x80 grid of cells that tanks, shots, bonuses and constructions share, one int code
 * per cell, plus a 20x20 path-cost table built from 4x4 blocks of it. Writes lock the grid, and
 * reads treat out-of-range, null and camouflaged cells as empty. exploideMicroSpriteByXY picks a
 * blast's effect from a cell's code and passes it to abstract methods.
 */
package velravan.alexey.share;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Map {
	public static final int KIRPICHI = 3000001;
	public static final int VODA = 3000002;
	public static final int BETON = 3000003;
	public static final int KAMUFLAZH = 3000004;
	public static final int BASE = 3000005;
	volatile Integer[][] microSprites;
	volatile int[][] wayTable;
	public CopyOnWriteArrayList<Bonus> allBonuses;
	public CopyOnWriteArrayList<Tank> allTanks;

	public Map(){
		int[] microSpriteSize = {80,80};
		microSprites = (Integer[][]) Array.newInstance(Integer.class, microSpriteSize);
		int[] wayTableSize = {20,20};
		wayTable = (int[][]) Array.newInstance(int.class, wayTableSize);
		for( int x=0;x<80;x++ ){
			for( int y=0;y<80; y++ ){
				microSprites[x][y]=new Integer(0);
			}
		}
		addBases();
		allBonuses = new CopyOnWriteArrayList<Bonus>();
		allTanks = new CopyOnWriteArrayList<Tank>();
	}
	public int[][] getWayTable(){
		return wayTable;
	}

	/**
	 * Brick costs 100 per cell, concrete or water 100000, anything else 1; 4 brick cells and 12
	 * empty ones cost 412.
	 */
	public void invalidateWayTable(){
		for( int x=0;x<20;x++ ){
			for( int y=0;y<20; y++ ){
				int costCell=0;
				for ( int x2=0; x2<4 ;x2++){
					for ( int y2=0; y2<4 ;y2++){
						switch(getMicroSprite(x*4+x2,y*4+y2)){
						case KIRPICHI:
							costCell+=100; break;
						case BETON:
							costCell+=100000; break;
						case VODA:
							costCell+=100000; break;
						default:
							costCell+=1; 
						}
					}
				}
				wayTable[x][y]=costCell;
			}
		}
	}

	/**
	 * Brick 8x8 squares at x 36..43 on the bottom (y 72..79) and top (y 0..7) edges, each holding
	 * a 4x4 base in its outer rows.
	 */
	private void addBases() {
		for( int y=0;y<8;y++){
			for( int x=0;x<8;x++){
				microSprites[x+36][y+72]=KIRPICHI;
				microSprites[x+36][y]=KIRPICHI;
			}
		}
		for( int y=0;y<4;y++){
			for( int x=0;x<4;x++){
				microSprites[x+38][y+76]=BASE;
				microSprites[x+38][y]=BASE;
			}
		} 
	}

	private void fillSprite(int xPosition,int yPosition,int construction){
		for( int x=0;x<4;x++){
			for( int y=0;y<4;y++){
				setMicroSprite(4*xPosition+x,4*yPosition+y,construction);
			}
		} 
	}

	public void addRandomMap() {
		addConstruction(new MapsCollection().getMap((int)(Math.random()*new MapsCollection().maps.length)));
	}

	/**
	 * Unlike getMicroSprite, this returns camouflage as it is.
	 */
	public int getMicroSpriteWithKamuflazh(int x,int y){

		return isIndexCorrect(x,y)&&microSprites[x][y]!=null? microSprites[x][y]:0;
	}
	public int getMicroSprite(int x,int y){

		return (isIndexCorrect(x,y)&&microSprites[x][y]!=null&&microSprites[x][y]!=KAMUFLAZH)? microSprites[x][y]:0;
	}

	public void setMicroSprite(int x, int y, int val) {
		if(isIndexCorrect(x,y)){
			// One lock for the whole grid: a cell's own value changes with every write.
			synchronized(microSprites){
			microSprites[x][y]=val;
			}
		}
	}
	public void setMicroSprite(int x, int y, int previusVal, int newValue) {
		// Writes only when the cell holds previusVal or reads as empty. This way a moving object
		// never overwrites another object's cell; the check and the write hold the grid's lock.
		synchronized(microSprites){
		if(isIndexCorrect(x,y) && (getMicroSprite(x,y)==previusVal || getMicroSprite(x,y)==0)){
			setMicroSprite(x, y, newValue);
		}
		}
	}

	boolean isIndexCorrect(int x, int y){
		return( x>=0 && y>=0 && x<=79 && y<=79);
	}
	public void addConstruction(int xPosition, int yPosition,
			int construction) {
		setMicroSprite(xPosition,yPosition,construction);
	}
	/**
	 * Keys are block coordinates: key (2,3) fills x 8..11, y 12..15.
	 */
	public void addConstruction(HashMap<Pair<Integer, Integer>, Integer> constructions) {
		for(java.util.Map.Entry<Pair<Integer, Integer>,Integer> each : constructions.entrySet() ){
			for( int y=0;y<4;y++){
				for( int x=0;x<4;x++){
					setMicroSprite((each.getKey().getX()*4)+x,(each.getKey().getY()*4)+y,each.getValue());
				}
			}
		}
	}

	public abstract void damageTank(int status, int shootId);
	public abstract void removeBonus(int i);
	public abstract void exploiteShoot(int shootId);
	public abstract void eraseMicroSprite(int x, int y);
	public abstract void baseDamage(boolean first);
	public void exploideMicroSpriteByXY(int x,int y,int shootId){
		int resours =getMicroSprite(x,y);
		if(resours!=0){
			// the millions digit of a cell value marks its kind: 1 tank, 2 shoot, 4 bonus
			if(resours%10000000/1000000==1){
				// A tank whose last three digits match the shot's takes no damage: tank 1000123
				// and shot 2005123 both end in 123.
				if(resours%1000==shootId%1000){ }else{
					damageTank(resours,shootId);
				}
			}else if(resours%10000000/1000000==2){
				// Another shot's cell makes that shot explode; the cell is cleared either way.
				if(resours == shootId){
				}else{
					exploiteShoot(resours);
				}
				setMicroSprite(x,y,0);
			}else if(resours%10000000/1000000==4){				
				removeBonus(resours);
			}else switch (resours){
			case KIRPICHI: 
				setMicroSprite(x,y,0);
				eraseMicroSprite(x,y); break;
			case BASE: 
				setMicroSprite(x,y,0);
				eraseMicroSprite(x,y);
				// y above 40 means the bottom base, reported as baseDamage(true).
				if(y>40) {
					baseDamage(true);
				}else{
					baseDamage(false);
				} break;
			default: ;
			}
		}
	}
	public abstract void gameOver(int team);


}
