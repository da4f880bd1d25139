/*
 * Builds a full-screen settings screen entirely in code inside the frame of an empty layout,
 * sizing every row from one unit derived from the display size. Each row reads its starting value
 * through Storage; the toggles and theme choice write changes back there, while the three sliders
 * only pass new levels to the application's sound object. Most rows also report the change as an
 * analytics event. createUI must run after mainFrame is found and runs again on a configuration
 * change. Pausing tears down the Fon instance and the background music, then finishes the
 * activity.
 */
package velravan.alexey.tanksonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Settings extends Activity {
	static final String TAG = "TankiLog";
	/**
	 * Base layout unit: a tenth of display width plus height, set in createUI. Rows are one unit
	 * tall, and slider rows split it into two half-units.
	 */
	int unitSize;
	private LinearLayout linearLayout;
	/**
	 * Replaced on every createUI call and released and nulled in onPause.
	 */
	private Fon fon;
	private int currentDisplayWidth;
	private int currentDisplayHeight;
	private FrameLayout mainFrame;
	private static final String SCREEN_LABEL = "Settings";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so title removal and the
		// full-screen flag come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.empty);
		mainFrame = (FrameLayout) this.findViewById(R.id.main);
		
		// Needs mainFrame, so it must follow findViewById.
		createUI();
		
		TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
		to.getSounds().startFonMuzic();
		
		sendTracker();
	}
	
	/**
	 * Sends one screen view under SCREEN_LABEL to the global tracker each time the activity is
	 * created.
	 */
	private void sendTracker() {
		Tracker t = ((TanksOnlineApp) getApplication()).getTracker(
			    TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
		// Set screen name.
		t.setScreenName(SCREEN_LABEL);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Removes the Fon instance built by createUI before the activity closes, and drops the
		// reference so it is not held.
		fon.remove();
		fon = null;
		
		TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
		to.getSounds().stopFonMusic();
		
		// Leaving the settings, for any reason, returns to the screen that opened them.
		finish();
	}
	
	/**
	 * Adds a white, centered auto-resizing label to l at pixel offset (x, y) with size w by h.
	 * Text starts at size 300 and resizeText shrinks it to fit w by h. The layout params are
	 * FrameLayout ones, so l is expected to be a FrameLayout.
	 */
	@SuppressLint("NewApi")
	AutoResizeTextView createTextView(String s, ViewGroup l, int w,
			int h, int x, int y, final MaskFilter maskFilter) {
		AutoResizeTextView result = new AutoResizeTextView(this);
		l.addView(result);
		result.setTextColor(Color.WHITE);
		result.setText(Html.fromHtml(s));
		result.setTextSize(300);
		result.setMaxTextSize(300);
		result.resizeText(w, h);
		result.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setMargins(x, y, 0, 0);
		result.setPadding(3, 3, 3, 3);
		result.setLayoutParams(params);
		result.invalidate();
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// setLayerType exists only from Honeycomb on. A software layer is needed because mask
		// filters are not drawn under hardware acceleration.
		if (maskFilter != null && currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			result.getPaint().setMaskFilter(maskFilter);
		}
		return result;
	}
	
	private void createUI() {
		// Dimensions are read at build time, so a rebuild after rotation picks up the new width
		// and height.
		Display currentDisplay = this.getWindowManager().getDefaultDisplay();
		currentDisplayHeight = currentDisplay.getHeight();
		currentDisplayWidth = currentDisplay.getWidth();
		// Example: 1280 by 720 gives (1280 + 720) / 10 = 200, so rows are 200 px and each slider
		// half is 100 px.
		unitSize = (currentDisplayWidth + currentDisplayHeight) / 10;

		fon = new Fon(this.getApplicationContext(), mainFrame,
				currentDisplayWidth, currentDisplayHeight, false, false);
		
		// Full-height scroll area with a top padding of one unit. This leaves room for the title,
		// which addTitle places on mainFrame rather than in the scrolling list.
		ScrollView sv = new ScrollView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, currentDisplayHeight);
		sv.setLayoutParams(params);
		sv.setPadding(0, unitSize, 0, 0);
		mainFrame.addView(sv);

		linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		sv.addView(linearLayout);
		
		// Call order sets the top-to-bottom order of the rows; the title is the only item outside
		// the list.
		addTitle();
		showTankNames();
		soundTheme();
		volume();
		musicVolume();
		soundFXVolume();
		vibration();
		about();
	}
	
	/**
	 * Two-button group for the sound theme, stored as 0 for classic and 1 for the alternative.
	 */
	private void soundTheme() {
		RadioGroup radioGroup = new RadioGroup(getApplicationContext());
		radioGroup.setBackgroundResource(R.drawable.buttons_fon);
		
		linearLayout.addView(radioGroup, currentDisplayWidth, unitSize);
		
		final RadioButton radioButtonClassic = new RadioButton(getApplicationContext());
		radioGroup.addView(radioButtonClassic, currentDisplayWidth, unitSize / 2);
		radioButtonClassic.setText(getString(R.string.classicSounds));
		
		final RadioButton radioButtonNew = new RadioButton(getApplicationContext());
		radioGroup.addView(radioButtonNew, currentDisplayWidth, unitSize / 2);
		radioButtonNew.setText(getString(R.string.alternativeSounds));
		
		// A missing key reads as 0 through getInt, so classic is preselected on first run.
		if (Storage.getInt(Storage.SOUND_THEME, getApplicationContext()) == 0)
			radioButtonClassic.setChecked(true);
		else
			radioButtonNew.setChecked(true);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int selection;
				// The selection is taken from the classic button's state rather than from
				// checkedId.
				if (radioButtonClassic.isChecked())
					selection = 0;
				else
					selection = 1;
				
				Storage.setInt(Storage.SOUND_THEME, getApplicationContext(), selection);
				
				// Track number and timer are zeroed in storage before resetSound is called.
				Storage.setInt(Storage.SOUND_TRACK_NUMBER, getApplicationContext(), 0);
				Storage.setInt(Storage.SOUND_TRACK_TIMER, getApplicationContext(), 0);

				TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
				to.getSounds().resetSound();
				
				Tracker t = ((TanksOnlineApp) getApplication()).getTracker(
					    TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				    .setCategory(SCREEN_LABEL)
				    .setAction("SOUND_THEME:" + ((selection == 0) ? "Classic" : "New"))
				    .build()); 
			}
		});
	}
	
	/**
	 * Vibration row: the whole row toggles the checkbox, persists the flag and applies it to the
	 * sound object.
	 */
	private void vibration() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundResource(R.drawable.buttons_fon);
		linearLayout.addView(ll, currentDisplayWidth, unitSize);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		final CheckBox cb = new CheckBox(this);
		ll.addView(cb);
		
		cb.setText("");
		// The checkbox ignores taps itself, so every toggle goes through the row's click listener
		// and is flipped there by hand.
		cb.setClickable(false);
		cb.setChecked(Storage.getBoolean(Storage.VIBRATION, this));

		AutoResizeTextView tv = new AutoResizeTextView(getApplicationContext());
		tv.setText(getString(R.string.vibro));
		tv.setTextSize(300);
		tv.setMaxTextSize(300);

		// Before layout the checkbox reports width 0, so 100 px is assumed when sizing the label
		// text.
		int cbWidth = cb.getWidth();
		if (cbWidth == 0)
			cbWidth = 100;
		tv.resizeText(currentDisplayWidth - cbWidth, unitSize / 2);
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv, currentDisplayWidth, unitSize);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new state is persisted and passed to setVibrate before a 100-unit test
				// vibration is requested.
				cb.setChecked(!cb.isChecked());
				Storage.setBoolean(Storage.VIBRATION, Settings.this, cb.isChecked());
				
				TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
				to.getSounds().setVibrate(cb.isChecked());
				to.getSounds().vibrate(100);
				
				Tracker t = ((TanksOnlineApp) getApplication()).getTracker(
					    TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				    .setCategory(SCREEN_LABEL)
				    .setAction("VIBRATION:" + cb.isChecked())
				    .build());    
			}
		});
	}

	/**
	 * Sound-effects slider: a half-unit label above a half-unit SeekBar, in the same pattern as
	 * musicVolume and volume.
	 */
	private void soundFXVolume() {
		LinearLayout l = new LinearLayout(getApplicationContext());
		l.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(l);
		l.setBackgroundResource(R.drawable.buttons_fon);
		
		AutoResizeTextView tv = new AutoResizeTextView(getApplicationContext());
		tv.setText(getString(R.string.soundFX));
		tv.setTextSize(300);
		tv.setMaxTextSize(300);
		tv.resizeText(currentDisplayWidth, unitSize / 2);
		tv.setGravity(Gravity.CENTER);
		l.addView(tv, currentDisplayWidth, unitSize / 2);
		
		SeekBar sb = new SeekBar(getApplicationContext());
		// The stored fraction is scaled to the bar's range. With the default max of 100, a stored
		// 0.5 gives progress 50, and an unset key gives 0.
		sb.setProgress((int) (Storage.getFloat(Storage.VOLUME_FX, getApplicationContext()) * sb.getMax()));
		
		l.addView(sb, currentDisplayWidth, unitSize / 2);
		
		// The listener is attached after the initial setProgress, so the starting position does
		// not fire it.
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
					// progress / max turns the position back into a fraction, for example 50 / 100
					// = 0.5. A shot sound plays on every change as a preview.
					to.getSounds().setVolumeFx(progress * 1F / seekBar.getMax());
					to.getSounds().tankShoot(1F, 0.5F);
			}
		});
	}
	
	/**
	 * Music slider, built the same way from VOLUME_MUSIC, with no preview sound.
	 */
	private void musicVolume() {
		LinearLayout l = new LinearLayout(getApplicationContext());
		l.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(l);
		l.setBackgroundResource(R.drawable.buttons_fon);
		
		AutoResizeTextView tv = new AutoResizeTextView(getApplicationContext());
		tv.setText(getString(R.string.musicVolume));
		tv.setTextSize(300);
		tv.setMaxTextSize(300);
		tv.resizeText(currentDisplayWidth, unitSize / 2);
		tv.setGravity(Gravity.CENTER);
		l.addView(tv, currentDisplayWidth, unitSize / 2);
		
		SeekBar sb = new SeekBar(getApplicationContext());
		l.addView(sb, currentDisplayWidth, unitSize / 2);
		
		sb.setProgress((int) (Storage.getFloat(Storage.VOLUME_MUSIC, getApplicationContext()) * sb.getMax()));
		
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
					// Only the sound object receives the level; this class writes no volume to
					// Storage.
					to.getSounds().setVolumeMusic(progress * 1F / seekBar.getMax());
			}
		});
	}
	
	/**
	 * Overall volume slider, built from VOLUME in the same way as the other two.
	 */
	private void volume() {
		LinearLayout l = new LinearLayout(getApplicationContext());
		l.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(l);
		l.setBackgroundResource(R.drawable.buttons_fon);
		
		AutoResizeTextView tv = new AutoResizeTextView(getApplicationContext());
		tv.setText(getString(R.string.volume));
		tv.setTextSize(300);
		tv.setMaxTextSize(300);
		tv.resizeText(currentDisplayWidth, unitSize / 2);
		tv.setGravity(Gravity.CENTER);
		l.addView(tv, currentDisplayWidth, unitSize / 2);
		
		SeekBar sb = new SeekBar(getApplicationContext());
		l.addView(sb, currentDisplayWidth, unitSize / 2);
		
		sb.setProgress((int) (Storage.getFloat(Storage.VOLUME, getApplicationContext()) * sb.getMax()));
		
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TanksOnlineApp to = (TanksOnlineApp) getApplicationContext();
					to.getSounds().setVolume(progress * 1F / seekBar.getMax());
			}
		});
	}

	/**
	 * Adds a black, embossed three-line block at the end of the list: app name, author and
	 * version, each in bold.
	 */
	@SuppressLint("NewApi")
	private void about() {
		AutoResizeTextView result = new AutoResizeTextView(this);
		linearLayout.addView(result);
		result.setTextColor(Color.BLACK);
		String version = "";
		try {
			// If the package lookup fails, version stays empty and the third line shows nothing.
			version = getString(R.string.version) + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		result.setText(Html.fromHtml("<b>" + getString(R.string.TanksOnline) + "</b>" + "<br><b>" + getString(R.string.author) + "</b><br><b>" + version + "</b>"));
		result.setTextSize(300);
		result.setMaxTextSize(300);
		result.resizeText(currentDisplayWidth, unitSize);
		result.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(currentDisplayWidth, unitSize);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setMargins(0, 0, 0, 0);
		result.setPadding(3, 3, 3, 3);
		result.setLayoutParams(params);
		result.invalidate();
		
		// Same Honeycomb gate as createTextView: the emboss filter needs a software layer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			result.getPaint().setMaskFilter(new EmbossMaskFilter(
					new float[] { 0.5f, 0.8f, 1f }, 0.8f, 13, 1f));
		}
	}
	
	/**
	 * Row for showing tank names, laid out like vibration(). It only persists SHOWNAMES and
	 * reports it; no sound object is involved.
	 */
	private void showTankNames() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundResource(R.drawable.buttons_fon);
		linearLayout.addView(ll, currentDisplayWidth, unitSize);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		final CheckBox cb = new CheckBox(this);
		ll.addView(cb);
		
		cb.setText("");
		cb.setClickable(false);
		cb.setChecked(Storage.getBoolean(Storage.SHOWNAMES, this));

		AutoResizeTextView tv = new AutoResizeTextView(getApplicationContext());
		tv.setText(getString(R.string.showNames));
		tv.setTextSize(300);
		tv.setMaxTextSize(300);

		// Same zero-width fallback as in vibration(), since the checkbox is not laid out yet.
		int cbWidth = cb.getWidth();
		if (cbWidth == 0)
			cbWidth = 100;
		tv.resizeText(currentDisplayWidth - cbWidth, unitSize / 2);
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv, currentDisplayWidth, unitSize);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cb.setChecked(!cb.isChecked());
				Storage.setBoolean(Storage.SHOWNAMES, Settings.this, cb.isChecked());
				
				Tracker t = ((TanksOnlineApp) getApplication()).getTracker(
					    TanksOnlineApp.TrackerName.GLOBAL_TRACKER);
				t.send(new HitBuilders.EventBuilder()
				    .setCategory(SCREEN_LABEL)
				    .setAction("SHOWNAMES:" + cb.isChecked())
				    .build());    
			}
		});
	}
	
	/**
	 * Rebuilds the whole screen for the new configuration. createUI measures the display again and
	 * creates a new Fon instance.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clears everything, including the title, so createUI can add it all again without
		// duplicates.
		mainFrame.removeAllViewsInLayout();
		createUI();
	}

	/**
	 * Fixed title across the top of mainFrame, one unit tall and embossed where the API allows.
	 */
	@SuppressLint("NewApi")
	private void addTitle() {
		AutoResizeTextView result = new AutoResizeTextView(this);
		// Added to mainFrame after the ScrollView, so it draws above the list and stays put while
		// the list scrolls.
		mainFrame.addView(result);
		result.setTextColor(Color.BLACK);
		result.setText(Html.fromHtml(getString(R.string.settings)));
		result.setTextSize(300);
		result.setMaxTextSize(300);
		result.resizeText(currentDisplayWidth, unitSize);
		result.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(currentDisplayWidth, unitSize);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setMargins(0, 0, 0, 0);
		result.setPadding(3, 3, 3, 3);
		result.setLayoutParams(params);
		result.invalidate();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			result.getPaint().setMaskFilter(new EmbossMaskFilter(
					new float[] { 0.5f, 0.8f, 1f }, 0.8f, 13, 1f));
		}
	}
}
