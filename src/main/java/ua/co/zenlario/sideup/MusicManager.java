/*
 * Process-wide holder of the music and effects switches and of the looping background player.
 * Playback follows a count of started screens: onStart creates the player when the count goes from
 * 0 to 1 with music on, and onStop releases it when the count returns to 0. Example: A starts, B
 * starts, A stops leaves the count at 1 and music playing.
 */
package ua.co.zenlario.sideup;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicManager {
    private static MusicManager sInstance = null;
    
    private final Context mContext;
    private MediaPlayer mAmbient = null;
    private int mDepth = 0;
    private boolean mMusic = false;
    private boolean mEffects = false;
    
    private MusicManager(final Application context) {
        mContext = context;
    }
    
    public static MusicManager getInstance(final Application context) {
        if (sInstance == null) {
            sInstance = new MusicManager(context);
        }
        return sInstance;
    }
    
    /**
     * Returns null until the Application overload has been called once.
     */
    public static MusicManager getInstance() {
        return sInstance; /* may be NULL! */
    }
    
    /**
     * Setting true does nothing while a player exists, and setting false does nothing without one.
     * MediaPlayer.create may return null, which is logged and leaves music silent.
     */
    private void internalSetMusic(final boolean music) {
        if (music && mAmbient == null) {
            mAmbient = MediaPlayer.create(mContext, R.raw.ambient);
            if (mAmbient != null) {
                mAmbient.setLooping(true);
                mAmbient.start();
            } else {
                Log.e(getClass().getName(), "Error creating MediaPlayer");
            }
        }
        if (!music && mAmbient != null) {
            mAmbient.release();
            mAmbient = null;
        }
    }
    
    /**
     * Starts or stops playback at once, whatever the screen count.
     */
    public void setMusic(final boolean music) {
        internalSetMusic(music);
        mMusic = music;
    }
    
    public void setEffects(final boolean effects) {
        mEffects = effects;
    }
    
    public boolean effectsOn() {
        return mEffects;
    }
    
    public boolean musicOn() {
        return mMusic;
    }

    public void onStart() {
        if (mDepth == 0 && mMusic) {
            internalSetMusic(true);
        }
        ++mDepth;
        Log.i(getClass().getName(), "Sound stack (on) " + mDepth);
    }

    public void onStop() {
        --mDepth;
        Log.i(getClass().getName(), "Sound stack (off) " + mDepth);
        if (mDepth == 0 && mMusic) {
            internalSetMusic(false);
        }
    }
}
