/*
 * Places a bonus both as a 4x4 block of micro-map cells tagged with its id and as an image frame
 * on the big battle map. Each constructor stores the context and then calls showOnDevice, which
 * builds the frame and passes it to Battle.handler as message 5 with arg1 0. removeFromDevice
 * later sends the same frame with arg1 1, so frameBig must stay the frame that was shown.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ImageView;

import velravan.alexey.share.Bonus;

/**
 * Реализация бонуса на стороне устройства.
 * поддерживается помещение бонуса на микрокарту и на большую карту.
 */
public class BonusOnDevice extends Bonus {
	FrameLayout frameBig;
	Context context;

	public BonusOnDevice(Context context_, int xPositionMicroFrame_, int yPositionMicroFrame_, Integer bonusType_,
			Integer lifeTime_) {
		super(xPositionMicroFrame_, yPositionMicroFrame_, bonusType_, lifeTime_);
		context=context_;
		    showOnDevice();
	}
	
	public BonusOnDevice(Context context_, int xPositionMicroFrame_, int yPositionMicroFrame_, Integer bonusType_, Integer lifeTime_,
			int id_ ){
		super(xPositionMicroFrame_, yPositionMicroFrame_, bonusType_, lifeTime_, id_);
		context=context_;
	        showOnDevice();
	}
	
	@Override
	public void addToMap(){
		for (int X=0; X<4; X++)
	      	   for (int Y=0; Y<4; Y++) Battle.map.setMicroSprite(xPositionMicroFrame+X, yPositionMicroFrame+Y, id);	
	}
	
	
	@Override
	public void removeFromMap(){
		// When Battle.map or its bonus list is null, removal does nothing.
		if (Battle.map!=null && Battle.map.allBonuses!=null){
			Battle.map.allBonuses.remove(this);
			for (int X=0; X<4; X++)
		      	   for (int Y=0; Y<4; Y++) Battle.map.setMicroSprite(xPositionMicroFrame +X, yPositionMicroFrame+Y, id, 0);
		}	         
	}
	

	
	@Override
	public void removeFromDevice() {
		System.out.println ("bonus id:" + id + "remove from device"  + this);
	  	if (Battle.handler!=null) {
	  		// 5 - работа с видом на карте, 1 - удаление вида
	   	    Message message=Battle.handler.obtainMessage(5, 1,
					0, frameBig);
		    Battle.handler.sendMessage(message);
	 	}
	}
	
	@Override
	public void showOnDevice() {
		frameBig=new FrameLayout(context);
      	// The frame is batleMapSize/20 wide, while micro coordinates scale by batleMapSize/80, so
      	// the image spans four micro cells, matching the 4x4 loops; with size 800 the frame is 40
      	// pixels and micro x 20 gives leftMargin 200.
      	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Battle.batleMapSize/20, Battle.batleMapSize/20);
         params.leftMargin = Battle.batleMapSize*xPositionMicroFrame/80;  params.topMargin = Battle.batleMapSize*yPositionMicroFrame/80;
      	frameBig.setLayoutParams(params);    		
      	
      	ImageView imageView=new ImageView(context);
      	Bitmap image=null;
        // Types other than 0, 1 and 2 leave image null here.
        switch (bonusType){
		  case 0 : image=BitmapFactory.decodeResource(context.getResources(), R.drawable.shield); break;
		  case 1 : image=BitmapFactory.decodeResource(context.getResources(), R.drawable.health); break;
		  case 2 : image=BitmapFactory.decodeResource(context.getResources(), R.drawable.weapon); break;
	    }
      	image= Bitmap.createScaledBitmap(image, Battle.batleMapSize/20, Battle.batleMapSize/20, false);
      	imageView.setImageBitmap(image);
      	frameBig.addView(imageView);
		
		// 5 - работа с видом на карте, 0 - добавление вида
		Message message=Battle.handler.obtainMessage(5, 0,
				0, frameBig);
	    Battle.handler.sendMessage(message);		
		}
	
	@Override
	public void startThread (Thread thread){
		// The thread is recorded and started only when Battle.allThreads is not null.
		if (Battle.allThreads!=null) { Battle.allThreads.add(thread); thread.start();}
		
	}
}
