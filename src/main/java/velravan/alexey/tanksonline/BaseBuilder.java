/*
 * Runs the pre-battle screen: the player places constructions on the lower rows of a 20×20-cell
 * map, rents bots and checks bonuses from a point budget, then starts a single-player level or an
 * online battle. onStart builds UiCreater, which reads the display size and storage, then posts
 * staggered runnables. The order is background, map, points panel, map slide and, last, the
 * UserControl panel, because the panel's first Calculator needs the map and batlePoints to exist.
 * Touches on batleFrame go through onTouch into BuildMap, which records cells in the static
 * allConstructions map and paints a canvas bitmap. Every change builds a new Calculator, which
 * recomputes currentMoney from scratch, retints buttons and refreshes the description texts.
 * onStop tears everything down through clearHeap.
 */
package velravan.alexey.tanksonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import velravan.alexey.share.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BaseBuilder extends Activity implements OnTouchListener{
	/**
	 * Maps a (column, row) cell to the construction type constant placed there. Being static and
	 * never cleared in clearHeap, it survives activity restarts, and addUserControl repaints it
	 * onto the new canvas. It is created lazily in createPriceList.
	 */
	static HashMap<Pair<Integer, Integer>, Integer> allConstructions;//карта всех построек для переотрисовки
	private InterstitialAd interstitial;
	/**
	 * The type constants are consecutive, and the code relies on that: checkResoursAvailability
	 * compares currentConstruction with KIRPICHI + i, and isConstructionAvailable indexes lists by
	 * currentConstruction - KIRPICHI. List slot i must therefore hold type KIRPICHI + i.
	 */
	static final int KIRPICHI = 3000001;//дополнительные переменные
	static final int VODA = 3000002;//определяющие тип построек
	static final int BETON = 3000003;
	static final int KAMUFLAZH = 3000004;
	static final int BASE = 3000005;
	/**
	 * Assigned in getValues from Storage.getIsOnline. It selects the start-money formula, the
	 * StartButton branch and whether the network receiver is registered.
	 */
	static boolean isOnline;//выставляется в соответствии с isOnline в Storage
	static final String TAG = "TankiLog";
	static final String MARKET_TAG = "Tanki_Market";
	protected static final int RC_REQUEST = 10001;
	/**
	 * Static and shared: UiCreater first reuses LoginActivity.net, and it or StartNetbattle
	 * creates a new instance only when none exists.
	 */
	static NetworkTanksOnline net;
	private Handler handler;
	private UserControl uc;
	private BuildMap map;
	private BattlePoints batlePoints;
	boolean isVertical;
	/**
	 * Holds one entry per rented bot, storing level + 1 (1..4). Calculator uses entry - 1 as the
	 * botPrice index, and the list is passed to Battle as "botsTeam0". clearHeap empties it, so a
	 * rental does not carry over to the next visit.
	 */
	static ArrayList<Integer> addedBots = new ArrayList<Integer>();//массив с объектоами ботов которые добавили в базу перед игрой
	/**
	 * Rebuilt by every Calculator from the checked bonus buttons, so it always holds the indices
	 * 0..3 of the bonuses currently paid for.
	 */
	List<Integer> bonusesAdded = new ArrayList<Integer>(); //массив с объектоами бонусов которые добавили в базу перед игрой
	/**
	 * The cell bitmaps are created lazily by getBitmap at batleMapSize/20 pixels square and
	 * dropped in clearHeap.
	 */
	private Bitmap kirpichi;//битмапа всех построек, чтобы не загружать из памяти при каждом тапе, рисуется используя scaled
	private Bitmap water;
	/**
	 * Backing bitmap of the map canvas. Constructions are painted into it and it is shown through
	 * an ImageView.
	 */
	private Bitmap canvasBitmap;
	private Bitmap beton;
	private Bitmap kamo;
	private Bitmap base;

	/**
	 * Always a multiple of 80, so one cell (size/20) is a whole multiple of 4 pixels.
	 */
	private int batleMapSize;

	private Context context;

	private int currentDisplayHeight;
	private int currentDisplayWidth;
	private int startMoney;
	private StartButton startButton;
	private Fon fon;
	private FrameLayout batleFrame;
	private FrameLayout animations;
	/**
	 * Never adjusted incrementally: each Calculator resets it to startMoney and subtracts every
	 * placement, bot and checked bonus.
	 */
	private int currentMoney;

	/**
	 * Holds either one of the type constants or R.drawable.eraser, which onTouch tests first to
	 * switch to erase mode.
	 */
	private int currentConstruction = KIRPICHI;
	/**
	 * These four parallel lists are indexed 0..3 in type order. A limit of -1 means unlimited:
	 * Calculator decrements it on every placement, but it never reaches the 0 that marks a type as
	 * used up.
	 */
	private ArrayList<Integer> constructionsList; //массивы для хранения цен и  активности каждой постройки
	private ArrayList<Integer> constructionsPriceList;
	private ArrayList<Boolean> isConstructionAvailableList;
	private ArrayList<Integer> constructionLimitList;
/********************************/
	//Цена  отдельных ботов и бонусов
	 public final Integer[] botPrice = new Integer[] {100, 300, 600, 1000};
	 public final Integer[] paidBonusesPrice = new Integer[] {99, 99, 99,99};
	 /**
	  * Indexed by the AllBonuses ids HEALTH..SPEED.
	  */
	 public final Integer[] bonusesPrice = new Integer[] {2000, 2000, 2000,2000};
/********************************/
	 static final String BY_HEALTH = "tankionline.by.health";
	 static final String BY_WEAPON = "tankionline.by.weapon";
	 static final String BY_PROTECTION = "tankionline.by.protection";
	 static final String BY_SPEED = "tankionline.by.speed";
	 
	private InformationField info;
	/**
	 * Forwards each local broadcast on the "NetMessage" filter to messageProcessor. A missing
	 * "netSendId" extra becomes 0, which matches no handled id.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int msgId = intent.getIntExtra("netSendId", 0);
			String msg = intent.getStringExtra("netSendMsg");
			messageProcessor(msgId, msg);
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_basebuilder);
		preLoadAD();
		Storage.setInt("splevel", this, 100);
	}
	/**
	 * Builds an interstitial with a fixed unit id and starts loading it at once.
	 */
	private void preLoadAD() {
		// Create the interstitial.
		this.interstitial = new InterstitialAd(this);
		this.interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}
	@Override
	protected void onStart() {
		super.onStart();
		new UiCreater();

	}
	@Override
	protected void onResume() {
		Storage.getBoolean("looser", context);
		super.onResume();
	}
	/**
	 * A square screen counts as landscape, since isVertical needs height strictly greater than
	 * width.
	 */
	private void setDisplayParams() {
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		currentDisplayHeight = currentDisplay.getHeight();
		currentDisplayWidth = currentDisplay.getWidth();
		isVertical = currentDisplayHeight > currentDisplayWidth;
	}

	private int getBatleMapSize() {
		// Uses the shorter side rounded down to a multiple of 80. Example: a portrait width of
		// 1080 gives 13*80 = 1040, so each cell is 52 px.
		return  isVertical ? (currentDisplayWidth/80)*80 : (currentDisplayHeight/80)*80;//определение кратного 80 размера карты
	}

	
	private void inicializeViews() {
		animations  = (FrameLayout) findViewById(R.id.animations);
		batleFrame  = (FrameLayout) findViewById(R.id.batleFrame);
	}
	/**
	 * The constructor order matters. inicializeObjects sets handler, context and the app object
	 * before anything uses them, and getValues fixes the display size and batleMapSize before the
	 * delayed runnables read them. The delays (200, 300, 300, 700, 750 ms) enforce build order:
	 * the map before its slide, and the points panel and map before UserControl.
	 */
	class UiCreater{
		public UiCreater(){
			inicializeObjects();
			sendTracker();
			getValues();
			to.getSounds().startFonMuzic();
			askFeedback();
			inicializeViews();
			handler.postDelayed(addFon, 200);
			handler.postDelayed(addBatleMap, 300);
			handler.postDelayed(addMoneyScoreBatlePoints, 300);
			handler.postDelayed(moveBatleMap, 700);
			handler.postDelayed(addUserControl, 750);
			// Online only: registers the receiver, reuses or creates the shared connection and, if
			// it is not connected, connects and sends relogin.
			if(BaseBuilder.isOnline){
				LocalBroadcastManager.getInstance(BaseBuilder.this).registerReceiver(mMessageReceiver, new IntentFilter("NetMessage"));
				if(net == null){
					net = LoginActivity.net;
				}	
				if(net == null){
					net = new NetworkTanksOnline(context);
				}	
				if(!net.isConnected()){
					net.connect();
					net.relogin();//после подключения отправляем сообщение тип кто вы?
				} 
		}
		}
		/**
		 * Reports one screen view under SCREEN_LABEL to the global analytics tracker.
		 */
		private void sendTracker() {
			Tracker t = ((TanksOnlineApp) getApplication()).getTracker(TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
			t.setScreenName(SCREEN_LABEL);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		/**
		 * Asks for a rating only when no feedback has been given, wins exceed 8, enough time has
		 * passed and fewer than 3 asks were made. Because 0, 1 and 2 all pass, the dialog can
		 * appear three times in total.
		 */
		private void askFeedback(){
			boolean isNotFeedbackYet = Storage.getBoolean("feedback", context) == false;
			boolean isUserWins = Storage.getInt("wins", context) > 8;
			// feedbackTime is stored as millis mod 1e9, so this difference mod 1e9 equals the real
			// elapsed time mod 1e9. The test passes when that exceeds 1e8 ms, about 27.8 hours.
			// With nothing stored (0), it passes whenever the current millis mod 1e9 is above 1e8.
			boolean isTimeOut = ((System.currentTimeMillis() - Storage.getInt("feedbackTime", context))  % 1000000000L) > 100000000L;
			boolean isFeedbackASksOnlyTwoTime = Storage.getInt("feedbackASKS", context) < 3;
			
			Log.d(TAG, "isNotFeedbackYet:"+isNotFeedbackYet + 
					"  isUserWins"+isUserWins+"   isTimeOut"+ isTimeOut);
			if(isNotFeedbackYet && isUserWins && isTimeOut && isFeedbackASksOnlyTwoTime){
				Storage.setInt("feedbackASKS", context, Storage.getInt("feedbackASKS", context) + 1);
				// The mod 1e9 keeps the value below Integer.MAX_VALUE, so the int cast does not
				// overflow.
				Storage.setInt("feedbackTime", context, (int) (System.currentTimeMillis() % 1000000000L));
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseBuilder.this);
				builder.setMessage(getResources().getString(R.string.pleaseFeedback))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.feedback), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 String appPackageName = getPackageName();
						 // Opens the market details page for this package. The feedback flag is
						 // set first, so the prompt is not shown again.
						 Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));
						 marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						 Storage.setBoolean("feedback", context, true);
						 startActivity(marketIntent);
					}
				})
				.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			
		}
		 /**
		  * Loads a banner with the emulator registered as a test device, then slides it in from
		  * 100 px above over 2 s. fillAfter keeps it in its final place.
		  */
		 void showAdMob() {
				AdView adView = (AdView) findViewById(R.id.adMob);
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.build();
				adView.loadAd(adRequest);

				TranslateAnimation t = new TranslateAnimation(0, 0, -100,0);
				t.setDuration(2000);
				t.setFillAfter(true);
				adView.startAnimation(t);
			}
		/**
		 * setDisplayParams must run before getBatleMapSize, and isOnline must be read before
		 * calculateStartMoney because the formula branches on it.
		 */
		private void getValues() {
			setDisplayParams();//получение размеров экрана
			BaseBuilder.isOnline = Storage.getIsOnline(context);
			startMoney = calculateStartMoney();
			batleMapSize = BaseBuilder.this.getBatleMapSize();
		}
		private void inicializeObjects() {
			handler = new Handler();
			context = BaseBuilder.this;
			to = ((TanksOnlineApp)getApplicationContext());
		}
		/**
		 * Offline, the budget is 2000 plus, for each level 0..splevel, its stored score
		 * integer-divided by 20. Example: sp0 = 150 and sp1 = 45 give 7 + 2, so 2009. Online it is
		 * a flat 2000.
		 */
		int calculateStartMoney() {
			if(isOnline == false){
				int allStars = 0;
				for(int i = 0 ; i <= Storage.getInt("splevel", context) ; i++){
					allStars  = allStars + Storage.getInt("sp" + i, context)/20;
				}
				return 2000  + allStars;
			}
			else{
				return 2000;
			}
		}

	}

	TanksOnlineApp to;


	/**
	 * Id 101 carries at least two '|'-separated integers. Example: "42|1500|..." sets userID 42
	 * and userScore 1500. A payload with only one '|' or a non-numeric field throws from substring
	 * or parseInt. The Calculator reruns only once the control panel exists.
	 */
	void messageProcessor(int msgId, String msg){
		if(msgId == 101 && msg.contains("|")){
			int userId = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
			msg = msg.substring(msg.indexOf("|") + 1);
			int userScore = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
			msg = msg.substring(msg.indexOf("|") + 1);
			
			if(net != null){
				net.userID = userId;
				net.userScore = userScore;
			}
			if(uc != null){
				new Calculator();
			}
		}
		// Id 116 hides the info field and starts Battle with the rented bots, the checked bonuses
		// and the online flag.
		if(msgId == 116){
			Log.d(TAG, "msg 116");
			if(info != null){
				info.hide();
			}
			Intent i = new Intent(this, Battle.class);

			i.putIntegerArrayListExtra("botsTeam0", addedBots);
			i.putIntegerArrayListExtra("bonuses", (ArrayList<Integer>) bonusesAdded);
			i.putExtra("isOnline", isOnline);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(startButton != null && startButton.selection != null){
			uc.userControl.removeView(startButton.selection);
			startButton.selection = null;
		}
		else{
			super.onBackPressed();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		to.getSounds().stopFonMusic();
	}
	@Override
	protected void onStop() {
		// clearHeap runs before super.onStop, while the views and handler still exist.
		Log.d(TAG, "onPause BaseBuilder.isOnline"+ BaseBuilder.isOnline);
		clearHeap();	
		super.onStop();
	}
	
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Converts the touch into a cell. Dividing by batleMapSize and ratio undoes the map's
		// on-screen scale, and multiplying by 20 gives the column. Example: a size of 1040, ratio
		// 1 and x = 530 give 10.19, so column 10. The y value first adds sdvigVverh, the upward
		// shift applied by moveBatleMap.
		int x = (int) ((event.getX()/batleMapSize/ratio)*20);//определяются координаты постройки  базируясь на координатах нажатий
		int y = (int) (((event.getY() + sdvigVverh)/batleMapSize/ratio)*20);	
		if (isTouchCorrect(x, y)) {
			if(currentConstruction == R.drawable.eraser){
				Pair<Integer, Integer> tmp = new Pair<Integer, Integer>(x, y);
				// Erasing an empty cell would run a Calculator and clear pixels for nothing, so
				// only occupied cells are erased.
				if(allConstructions.keySet().contains(tmp)){
					map.eraseConstruction(x, y);
				}
			}
			else{
				map.checkAndDrawConstruction(x, y, currentConstruction);
			}
		} 
		// Consuming every event, including moves, lets a drag place or erase across several cells.
		return true;
	}
	/**
	 * Accepts columns 0..19 and rows 14..19, the bottom six rows. Rows 0..5 are the enemy field
	 * and rows 6..13 the random field, as painted by BuildMap. It excludes the player-base cells
	 * that drawBases fills, (9,18), (9,19), (10,18), (10,19) and the tank at (11,19), plus the
	 * corners (0,19) and (19,19).
	 */
	boolean isTouchCorrect(int x, int y){
		return
				(x >= 0 && x <= 19
				&& y >= 14 && y <= 19
				&& !(x == 9 && (y == 19 ||  y == 18))
				&& !(x == 10 && (y == 19 ||  y == 18))
				&& !(x == 11 && (y == 19 ))
				&& !(x == 19 && (y == 19 ))
				&& !(x == 0 && (y == 19 )));
	}
	
	/**
	 * Pending runnables are removed first, so none of them fires into a torn-down activity.
	 * allConstructions is deliberately kept, while addedBots and bonusesAdded are emptied.
	 */
	private void clearHeap() {
		if(handler != null){
			handler.removeCallbacks(addFon);
			handler.removeCallbacks(addBatleMap);
			handler.removeCallbacks(moveBatleMap);
			handler.removeCallbacks(addUserControl);
			handler.removeCallbacks(addMoneyScoreBatlePoints);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		Log.d("mMessageReceiver", "unreg");
	
		if(uc != null){
			if(uc.userControl != null){
				uc.remove();
				uc.userControl.removeAllViewsInLayout();
			}
		}

		uc = null;
		if(map != null){
			map.remove();
			Canvas c = map.batleCanvas;
			if(c != null){
				// Clearing the canvas bitmap lets the old backing bitmap be released once
				// canvasBitmap is nulled below.
				try {c.setBitmap(null);} catch (NullPointerException e) {}
				map.batleCanvas = null;
			}
		}
		if(batleFrame != null){
			batleFrame.setOnTouchListener(null);
		}
		map = null;
		if(animations != null){
			animations.removeAllViewsInLayout();
		}
		if(batleFrame != null){
			batleFrame.removeAllViewsInLayout();
		}
		if(startButton != null){
			startButton.remove();
		}
		if(batlePoints != null){
			batlePoints.points.remove();
		}
		if(fon != null){
			fon.remove();
		}
		addedBots.clear();
		bonusesAdded.clear();
		canvasBitmap = null;
		base = null;
		kamo = null;
		beton = null;
		water = null;
		kirpichi  = null;
		handler = null;
		fon = null;
		startButton  = null;
		batlePoints = null;
		canvasBitmap = null;
	}

	
	/**
	 * Builds the control panel. scrollableMenu must exist before the three catalogs, because each
	 * catalog adds its buttonsFrame into scrollableMenu.linearLayout. The catalogs are laid out as
	 * constructions, bots and bonuses, matching the scroll positions 0, width and 2*width used by
	 * the tab buttons and the snap logic.
	 */
	public class UserControl{	//класс управляет всеми кнпками построек
		private MainSelection mainSelection;
		private ScrollableMenu scrollableMenu;
		private AllConstructionsCatalog allConstructionsCatalog;
		private AllBotsCreation allBotsCreation;
		private AllBonuses allBonuses;
		private int buttonsSize;
		private Opisanie opisanie;
		
		/**
		 * Resolved when UserControl is constructed, so the content view must already be set.
		 */
		private FrameLayout userControl = (FrameLayout) findViewById(R.id.uc);
		
		public UserControl(){
			// Portrait stacks the panels upward from the bottom in units of buttonsSize (width/5).
			// Example: a width of 1080 gives 216. The description starts at H-5.5b, the scrolling
			// menu at H-4.5b with height b, and the tabs at H-3.5b with height 5b/3.
			if(isVertical){//определение размеров кнопок
				buttonsSize = currentDisplayWidth/5;
				opisanie = new Opisanie(
						buttonsSize*5,
						buttonsSize,
						0,
						(int) (currentDisplayHeight - buttonsSize*5.5f));
				mainSelection= new MainSelection(
						buttonsSize*5,
						buttonsSize*5/3,
						0,
						(int) (currentDisplayHeight - buttonsSize*3.5f),
						buttonsSize*5/3);
				scrollableMenu = new ScrollableMenu(
						buttonsSize*5,
						buttonsSize,
						0,
						(int) (currentDisplayHeight - buttonsSize*4.5f));
			}
			else{
				// Landscape uses width/10 buttons and places the description and menu in the right
				// half, beside the tabs.
				buttonsSize = currentDisplayWidth/10;
				opisanie = new Opisanie(
						buttonsSize*5,
						buttonsSize,
						currentDisplayWidth/2,
						currentDisplayHeight - buttonsSize*2);
				mainSelection = new MainSelection(
						buttonsSize*5,
						buttonsSize*2,
						0,
						currentDisplayHeight - buttonsSize*2,
						buttonsSize*2);
				scrollableMenu = new ScrollableMenu(
						buttonsSize*5,
						buttonsSize,
						currentDisplayWidth/2,
						currentDisplayHeight - buttonsSize);
			}
			allConstructionsCatalog = new AllConstructionsCatalog(
					buttonsSize*5,
					buttonsSize,
					0,
					0,
					buttonsSize);
			allBotsCreation = new AllBotsCreation(
					buttonsSize*5,
					buttonsSize,
					0,
					0,
					buttonsSize);
			allBonuses = new AllBonuses(
					buttonsSize*5,
					buttonsSize*5/4,
					0,
					0,
					buttonsSize);
			
			// Starts with the constructions tab tinted as selected.
			mainSelection.allocateSelection(0);
		}
		/**
		 * Drops the touch and click listeners of the menu and every catalog button before the
		 * views are discarded in clearHeap.
		 */
		void remove(){
			scrollableMenu.setOnTouchListener(null);
			scrollableMenu.removeAllViewsInLayout();
			for (int i = 0; i < allConstructionsCatalog.buttons.size(); i++) {
				allConstructionsCatalog.buttons.get(i).getView().setOnClickListener(null);
			}

			for (int i = 0; i < allBotsCreation.buttons.size(); i++) {
				allBotsCreation.buttons.get(i).getView().setOnClickListener(null);
				allBotsCreation.buttons.get(i).opisanieFrame.setOnClickListener(null);

			}
			if(allBonuses != null){
				for (int i = 0; i < allBonuses.buttons.size(); i++) {
					allBonuses.buttons.get(i).getView().setOnClickListener(null);
				}
			}


			for (int i = 0; i < mainSelection.buttons.size(); i++) {
				mainSelection.buttons.get(i).getView().setOnClickListener(null);
			}
		}
		/**
		 * Runs at the start of every Calculator, restoring full limits before Calculator subtracts
		 * the current placements. Slots are indexed in type order. VODA and BETON are limited to 3
		 * each, and KIRPICHI and KAMUFLAZH use -1 for no limit.
		 */
		private void setPriceList(){
			constructionsList.set(0, KIRPICHI);//запись цены и лимита постройки
			constructionsPriceList.set(0,50);
			isConstructionAvailableList.set(0, true);
			constructionLimitList.set(0, -1);

			constructionsList.set(2, BETON);//запись цены и лимита постройки
			constructionsPriceList.set(2, 200);
			isConstructionAvailableList.set(2, true);
			constructionLimitList.set(2, 3);

			constructionsList.set(1, VODA);//запись цены и лимита постройки
			constructionsPriceList.set(1, 50);
			isConstructionAvailableList.set(1, true);
			constructionLimitList.set(1, 3);

			constructionsList.set(3, KAMUFLAZH);//запись цены и лимита постройки
			constructionsPriceList.set(3, 10);
			isConstructionAvailableList.set(3, true);
			constructionLimitList.set(3, -1);
		}
		/**
		 * Fills each list with four nulls so that setPriceList can use set(i). ArrayList.set needs
		 * an existing index, and the capacity argument alone adds none. It must run before
		 * setPriceList.
		 */
		private void createPriceList(){
			constructionsList = new ArrayList<Integer>(4);
			constructionsPriceList = new ArrayList<Integer>(4);
			isConstructionAvailableList = new ArrayList<Boolean>(4);
			constructionLimitList = new ArrayList<Integer>(4);
			for(int i = 0 ; i<4 ; i ++){
				constructionsList.add(null);
				constructionsPriceList.add(null);
				isConstructionAvailableList.add(null);
				constructionLimitList.add(null);
			}
			// Created only when absent, so placements from an earlier visit survive and are
			// repainted.
			if(allConstructions == null){
				allConstructions = new HashMap<Pair<Integer, Integer>, Integer>();
			}


		}	
		/**
		 * Description area under the buttons. It starts with a two-line help text, and setOpisanie
		 * swaps in the description frame of whichever button was tapped.
		 */
		class Opisanie{
			//рамка с помошью под кнопками
			FrameLayout opisanieFrame = new FrameLayout(context);
			public Opisanie(int width, int height, int xPosition , int yPosition){
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				params.gravity = Gravity.LEFT|Gravity.TOP;
				params.topMargin = yPosition;
				params.leftMargin = xPosition;
				opisanieFrame.setLayoutParams(params);
				userControl.addView(opisanieFrame);
				opisanieFrame.setBackgroundResource(R.drawable.buttons_fon);
				AutoResizeTextView text = new AutoResizeTextView(context);
				text.setText(Html.fromHtml("1. " +getResources().getString(R.string.buildYourBase)+
						"<br>2. "+getResources().getString(R.string.rentBots)));
				text.setMaxTextSize(300);
				text.setTextSize(300);
				text.resizeText(width-10, height-10);
				text.setPadding(5, 5, 5, 5);
				text.setTextColor(Color.WHITE);
				text.setBackgroundResource(R.drawable.buttons_fon);
				opisanieFrame.addView(text);
			}
			void setOpisanie(View opisanieView){

				opisanieFrame.removeAllViewsInLayout();
				opisanieFrame.addView(opisanieView);
			}
		}
		/**
		 * Horizontal strip of buttons. Its height comes from buttonsHight, not from the height
		 * argument.
		 */
		class CatalogFrame{//рамка для каталогов
			protected LinearLayout buttonsFrame = new LinearLayout(context);
			List<Button> buttons = new ArrayList<Button>();
			CatalogFrame(int width, int height, int xPosition, int yPosition, int buttonsHight){
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, buttonsHight);
				params.gravity = Gravity.LEFT|Gravity.TOP;
				params.topMargin = yPosition;
				params.leftMargin = xPosition;
				buttonsFrame.setLayoutParams(params);
				buttonsFrame.setBackgroundResource(R.drawable.buttons_fon);	
			}
			/**
			 * Tints the selected button blue and clears the others. An index outside the list is
			 * ignored.
			 */
			void allocateSelection(int selection){
				if(selection < 0 || selection >= buttons.size()){
					return;
				}
				((ImageView)buttons.get(selection).getView()).setColorFilter(Color.parseColor("#c0007EFF"));
				for (int i = 0; i < buttons.size(); i++) {
					Button b = buttons.get(i);
					if(i != selection){
						((ImageView)b.getView()).setColorFilter(null);
					}
					else{
						((ImageView)b.getView()).setColorFilter(Color.parseColor("#c0007EFF"));
					}
				}
			}
			void addButton(Button button){
				buttons.add(button);
				buttonsFrame.addView(button.getView());
			}
		}
		/**
		 * The three tab buttons each take a third of the width, and a tap scrolls the menu to the
		 * matching catalog page.
		 */
		class MainSelection extends CatalogFrame{
			MainSelection(int width, int height, int xPosition, int yPosition,int buttonsHight){
				super(width, height, xPosition, yPosition, buttonsHight);
				userControl.addView(buttonsFrame);
				AllConstructionsButton a = new AllConstructionsButton(this, width/3, buttonsHight);	
				addButton(a);	
				RentBotsButton b = new RentBotsButton(this, width/3, buttonsHight);
				addButton(b);	
				PaidButton p = new PaidButton(this, width/3, buttonsHight);
				addButton(p);	
			}
			class PaidButton extends Button {
				CatalogFrame parent;
				public PaidButton(final CatalogFrame parent_, int width, int height) {
					super(R.drawable.all_paid, width, height, buttonsSize*5 ,0, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createOpisanieText();
							scrollableMenu.scrollTo(scrollableMenu.getWidth()*2);
							mainSelection.allocateSelection(2);
						}
					});

				}
				@Override
				void createOpisanieText() {
					addOpisanieText(this.opisanieText);
				}		
			}
			class RentBotsButton extends Button {
				CatalogFrame parent;
				public RentBotsButton(final CatalogFrame parent_, int width, int height) {
					super(R.drawable.all_bots, width, height, buttonsSize*5 ,0, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createOpisanieText();
							scrollableMenu.scrollTo(scrollableMenu.getWidth());
							mainSelection.allocateSelection(1);
						}
					});

				}
				@Override
				void createOpisanieText() {
					addOpisanieText(this.opisanieText);		
				}		
			}
			class AllConstructionsButton extends Button {
				CatalogFrame parent;
				public AllConstructionsButton(final CatalogFrame parent_, int width, int height) {
					super(R.drawable.all_constructions, width, height, buttonsSize*5 ,0, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createOpisanieText();
							scrollableMenu.scrollTo(0);
							mainSelection.allocateSelection(0);
						}
					});

				}
				@Override
				void createOpisanieText() {
					addOpisanieText(this.opisanieText);
				}		
			}

		}
		/**
		 * Base for every catalog button. The constructor builds the square image view, then a
		 * description frame with the icon at child 0. addOpisanieText fills child 1. The
		 * subclasses' createOpisanieText builds HTML and returns early when it matches the current
		 * text, ignoring case, so repeated Calculators do not rebuild unchanged views.
		 */
		abstract class Button{
			ImageView buttonImageView;
			ViewGroup opisanieFrame;
			int width;
			int height;
			int opisanieWidth;
			int opisanieHeight;
			protected String opisanieText;
			private int imageResId;
			int paddings;
			public Button(int imageResId_,int width_, int height_,int opisanieWidth_, int opisanieHeight_, String opisanieText_){
				imageResId = imageResId_;
				width = width_;
				height = height_;
				opisanieWidth = opisanieWidth_;
				opisanieHeight = opisanieHeight_;
				this.opisanieText = opisanieText_;
				// Example: a 216×216 button gets 10 px padding and a 196 px image.
				paddings = Math.min(width, height)/20;
				createButtonIv();
				createOpisanie();
			}
			void setValid(){

			}
			private void createOpisanie() {
				opisanieFrame =  createOpisanieFrame();
				createOpisanieIcon();
			}
			/**
			 * Создает и форматирует рамку описания
			 * @return LinearLayout рамку
			 */
			private LinearLayout createOpisanieFrame() {
				LinearLayout r = new LinearLayout(context);
				r.setOrientation(LinearLayout.HORIZONTAL);
				r.setLayoutParams(new  ViewGroup.LayoutParams(opisanieWidth, opisanieHeight));
				r.setGravity(Gravity.LEFT);
				return r;
			}
			/**
			 * Добвляет в рамку описнаия текст
			 * @param text сам текст
			 */
			protected void addOpisanieText( String text) {

				opisanieText = text;//добавление текста в второй строке 
				// Child 1 is the text slot after the icon, so the old text is removed before the
				// new one is inserted at the same index.
				if (opisanieFrame.getChildAt(1) != null) {
					opisanieFrame.removeViewAt(1);
				}
				AutoResizeTextView t = new AutoResizeTextView(context);
				t.setGravity(Gravity.CENTER_VERTICAL);
				t.setText(Html.fromHtml( text));
				t.setTextSize(300);
				t.setMaxTextSize(300);
				t.setTextColor(Color.WHITE);

				// The text gets the frame width minus one square icon of opisanieHeight.
				t.resizeText(opisanieWidth-opisanieHeight, opisanieHeight);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						opisanieWidth-opisanieHeight, opisanieHeight);
				t.setLayoutParams(params);
				t.setBackgroundResource(R.drawable.buttons_fon);
				opisanieFrame.addView(t, 1);
				t.setPadding(10, 0, 10, 0);

			}
			/**
			 * Вставляет в рамку описания иконку
			 */
			private void createOpisanieIcon() {

				ImageView icon = new ImageView(context);//создание иконки постройки в описании 
				// Example: a 216 px description height gives 36 px padding and a 144 px icon
				// inside a 216 px square.
				int paddings = opisanieHeight/6;
				icon.setImageBitmap(UtilMetods.getBitmap(context, imageResId, opisanieHeight-paddings*2, opisanieHeight-paddings*2, 0));
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						opisanieHeight, opisanieHeight);
				icon.setLayoutParams(params);
				icon.setPadding(paddings, paddings, paddings, paddings);
				icon.setBackgroundResource(R.drawable.buttons_fon);
				opisanieFrame.addView(icon, 0);	
			}
			abstract void createOpisanieText();
			private void createButtonIv() {
				buttonImageView = new ImageView(context);//создание вью по параметрам
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
				buttonImageView.setLayoutParams(params);
				buttonImageView.setPadding(paddings, paddings, paddings,paddings);
				buttonImageView.setBackgroundResource(R.drawable.buttons_fon);
				buttonImageView.setImageBitmap(UtilMetods.getBitmap(context, imageResId,
						Math.min(width, height)-paddings*2,Math.min(width, height)-paddings*2, 0));
			}
			View getView() {
				return buttonImageView;

			}
		}
		/**
		 * Five buttons in the order KIRPICHI, VODA, BETON, KAMUFLAZH and eraser. Button index i
		 * must match list slot i, because checkResoursAvailability tints buttons 0..3 by slot. The
		 * eraser at index 4 is never tinted there.
		 */
		class AllConstructionsCatalog extends CatalogFrame{
			AllConstructionsCatalog(int width, int height, int xPosition, int yPosition, int buttonsHight){

				super(width,height, xPosition,yPosition, buttonsSize);
				scrollableMenu.linearLayout.addView(buttonsFrame);
				KirpichiButton a = new KirpichiButton(this, buttonsHight,buttonsHight, width, buttonsHight);
				addButton(a);
				WaterButton b = new WaterButton(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(b);
				BetonButton c = new BetonButton(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(c);
				KamoButton d = new KamoButton(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(d);	
				EraserButton e = new EraserButton(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(e);	

			}
			class KirpichiButton extends Button {
				CatalogFrame parent;
				public KirpichiButton(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.kirpichi_button, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Switches the placement type, shows this button's description and
							// recalculates so the tints follow the new selection.
							currentConstruction = KIRPICHI;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();
						}
					});

				}
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.kirpichi)+
							"</b>: <br>";
					// Price turns red when it exceeds the remaining budget.
					if(constructionsPriceList.get(0) <= currentMoney){
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								constructionsPriceList.get(0) + " </b>"+ context.getString(R.string.bp) + "<br>";
					}
					else{
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								constructionsPriceList.get(0) + "</font></b> "+ context.getString(R.string.bp) + "<br>";
					}
					opisanieText_ =  opisanieText_ +
							getResources().getString(R.string.Maximum)+": <b>" + 
							getResources().getString(R.string.noLimit) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}
			class WaterButton extends Button {
				CatalogFrame parent;
				public WaterButton(final CatalogFrame parent_, int width, int height, int opisanieWidth, int opisanieHeight) {
					super(R.drawable.water, width, height, opisanieWidth, opisanieHeight, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							currentConstruction = VODA;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();
						}
					});

				}
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.water)+
							"</b>: <br>";
					if(constructionsPriceList.get(1) <= currentMoney){
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								constructionsPriceList.get(1) + "</b> "+ context.getString(R.string.bp) + "<br>";
					}
					else{
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								constructionsPriceList.get(1) + "</font></b> "+ context.getString(R.string.bp) + "<br>";
					}
					// The remaining count is shown red once it falls to 0 or below. After three
					// VODA placements Calculator has taken 3 down to 0.
					if(constructionLimitList.get(1)> 0){
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Maximum)+": <b>" + 
								constructionLimitList.get(1) + "</b>";
					}
					else{
						opisanieText_= opisanieText_ +
								getResources().getString(R.string.Maximum)+": <b>"+"<font  color="+"'red'>" + 
								constructionLimitList.get(1) + "</font></b>";
					}
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}
			class BetonButton extends Button {
				CatalogFrame parent;
				public BetonButton(final CatalogFrame parent_, int width, int height, int opisanieWidth, int opisanieHeight) {
					super(R.drawable.beton, width, height, opisanieWidth, opisanieHeight, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							currentConstruction = BETON;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();
						}
					});

				}
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.beton)+
							"</b>: <br>";
					if(constructionsPriceList.get(2) <= currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								constructionsPriceList.get(2) + "</b> "+ context.getString(R.string.bp) + "<br>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								constructionsPriceList.get(2) + "</font></b> "+ context.getString(R.string.bp) + "<br>";
					}
					if(constructionLimitList.get(2) > 0){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Maximum)+": <b>" + 
								constructionLimitList.get(2) + "</b>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Maximum)+": <b>"+"<font  color="+"'red'>" + 
								constructionLimitList.get(2) + "</font></b>";
					}
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}
			class KamoButton extends Button {
				CatalogFrame parent;
				public KamoButton(final CatalogFrame parent_, int width, int height, int opisanieWidth, int opisanieHeight) {
					super(R.drawable.kamuflazh, width, height, opisanieWidth, opisanieHeight, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							currentConstruction = KAMUFLAZH;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();
						}
					});

				}
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.kamo)+
							"</b>: <br>";
					if(constructionsPriceList.get(3) <= currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								constructionsPriceList.get(3) + "</b> "+ context.getString(R.string.bp) + "<br>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								constructionsPriceList.get(3) + "</font></b> "+ context.getString(R.string.bp) + "<br>";
					}
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.Maximum)+": <b>" + 
							getResources().getString(R.string.noLimit) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		


			}
			class EraserButton extends Button {
				CatalogFrame parent;
				public EraserButton(final CatalogFrame parent_, int width, int height, int opisanieWidth, int opisanieHeight) {
					super(R.drawable.eraser, width, height, opisanieWidth, opisanieHeight, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The drawable id marks erase mode. onTouch checks for it before
							// handing any type to BuildMap.
							currentConstruction = R.drawable.eraser;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();

						}
					});

				}
				@Override
				void createOpisanieText() {//добавление текста удаления постройки
					String opisanieText_ ="<b>"+getResources().getString(R.string.eraser)+"</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		


			}
		}
		/**
		 * buttonClicked holds the last tapped bot level. The first tap on a level only selects it
		 * and shows its price, and a second tap on the same level rents one if affordable. Because
		 * buttonClicked starts at 0, the very first tap on level 0 already rents.
		 */
		class AllBotsCreation extends CatalogFrame{
			int buttonClicked;
			ArrayList<ImageView> allBotsImageView = new ArrayList<ImageView>();
			AllBotsCreation(int width,int height, int xPosition, int yPosition,int buttonsHight){//каталог ботов 
				super(width, height, xPosition, yPosition, buttonsSize);		
				scrollableMenu.linearLayout.addView(buttonsFrame);
				Bot0Level a = new Bot0Level(this, buttonsHight,buttonsHight, width, buttonsHight);
				addButton(a);
				Bot1Level b = new Bot1Level(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(b);
				Bot2Level c = new Bot2Level(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(c);
				Bot3Level d = new Bot3Level(this,buttonsHight,buttonsHight, width, buttonsHight);
				addButton(d);
				BotEraser f = new BotEraser(this, buttonsHight,buttonsHight, width, buttonsHight);
				addButton(f);
			}

			/**
			 * Called after the bot is added, so addedBots.size() is at least 1. Icons fill rows of
			 * six from the right edge of the description frame leftward. Example: b = 216 gives 72
			 * px icons, and bot 1 sits 72 px from the right edge. Bots 7..12 use the second row,
			 * and from 13 on the third row keeps extending left.
			 */
			void drawTankIconWhenAdded(int level) {
				ImageView iv = new ImageView(BaseBuilder.this);
				allBotsImageView.add(iv);

				switch(level){
				case 0 : iv.setImageResource(R.drawable.tank1);
				break;
				case 1 : iv.setImageResource(R.drawable.tank2);
				break;
				case 2 : iv.setImageResource(R.drawable.tank3);
				break;
				case 3 : iv.setImageResource(R.drawable.tank4);
				break;
				default : iv.setImageResource(R.drawable.tank1);
				break;
				}
				int left ;
				int top;
				// иконки добавленных ботов выстраиваются рядами по 6 справа налево
				if(addedBots.size() < 7){
					left = opisanie.opisanieFrame.getLeft() + (opisanie.opisanieFrame.getWidth() - buttonsSize/3*addedBots.size());
					top = opisanie.opisanieFrame.getTop();
				}
				else if(addedBots.size() < 13){
					left = opisanie.opisanieFrame.getLeft() + (opisanie.opisanieFrame.getWidth() - buttonsSize/3*(addedBots.size() - 6));
					top = opisanie.opisanieFrame.getTop() + buttonsSize/3;
				}
				else {
					left = opisanie.opisanieFrame.getLeft() + (opisanie.opisanieFrame.getWidth() - buttonsSize/3*(addedBots.size()-12));
					top = opisanie.opisanieFrame.getTop() + buttonsSize/3*2;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonsSize/3, buttonsSize/3);
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.topMargin = top;
				params.leftMargin = left;
				iv.setLayoutParams(params);
				userControl.addView(iv);
				AnimationSet anim = new AnimationSet(false);
				anim.setFillAfter(true);
				// Starts each icon offset toward its level's button and three times larger, then
				// slides and shrinks it into its slot.
				TranslateAnimation a = new TranslateAnimation(-(left - opisanie.opisanieFrame.getLeft())/3+ buttonsSize*level/3, 0, (top - opisanie.opisanieFrame.getTop())/3+buttonsSize/3, 0);
				a.setDuration(1000);
				ScaleAnimation scale = new ScaleAnimation(3, 1, 3, 1);
				scale.setDuration(800);

				anim.addAnimation(a);
				anim.addAnimation(scale);
				iv.startAnimation(anim);
			}

			class Bot0Level extends Button {
				CatalogFrame parent;
				int botLevel = 0;
				public Bot0Level(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.tank1, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(onClickListener);
					opisanieFrame.setOnClickListener(onClickListener);
				}
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if( buttonClicked == botLevel){
							// Compared against the budget left after everything already rented, so
							// a rent is allowed only if it fits.
							if(currentMoney >= botPrice[botLevel]){
								addedBots.add(botLevel +1);
								drawTankIconWhenAdded(botLevel);
							}
						}
						else{
							buttonClicked = botLevel;
						}
						createOpisanieText();

						opisanie.setOpisanie(opisanieFrame);
						if(uc != null){
							new Calculator();
						}

					}
				};
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.botLevel)+
							": " +(botLevel + 1)+ "</b>: <br>";
					// Shows the price and displays both the level and the health value as level +
					// 1.
					if(botPrice[0] > currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								botPrice[0] + " "+ context.getString(R.string.bp) + "</font></b>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								botPrice[0] + " "+ context.getString(R.string.bp) + "</b>";
					}
					opisanieText_ = opisanieText_ + "<br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.iiLevel)+": <b>" + 
							(0 + 1) + "</b><br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.helth)+": <b>" + 
							(0 + 1) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}
			class Bot1Level extends Button {
				CatalogFrame parent;
				int botLevel = 1;
				public Bot1Level(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.tank2, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(onClickListener);
					opisanieFrame.setOnClickListener(onClickListener);

				}
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if( buttonClicked == botLevel){
							if(currentMoney >= botPrice[botLevel]){
								addedBots.add(botLevel +1);
								drawTankIconWhenAdded(botLevel);
							}
						}
						else{
							buttonClicked = botLevel;
						}
						createOpisanieText();

						opisanie.setOpisanie(opisanieFrame);
						if(uc != null){
							new Calculator();
						}

					}
				};
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.botLevel)+
							": " +(botLevel + 1 )+ "</b>: <br>";
					if(botPrice[1] > currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								botPrice[1] + " "+ context.getString(R.string.bp) + "</font></b>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								botPrice[1] + " "+ context.getString(R.string.bp) + "</b>";
					}
					opisanieText_ = opisanieText_ + "<br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.iiLevel)+": <b>" + 
							(1 + 1) + "</b><br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.helth)+": <b>" + 
							(1 + 1) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		


			}
			class Bot2Level extends Button {
				CatalogFrame parent;
				int botLevel = 2;
				public Bot2Level(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.tank3, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(onClickListener);
					opisanieFrame.setOnClickListener(onClickListener);

				}
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if( buttonClicked == botLevel){
							if(currentMoney >= botPrice[botLevel]){
								addedBots.add(botLevel +1);
								drawTankIconWhenAdded(botLevel);
							}
						}
						else{
							buttonClicked = botLevel;
						}
						createOpisanieText();

						opisanie.setOpisanie(opisanieFrame);
						if(uc != null){
							new Calculator();
						}

					}
				};
				@Override
				void createOpisanieText() {

					String opisanieText_ ="<b>"+getResources().getString(R.string.botLevel)+
							": " +(botLevel + 1 )+ "</b>: <br>";
					if(botPrice[2] > currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								botPrice[2] + " "+ context.getString(R.string.bp) + "</font></b>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								botPrice[2] + " "+ context.getString(R.string.bp) + "</b>";
					}
					opisanieText_ = opisanieText_ + "<br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.iiLevel)+": <b>" + 
							(2 + 1) + "</b><br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.helth)+": <b>" + 
							(2 + 1) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);


				}		


			}
			class Bot3Level extends Button {
				CatalogFrame parent;
				int botLevel = 3;
				public Bot3Level(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.tank4, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(onClickListener);
					opisanieFrame.setOnClickListener(onClickListener);

				}
				/**
				 * слушатель нажатия кнопки
				 */
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if( buttonClicked == botLevel){
							if(currentMoney >= botPrice[botLevel]){
								addedBots.add(botLevel +1);
								drawTankIconWhenAdded(botLevel);
							}
						}
						else{
							buttonClicked = botLevel;
						}
						createOpisanieText();

						opisanie.setOpisanie(opisanieFrame);
						if(uc != null){
							new Calculator();
						}

					}
				};
				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+getResources().getString(R.string.botLevel)+
							": " +(botLevel + 1 )+ "</b>: <br>";
					if(botPrice[3] > currentMoney){
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>"+"<font  color="+"'red'>" + 
								botPrice[3] + " "+ context.getString(R.string.bp) + "</font></b>";
					}
					else{
						opisanieText_ = opisanieText_ +
								getResources().getString(R.string.Price)+": <b>" + 
								botPrice[3] + " "+ context.getString(R.string.bp) + "</b>";
					}
					opisanieText_ = opisanieText_ + "<br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.iiLevel)+": <b>" + 
							(3 + 1) + "</b><br>";
					opisanieText_ = opisanieText_ +
							getResources().getString(R.string.helth)+": <b>" + 
							(3 + 1) + "</b>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);

				}		


			}
			/**
			 * Removes all rented-bot icons, empties addedBots and resets the selection to level 0,
			 * then recalculates to refund the prices.
			 */
			class BotEraser extends Button {
				CatalogFrame parent;
				public BotEraser(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_) {
					super(R.drawable.x, width, height, opisanieWidth_, opisanieHeight_, "");
					this.parent = parent_;
					getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							for (int i = 0; i < allBotsImageView.size(); i++) {
								userControl.removeView(allBotsImageView.get(i));
							}
							addedBots.clear();
							allBotsImageView.clear();
							buttonClicked = 0;
							createOpisanieText();
							opisanie.setOpisanie(opisanieFrame);
							new Calculator();
						}

					});

				}

				@Override
				void createOpisanieText() {
					String opisanieText_ ="<b>"+ context.getString(R.string.allBotsDeleted)+ "</b> ";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}

		}
		/**
		 * Four bonus buttons, each 5/4 of the button size wide. The id indexes bonusesPrice and
		 * the bonuses array, and Calculator reads each button's isChacked flag.
		 */
		class AllBonuses extends CatalogFrame{
			static final int HEALTH = 0;
			static final int WEAPON = 1;
			static final int PROTECTION = 2;
			static final int SPEED = 3;
			int buttonClicked;
			BonusButton[] bonuses = new BonusButton[4];
			AllBonuses(int width,int height, int xPosition, int yPosition,int buttonsHight){//каталог бонусов 
				super(width, height, xPosition, yPosition, buttonsSize);		
				scrollableMenu.linearLayout.addView(buttonsFrame);
				for (int i = 0; i < 4; i++) {
					BonusButton b = new BonusButton(this, buttonsHight*5/4,buttonsHight, width, buttonsHight,i);
					addButton(b);
					bonuses[i] = b;
				}
			}

			class BonusButton extends Button {
				CatalogFrame parent;
				final int bonusId;
				boolean isChacked;
				public BonusButton(final CatalogFrame parent_,
						int width, int height, int opisanieWidth_, int opisanieHeight_, int bonusId_) {
					super(bonusId_==HEALTH ? R.drawable.health: bonusId_==WEAPON ? R.drawable.weapon: 
						bonusId_==PROTECTION ? R.drawable.shield : R.drawable.speed,
						width, height, opisanieWidth_, opisanieHeight_,  "");
					this.parent = parent_;
					this.bonusId = bonusId_;
					getView().setOnClickListener(onClickListener);
					opisanieFrame.setOnClickListener(onClickListener);
				}
				/**
				 * слушатель нажатия кнопки
				 */
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A second tap sets the flag from whether the current budget covers the
						// price. For an already checked bonus that budget already excludes it.
						// Example: start at 2000, and a check leaves 0. The next tap sees 0 < 2000
						// and unchecks, restoring 2000. Because buttonClicked starts at 0, the
						// first tap on HEALTH goes straight to this branch.
						if( buttonClicked == bonusId){
							if(currentMoney >= bonusesPrice[bonusId]){
								isChacked = true;
							}
							else{
								isChacked = false;
							}
						}
						else{
							buttonClicked = bonusId;
						}
						createOpisanieText();

						opisanie.setOpisanie(opisanieFrame);
						if(uc != null){
							new Calculator();
						}


					}
				};
				@Override
				void createOpisanieText() {
					String opisanieText_ ="";
					switch(bonusId){
					case HEALTH:	opisanieText_ =opisanieText_ + "<b>"+getResources().getString(R.string.extraHealth)+ " "+"</b>: <br>";
					break;
					case WEAPON:	opisanieText_ =opisanieText_ + "<b>"+getResources().getString(R.string.weaponUpgrade)+ " "+"</b>: <br>";
					break;
					case PROTECTION:	opisanieText_ =opisanieText_ + "<b>"+getResources().getString(R.string.undeadTime)+ " "+"</b>: <br>";
					break;
					case SPEED:	opisanieText_ =opisanieText_ + "<b>"+getResources().getString(R.string.speed)+ " "+"</b>: <br>";
					break;
					}
					// A checked bonus shows the "already" text instead of a price.
					if(isChacked){
						opisanieText_ =opisanieText_ + getResources().getString(R.string.already);
					}
					else{
						if(bonusesPrice[bonusId] > currentMoney){
							opisanieText_ = opisanieText_ +	getResources().getString(R.string.Price)
									+": <b>"+"<font  color="+"'red'>" + bonusesPrice[bonusId] 
											+ " " +	context.getString(R.string.bp) + "</font></b>";
						}
						else{
							opisanieText_ = opisanieText_ +	getResources().getString(R.string.Price)
									+": <b>" +  bonusesPrice[bonusId]  
											+ " " +	context.getString(R.string.bp)+ "</b>";
						}
					}
					
					opisanieText_ = opisanieText_ + "<br>";
					if(opisanieText_.equalsIgnoreCase(this.opisanieText) == true){
						return;
					}
					addOpisanieText(opisanieText_);
				}		
			}

		}
		/**
		 * Pager holding the three catalogs. Snap positions are multiples of its own width, and its
		 * touch listener returns false so the base view still scrolls.
		 */
		class ScrollableMenu extends HorizontalScrollView{
			private int width;
			/**
			 * Written by the touch listener and read in onOverScrolled.
			 */
			private volatile boolean inTouch;
			private LinearLayout linearLayout;
			ScrollableMenu(int width_, int height, int xPosition, int yPosition){
				super(context);
				width = width_;
				userControl.addView(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						width, height);
				params.gravity = Gravity.LEFT|Gravity.TOP;
				params.leftMargin = xPosition;
				params.topMargin = yPosition;
				this.setLayoutParams(params);
				linearLayout = new LinearLayout(BaseBuilder.this);
				addView(linearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				this.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP){
							inTouch = false;
							// после отпускания доводим прокрутку до ближайшего каталога
							new CountDownTimer(300, 100) {
								@Override
								public void onTick(long millisUntilFinished) {									
								}
								@Override
								public void onFinish() {
									if(getScrollX() <= scrollableMenu.getWidth()/2){
										ScrollableMenu.this.scrollTo(0);
										uc.mainSelection.allocateSelection(0);
									}
									else if(getScrollX() <= scrollableMenu.getWidth()*3/2 ){
										ScrollableMenu.this.scrollTo(scrollableMenu.getWidth());
										uc.mainSelection.allocateSelection(1);
									}
									else if(getScrollX()<= scrollableMenu.getWidth()*5/2){
										ScrollableMenu.this.scrollTo(scrollableMenu.getWidth()*2);
										uc.mainSelection.allocateSelection(2);
									}
								}
							}.start();
						}
						else if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
							inTouch = true;
						}
						return false;
					}
				});

			}
			@Override
			public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
				if(inTouch){
					scrollTo(scrollX, 0);
				}
			}
			/**
			 * Animates linearly over 300 ms in 30 ms ticks, and onFinish lands exactly on the
			 * target. Example: from 0 to 1080, a tick with 150 ms left scrolls to 540.
			 */
			void scrollTo(final int position){
				final int sdvig = position - scrollableMenu.getScrollX();
				final int timeStep = 30;
				new CountDownTimer(300, timeStep) {
					@Override
					public void onTick(long millisUntilFinished) {									
						final int scrolTo = (int) (position - (sdvig*(millisUntilFinished*1.0f/300.0f)));
						ScrollableMenu.this.scrollTo(scrolTo, 0);
					}
					@Override
					public void onFinish() {
						ScrollableMenu.this.scrollTo(position, 0);
					}
				}.start();

			}
		}

	}


	/**
	 * Each instance recomputes the whole budget in its constructor and keeps no state. It needs
	 * uc, batlePoints and the price lists to exist.
	 */
	class Calculator{
		private void setDefaultValues(){
			currentMoney = startMoney;
			uc.setPriceList();
		}	
		private void calculateAllConstructions(){
			for (Integer  cons: allConstructions.values()) {
				// Looks up each placed type's slot, decrements its limit and subtracts its price.
				// Example: three VODA and two KIRPICHI bring VODA's limit from 3 to 0 and leave
				// 2000 - 150 - 100 = 1750. An unlimited -1 only moves further from 0.
				constructionLimitList.set(constructionsList.indexOf(cons), constructionLimitList.get(constructionsList.indexOf(cons)) - 1);//уменьшение лимита и вычитание стоимости каждой постройки
				currentMoney = currentMoney - constructionsPriceList.get(constructionsList.indexOf(cons));
			}
		}	
		private void calculateAllBots(){
			for (int i = 0; i < addedBots.size(); i++) {
				// A stored entry of level + 1 maps back to the botPrice index.
				currentMoney = currentMoney - botPrice[addedBots.get(i) -1];//вычитание из манны  цен на юниты
			}
		}	
		private void calculateAllBonuses(){
			// Cleared first so the list mirrors exactly the bonuses checked now.
			bonusesAdded.clear();
			for (int i = 0; i < 4; i++) {
				if(uc.allBonuses.bonuses[i].isChacked){
					currentMoney = currentMoney - bonusesPrice[i];//вычитание из манны  цен на бонусы
					bonusesAdded.add(i);

				}
			}
		}	
		private void checkResoursAvailability() {
			for (int i = 0; i < constructionsList.size(); i++) {
				// A type is available when it is affordable and its limit is not exactly 0. The
				// tint is blue for available and selected, none for available, grey for
				// unavailable and selected, and red for unavailable. The slot flag is what
				// isConstructionAvailable reads on the next touch.
				if(constructionsPriceList.get(i) <= currentMoney && constructionLimitList.get(i) != 0){
					isConstructionAvailableList.set(i, true);
					if(currentConstruction == KIRPICHI + i){
						uc.allConstructionsCatalog.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0007EFF"));
					}
					else{
						uc.allConstructionsCatalog.buttons.get(i).buttonImageView.setColorFilter(null);
					}
					
				}
				else{
					isConstructionAvailableList.set(i, false);
					if(currentConstruction == KIRPICHI + i){
						uc.allConstructionsCatalog.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0555555"));
					}
					else{
						uc.allConstructionsCatalog.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0c60505"));
					}
				}
			}
		}
		private void checkBotsAvailability() {
			// Bots use the same four-way tinting, keyed on the last tapped level instead of the
			// placement type.
			for (int i = 0; i < 4; i++) {
				if(botPrice[i] > currentMoney){
					if(uc.allBotsCreation.buttonClicked != i){
						uc.allBotsCreation.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0c60505"));
					}
					else{
						uc.allBotsCreation.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0555555"));
					}

				}
				else{
					if(uc.allBotsCreation.buttonClicked != i){
						uc.allBotsCreation.buttons.get(i).buttonImageView.setColorFilter(null);
					}
					else{
						uc.allBotsCreation.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0007EFF"));
					}
				}
			}
		}
		private void checkBonusAvailability() {
			for (int i = 0; i < 4; i++) {
				// A checked bonus is tinted green before price or selection are considered.
				if(uc.allBonuses.bonuses[i].isChacked){
					uc.allBonuses.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c04AF10F"));
				}
				else if(bonusesPrice[i] > currentMoney){
					if(uc.allBonuses.buttonClicked != i){
						uc.allBonuses.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0c60505"));
					}
					else{
						uc.allBonuses.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0555555"));
					}

				}
				else{
					if(uc.allBonuses.buttonClicked != i){
						uc.allBonuses.buttons.get(i).buttonImageView.setColorFilter(null);
					}
					else{
						uc.allBonuses.buttons.get(i).buttonImageView.setColorFilter(Color.parseColor("#c0007EFF"));
					}
				}
			}
		}

		/**
		 * Refreshes every catalog description so prices and limits turn red or normal with the new
		 * budget. The tab buttons are not included.
		 */
		private void updateOpisanie() {
			for (int i = 0; i < uc.allConstructionsCatalog.buttons.size(); i++) {
				uc.allConstructionsCatalog.buttons.get(i).createOpisanieText();
			}
			for (int i = 0; i < uc.allBotsCreation.buttons.size(); i++) {
				uc.allBotsCreation.buttons.get(i).createOpisanieText();
			}
			for (int i = 0; i < uc.allBonuses.buttons.size(); i++) {
				uc.allBonuses.buttons.get(i).createOpisanieText();
			}
			
		}	
		public Calculator(){
			setDefaultValues();//возвращение манны к начальному состоянию
			calculateAllConstructions();//вычисление оставшихся зданий
			calculateAllBots();//вычитание стоимости юнитов
			calculateAllBonuses();//вычитание стоимости бонусов
			checkResoursAvailability();
			checkBotsAvailability();
			checkBonusAvailability();
			updateOpisanie();
			// Writes the remaining budget into the points label.
			batlePoints.points.setNewValue(currentMoney + "");

		}


	}


	private Runnable addFon = new Runnable() {
		@Override
		public void run() {
			fon = new Fon(context, animations, 
					currentDisplayWidth, currentDisplayHeight, false, false);
		}
	};
	private Runnable addBatleMap = new Runnable() {
		@Override
		public void run() {
			map = new BuildMap(context);
			// The touch listener is attached only after the map exists, since onTouch dereferences
			// map.
			batleFrame.setOnTouchListener(BaseBuilder.this);
		}
	};
	/**
	 * The map view. It allocates a transparent square ARGB_4444 bitmap over the fon1 background,
	 * centred by half the remainder of the shorter side modulo 80 (1080 gives 20 px). It then
	 * paints both bases and the two tinted upper zones.
	 */
	class BuildMap extends AnimatedFrames{//создание поля самого игрового раздела
		BuildMap(Context context){
			super(context);
			batleFrame.addView(getShellFrame());
			setSize(batleMapSize, batleMapSize);

			if(isVertical){
				setPosition((currentDisplayWidth%80)/2, (currentDisplayWidth%80)/2);
			}
			else{
				setPosition((currentDisplayHeight%80)/2, (currentDisplayHeight%80)/2);
			}
			smallFrame.setBackgroundResource(R.drawable.fon1);
			ImageView batleIv = new ImageView(context);
			batleIv.setLayoutParams(new FrameLayout.LayoutParams(batleMapSize, batleMapSize));
			smallFrame.addView(batleIv);

			canvasBitmap = Bitmap.createBitmap(batleMapSize, batleMapSize, Bitmap.Config.ARGB_4444);
			batleCanvas = new Canvas(canvasBitmap);
			batleIv.setImageBitmap(canvasBitmap);
			drawBases();
			drawEnemyField();
			drawRandomField();
		}

		private Canvas batleCanvas;
		/**
		 * Repaints stored placements onto a fresh canvas. Each drawConstruction also runs a
		 * Calculator, so N placements cause N recomputes.
		 */
		private void reDrawAllConstructions(){
			for (Map.Entry<Pair<Integer, Integer>, Integer> each : allConstructions.entrySet()) {
				drawConstruction(each.getKey().getX(), each.getKey().getY(), each.getValue());
			}
		}
		/**
		 * убрать постройку в клетке x, y
		 * @param x координата
		 * @param y
		 */
		void eraseConstruction(int x, int y){
			// Removes the entry and clears the cell's pixels with CLEAR mode, so the background
			// shows through again. Example: a size of 1040 and cell (3,15) clear x 156..208 and y
			// 780..832.
			allConstructions.remove(new Pair<Integer, Integer>(x, y));
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR ));
			batleCanvas.drawRect(batleMapSize*x/20, batleMapSize*y/20,
					batleMapSize*(x+1)/20, batleMapSize*(y+1)/20, paint);
			new Calculator();
			batleFrame.invalidate();
		}
		private long lastToastTime = 0;
		/**
		 * Grows the size from 2 upward and returns the first size whose measured width reaches
		 * maxWidth, so the result is just at or slightly over the target.
		 */
		private int determineMaxTextSize(String str, float maxWidth) {//определение размера оригинального текста
			int size = 1;
			Paint paint = new Paint();

			do {
				paint.setTextSize(++size);
			} while(paint.measureText(str) < maxWidth);

			return size;
		}

		/**
		 * Checks occupancy only. The type argument does not affect the result.
		 */
		boolean isAlreadyDrawed(int x, int y, int currentConstruction) {//определение уже нарисовано?
			if(allConstructions == null){
				return false;
			}
			if(allConstructions.containsKey(new Pair<Integer, Integer>(x,y))){
				return true;
			}
			else{
				return false;
			}
		}
		boolean isSameConstruction(int x, int y, int currentConstruction) {//такая же постройка
			// Unboxes the stored type. Callers reach here only after isAlreadyDrawed found the
			// cell, so the lookup is not null.
			int last = allConstructions.get(new Pair<Integer, Integer>(x, y));

			if(last == currentConstruction){
				return true;
			}
			else{
				return false;
			}

		}
		boolean isConstructionAvailable(int currentConstruction) {//построка доступна
			if(isConstructionAvailableList == null || constructionsList == null ||
					constructionsPriceList == null || constructionLimitList== null){
				return false;
			}
			// Reads the flag set by the last Calculator. On refusal it shows at most one pair of
			// toasts per second, since a drag sends many touches; the limit and price checks index
			// slots by currentConstruction - KIRPICHI.
			if(isConstructionAvailableList.get(constructionsList.indexOf(currentConstruction)) == true){
				return true;
			}
			else{
				if(System.currentTimeMillis() - lastToastTime > 1000){
					if(constructionLimitList.get(currentConstruction- KIRPICHI) == 0){
						Toast.makeText(context, context.getString(R.string.limitReached),
								Toast.LENGTH_SHORT).show();
					}
					if(constructionsPriceList.get(currentConstruction-KIRPICHI) > currentMoney){
						Toast.makeText( context, context.getString(R.string.notEnoughPoints),
								Toast.LENGTH_SHORT).show();
					}
					lastToastTime = System.currentTimeMillis();
				}
				return false;
			}


		}
		void checkAndDrawConstruction(int x, int y, int currentConstruction){//нет ли такой уже и доступна ли?
			if(isAlreadyDrawed(x, y, currentConstruction) == true){
				// Replacing a different type is judged before the old construction is refunded.
				// Example: with 40 left, swapping a KIRPICHI cell (50) for VODA (50) is refused.
				// The same type in the same cell does nothing.
				if(isSameConstruction(x, y, currentConstruction) == false &&
						isConstructionAvailable(currentConstruction) == true){
					// The old pixels are cleared first, because drawing over them would blend the
					// two cell bitmaps.
					eraseConstruction(x, y);
					allConstructions.put(new Pair<Integer, Integer>(x, y), currentConstruction);
					drawConstruction(x, y, currentConstruction);

				}}
			else{
				if(isConstructionAvailable(currentConstruction) == true){

					allConstructions.put(new Pair<Integer, Integer>(x, y), currentConstruction);
					drawConstruction(x, y, currentConstruction); 

				}
			}
		}
		/**
		 * рисует постройку в клетке x, y
		 * @param x
		 * @param y
		 * @param currentConstruction тип постройки
		 */
		void drawConstruction(int x, int y, int currentConstruction){
			// Each cached cell bitmap is exactly one cell, so drawing at the cell origin fills it.
			// The Calculator rerun makes the new cost visible immediately.
			batleCanvas.drawBitmap(getBitmap(currentConstruction), batleMapSize*x/20,batleMapSize*y/20, null);
			new Calculator();
			batleFrame.invalidate();
		}
		void drawEnemyField(){
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#5afc000c"));
			// Tints rows 0..5 and centres the label at half the map width with its baseline on row
			// 4.
			batleCanvas.drawRect(0, 
					0,
					batleMapSize, 
					batleMapSize/20*6, paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(determineMaxTextSize(context.getString(R.string.enemyField), batleMapSize/2));
			batleCanvas.drawText(context.getString(R.string.enemyField),
					batleMapSize/4,
					batleMapSize/20*4, paint);
		}
		void drawRandomField(){
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#5a000000"));
			// Tints rows 6..13 and places the label's baseline on row 11.
			batleCanvas.drawRect(0, 
					batleMapSize/20*6,
					batleMapSize, 
					batleMapSize/20*14, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(determineMaxTextSize(context.getString(R.string.randomField), batleMapSize/2));
			batleCanvas.drawText(context.getString(R.string.randomField),
					batleMapSize/4,
					batleMapSize/20*11, paint);
		}
		void drawBases(){//рисование баз и их стен

			// The player side has walls at columns 9..10, rows 18..19, the base centred at column
			// 9.5 on row 19 and the tank at (11,19), which are the cells isTouchCorrect excludes.
			// The enemy side mirrors this on rows 0..1, with its tank at (8,0) rotated 180
			// degrees.
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*9/20, batleMapSize*18/20, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*9/20, batleMapSize*19/20, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*10/20, batleMapSize*18/20, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*10/20, batleMapSize*19/20, null);
			batleCanvas.drawBitmap(getBitmap(BASE),batleMapSize*9.5f/20, batleMapSize*19/20, null);
			batleCanvas.drawBitmap(UtilMetods.getBitmap(context, R.drawable.tank_user,
					batleMapSize/20,batleMapSize/20,0), 
					batleMapSize*11/20, batleMapSize*19/20, null);

			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*9/20, 0, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*9/20, batleMapSize*1/20, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*10/20, 0, null);
			batleCanvas.drawBitmap(getBitmap(KIRPICHI),batleMapSize*10/20, batleMapSize*1/20, null);
			batleCanvas.drawBitmap(getBitmap(BASE),batleMapSize*9.5f/20, 0, null);
			batleCanvas.drawBitmap(UtilMetods.getBitmap(context, R.drawable.tank_user,
					batleMapSize/20,batleMapSize/20,180), 
					batleMapSize*8/20,0, null);
		}



	}


	/**
	 * ratio is the on-screen scale of the map (1 in portrait) and sdvigVverh its upward shift.
	 * onTouch undoes both to find the cell.
	 */
	private float ratio = 1;
	private int sdvigVverh = 0;
	private Runnable moveBatleMap = new Runnable() {//выдвижение поля с анимацией
		@Override
		public void run() {
			if(isVertical){
				// Portrait shift: 1.1 × width minus the space below the map. Example: 1080×1920
				// with size 1040 gives 1188 - 880 = 308.
				sdvigVverh = (int) (currentDisplayWidth*5.5/5.0 - (currentDisplayHeight - batleMapSize));		
				map.moveAnimation(0, -sdvigVverh, 1, false, true);
			}
			else{
				// Landscape scale leaves room for the control panel. Example: 1920×1080 gives W/5
				// = 384, (1080 - 384)*3/4 = 522 and (1920 - 522)/1040 ≈ 1.344.
				ratio = (currentDisplayWidth - 
						(currentDisplayHeight - currentDisplayWidth/5f)*3/4f)/(float)batleMapSize;
				sdvigVverh = (int) (currentDisplayHeight/3  - ( currentDisplayHeight - batleMapSize*ratio));
				// With the example above, 1398 - 1080 + 360 = 678 px.
				sdvigVverh = (int) (batleMapSize*ratio - currentDisplayHeight + currentDisplayHeight/3);
				map.moveAnimation(0, -sdvigVverh, ratio, false, false);
			}
		}
	};
	/**
	 * добавление панели управления и кнопки старта
	 */
	private Runnable addUserControl = new Runnable() {
		@Override
		public void run() {
			// The order is fixed: the panel must exist, then the lists are created and filled,
			// before the first Calculator. That Calculator also needs batlePoints from the 300 ms
			// runnable, and the stored placements are repainted after it.
			uc = new UserControl();
			uc.createPriceList();
			uc.setPriceList();
			new Calculator();
			map.reDrawAllConstructions();
			startButton = new StartButton(context.getString(R.string.start), context);
			if(isVertical){
				startButton.setPosition(currentDisplayWidth/2, 
						currentDisplayHeight - currentDisplayWidth/3);
				startButton.setSize(currentDisplayWidth/2, currentDisplayWidth/3);
			}
			else{
				// In landscape the start button takes the lower-right area derived from the height
				// left after one fifth of the width.
				startButton.setPosition(currentDisplayWidth-(currentDisplayHeight - currentDisplayWidth/5)/2*3/2,
						(currentDisplayHeight - currentDisplayWidth/5)/3*2);
				startButton.setSize((currentDisplayHeight - currentDisplayWidth/5)/2*3/2, (currentDisplayHeight - currentDisplayWidth/5)/3);
			}
			batleFrame.addView(startButton.getShellFrame());

		}

	};
	/**
	 * Runs off the UI thread. It connects and polls up to 30 × 200 ms (6 s), then sends relogin
	 * and polls isLogined for another 6 s. It then sends the layout as message 2 and pauses 6 s
	 * more. It returns null on success or an error text for a toast, and Battle itself starts
	 * later when message 116 arrives.
	 */
	public class StartNetbattle extends AsyncTask<Boolean, String, String>{
		@Override
		protected String doInBackground(Boolean... isRegistration) {
			int i = 0;
			if(net == null){
				net = new NetworkTanksOnline(context);
			}
			if(!net.isConnected()){
				net.connect();
			}

			for( i = 0; i < 30; i++){//ждем подключения
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Log.e(TAG, "netThread interrupted");
					break;
				}
				if(net.isConnected()){
					break;
				}
			}

			if(net.isConnected()){
				publishProgress(context.getString(R.string.connectionEstablished));

				Log.v("Network_Log", "Connected to Server.");
				net.isLogined = false;
				net.relogin();//запрос на авторизацию
				for (i = 0; i < 30; i++) {//ждем авторизации
					try {
						TimeUnit.MILLISECONDS.sleep(200);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						Log.e("Network_Log", "netThread interrupted");
						break;
					}
					if(net.isLogined){
						break;
					}
				}
				if(!net.isLogined){
					Log.v("Network_Log", "Autentification timeout error.");
					return  context.getString(R.string.timeoutError);
				}
				else{
					publishProgress(context.getString(R.string.autentificationComplete));
					String mapAndBotsToServer = "";
					// Serializes each cell as x|y|type||. Example: {(3,15) → 3000001}, bots [1,2]
					// and bonus 0 become "3|15|3000001|||12|||0". Bots and bonuses are written as
					// single digits with no separator, and an empty map produces "|||" before the
					// bot digits.
					for (Map.Entry<Pair<Integer, Integer>, Integer> each : allConstructions.entrySet()) {//формирование строки для передачи на сервер
						mapAndBotsToServer = mapAndBotsToServer +each.getKey().getX() + "|";
						mapAndBotsToServer = mapAndBotsToServer +each.getKey().getY() + "|";
						mapAndBotsToServer = mapAndBotsToServer +each.getValue() + "||";
					}
					if(allConstructions.size() == 0){
						mapAndBotsToServer = mapAndBotsToServer + "||";
					}
					mapAndBotsToServer = mapAndBotsToServer + "|";
					for (i = 0; i < addedBots.size(); i++) {
						mapAndBotsToServer = mapAndBotsToServer + addedBots.get(i);
					}
					mapAndBotsToServer = mapAndBotsToServer + "|||";
					for (i = 0; i < bonusesAdded.size(); i++) {
						mapAndBotsToServer = mapAndBotsToServer + bonusesAdded.get(i);
					}
					net.sendMsg(2, mapAndBotsToServer);
					for ( i = 0; i < 30; i++) {//пауза после отправки
						try {
							TimeUnit.MILLISECONDS.sleep(200);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							Log.e("Network_Log", "netThread interrupted");
							break;
						}
					}
				}
			}
			else{
				return context.getString(R.string.connectionError);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The info field is hidden whatever the result, and a non-null result is shown as a
			// toast.
			if(info != null ){
				info.hide();
			}
			if(result != null){

				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress runs on the UI thread, so creating and showing the info field here is
			// allowed.
			if(info == null){
				info = new InformationField(batleFrame, BaseBuilder.this);
			}
			info.setText(values[0]);
			info.show();
			super.onProgressUpdate(values);
		}
	}




	/**
	 * The label starts at "2000" and is overwritten by the first Calculator. Tapping it only shows
	 * a toast.
	 */
	class BattlePoints{

		Points points;

		BattlePoints(){
			if(isVertical){
				points = new Points(
						context.getString(R.string.battlePoints) + ":", 
						"2000",
						currentDisplayWidth/2,currentDisplayWidth/3, 
						currentDisplayHeight - currentDisplayWidth/3,
						0, 
						getApplicationContext(),
						isVertical);	
			}
			else{
				points = new Points(
						context.getString(R.string.battlePoints) + ":", 
						"2000",(currentDisplayHeight - currentDisplayWidth/5)/2*3/2,
						(currentDisplayHeight - currentDisplayWidth/5)/3*2, 0,
						currentDisplayWidth-
						(currentDisplayHeight - currentDisplayWidth/5)/2*3/2, getApplicationContext(),
						isVertical);	
			}
			points.smallFrame.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Toast.makeText(context, context.getString(R.string.thisValueWillRestored), Toast.LENGTH_SHORT).show();
				}
			});
		}



	}
	private Runnable addMoneyScoreBatlePoints = new Runnable() {
		@Override
		public void run() {
			// Runs at 300 ms so batlePoints exists before the 750 ms runnable's first Calculator.
			batlePoints = new BattlePoints();
			addBattlePointsFrame();
		}
		void addBattlePointsFrame(){
			batleFrame.addView(batlePoints.points.getShellFrame());
		}
	};
	class StartButton extends ButtonAnimated{
		public StartButton(
				String text_, Context context) {
			super(text_, context);

		}
		FrameLayout selection;
		@Override
		void onButtonClick() {
			// Offline mode opens a level picker overlay whose touch listener swallows every touch,
			// so the panel beneath stays inert. Online mode shows "connecting" and starts
			// StartNetbattle. Both branches set the "game" flag.
			if(isOnline == false){
				selection = new FrameLayout(context);
				uc.userControl.addView(selection);
				selection.setBackgroundResource(R.drawable.buttons_fon_midle);
				selection.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						return true;
					}
				});
				final HorizontalScrollView levelSelectionScrollView  = new HorizontalScrollView(context);
				selection.addView(levelSelectionScrollView);
				FrameLayout.LayoutParams params_ = new FrameLayout.LayoutParams(
						currentDisplayWidth, currentDisplayWidth/3);
				params_.gravity = Gravity.TOP | Gravity.LEFT;
				params_.topMargin =  currentDisplayHeight/2 -currentDisplayWidth/6;
				levelSelectionScrollView.setLayoutParams(params_);

				final LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				levelSelectionScrollView.addView(linearLayout);
				int spLevel = Storage.getInt("splevel", context);
				// Stored progress below 10 is raised to 9, so at least ten levels (0..9) are
				// listed.
				if(spLevel < 10){
					spLevel = 9;
				}
				
				for(int i = 0 ; i <= spLevel; i++){
					final int level = i;
					AutoResizeTextView tv = new AutoResizeTextView(context);
					tv.setMaxTextSize(300);
					tv.setTextSize(300);
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundResource(R.drawable.buttons_fon_midle);
					linearLayout.addView(tv, currentDisplayWidth/3, currentDisplayWidth/3);
					tv.setGravity(Gravity.CENTER);
					tv.setText(getResources().getString(R.string.level) + ": " + (i+1) + "\n" + 
							getResources().getString(R.string.result) + ": " + "\n" + Storage.getInt("sp" + i, context));
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							Intent i = new Intent(BaseBuilder.this, Battle.class);
							i.putIntegerArrayListExtra("botsTeam0", addedBots);
							// Each entry starts Battle with its own level index, the rented bots
							// and the checked bonuses.
							i.putExtra("SPLevel", level);
							i.putIntegerArrayListExtra("bonuses", (ArrayList<Integer>) bonusesAdded);
							i.putExtra("isOnline", isOnline);
							Storage.setBoolean("game", context, true);
							startActivity(i);
						}
					});
					TextView num = new TextView(context);
					// A 5×5 empty view spaces the entries apart.
					linearLayout.addView(num, 5, 5);

				}

				// Posted so the scroll runs after layout, when linearLayout has a width, leaving
				// the view at the last levels.
				levelSelectionScrollView.post(new Runnable() {
					public void run() {
						levelSelectionScrollView.scrollTo(linearLayout.getWidth(), 0);
					}
				});
			} else{
				if(info == null){				
					info = new InformationField(uc.userControl, BaseBuilder.this);
				}
				info.setText(context.getString(R.string.connecting));
				info.show();
				Storage.setBoolean("game", context, true);
				new StartNetbattle().execute(false);
			}

		}

	}
	/**
	 * Decodes and scales each type's bitmap to one cell on first use and caches it. Any other
	 * value, such as the eraser marker, falls through and returns null.
	 */
	private Bitmap getBitmap(int currentConstruction) {
		Bitmap r  = null;
		switch (currentConstruction) {
		case KIRPICHI:
			if( kirpichi == null){
				kirpichi = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.kirpichi), batleMapSize/20, batleMapSize/20, false);

			}
			r = kirpichi;
			break;
		case VODA:
			if(water == null){
				water = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.water), batleMapSize/20, batleMapSize/20, false);

			}
			r = water;
			break;
		case BETON:
			if(beton == null){
				beton = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.beton), batleMapSize/20, batleMapSize/20, false);

			}
			r = beton;
			break;
		case KAMUFLAZH:
			if(kamo == null){
				kamo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.kamuflazh), batleMapSize/20, batleMapSize/20, false);

			}
			r = kamo;
			break;
		case BASE:
			if(base == null){
				base = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.base), batleMapSize/20, batleMapSize/20, false);

			}
			r = base;
			break;
		}

		return r;
	}
	/**
	 * Screen name sent by sendTracker.
	 */
	private static final String SCREEN_LABEL = "Base Builder";
	
}
