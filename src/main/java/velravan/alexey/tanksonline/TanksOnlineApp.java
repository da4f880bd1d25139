/*
 * Plays the game's sounds and background music and keeps one analytics tracker per tracker name,
 * all from the application object. getTracker builds each tracker on first request and reuses it
 * afterwards. getSounds lazily builds one shared Sounds instance. Sounds reads volume, vibration
 * and theme settings from Storage, loads effects into a SoundPool and plays the background tracks
 * one after another through a MediaPlayer, saving the track index and position so playback can
 * resume. startFonMuzic must run before setVolume, setVolumeMusic or stopFonMusic, because those
 * use the player it creates.
 */
package velravan.alexey.tanksonline;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TanksOnlineApp extends Application {
    private static final String PROPERTY_ID = "UA-00000000-0";
    static final String TAG = "TankiLog";
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private Sounds sounds;

    /**
     * Synchronized so that two threads asking for the same name at once get the same tracker;
     * every name gets a tracker for the same property id.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(
                    PROPERTY_ID);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Not synchronized, so the single instance relies on callers reaching it from one thread.
     */
    public  Sounds getSounds() {
        if (sounds == null)
            sounds = new Sounds();
        return sounds;
    }

    /**
     * Effect volumes are computed at each play call, so setting changes reach effects without
     * reloading; music volume is pushed to the player when changed.
     */
    class Sounds {
        private CopyOnWriteArrayList <Integer> fonMusicCollection;
        private MediaPlayer mediaPlayer;
        private SoundPool soundPool;
        private final int BASE_DAMAGE;
        private final int GAME_WIN;
        private final int GAME_OVER;
        private final int TRACK_02_02;
        private final int TRACK_02;
        private final int EXPLOISION_01;
        private final int SHOOT_02;
        private int currentFonTrack;
        private float volume;
        private float volumeMusic;
        private float volumeFX;
        private boolean vibrate;
        private final int START_battle;
        private int soundTheme;
        private final int SHOOT_01;

        public Sounds(){
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Defaults are written only when "volume" is absent, which makes the reads below
            // return them on first launch.
            if (!prefs.contains("volume")){
                Storage.setFloat("volume", getApplicationContext(), 0.3f);
                Storage.setFloat("volumeMusic", getApplicationContext(), 0.2f);
                Storage.setFloat("volumeFX", getApplicationContext(), 0.5f);
                Storage.setBoolean("showNames", getApplicationContext(), true);
                Storage.setBoolean("vibration", getApplicationContext(), true);
            }
            this.volume=Storage.getFloat("volume", getApplicationContext() );
            this.volumeFX=Storage.getFloat("volumeFX", getApplicationContext());
            this.volumeMusic=Storage.getFloat("volumeMusic", getApplicationContext());
            this.vibrate=Storage.getBoolean("vibration", getApplicationContext());
            this.soundTheme=Storage.getInt("sondTheme", getApplicationContext());
            fonMusicCollection = new CopyOnWriteArrayList<Integer>();
            currentFonTrack = Storage.getInt("sondTrackNumber", getApplicationContext());
            // Up to 20 effects can sound at once; each load call returns a sample id that play
            // needs later.
            this.soundPool = new SoundPool(20, AudioManager.STREAM_SYSTEM, 100);
            // Theme 0 gets three music tracks and its own shot and explosion samples; every other
            // value uses the default set. Both branches assign every final id, which Java
            // requires.
            switch (soundTheme){
                case 0 :{
                    fonMusicCollection.add(R.raw.music1);
                    fonMusicCollection.add(R.raw.music3);
                    fonMusicCollection.add(R.raw.music4);

                    SHOOT_01 = soundPool.load(getApplicationContext(), R.raw.player_shot, 5);
                    // Loading the same resource twice still yields two distinct sample ids.
                    SHOOT_02 = soundPool.load(getApplicationContext(), R.raw.player_shot, 5);
                    EXPLOISION_01 = soundPool.load(getApplicationContext(), R.raw.enemy_explode, 5);
                    TRACK_02 = soundPool.load(getApplicationContext(), R.raw.track_02, 5);
                    TRACK_02_02 = soundPool.load(getApplicationContext(), R.raw.track_02_02, 5);
                    START_battle = soundPool.load(getApplicationContext(), R.raw.level_start, 5);
                    GAME_OVER = soundPool.load(getApplicationContext(), R.raw.game_over, 5);
                    GAME_WIN = soundPool.load(getApplicationContext(), R.raw.high_score, 5);
                    BASE_DAMAGE = soundPool.load(getApplicationContext(), R.raw.base_explode, 5);
                }break;

                default:{
                    fonMusicCollection.add(R.raw.fon_track_01);
                    fonMusicCollection.add(R.raw.fon_track_02);

                    SHOOT_01 = soundPool.load(getApplicationContext(), R.raw.shoot_01, 5);
                    SHOOT_02 = soundPool.load(getApplicationContext(), R.raw.shoot_02, 5);
                    EXPLOISION_01 = soundPool.load(getApplicationContext(), R.raw.explosion, 5);
                    TRACK_02 = soundPool.load(getApplicationContext(), R.raw.track_02, 5);
                    TRACK_02_02 = soundPool.load(getApplicationContext(), R.raw.track_02_02, 5);
                    START_battle = soundPool.load(getApplicationContext(), R.raw.level_start, 5);
                    GAME_OVER = soundPool.load(getApplicationContext(), R.raw.game_over, 5);
                    GAME_WIN = soundPool.load(getApplicationContext(), R.raw.high_score, 5);
                    BASE_DAMAGE = soundPool.load(getApplicationContext(), R.raw.base_explode, 5);
                }
            }

            // Loading is asynchronous; this listener only logs each sample's id and load status.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                                           int status) {
                    Log.e(TAG, "sampleId=" + sampleId + " status=" + status);
                }
            });
        }

        void baseDamage() {
            // Event sounds use the music volume product, not the effect one: with the first-run
            // defaults 0.3 and 0.2 they play at 0.06. They sound only in theme 0, but the
            // vibration happens in every theme.
            if (soundTheme == 0) soundPool.play(BASE_DAMAGE, volume * volumeMusic, volume * volumeMusic, 1, 0, 1);
            vibrate(500);
        }

        void gameOver() {
            if (soundTheme == 0) soundPool.play(GAME_OVER, volume * volumeMusic, volume * volumeMusic, 1, 0, 1);
            vibrate(500);
        }

        void gameWin() {
            if (soundTheme == 0) soundPool.play(GAME_WIN, volume*volumeMusic, volume*volumeMusic, 1, 0, 1);
            vibrate(100);
        }

        void startbattle() {
            if (soundTheme == 0) soundPool.play(START_battle, volume*volumeMusic, volume*volumeMusic, 1, 0, 1);
        }

        void startFonMuzic() {
            Log.d(TAG, "start fon music");
            // Wraps the saved index into range, for example index 4 with theme 0's three tracks
            // gives track 1. Neither branch leaves the collection empty, so the modulo never
            // divides by zero.
            currentFonTrack= currentFonTrack % fonMusicCollection.size();
            // The player of the finished or stopped track is let go before the next one is made.
            if (mediaPlayer != null) mediaPlayer.release();
            // Exceptions from prepare are only printed, and playback goes on with the created
            // player.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), fonMusicCollection.get(currentFonTrack));
            try {
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setVolume(volume * volumeMusic, volume * volumeMusic);
            // Resumes at the position saved by stopFonMusic, or at 0 after a finished track.
            mediaPlayer.seekTo(Storage.getInt("sondTrackTimer", getApplicationContext()));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer){
                            currentFonTrack++;
                            Storage.setInt("sondTrackNumber", getApplicationContext(), currentFonTrack);
                            Storage.setInt("sondTrackTimer", getApplicationContext(), 0);

                            startFonMuzic();
                        }
                    });
        }

        /**
         * The time is in milliseconds and nothing happens when vibration is off.
         */
        void vibrate (int time){
            if (vibrate){
                Vibrator v = (Vibrator) TanksOnlineApp.this.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(time);
            }
        }

        void stopFonMusic(){
            // Saves the index and position that startFonMuzic reads back to resume; the player is
            // stopped but kept until the next start releases it.
            Storage.setInt("sondTrackNumber", getApplicationContext(), currentFonTrack);
            Storage.setInt("sondTrackTimer", getApplicationContext(), mediaPlayer.getCurrentPosition());
            mediaPlayer.stop();
        }

        void tankShoot(float intensive, float pan) {
            // The left channel is scaled by pan and the right by 1 - pan: volume 0.3, effects 0.5,
            // intensity 1 and pan 0.25 give 0.0375 left and 0.1125 right.
            soundPool.play(SHOOT_02, volume * volumeFX * intensive * pan, volume * volumeFX * intensive * (1-pan), 1, 0, 1);
        }

        void stopAllFx() {
            // After release this pool can play nothing, so further effects need resetSound.
            soundPool.release();
        }

        void resetSound(){
            Log.d(TAG, "resetSound");
            soundPool.release();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            // Replaces the shared instance with one that re-reads all settings and reloads
            // samples; references to this old instance keep its released pool.
            sounds= new Sounds();
            sounds.startFonMuzic();
        }

        void tankExploision(float intensive, float pan) {
            soundPool.play(EXPLOISION_01, volume * volumeFX * intensive * pan, volume * volumeFX * intensive * (1-pan), 1, 0, 1);
            vibrate(100);
        }

        void tankTrackStart(float intensive, float pan, int id) {
        }

        void tankTrackStop(int id) {

        }

        void setVolume(float volume) {
            this.volume = volume;
            Storage.setFloat("volume", getApplicationContext(),volume);
            // Music is updated at once; effects take the new value at their next play.
            mediaPlayer.setVolume(this.volume * volumeMusic, this.volume * volumeMusic);
        }

        void setVolumeMusic(float volume) {
            this.volumeMusic = volume;
            Storage.setFloat("volumeMusic", getApplicationContext(),volume);
            mediaPlayer.setVolume(this.volume * volumeMusic, this.volume * volumeMusic);
        }


        void setVolumeFx(float volume) {
            this.volumeFX = volume;
            // No player call is needed, since effect volume is read at every play.
            Storage.setFloat("volumeFX", getApplicationContext(),volume);

        }
        void setVibrate (boolean vibrate){
            // Not saved here; a new instance made by resetSound reads "vibration" from Storage
            // again.
            this.vibrate=vibrate;
        }

    }
}
