/*
 * Builds the game's main menu and its online sign-in flow. When the window first gains focus, the
 * code measures the display and picks a portrait or landscape layout. It then posts two delayed
 * runnables: one adds the Fon background, the other adds the animated buttons and the login and
 * registration panels. The start button validates the active panel and runs MakeConnection in the
 * background, which connects and authenticates through the static net object. Server replies come
 * back as local broadcasts on "NetMessage" and go to messageProcessor, which either opens
 * BaseBuilder or shows an error. clearHeap tears down the views, the receiver and the references,
 * and uiCreate builds them again.
 */
package velravan.alexey.tanksonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import velravan.alexey.share.Pair;
import velravan.alexey.tanksonline.TanksOnlineApp.TrackerName;

import java.util.concurrent.TimeUnit;

/**
 * The inner button and panel classes change this activity's fields directly, so state such as
 * isNewPlayer, login, pass and info is shared across all of them.
 */
public class LoginActivity extends Activity {

	private static final String SCREEN_LABEL = "LoginActivity";

	/**
	 * MakeConnection uses this tag when it logs an interrupted wait for the connection.
	 */
	static final String TAG = "TankiLog";
	private Fon fon;
	private LoginPassFields loginFields;
	private LoginPassFields registrationFields;
	private FrameLayout mainFrame;
	private Handler handler;
	/**
	 * Posted by uiCreate 30 ms ahead of addButtons, so the background is added before the buttons.
	 * It reads the dimensions that getScreenParams has just stored.
	 */
	private Runnable addFonAndAnimation = new Runnable() {

		@Override
		public void run() {
			fon = new Fon(context, mainFrame, currentDisplayWidth,
					currentDisplayHeight, true, true);
			handler.removeCallbacks(addFonAndAnimation);
		}
	};
	private SinglePlayerButton singlePlayerButton;
	private boolean isVertical;
	private Context context;
	private MultyPlayerButton multiPlayerButton;
	private StartButton startButton;
	private int currentDisplayHeight;
	private int currentDisplayWidth;
	/**
	 * Chooses which panel the start button validates and which fields rememberLoginPass saves.
	 * RegistrationButton sets it to true; AlradyHaveAccountButton and uiCreate set it to false.
	 */
	private boolean isNewPlayer;
	private RegistrationButton regButton;
	private AlradyHaveAccountButton alradyHaveButton;
	/**
	 * The last login and password passed to checkLoginPass or loaded from storage. MakeConnection
	 * and the error messages read these values.
	 */
	private String login;
	private String pass;
	/**
	 * The order of calls in run matters. Multiplayer positions itself from singlePlayerButton's
	 * height, both field panels use multiPlayerButton's height, and getLoginPass needs loginFields
	 * to exist.
	 */
	private Runnable addButtons = new Runnable() {

		private void addSinglePlayButton() {
			singlePlayerButton = new SinglePlayerButton(
					context.getString(R.string.SinglePlay), context);
			mainFrame.addView(singlePlayerButton.getShellFrame());
			if (isVertical) {
				// The button is placed one screen width to the right of its target and slides in.
				// For example, a 720-wide portrait screen gives a 480x144 button that starts at
				// x=840 and moves to x=120.
				singlePlayerButton.setSize(currentDisplayWidth * 2 / 3,
						currentDisplayWidth / 5);
				singlePlayerButton.setPosition(currentDisplayWidth / 6
						+ currentDisplayWidth, currentDisplayHeight / 3);
				singlePlayerButton.moveAnimation(currentDisplayWidth / 6,
						currentDisplayHeight / 3, 1, true, true);
			} else {
				singlePlayerButton.setSize(currentDisplayWidth / 2,
						currentDisplayWidth / 5);
				singlePlayerButton.setPosition(currentDisplayWidth / 4
						+ currentDisplayWidth, currentDisplayHeight / 6);
				singlePlayerButton.moveAnimation(currentDisplayWidth / 4,
						currentDisplayHeight / 6, 1, true, true);
			}
			ImageView settings = new ImageView(context);
			mainFrame.addView(settings);

			// A square icon sized at a tenth of width plus height, pinned to the bottom-right
			// corner by its margins. On a 1280x720 screen the icon is 200 px, with topMargin 520
			// and leftMargin 1080.
			int size = (currentDisplayHeight + currentDisplayWidth) / 10;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					size, size);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.topMargin = currentDisplayHeight - size;
			params.leftMargin = currentDisplayWidth - size;
			settings.setLayoutParams(params);
			settings.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(LoginActivity.this,
							Settings.class);
					startActivity(intent);
				}
			});
			settings.setImageResource(R.drawable.settings);

		}

		private void addMultyPlayerButton() {
			multiPlayerButton = new MultyPlayerButton(
					context.getString(R.string.MultiPlay), context);
			mainFrame.addView(multiPlayerButton.getShellFrame());
			if (isVertical) {
				multiPlayerButton.setSize(currentDisplayWidth * 2 / 3,
						currentDisplayHeight / 8);
				// Mirrors the single-player button: it starts one width to the left, at a negative
				// x, and slides in just below the single-player button.
				multiPlayerButton.setPosition(currentDisplayWidth / 6
						- currentDisplayWidth, currentDisplayHeight / 3
						+ singlePlayerButton.getHeight());
				multiPlayerButton.moveAnimation(currentDisplayWidth / 6,
						currentDisplayHeight / 3
								+ singlePlayerButton.getHeight(), 1, true, true);
			} else {
				multiPlayerButton.setSize(currentDisplayWidth / 2,
						currentDisplayWidth / 6);
				multiPlayerButton.setPosition(currentDisplayWidth / 4
						- currentDisplayWidth, currentDisplayHeight / 6
						+ singlePlayerButton.getHeight());
				multiPlayerButton.moveAnimation(currentDisplayWidth / 4,
						currentDisplayHeight / 6
								+ singlePlayerButton.getHeight(), 1, true, true);
			}
		}

		private void addLoginFields() {
			loginFields = new LoginFields(context);
			mainFrame.addView(loginFields.getShellFrame());
			if (isVertical) {
				// Both the hidden position and the current position are one width off the left
				// edge, so the panel stays out of view until it is shown at its default position.
				loginFields.setDefaultPosition(currentDisplayWidth / 8,
						multiPlayerButton.getHeight() + 50);
				loginFields.setSize(currentDisplayWidth / 4 * 3,
						currentDisplayHeight / 5);

				loginFields
						.setHiddenPosition(-currentDisplayWidth,
								multiPlayerButton.getHeight() + 50);
				loginFields
						.setPosition(-currentDisplayWidth,
								multiPlayerButton.getHeight() + 50);
			} else {
				loginFields.setDefaultPosition(currentDisplayWidth / 20,
						multiPlayerButton.getHeight());
				loginFields.setSize(currentDisplayWidth / 2,
						currentDisplayWidth / 4);

				loginFields
						.setHiddenPosition(-currentDisplayWidth,
								multiPlayerButton.getHeight());
				loginFields.setPosition(-currentDisplayWidth,
						multiPlayerButton.getHeight());
			}
		}

		private void addRegFields() {
			registrationFields = new RegFields(context);
			mainFrame.addView(registrationFields.getShellFrame());
			if (isVertical) {
				registrationFields.setDefaultPosition(currentDisplayWidth / 10,
						multiPlayerButton.getHeight() + 50);
				registrationFields.setSize(currentDisplayWidth / 4 * 3,
						currentDisplayWidth / 3);
				// The registration panel waits one width off the right edge, on the side opposite
				// the login panel.
				registrationFields.setHiddenPosition(currentDisplayWidth,
						multiPlayerButton.getHeight() + 50);
				registrationFields.setPosition(currentDisplayWidth,
						multiPlayerButton.getHeight() + 50);
			} else {
				registrationFields.setDefaultPosition(currentDisplayWidth / 20,
						multiPlayerButton.getHeight());
				registrationFields.setSize(currentDisplayWidth / 2,
						currentDisplayWidth / 4);
				registrationFields.setHiddenPosition(currentDisplayWidth,
						multiPlayerButton.getHeight());
				registrationFields.setPosition(currentDisplayWidth,
						multiPlayerButton.getHeight());
			}
		}

		private void addStartButton() {
			startButton = new StartButton(context.getString(R.string.start),
					context);
			mainFrame.addView(startButton.getShellFrame());
			if (isVertical) {
				startButton.setSize(currentDisplayWidth / 2,
						currentDisplayHeight / 8);
				// The button is parked at x = width, just past the right edge. Only a multiplayer
				// click moves it into view.
				startButton.setPosition(currentDisplayWidth,
						currentDisplayHeight * 13 / 40);
			} else {
				startButton.setSize(currentDisplayWidth / 3,
						currentDisplayWidth / 6);
				startButton.setPosition(currentDisplayWidth,
						currentDisplayHeight * 13 / 40);
			}
		}

		private void addRegButton() {
			regButton = new RegistrationButton(
					context.getString(R.string.Registration), context);
			mainFrame.addView(regButton.getShellFrame());
			if (isVertical) {
				regButton.setSize(currentDisplayWidth, currentDisplayHeight / 8);
				regButton.setDefaultPosition(0, currentDisplayHeight * 19 / 40);
				regButton.setHiddenPosition(-currentDisplayWidth,
						currentDisplayHeight * 19 / 40);
				regButton.setPosition(-currentDisplayWidth,
						currentDisplayHeight * 19 / 40);
			} else {
				regButton.setSize(currentDisplayWidth * 7 / 20,
						currentDisplayWidth / 10);
				regButton.setDefaultPosition(currentDisplayWidth * 12 / 20,
						currentDisplayHeight / 5 * 2);
				regButton.setHiddenPosition(-currentDisplayWidth,
						currentDisplayHeight / 5 * 2);
				regButton.setPosition(-currentDisplayWidth,
						currentDisplayHeight / 5 * 2);
			}
		}

		private void addAlreadyHaveButton() {
			// The label comes from a different string resource in each orientation. In portrait,
			// the default x centres the button using the width that setSize has just given it.
			if (isVertical) {
				alradyHaveButton = new AlradyHaveAccountButton(
						context.getString(R.string.alreadyHaveAnAccount),
						context);
				alradyHaveButton.setSize(currentDisplayWidth,
						currentDisplayHeight / 8);
				alradyHaveButton.setDefaultPosition(currentDisplayWidth / 2
						- alradyHaveButton.getWidth() / 2, currentDisplayHeight
						* 19 / 40);
				alradyHaveButton.setHiddenPosition(currentDisplayWidth,
						currentDisplayHeight * 19 / 40);
				alradyHaveButton.setPosition(currentDisplayWidth,
						currentDisplayHeight * 19 / 40);
			} else {
				alradyHaveButton = new AlradyHaveAccountButton(
						context.getString(R.string.alreadyHave_anAccount),
						context);
				alradyHaveButton.setSize(currentDisplayWidth * 7 / 20,
						currentDisplayHeight / 3);
				alradyHaveButton.setDefaultPosition(currentDisplayWidth * 12
						/ 20, currentDisplayHeight / 5 * 2);
				alradyHaveButton.setHiddenPosition(currentDisplayWidth,
						currentDisplayHeight / 5 * 2);
				alradyHaveButton.setPosition(currentDisplayWidth,
						currentDisplayHeight / 5 * 2);
			}
			mainFrame.addView(alradyHaveButton.getShellFrame());
		}

		public void run() {
			addSinglePlayButton();
			addMultyPlayerButton();

			addLoginFields();
			addRegFields();

			addStartButton();
			addRegButton();
			addAlreadyHaveButton();
			getLoginPass();
		}
	};

	/**
	 * If Storage returns a pair, it fills the login panel and the login and pass fields. A null
	 * pair leaves them empty.
	 */
	private void getLoginPass() {

		Pair<String, String> loginPass = Storage.getLoginPass(context);
		if (loginPass != null) {
			loginFields.loginField.setText(loginPass.getX());
			login = loginPass.getX();
			loginFields.passField.setText(loginPass.getY());
			pass = loginPass.getY();
		}
	}

	private InformationField info;
	/**
	 * Registered in uiCreate and unregistered in clearHeap. An intent without netSendId gives 0,
	 * which messageProcessor ignores.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int msgId = intent.getIntExtra("netSendId", 0);
			String message = intent.getStringExtra("netSendMsg");
			messageProcessor(msgId, message);
		}
	};

	// 101: login accepted ("userId|score|..."), 102: login rejected with an error code
	private void messageProcessor(int msgId, String msg) {

		// Parses the payload as id, score, rest. For "42|1500|x", userId is 42, msg becomes
		// "1500|x", and the score is 1500. The score must be followed by another '|'. A payload
		// with no '|' at all saves the credentials and marks the game online but does not open
		// BaseBuilder.
		if (msgId == 101) {
			rememberLoginPass(login, pass);
			Intent intent = new Intent(this, BaseBuilder.class);

			Storage.setIsOnline(context, true);
			if (msg.contains("|")) {
				int userId = Integer.parseInt(msg.substring(0, msg.indexOf("|")));
				msg = msg.substring(msg.indexOf("|") + 1);
				int userScore = Integer.parseInt(msg.substring(0,
						msg.indexOf("|")));
				msg = msg.substring(msg.indexOf("|") + 1);
				net.userID = userId;
				net.userScore = userScore;
				if (info != null) {	
					info.hide();
				}
				// Unregisters the receiver and removes the views before the next screen starts, so
				// later broadcasts are not handled here.
				clearHeap();
				startActivity(intent);				
			}

		}
		// The payload must be an integer code. -3 means the login is busy, shown on the
		// registration panel; -2 means the login is not registered; -1 means the password is
		// wrong. 0 and any other code only hide the connecting message.
		if (msgId == 102) {
			if (info != null) {
				info.hide();
			}
			switch (Integer.parseInt(msg)) {
			case -3:
				if (registrationFields != null) {
					registrationFields.showLoginError(context
							.getString(R.string.Login)
							+ ":"
							+ login
							+ context.getString(R.string.isBusy));
				}

				break;
			case -2:
				if (loginFields != null) {
					loginFields.showLoginError(context.getString(R.string.Login)
							+ ":" + '"' + login + '"'
							+ context.getString(R.string.isNotRegistered));
				}

				break;
			case -1:
				loginFields.showPassError(context
						.getString(R.string.wrongPass));

				break;
			case 0:

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Saves the text that is in the active panel's fields at the time of the call, together with
	 * ANDROID_ID. The panel is chosen by isNewPlayer. The values are written both before
	 * connecting and again when the server accepts the login.
	 */
	private void rememberLoginPass(String login, String pass) {
		if (isNewPlayer) {
			if (registrationFields != null && registrationFields.loginField!=null && registrationFields.passField!=null)
				Storage.saveLoginPass(registrationFields.loginField.getText()
						.toString(), registrationFields.passField.getText()
						.toString(), context, Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		} else {
			if (loginFields != null && loginFields.loginField!=null && loginFields.passField!=null)
			Storage.saveLoginPass(loginFields.loginField.getText().toString(),
					loginFields.passField.getText().toString(), context, Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		}
	}

	/**
	 * Switches to registration mode: the login panel and this button go away, and the registration
	 * panel and the "already have an account" button come in.
	 */
	class RegistrationButton extends ButtonAnimated {

		public RegistrationButton(String text_, Context context) {
			super(text_, context);
		}

		void onButtonClick() {
			isNewPlayer = true;
			loginFields.hide();
			regButton.hide();
			alradyHaveButton.show();
			registrationFields.show();
		}
	}

	class AlradyHaveAccountButton extends ButtonAnimated {

		public AlradyHaveAccountButton(String text_, Context context) {
			super(text_, context);
		}

		/**
		 * Every reference is null-checked because clearHeap may already have cleared the panels.
		 */
		@Override
		void onButtonClick() {
			isNewPlayer = false;
			if (registrationFields != null)
				registrationFields.hide();
			if (alradyHaveButton != null)
				alradyHaveButton.hide();
			if (loginFields != null)
				loginFields.show();
			if (regButton != null)
				regButton.show();
		}
	}

	class RegFields extends LoginPassFields {

		public RegFields(Context context) {
			super(context);
			loginField.setHint(context.getString(R.string.LoginNew));
			passField.setHint(context.getString(R.string.PassNew));

		}

		/**
		 * Checks run in order: login length, login characters, password characters, then password
		 * length. The first failure shows its error and stops the rest. For example, "ab" fails at
		 * once because it is too short. On success, the info field is created once and reused, and
		 * a connection is started in registration mode.
		 */
		@Override
		void checkLoginPass(String login_, String pass_) {
			login = login_;
			pass = pass_;
			if (login.length() <= 2) {
				showLoginError(context.getString(R.string.loginTooShort));
			} else {
				if (isNonEnglishLetters(login)) {
					showLoginError("available only: a-z,0-9 ~!@#$%^&*()_+-=*.,?");
				} else {
					if (isNonEnglishLetters(pass)) {
						showPassError("available only: a-z,0-9 ~!@#$%^&*()_+-=*.,?");
					} else {
						if (pass.length() <= 2) {
							showPassError(context
									.getString(R.string.PassTooShort));
						} else {

							if (info == null)
								info = new InformationField(mainFrame,
										LoginActivity.this);
							info.setText(context
									.getString(R.string.connecting));
							info.show();
							rememberLoginPass(login, pass);
							new MakeConnection().execute(true);

						}
					}
				}
			}
		}
	}

	/**
	 * Applies the same checks as RegFields but runs MakeConnection with false, so it logs in
	 * instead of registering.
	 */
	class LoginFields extends LoginPassFields {

		public LoginFields(Context context) {
			super(context);
		}

		@Override
		void checkLoginPass(String login_, String pass_) {
			login = login_;
			pass = pass_;
			if (login.length() <= 2) {
				showLoginError(context.getString(R.string.loginTooShort));
			} else {
				if (isNonEnglishLetters(login)) {
					showLoginError("available only: a-z,0-9 ~!@#$%^&*()_+-=*.,?");
				} else {
					if (isNonEnglishLetters(pass)) {
						showPassError("available only: a-z,0-9 ~!@#$%^&*()_+-=*.,?");
					} else {
						if (pass.length() <= 2) {
							showPassError(context
									.getString(R.string.PassTooShort));
						} else {
							if (info == null)
								info = new InformationField(mainFrame,
										LoginActivity.this);
							info.setText(context
									.getString(R.string.connecting));
							info.show();
							rememberLoginPass(login, pass);
							new MakeConnection().execute(false);

						}
					}
				}
			}
		}
	}

	class SinglePlayerButton extends ButtonAnimated {

		public SinglePlayerButton(String text_, Context context) {
			super(text_, context);
		}

		@Override
		void onButtonClick() {
			// Marks the game as offline and tears down the menu before opening BaseBuilder.
			Storage.setIsOnline(context, false);
			Intent intent = new Intent(LoginActivity.this,
					BaseBuilder.class);
			clearHeap();
			startActivity(intent);
		}
	}

	class StartButton extends ButtonAnimated {

		public StartButton(String text_, Context context) {
			super(text_, context);
		}

		@Override
		void onButtonClick() {
			// Delegates to whichever panel is active. The validation itself happens in that
			// panel's checkLoginPass.
			if (isNewPlayer)
				registrationFields.checkLoginPass();
			else
				loginFields.checkLoginPass();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		// net is static and shared with MakeConnection and messageProcessor. Because it is set
		// here, MakeConnection creates its own only if net is null when the task runs.
		net = new NetworkTanksOnline(getApplicationContext());

		handler = new Handler();
		context = this;
		TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();

		sendTracker();

		to.getSounds().startFonMuzic();
		
		saveDeviceID();
	}

	private void sendTracker() {
		Tracker t = ((TanksOnlineApp) getApplication())
				.getTracker(TrackerName.GLOBAL_TRACKER);
		t.setScreenName(SCREEN_LABEL);
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}

	private void saveDeviceID() {
			
			
			// Runs only while no deviceId is stored yet. An ANDROID_ID that is null or shorter
			// than 7 characters is replaced by two random numbers from 0 to 99999999, joined as
			// text, up to 16 digits.
			if (Storage.getString("deviceId", context) ==null){
				String devID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
				if (devID == null || (devID!=null&&devID.length()<7)){
					devID = ((int)(Math.random()*100000000))+""+((int)(Math.random()*100000000));
				}
				Storage.setString("deviceId", context, devID);
			
			}
	
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The check for a null mainFrame stops the menu from being rebuilt on every focus gain.
		// clearHeap sets mainFrame to null, so the first focus after onPause rebuilds it.
		if (hasFocus && mainFrame == null) {
			uiCreate();
		}
	}

	private void uiCreate() {
		mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
		getScreenParams();
		// A square display counts as landscape.
		if (currentDisplayWidth < currentDisplayHeight) {
			isVertical = true;
		} else {
			isVertical = false;
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("NetMessage"));

		// The delays set the order: the background is added at 30 ms, then the buttons and panels
		// at 200 ms.
		handler.postDelayed(addFonAndAnimation, 30);
		handler.postDelayed(addButtons, 200);
		isNewPlayer = false;
	}

	void getScreenParams() {
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		currentDisplayHeight = currentDisplay.getHeight();
		currentDisplayWidth = currentDisplay.getWidth();
	}

	@Override
	protected void onPause() {
		// Leaving the menu removes the whole UI, and it is rebuilt when the window regains focus.
		clearHeap();
		TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();

		to.getSounds().stopFonMusic();

		super.onPause();
	}

	/**
	 * Only addButtons is cancelled here. regButton and alradyHaveButton have no remove call of
	 * their own; their views go when mainFrame's children are removed.
	 */
	private void clearHeap() {
		handler.removeCallbacks(addButtons);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		Log.d("mMessageReceiver", "unreg");
		if (fon != null) {
			fon.remove();
			fon = null;
		}
		if (loginFields != null) {
			loginFields.remove();

		}
		if (registrationFields != null)
			registrationFields.remove();
		if (singlePlayerButton != null)
			singlePlayerButton.remove();
		if (multiPlayerButton != null)
			multiPlayerButton.remove();
		if (startButton != null)
			startButton.remove();
		if (mainFrame != null)
			mainFrame.removeAllViewsInLayout();
		// Setting mainFrame to null is what lets onWindowFocusChanged build the UI again.
		mainFrame = null;
		loginFields = null;
		registrationFields = null;
		singlePlayerButton = null;
		multiPlayerButton = null;
		startButton = null;
		info = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The screens opened from the menu stop the music when they close; the menu plays it again.
		((TanksOnlineApp) getApplicationContext()).getSounds().startFonMuzic();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only leaving the menu ends the game; the system may also destroy it in the background.
		if (isFinishing())
			Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		clearHeap();
		// Rebuilds at once with the new dimensions, so the layout matches the new orientation.
		uiCreate();
	}

	/**
	 * Returns true at the first character that is not in the allowed set; an empty string gives
	 * false. For example, "Tank_1" gives false, while "tank é" gives true because of the accented
	 * letter.
	 */
	private boolean isNonEnglishLetters(String str) {
		boolean result = false;
		String available = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%^&*()_+-=*.,?";
		for (int i = 0; i < str.length(); i++) {
			if (!available.contains(str.subSequence(i, i + 1))) {
				result = true;
				break;
			}
		}
		return result;
	}

	static NetworkTanksOnline net;

	/**
	 * Runs the connection and authentication off the UI thread. The argument says whether to
	 * register (true) or log in (false).
	 */
	public class MakeConnection extends

	AsyncTask<Boolean, Void, String> {
		protected String doInBackground(Boolean... isRegistration) {
			String result = null;
			if (net == null) {
				net = new NetworkTanksOnline(context);
				net.login(login, pass);
			}

			net.connect();

			// Polls up to 30 times at 200 ms, so it waits about 6 seconds for the socket. The
			// login loop further down allows about the same time.
			for (int i = 0; i < 30; i++) {
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {

					Thread.currentThread().interrupt();
					Log.e(TAG, "netThread interrupted");
					break;
				}
				if (net.isConnected())
					break;
			}

			if (net.isConnected()) {
				Log.v("Network_Log", "Connected to Server.");
				// Registration is sent only when net is not already logged in. Otherwise it logs
				// in if needed.
				if (isRegistration[0] && !net.isLogined) {
					Log.v("Network_Log", "Started registration...");
					net.loginPass = new Pair<String, String>(login, pass);
					net.sendRegistrationString();
				} else {
					if (!net.isLogined) {
						net.login(login, pass);
					}
				}

				for (int i = 0; i < 30 && net.isLogined == false; i++) {
					try {
						TimeUnit.MILLISECONDS.sleep(200);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						Log.e("Network_Log", "netThread interrupted");
						break;
					}
				}
				if (net.isLogined) {
					Log.v("Network_Log", "Autentification socsessful.");
				} else {
					Log.v("Network_Log", "Autentification timeout error.");
					return (context.getString(R.string.timeoutError));
				}
			} else {
				return (context.getString(R.string.connectionError));
			}

			// A null result means success. The screen change itself comes from the 101 broadcast,
			// not from this task.
			return result;
		}

		/**
		 * Runs on the UI thread. It shows an error toast and hides the connecting message only
		 * when doInBackground returned a message.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {

				if (info != null)
					info.hide();
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	class MultyPlayerButton extends ButtonAnimated {

		public MultyPlayerButton(String text_, Context context) {
			super(text_, context);
		}

		/**
		 * Brings in the login fields, the registration button and the start button; the
		 * single-player button moves down and this one slides away to make room.
		 */
		void onButtonClick() {
			// On a landscape screen the start button lands at 60% of the width, the same x as the
			// registration button's default.
			loginFields.show();
			regButton.show();
			if (isVertical) {
				startButton.moveAnimation(currentDisplayWidth / 4,
						startButton.getTop(), 1, true, false);
				singlePlayerButton.moveAnimation(singlePlayerButton.getLeft(),
						currentDisplayHeight * 5 / 8, 1, true, false);
			} else {
				startButton.moveAnimation(currentDisplayWidth * 12 / 20,
						startButton.getTop(), 1, true, false);
				singlePlayerButton.moveAnimation(currentDisplayWidth * 12 / 20,
						currentDisplayHeight * 3 / 5, 1, true, false);
			}
			hide();
		}
	}

}
