package velravan.alexey.tanksonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Класс описывает анимированную нажимающуюся кнопку, она имеет текст,
 * который отображается во весь размер, возможно фон и обработчик на событие onClick.
 * объект отвечает и за создание текстовых полей.
 */
public abstract class ButtonAnimated extends AnimatedFrames {
	/**
	 * Two copies of the same text are stacked: a gray, blurred one underneath as a shadow and a
	 * black, embossed one on top.
	 */
	private AutoResizeTextView buttonTextView, buttonTextViewFon;
	private String buttonText;
	

	
	public ButtonAnimated(String text_, Context context){
		super(context);
		buttonText=text_; 
		addTextViews(context);
	    addListener();		
	}
	
	void addTextViews(Context context){             		
		// The background view is added first, so it is drawn beneath the main text.
		buttonTextViewFon = createAutoResizeTextView(context, buttonText);
		smallFrame.addView(buttonTextViewFon); buttonTextViewFon.setTextColor(Color.GRAY);
 		buttonTextView=createAutoResizeTextView (context, buttonText);		
		smallFrame.addView(buttonTextView); buttonTextView.setTextColor(Color.BLACK);
		// setLayerType exists only from Honeycomb on. Older devices get plain text without
		// filters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) addTextFilters();
	}
	
	void removeOnClickListener (){
		buttonTextView.setOnClickListener(null);
	}
	
	@SuppressLint("NewApi")
	private void addTextFilters (){
 		EmbossMaskFilter filter = new EmbossMaskFilter(new float[] { 0.5F, 0.8F, 1.0F }, 0.8F, 3.0F, 1.0F);
		// Mask filters are not drawn on hardware layers, so each filtered view is switched to a
		// software layer.
		buttonTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		buttonTextView.getPaint().setMaskFilter(filter);
		
		BlurMaskFilter filterblur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
		buttonTextViewFon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		buttonTextViewFon.getPaint().setMaskFilter(filterblur);
			//Добавление легкого фильтра размытия на фон кнопки

	}
	
	
	@Override
	int getHeight () {
		// Fallback order: the explicitly set size first, then the laid-out height, then the text's
		// own height, so the value is usable before layout.
		return (super.getHeight()>0) ? super.getHeight() : (buttonTextView.getHeight()>0) ? 
				buttonTextView.getHeight() : buttonTextView.textHeight;
	}
	
	@Override
	int getWidth (){
		return (super.getWidth()>0) ? super.getWidth() : buttonTextView.textWidth;
	}
	
	
	
	
	/**
	 * Вешает на smallFrame обработчик нажатия, который вызывает onButtonClick()
	 */
	private void addListener(){
   		smallFrame.setOnClickListener (new View.OnClickListener() {					
   	           @Override
   	           public void onClick(View v) {  onButtonClick(); } 	      
   	    });
  }
	
	/**
	 * Реализуется наследниками для конкретной обработки нажатия кнопки
	 */
	abstract void onButtonClick();
	
	
	/**
	 * Задает позицию фрейма абсолютную, то есть относительно экрана и относительно фрейма
	 * shellFrame с размерами 5000х5000, который изначально покрывает экран 
	 * 
	 */
	@Override
	void setPosition (int left_, int top_){
		super.setPosition(left_, top_);
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(getWidth(), getHeight());
		params.gravity=Gravity.TOP | Gravity.LEFT;
		params.topMargin=top; params.leftMargin=left;
	}			
	
	/**
	 * Создает autoResizeTextView - текст, который при задании размеров
	 * автоматически задает размер текста так, чтобы он занимал максимум пространства
	 *
	 * @param text
	 * @param context
	 * @return
	 */		
	private AutoResizeTextView createAutoResizeTextView (Context context, String text) {
      AutoResizeTextView autoResizeTextView=new AutoResizeTextView(context);
      autoResizeTextView.setTextSize(300);   autoResizeTextView.setText(text);      	
      autoResizeTextView.setGravity(Gravity.CENTER);
      autoResizeTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      return autoResizeTextView;
	}
	
	
	/**
	 * Задает размеры для кнопки
	 * смысл в том чтобы текстовые поля занимали максимум пространства.
	 * Дополнительно задает LayoutParams для textView
	 * 
	 */
	@Override
	void setSize (int x_, int y_){
	   // super.setSize runs first so that the cached width and height are set. Both text views
	   // then get the same size, which keeps the shadow aligned under the text.
	   super.setSize(x_, y_);
	   buttonTextView.resizeText(x_, y_);
	   buttonTextViewFon.resizeText(x_, y_);
	   buttonTextView.setLayoutParams(new FrameLayout.LayoutParams(x_, y_));
	   buttonTextViewFon.setLayoutParams(new FrameLayout.LayoutParams(x_, y_));
	 }   
		
	void setColor (int color){
		// Only the front text changes colour; the shadow stays gray.
		buttonTextView.setTextColor(color);
	}
	
}
