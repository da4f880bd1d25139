package velravan.alexey.tanksonline;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Wraps smallFrame in shellFrame so that the whole frame can be animated by moving the shell,
 * while the real position is kept as smallFrame's margins inside it.
 */
public class AnimatedFrames {
    FrameLayout smallFrame, shellFrame;
    /**
     * Null means the value was never set; the getters then use the view's own laid-out values,
     * which are 0 before the first layout.
     */
    Integer top, left, height, width;
    /**
     * hiddenPositionX starts at 2000 so that hide() has a target even if setHiddenPosition is
     * never called.
     */
    int defaultPositionX, defaultPostionY, hiddenPositionX=2000, hiddenPositionY;
    int duration = 500;
    
    
    AnimatedFrames (Context context){
    	createFrames(context);  //создаем наборы фреймов
    }
    
    
    /**
     * Создает набор фреймов:
     * smallFrame - сам размещаемый объект, обычно кнопка или текстовое поле
     * shellFrame - внешний фрейм, для анимации
     * @param context
     */
    private void createFrames(Context context) {
        shellFrame = new FrameLayout(context);      //Внешний фрейм, на нем идет анимация
        smallFrame = new FrameLayout(context);      //меньший фрейм с видами
        // The shell is made far larger than any screen so that smallFrame, placed by margins, is
        // not clipped even at hidden coordinates.
        shellFrame.setLayoutParams(new FrameLayout.LayoutParams(5000, 5000));     //растягиваем внешний фрейм до громадных размеров

        smallFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));     //Меньший фрейм подстраивается под содержимое
        shellFrame.addView(smallFrame);
    }
    
    
    /**
     * Задает позицию фрейма по умолчанию, можно задавать после конструктора
     * Из нее происходит начало показа на экране в начальный момент.
     * @param x
     * @param y
     */
    void setDefaultPosition (int x, int y){
    	  defaultPositionX=x; defaultPostionY=y;
    }
    
    /**
     * Задает позицию скрытия фрейма, можно задавать после конструктора
     * К ней происходит скрытие с экрана в момент ухода.
     * @param x
     * @param y
     */
    void setHiddenPosition (int x, int y){
    	  hiddenPositionX=x; hiddenPositionY=y;
    }
    
    void setSize (int x_, int y_){
        width=x_;
        height =y_;
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)smallFrame.getLayoutParams();
        params.width=x_;  params.height = y_;
        smallFrame.setLayoutParams(params);
        smallFrame.invalidate();     
  }        
    
    
    /**
     * Задает позицию абсолютную фрейму на экране. надо учитывать что отступ задан 
     * относительно фрейма shellFrame=5000x5000, которые изначально совпадают с краями
     * экрана. 
     * @param x_
     * @param y_
     */
    void setPosition (int x_, int y_){
          FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)smallFrame.getLayoutParams();
          // TOP|LEFT gravity is needed so the margins count from the shell's top-left corner.
          params.gravity=Gravity.TOP | Gravity.LEFT;
          params.leftMargin = x_;  params.topMargin = y_;
          smallFrame.setLayoutParams(params);
          smallFrame.invalidate(); 
          // Cached so that getTop()/getLeft() return the new position at once, before the next
          // layout pass.
          top=y_; left=x_;
    }
    
    int getTop(){
        return (top!=null) ? top :smallFrame.getTop();
    }
    
    int getLeft(){
        return (left!=null) ? left : smallFrame.getLeft();
    }
    
    int getHeight(){
        return (height!=null) ? height :smallFrame.getHeight();
    }
    
    int getWidth(){
        return (width!=null) ? width :smallFrame.getWidth();
    }
    
    FrameLayout getShellFrame (){
    	return shellFrame;
    }
    
    /**
     * Прячет видимую часть фрейма, то есть всю кнопку.
     * Работает по анимации
     */
    void hide(){
    	   // The shift is the hidden point minus the current one. For example, left 100 and hidden
    	   // x 2000 give moveX 1900. The shell slides there, and the real position is set only
    	   // when the animation ends; the shell then drops its shift, or the two would add up.
    	   float moveX=-(getLeft()-hiddenPositionX);
   	       float moveY=-(getTop()-hiddenPositionY);
   	       AnimationSet anim = addAnimationSet (moveX, moveY, 1, false); //Добавляем анимацию сдвига
   	       anim.setFillAfter(false);
	       setNewPositionAfterAnimationEnds(anim, hiddenPositionX, hiddenPositionY);
    }
    
    void show(){
           // Here the order is reversed: the frame is placed at the default point first, and the
           // shell then animates from the old offset back to 0. For example, left 2000 and default
           // 100 start the slide at +1900.
           float moveX=getLeft()-defaultPositionX;
   	       float moveY=getTop()-defaultPostionY;
   	       setPosition (defaultPositionX, defaultPostionY);
   	       addAnimationSet (moveX, moveY, 1, true);

    }
    
    /**
     * A scale step is added only when scale is not 1. isPreMoved makes the translation run from
     * the offset to 0 instead of from 0 to the offset.
     */
    private AnimationSet addAnimationSet (float moveX, float moveY, float scale, boolean isPreMoved){
        AnimationSet animationSet = new AnimationSet(true); //Внутри анимасета несколько анимаций
        // fillAfter keeps the final transform after the 500 ms run. Without it the shell would
        // jump back to its start.
        animationSet.setDuration(duration); animationSet.setFillAfter(true);
        if (scale!=1) animationSet.addAnimation(new ScaleAnimation(1, scale, 1, scale));       
        if (isPreMoved) animationSet.addAnimation(createTranslateAnimation(moveX,  0, moveY, 0));
        else animationSet.addAnimation(createTranslateAnimation(0, moveX, 0, moveY));
        shellFrame.startAnimation(animationSet);
        return animationSet;
    }
    
    private ScaleAnimation createScaleAnimation (float scale){
    	ScaleAnimation scaleAnimation=new ScaleAnimation(1, scale, 1, scale);
    	scaleAnimation.setDuration(duration); scaleAnimation.setFillAfter(true);
    	return scaleAnimation;
    }
    
    private TranslateAnimation createTranslateAnimation (float fromXDelta, float toXDelta, float fromYDelta, float toYDelta){
    	TranslateAnimation translateAnimation=new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
    	translateAnimation.setDuration(duration); translateAnimation.setFillAfter(true);
    	return translateAnimation;
    }
    
    /**
     * Анимирует перемещение фрейма в точку (xNew, yNew) с одновременным масштабированием.
     * @param xNew - целевая координата x
     * @param yNew - целевая координата y
     * @param scale - итоговый масштаб
     * @param isMoveFirst - если true, позиция сразу переносится в новую точку, а анимация
     *     идет от старого положения; иначе анимация сдвигает фрейм без смены позиции
     * @param isGravityCenter - если true, сдвиг поправляется так, чтобы масштабирование
     *     шло относительно центра фрейма
     */
    void moveAnimation (float xNew, float yNew, float scale, boolean isMoveFirst, boolean isGravityCenter){
    	 float deltaXBase, deltaYBase; deltaXBase=deltaYBase=0; //Общие поправки для движения смещения
    	 float xMove=getLeft()-xNew; float yMove=getTop()-yNew;
         if (isGravityCenter){
        	 // ScaleAnimation without a pivot scales about the top-left corner. This shift keeps
        	 // the centre still: width 200 and scale 0.5 give 50.
        	 deltaXBase=(getWidth()*(1-scale)/2); deltaYBase=(getHeight()*(1-scale)/2);
         }
 	     // Made visible before animating, so a frame that was hidden still shows the movement.
 	     smallFrame.setVisibility(View.VISIBLE);     
         if (isMoveFirst) {
        	 setPosition((int)xNew, (int)yNew);
        	 shellFrame.startAnimation(createTranslateAnimation(xMove, deltaXBase, yMove, deltaYBase));
         }
 	     else  shellFrame.startAnimation(createTranslateAnimation(0, -xMove+deltaXBase, 0, -yMove+deltaYBase));         
	     // Scale runs on smallFrame and translation on shellFrame, so the two combine without
	     // replacing each other.
	     smallFrame.startAnimation(createScaleAnimation(scale));     
  }
    
    private void setNewPositionAfterAnimationEnds (AnimationSet anim, final int xPosition, final int yPosition){
    	  anim.setAnimationListener(new Animation.AnimationListener() {
 	        	 @Override
   		        public void onAnimationStart(Animation animation) { 	        	 	
   		        }
 	        	 
 	        	 @Override
   		        public void onAnimationRepeat(Animation animation) {   	        		 	
   		        }
 	        	  
 	        	  @Override
 	        	  public void onAnimationEnd(Animation animation) {
 	        		  // Runs only when the animation finishes, so the view keeps its old margins
 	        		  // while it slides.
 	        		  setPosition(xPosition, yPosition);
 	        	  }	        	  
 	         });    	
     }
    
    /**
     * обнуляет элементы лейаута, вызывает removeAllViewsInLayout, а также убирает себя 
     * из родительского
     */
    void remove (){
    	// After this call both frames are null, and any later call on this object will fail.
    	FrameLayout parent = (FrameLayout)shellFrame.getParent();
    	if (parent != null) {
    	    parent.removeView(shellFrame);
    	}		
    	smallFrame.setOnClickListener(null);
    	if (smallFrame.getAnimation()!=null) {
    		smallFrame.getAnimation().cancel();
    		smallFrame.getAnimation().setAnimationListener(null);

    	}
    	if (shellFrame.getAnimation()!=null) {
    		shellFrame.getAnimation().setAnimationListener(null);
    		shellFrame.getAnimation().cancel();
    	}
    	smallFrame.removeAllViewsInLayout();
    	shellFrame.removeAllViewsInLayout();
    	smallFrame=null; shellFrame=null;
    }
    
    
}
