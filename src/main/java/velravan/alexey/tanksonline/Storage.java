/*
 * Static helpers over one private SharedPreferences file named by SETTINGS_NAME, which holds every
 * key declared here. Each setter commits synchronously, and each does nothing when context is
 * null. Getters fall back to false, 0 or null when context is null or the key is missing;
 * getInteger alone returns null for a missing key. Login data is stored as two strings and can be
 * rebuilt into a separator-joined reconnect string.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.content.SharedPreferences;

import velravan.alexey.share.Pair;

public class Storage {
	private static final String IS_ONLINE = "isOnline";
	private static final String LOGIN = "login";
	private static final String PASS = "pass";
	
	public static final String VOLUME = "volume";
	public static final String VOLUME_MUSIC = "volumeMusic";
	public static final String VOLUME_FX = "volumeFX";
	static final String SETTINGS_NAME = "settings";
	public static final String SOUND_THEME = "sondTheme";
	public static final String FEEDBACK = "feedback";
	public static final String DEVICE_ID = "deviceId";
	public static final String SOUND_TRACK_NUMBER = "sondTrackNumber";
	public static final String SOUND_TRACK_TIMER = "sondTrackTimer";
	public static final String VIBRATION = "vibration";
	public static final String SHOW_BONUS = "showBonus";
	public static final String REAL_MONEY = "realMoney";
	public static final String WINS = "wins";
	public static final String SHOWNAMES = "showNames";
	public static final String SPEED = "bonusSpeed";
	public static final String WEAPON = "bonusWeapon";
	public static final String HEALTH = "bonusHealth";
	public static final String PROTECTION = "bonusProtection";
	public static final String SP_LEVEL = "splevel";
	/** the game server's address; the client's own default when not set */
	public static final String HOST = "host";
	
	/** показывать фидбэк по тайммеру*/
	public static final String FEEDBACK_ASK_AVAILABLE = "feedbackASK";
	/** таймер для фидбэка*/
	public static final String FEEDBACK_ASK_TIME = "feedbackTime";
	public static final String FEEDBACK_ASKS = "feedbackASKS";

	/**
	 * Login and pass go in one commit. The device id follows in a second commit through setString.
	 */
	static void saveLoginPass(String login, String pass, Context context, String deviceId) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString(LOGIN, login);
			editor.putString(PASS, pass);
			editor.commit();
			setString(DEVICE_ID, context, deviceId);
		}
	}

	/**
	 * Returns null unless both LOGIN and PASS exist, so a half-saved pair is never returned.
	 */
	static Pair<String, String> getLoginPass(Context context) {
		Pair<String, String> result = null;
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        if ((mSettings.contains(LOGIN)) && (mSettings.contains(PASS)))
				result = new Pair<String, String>(mSettings.getString(LOGIN, ""), mSettings.getString(PASS, ""));			
		}
		return result;
	}

	/**
	 * Returns null for a null context, and "" when there is no pair or either part is shorter than
	 * 2 chars. For example, "ab", "cd" and device "X" give "0%^#|#^%ab%^#|#^%cd%^#|#^%X".
	 */
	static String getLoginPassAsReconnectString(String deviceId, Context context) {
		String result = null;
		if (context != null) {
			Pair<String, String> data = getLoginPass(context);
			if ((data != null) && (data.getX().length() >= 2) && (data.getY().length() >= 2))
					result =
						"0" + "%^#|#^%" + data.getX() + "%^#|#^%" +
						data.getY() + "%^#|#^%" + deviceId;
			else
				result ="";
		}
		return result;
	}
	
	static void setIsOnline(Context context, boolean value) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putBoolean(IS_ONLINE, value);
	        editor.commit();
		}
	}
	
	/**
	 * Reports false until setIsOnline has stored a value.
	 */
	static boolean getIsOnline(Context context) {
		boolean result = false;
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(IS_ONLINE))
				result = mSettings.getBoolean(IS_ONLINE, false);	
		}
		return result;
	}
	
	/**
	 * Generic setters use commit, so the value is on disk when the call returns.
	 */
	static void setBoolean(String valueName, Context context, boolean value) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putBoolean(valueName, value);
	        editor.commit();
		}
	}
	
	static void setInt(String valueName, Context context, int value) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putInt(valueName, value);
	        editor.commit();
		}
	}
	
	static void setString(String valueName, Context context, String value) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putString(valueName, value);
	        editor.commit();
		}
	}
	
	/**
	 * Returns a boxed Boolean, but never null: a null context or a missing key both read as false.
	 */
	static Boolean getBoolean(String valueName, Context context) {
		if (context == null)
			return false;
		else {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(valueName))
				return mSettings.getBoolean(valueName, false);
			else
				return false;
		}
	}
	
	static int getInt(String valueName, Context context) {
		int result = 0;
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(valueName))
				result = mSettings.getInt(valueName, 0);
		}
		return result;
	}
	
	/**
	 * Unlike getInt, a missing key gives null, so callers can tell "never set" from a stored 0. A
	 * null context still returns 0.
	 */
	static Integer getInteger(String valueName, Context context) {
		if (context == null)
			return 0;
		else {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(valueName))
				return mSettings.getInt(valueName, 0);
			else
				return null;
		}
	}
	
	/**
	 * Returns null when the key is absent, as well as for a null context.
	 */
	static String getString(String valueName, Context context) {
		String result = null;
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(valueName))
				result = mSettings.getString(valueName, null);
		}
		return result;
	}
	
	/**
	 * An unset key reads as 0, which is why volume sliders start at zero before any value is
	 * saved.
	 */
	static float getFloat(String valueName, Context context) {
		float result = 0;
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			if (mSettings.contains(valueName))
				result = mSettings.getFloat(valueName, 0);
		}
		return result;
	}
	
	static void setFloat(String valueName, Context context, float value) {
		if (context != null) {
			SharedPreferences mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putFloat(valueName, value);
	        editor.commit();
		}
	}
}
