/*
 * Holds one piece's grid position, its fixed rotation and scale, and a pixel offset that a fall
 * animation drives back to zero. A caller sets a negative vertical offset with setOffset, calls
 * startFalling with an optional callback, and then calls update every frame with a time value.
 * When the offset reaches zero, the fall ends and the callback runs once.
 */
package ua.co.zenlario.sideup;

public class Luggage {
    public interface ICallback {
        void call();
    }
    public final int mType;
    private final float mCloudDegrees;
    private final float mScale;
    /**
     * Time of the previous update; 0 means there was none yet, so the first update moves nothing.
     */
    private long mTime = 0;
    private int mMapX;
    private int mMapY;
    private int mOffsetX = 0;
    /**
     * A float, so small per-frame steps accumulate; offsetY truncates it for drawing.
     */
    private float mOffsetY = 0;
    private static final float FALL_ACCEL = 0.003f;
    private boolean mErasing = false;
    private boolean mFalling = false;
    private float mFallingSpeed;
    private ICallback mCallback = null;

    Luggage(final int x, final int y, final int type, final float degrees, final float scale) {
        mMapX = x;
        mMapY = y;
        mType = type;
        mCloudDegrees = degrees;
        mScale = scale;
    }
    
    public int getMapX() {
        return mMapX;
    }
    
    public int getMapY() {
        return mMapY;
    }
    
    public void setMap(final int x, final int y) {
        mMapX = x;
        mMapY = y;
    }
    
    
    public void startFalling(final ICallback callback) {
        mFalling = true;
        mCallback = callback;
        mFallingSpeed = 0;
    }
    
    public void startErasing() {
        mErasing = true;
    }
    
    public float getRotation() {
        return mCloudDegrees;
    }
    
    public float getScale() {
        return mScale;
    }

    /**
     * Speed grows by delta times FALL_ACCEL, and the offset grows by delta times the new speed.
     * Example: with offset -100 and updates 16 apart, one step adds 0.048 to speed and moves
     * 0.768. Once the offset passes zero, it is clamped to 0.
     */
    public void update(final long time) {
        long delta = time - mTime;
        if (mTime == 0) {
            delta = 0;
        }
        if (mFalling) {
            mFallingSpeed += delta * FALL_ACCEL;
            mOffsetY += delta * mFallingSpeed;
            if (mOffsetY >= 0) {
                mOffsetY = 0;
                mFalling = false;
                // The callback is cleared after it runs, so a later fall needs a new one.
                if (mCallback != null) {
                    mCallback.call();
                }
                mCallback = null;
            }
        }
        mTime = time;
    }
    
    public void resetOffset() {
        mOffsetX = 0;
        mOffsetY = 0;
    }

    public void setOffset(final int x, final int y) {
        mOffsetX = x;
        mOffsetY = y;
    }
    
    public int offsetX() {
        return mOffsetX;
    }
    
    public int offsetY() {
        return (int)mOffsetY;
    }
    
    public boolean isErasing() {
        return mErasing;
    }
    
    public boolean isFalling() {
        return mFalling;
    }
}
