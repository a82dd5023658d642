/*
 * Runs a 7 by 9 tile-matching board on an Android view. Dragging a box into a neighbouring cell
 * swaps the two, and runs of three or more equal boxes in a row or column are animated away, after
 * which the boxes above the gaps fall. Control passes through moveItems, checkLines, the erase
 * animation driven from onDraw, endErasing and checkFalling, then back to checkLines through the
 * falling callback once the last box lands. mErasing and mNumFalling block touch input until the
 * board settles, when recordState appends a snapshot to mState and calls the subclass hook
 * eventTurn.
 */
package ua.co.zenlario.sideup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class CommonGameView extends View {
    protected final static int GAME_WIDTH = 7;
    protected final static int GAME_HEIGHT = 9;
    protected final static int GAME_TYPES = 6;
    
    /**
     * Shortest run of equal boxes that gets erased; it also limits where checkLines starts its
     * scans.
     */
    private static final int MIN_SET = 3;
    /**
     * Milliseconds the erase animation lasts, counted from the first frame drawn after erasing
     * starts; ERASE_SOUND_TIME is the delay before its sound.
     */
    private static final int ERASE_TIME = 500;
    private static final int ERASE_SOUND_TIME = 110;
    protected static final long TAP_INTERVAL = 400;
    
    public final static int SOUND_MOVE = 1;
    public final static int SOUND_FALL = 2;
    public final static int SOUND_DISAPPEAR = 3;
    
    /**
     * Side of one square cell in pixels and the pixel origin of the board's top-left cell, all set
     * in onSizeChanged.
     */
    protected int mTile;
    protected int mTileX;
    protected int mTileY;
    
    protected final Drawable mPictures[] = new Drawable[GAME_TYPES];
    /**
     * Board cells indexed [x][y], with y growing downward; null marks an empty cell.
     */
    protected final Luggage[][] mMap;
    
    private boolean         mErasing     = false;
    /**
     * Stays 0 until onDraw stamps the first erase frame; mNumFalling counts boxes whose fall has
     * not yet called back.
     */
    private long            mErasingStart= 0;
    private boolean         mErasingSound= false;
    private int             mNumFalling  = 0;
    /**
     * Number of boxes on the board; recordState sizes its snapshot from it, so it must match the
     * count of non-null cells.
     */
    protected int mRemaining = 0;
    /**
     * Box under the finger and the neighbour it is dragged toward, which is shifted the opposite
     * way.
     */
    private Luggage         mDrag        = null;
    private Luggage         mPair        = null;
    
    /**
     * Touch-down position in pixels and the cell it lies in.
     */
    private float           mOrigX;
    private float           mOrigY;
	private int             mOrigMapX;
	private int             mOrigMapY;
	
	protected State mState = new State();
	/**
	 * One Move per committed swap, appended in onTouchEvent; recordState expects as many turns in
	 * mState as moves here before it appends another.
	 */
	protected List<State.Move> mLevelMoves = new ArrayList<State.Move>();
	protected long mLevelStart;
	protected long mTapStart = 0;
	
	protected State.Move mNextHint = null;
	
	/**
	 * Runs as each falling box lands; only the last one to land triggers checkLines, so sets are
	 * looked for once the whole board is still.
	 */
	private final Luggage.ICallback mFallingCallback = new Luggage.ICallback() {
			
		@Override
		public void call() {
			if (--mNumFalling == 0) {
				checkLines();
			}
			makeSound(SOUND_FALL);
		}
	};
	
	protected final Drawable mCloud = getResources().getDrawable(R.drawable.cloud);
	private final Drawable mHintRing = getResources().getDrawable(R.drawable.hint_ring);
	
	protected final SoundPool mSoundPool;
	protected final AudioManager mAudioManager;
	protected final int mBoxDisappear;
	protected final int mBoxMove;
	
    public CommonGameView(Context context) {
        this(context, null);
    }

    public CommonGameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonGameView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
        mPictures[0] = getResources().getDrawable(R.drawable.box1);
        mPictures[1] = getResources().getDrawable(R.drawable.box2);
        mPictures[2] = getResources().getDrawable(R.drawable.box3);
        mPictures[3] = getResources().getDrawable(R.drawable.box4);
        mPictures[4] = getResources().getDrawable(R.drawable.box5);
        mPictures[5] = getResources().getDrawable(R.drawable.box6);
        
    	mMap = new Luggage[GAME_WIDTH][GAME_HEIGHT];
    	
    	for(int x=0;x<GAME_WIDTH;x++) {
    		for(int y=0;y<GAME_HEIGHT;y++) {
    			mMap[x][y] = null;
    		}
    	}
    	
    	// At most two sounds play at once, on the music stream; the sample ids returned by load
    	// are kept for makeSound.
    	mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    	mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    	mBoxDisappear = mSoundPool.load(context, R.raw.box_disappear, 1);
    	mBoxMove = mSoundPool.load(context, R.raw.box_moved, 1);
    }
    
    /**
     * Only the View part of the state is restored: a Bundle carrying super_state has that inner
     * state passed up, and the board is left as is.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("super_state");
        if (superState == null) {
            super.onRestoreInstanceState(state);
            return;
        }
        else {
        	Log.w(getClass().getName(), "Restoring previous version.");
        	super.onRestoreInstanceState(superState);
        }
    }
    
    /**
     * Swaps in the second set of six box images; bounds for these drawables are set only in
     * onSizeChanged.
     */
    public void substituteSetting() {
    	mPictures[0] = getResources().getDrawable(R.drawable.presents1);
        mPictures[1] = getResources().getDrawable(R.drawable.presents2);
        mPictures[2] = getResources().getDrawable(R.drawable.presents3);
        mPictures[3] = getResources().getDrawable(R.drawable.presents4);
        mPictures[4] = getResources().getDrawable(R.drawable.presents5);
        mPictures[5] = getResources().getDrawable(R.drawable.presents6);
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){    	
    	// layout
    	int view_width = w;
    	// The board uses the top 90 percent of the height. Example: 480 by 800 gives 720, cell
    	// width 479/7 = 68, cell height 720/9 = 80, so mTile = 68, mTileX = (479-476)/2 = 1 and
    	// mTileY = 720-612 = 108, which puts the board at the bottom of that area.
    	int view_height = h*720/800;
    	
    	int tile_width = (view_width-1)/GAME_WIDTH;
    	int tile_height = view_height/GAME_HEIGHT;
    	mTile = tile_width<tile_height?tile_width:tile_height;
    	
    	mTileX = (view_width - 1 - mTile * GAME_WIDTH )/2;
    	mTileY = view_height - mTile * GAME_HEIGHT;
    	
    	// resize items
    	for(int i=0;i<mPictures.length;i++) {
    		mPictures[i].setBounds(0,0,mTile,mTile);
    	}
    	mCloud.setBounds(0,0,mTile,mTile);
    	mHintRing.setBounds(0, 0, 3*mTile, mTile*3/2);
    	
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Drops every box marked as erasing, lowering mRemaining for each one, notifies the subclass
     * through eventErased, then lets the boxes above the gaps fall.
     */
    protected void endErasing() {
		mErasing = false;
		mErasingStart = 0;
	
		for(int x=0;x<GAME_WIDTH;x++) {
			for(int y=0;y<GAME_HEIGHT;y++) {
				if( mMap[x][y] != null && mMap[x][y].isErasing() ) {
					mMap[x][y] = null;
					mRemaining--;
				}
			}
		}
		mCloud.setLevel(0);
		
		eventErased();
		
		checkFalling();
	}
    
    @Override
	protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	long time = System.currentTimeMillis();
    	
    	if( mErasing ) {
    		// The erase clock starts on the first frame after mErasing is set, so the 500 ms are
    		// counted from drawing, not from when the set was found.
    		if( mErasingStart == 0 ) {
    			mErasing = true;
    			mErasingStart = time;
    			mErasingSound = true;
    		}
    		
    		if( time >= mErasingStart + ERASE_TIME ) {
    			endErasing();
    		} else {
    			if( mErasingSound && time >= mErasingStart + ERASE_SOUND_TIME ) {
    				mErasingSound = false;
    				makeSound(SOUND_DISAPPEAR);
    			}
    			
    			// Cloud level grows from 0 to 10 over the animation: at 250 ms, 250*11/500 = 5.
    			int erasing_factor = ((int)(time-mErasingStart))*11/ERASE_TIME;
	    		mCloud.setLevel( erasing_factor);
    		}
    	}
    	
    	// Bounding box, in cells, of every box still animating. It starts inverted, so the first
    	// animated box sets it.
    	int overlap_left = GAME_WIDTH;
    	int overlap_right = 0;
    	int overlap_top = GAME_HEIGHT;
    	int overlap_bottom = 0;
    	
    	for(int x=0;x<GAME_WIDTH;x++) {
    		for(int y=0;y<GAME_HEIGHT;y++) {
    			if( mMap[x][y] != null ) {
    				mMap[x][y].update(time);
    				canvas.save();
    				canvas.translate(x*mTile+mTileX+mMap[x][y].offsetX(), y*mTile+mTileY+mMap[x][y].offsetY());
    				
    				if( mMap[x][y].isErasing() ) {
    					canvas.rotate(mMap[x][y].getRotation(), mTile/2, mTile/2);
    					canvas.scale(mMap[x][y].getScale(), mMap[x][y].getScale(), mTile/2, mTile/2);
    					mCloud.draw(canvas);
    				} else {
    					mPictures[mMap[x][y].mType].draw(canvas);
    				}
    				
    				canvas.restore();
    				
    				if( mMap[x][y].isErasing() ) {
    					// An erasing box scaled above 1 spills into its neighbours, so the box is
    					// widened by one cell on each side.
    					if( mMap[x][y].getScale() > 1.0f ) { 
		    				overlap_left = Math.min(overlap_left, x-1);
		    				overlap_right = Math.max(overlap_right, x+1);
		    				overlap_top = Math.min(overlap_top, y-1);
		    				overlap_bottom = Math.max(overlap_bottom, y+1);
    					} else {
    						overlap_left = Math.min(overlap_left, x);
    						overlap_right = Math.max(overlap_right, x);
    						overlap_top = Math.min(overlap_top, y);
    						overlap_bottom = Math.max(overlap_bottom, y);
    		    				
    					}
    				}
    			else if( mMap[x][y].isFalling() ) {
    				overlap_left = Math.min(overlap_left, x);
    				overlap_right = Math.max(overlap_right, x);
    				// startFalling gives a falling box a negative vertical offset, so the rows
    				// from its drawn position, plus one, down to its cell are redrawn.
    				overlap_top = Math.min(overlap_top, mMap[x][y].offsetY()/mTile + y - 1);
    				overlap_bottom = Math.max(overlap_bottom, y);
    			}
    		}
    	}
    	}
    	// While anything animates, only the dirty cells are invalidated, which makes the next
    	// onDraw continue the animation. The hint ring is drawn only when the board is still.
    	if( mNumFalling > 0 || mErasing ) {
    		if( overlap_right > 0 || overlap_left < GAME_WIDTH ) {
    			assert(overlap_right>=overlap_left);
    			assert(overlap_bottom>=overlap_top);
    			invalidate(overlap_left*mTile+mTileX, overlap_top*mTile+mTileY, overlap_right*mTile+mTileX+mTile, overlap_bottom*mTile+mTileY+mTile);
    		}
    	} else if( mNextHint != null ) {
    		canvas.save();
    		if( mNextHint.mUp ) {
    			canvas.translate(mNextHint.mX*mTile+mTileX-mTile/4, mNextHint.mY*mTile+mTileY+mTile+mTile/2);
    			// A vertical hint is the same ring turned a quarter turn counter-clockwise around
    			// its anchor.
    			canvas.rotate(-90.0f);
    		} else {
    			canvas.translate(mNextHint.mX*mTile+mTileX-mTile/2, mNextHint.mY*mTile+mTileY-mTile/4);
    		}
    		mHintRing.draw(canvas);
    		canvas.restore();
    	}
	}
    
    /**
     * Redraws the area of the old hint, if any, and of the new one; passing null clears the hint.
     */
    protected void setNextHint(State.Move hint) {
    	if( mNextHint != null )
    		invalidate(mNextHint.mX*mTile+mTileX-mTile, mNextHint.mY*mTile+mTileY-(mNextHint.mUp?2:1)*mTile, mNextHint.mX*mTile+mTileX+(mNextHint.mUp?2:3)*mTile, mNextHint.mY*mTile+mTileY+mTile*2);
    	
    	mNextHint = hint;
    	
    	if( mNextHint != null )
    		invalidate(mNextHint.mX*mTile+mTileX-mTile, mNextHint.mY*mTile+mTileY-(mNextHint.mUp?2:1)*mTile, mNextHint.mX*mTile+mTileX+(!mNextHint.mUp?3:2)*mTile, mNextHint.mY*mTile+mTileY+mTile*2);
    }
    
    /**
     * Swaps two cells, either of which may be empty, and updates each moved box's stored
     * coordinates and clears its offset. It then lets both spots drop boxes. checkLines runs here
     * only if nothing started falling; otherwise the falling callback runs it later.
     */
    private void moveItems(int sourcex, int sourcey, int destx, int desty) {
    	assert(checkX(sourcex) && checkY(sourcey));
    	assert(checkX(destx) && checkY(desty));
    	
    	Luggage t = mMap[sourcex][sourcey];
    	mMap[sourcex][sourcey] = mMap[destx][desty];
    	mMap[destx][desty] = t;
    	
    	if( mMap[sourcex][sourcey] != null ) {
    		mMap[sourcex][sourcey].setMap(sourcex, sourcey);
    		mMap[sourcex][sourcey].resetOffset();
    	}
    	if( t != null ) {
    		t.setMap(destx, desty);
    		t.resetOffset();
    	}
    	
    	checkFalling(sourcex, sourcey);
    	checkFalling(destx, desty);
    	
    	if( mNumFalling == 0 )
    		checkLines();
    }
    
    private void startErasing(int mx, int my) {
    	mErasing = true;
    	mMap[mx][my].startErasing();
    }
    
    /**
     * Counts the run of boxes that share the type of (sx, sy), going in direction (dx, dy). A run
     * of at least MIN_SET is marked for erasing, and size-1 is returned so the caller skips past
     * it. Example: equal boxes at x = 1..4 give size 4, which returns 3, and the row scan resumes
     * at x = 5.
     */
    private int checkSet(int sx, int sy, int dx, int dy) {
    	int fx = sx + dx;
		int fy = sy + dy;
		int size = 1;
		
		while( checkX(fx) && checkY(fy) && mMap[fx][fy] != null && mMap[fx][fy].mType == mMap[sx][sy].mType ) {
			size++;
			fx += dx;
			fy += dy;
		}
		
		if( size >= MIN_SET ) {
			fx = sx;
			fy = sy;
			for(int i=0; i<size; i++) {
				// erase 
				startErasing(fx, fy);
				
				fx += dx;
				fy += dy;
			}
			return size-1;
		}
    	return 0;
    }
    
    public void checkLines() {
    	// detect set horizontal and vertical
    	int l = GAME_WIDTH, t = GAME_HEIGHT, r = 0, b = 0;
		for(int y=0;y<GAME_HEIGHT;y++) {
			// A run of MIN_SET cannot start past GAME_WIDTH - MIN_SET.
			for(int x=0;x<GAME_WIDTH-MIN_SET+1;x++) {
				if(mMap[x][y]!=null ) {
					l = Math.min(l, x);
					t = Math.min(t, y);
					x += checkSet(x, y, 1, 0);
					r = Math.max(r, x);
					b = Math.max(b, y);
				}
			}
		}
		for(int x=0;x<GAME_WIDTH;x++) {
			for(int y=0;y<GAME_HEIGHT-MIN_SET+1;y++) {
				if( mMap[x][y] != null ) {
					l = Math.min(l, x);
					t = Math.min(t, y);
					y += checkSet(x, y, 0, 1);
					r = Math.max(r, x);
					b = Math.max(b, y);
				}
			}
		}
		
		// If a run was found, the erase animation starts on the next frame over this area, widened
		// by half a cell on each side. Otherwise the board is settled and a turn is recorded.
		if( mErasing ) {
			assert(r>=l);
			assert(b>=t);
			invalidate(l*mTile+mTileX-mTile/2, t*mTile+mTileY-mTile/2, r*mTile+mTileX+mTile+mTile/2, b*mTile+mTileY+mTile+mTile/2);
		}
		else {
			recordState();
		}
    }
    
    /**
     * mNumFalling is raised before moveItems so that moveItems does not call checkLines mid-fall.
     * The offset is set afterwards because moveItems clears offsets; it places the box back at its
     * old row so it can animate down.
     */
    private void startFalling(int mx, int my, int desty) {
    	mNumFalling++;
    	moveItems(mx, my, mx, desty);
		
		mMap[mx][desty].setOffset(0, (my-desty)*mTile);
		mMap[mx][desty].startFalling( mFallingCallback );
    }
    
    /**
     * Drops the box at (mx, my) to the lowest empty cell below it; if the cell is empty, it drops
     * the box directly above instead. Because moveItems calls this on the vacated cell, each drop
     * sets the next box above in motion, cascading up the column.
     */
    private void checkFalling(int mx, int my) {
    	int fall = my;
		if( mMap[mx][my] != null ) {
			while( checkY(fall+1) && mMap[mx][fall+1] == null ) {
				fall++;
			}
			if( fall != my ) {
				startFalling(mx, my, fall);
			}
		} else if( checkY(fall-1) && mMap[mx][fall-1] != null ) {
			// the item directly above us
			int origin_fall = fall-1;
			// check where it falls
			while( checkY(fall+1) && mMap[mx][fall+1] == null ) {
				fall++;
			}
			startFalling(mx, origin_fall, fall);
		}
    }
    
    public void checkFalling() {
		// detect space to fall in
    	if( mRemaining > 0 )
    		for(int x=0;x<GAME_WIDTH;x++) {
			// Columns are scanned bottom-up so lower boxes move before those above them.
			for(int y=GAME_HEIGHT-1;y>=0;y--) {
				checkFalling(x, y);
			}
		}
    	// If nothing started falling, the turn is recorded here directly, without another
    	// checkLines.
    	if( mNumFalling == 0 )
    	{
    		recordState();
    	}
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Input is taken only when nothing is falling or erasing. A touch on a box starts a drag,
		// and a touch elsewhere stores its time in mTapStart.
		case MotionEvent.ACTION_DOWN: {
			if ( allowAction()) {
				mOrigX = event.getX();
				mOrigY = event.getY();
				
				mOrigMapX = (int) ((mOrigX-mTileX)/mTile);
				mOrigMapY = (int) ((mOrigY-mTileY)/mTile);

				if(checkX(mOrigMapX) && checkY(mOrigMapY)) {
					mDrag = mMap[mOrigMapX][mOrigMapY];
				}
				
				if(mDrag != null)
					return true;
				
				mTapStart  = SystemClock.uptimeMillis();
			}
		} break;
		// Any other action, such as lifting the finger, drops an unfinished drag: both boxes snap
		// back and the 3 by 3 cell area around the dragged box is redrawn.
		default: {
			if(mDrag != null) {
				mDrag.resetOffset();
				if(mPair!=null) {
					mPair.resetOffset();
				}
				int centerx = mDrag.getMapX()*mTile+mTileX;
				int centery = mDrag.getMapY()*mTile+mTileY;
				invalidate(centerx-mTile, centery-mTile, centerx+mTile*2, centery+mTile*2);
				mDrag = null;
				return true;
			}
		} break;
		case MotionEvent.ACTION_MOVE: {
			if( mDrag != null ) {
				float dx = (event.getX()-mOrigX);
				float dy = (event.getY()-mOrigY);
				
				int ox,oy;
				
				// The drag follows the dominant axis only. The other component is zeroed, and the
				// neighbour in that direction becomes the partner.
				if( Math.abs(dx) > Math.abs(dy) ) {
					dy = 0;
					if( dx > 0 ) {
						ox = mOrigMapX+1;
						oy = mOrigMapY;
					} else {
						ox = mOrigMapX-1;
						oy = mOrigMapY;
					}
				} else {
					dx = 0;
					if( dy > 0 ) {
						ox = mOrigMapX;
						oy = mOrigMapY+1;
					} else {
						ox = mOrigMapX;
						oy = mOrigMapY-1;
					}
				}
				
				Luggage other;
				
				if( checkX(ox) && checkY(oy) ) {
					other = mMap[ox][oy];
				} else {
					// Off the board there is no partner, and the box is held still.
					other = null;
					dx = 0;
					dy = 0;
				}
				
				if( other != mPair ) {
					if( mPair != null ) {
						mPair.resetOffset();
					}
					mPair = other;
				}
				
				int centerx = mDrag.getMapX()*mTile+mTileX;
				int centery = mDrag.getMapY()*mTile+mTileY;
				
				// Moving more than three quarters of a cell commits the swap; with mTile = 68 that
				// is more than 51 pixels.
				if( Math.abs(dx)*4 > mTile*3 ||
					Math.abs(dy)*4 > mTile*3) {
					makeSound(SOUND_MOVE);
					
					int sourcex = mDrag.getMapX();
					int sourcey = mDrag.getMapY();
					// Stored as the smaller x, the larger y and whether the swap is vertical:
					// dragging (2,5) up gives (2,5,true), and dragging (3,5) left gives
					// (2,5,false).
					mLevelMoves.add(new State.Move(Math.min(sourcex, ox), Math.max(sourcey, oy), Math.max(sourcey, oy) > Math.min(sourcey, oy)));
					moveItems(sourcex, sourcey, ox, oy);
					
					mDrag = null;
				} else {
					mDrag.setOffset((int)dx, (int)dy);
					if( mPair != null ) {
						mPair.setOffset(-(int)dx, -(int)dy);
					}
					
				}
				
				invalidate(centerx-mTile, centery-mTile, centerx+mTile*2, centery+mTile*2);
				if( mNextHint != null )
		    		invalidate(mNextHint.mX*mTile+mTileX-mTile, mNextHint.mY*mTile+mTileY-(mNextHint.mUp?2:1)*mTile, mNextHint.mX*mTile+mTileX+(mNextHint.mUp?2:3)*mTile, mNextHint.mY*mTile+mTileY+mTile*2);
				
				return true;
			}
		}
		}
		return super.onTouchEvent(event);
	}
    
    public boolean checkX(int x) {
    	return x>=0 && x < GAME_WIDTH;
    }
    
    public boolean checkY(int y) {
    	return y>=0 && y < GAME_HEIGHT;
    }
    
    public boolean allowAction() {
    	return mNumFalling == 0 && !mErasing; 
    }
    
    /**
     * Appends a snapshot of every box, scanned column by column, with mRemaining as its count,
     * then calls eventTurn.
     */
    private void recordState() {
    	assert( mState.mTurns.size() == mLevelMoves.size() );
    	
    	State.Turn last = new State.Turn(mRemaining);
    	
    	int k=0;
    	for(int x=0;x<GAME_WIDTH;x++) {
			for(int y=0;y<GAME_HEIGHT;y++) {
				if( mMap[x][y] != null ) {
					last.boxes[k++] = new State.Box(x, y, mMap[x][y].mType);
				}
			}
		}
    	mState.mTurns.add(last);
    	
    	eventTurn();
    }
    
    /**
     * Rebuilds the board from a snapshot, giving each box a random angle below 360 and a random
     * factor from 0.70 to 1.09, and clears all animation and drag state.
     */
    private void loadTurn(State.Turn state) {
    	for(int x=0;x<GAME_WIDTH;x++) {
			for(int y=0;y<GAME_HEIGHT;y++) {
				mMap[x][y] = null;
			}
		}
    	
    	mRemaining = state.boxes.length;
    	
    	Random rand = new Random();
    	
    	for(int i=0;i<mRemaining;i++) {
    		int x = state.boxes[i].x;
    		int y = state.boxes[i].y;
    		
    		mMap[x][y] = new Luggage(x, y, state.boxes[i].type, rand.nextInt(360), (70+rand.nextInt(40))/100.0f);
    	}
    	
    	mErasing		= false;
    	mErasingStart	= 0;
    	mNumFalling		= 0;
    	mDrag			= null;
    	mPair			= null;

    	invalidate();
    }
    
    /**
     * Shows the last turn and removes it from the list, since checkLines records that position
     * again once the board settles, so it is not stored twice. eventStart runs after that check.
     */
    public void loadState(State state)
    {
    	loadTurn(state.mTurns.get(state.mTurns.size()-1));
    	mState = state;
    	mState.mTurns.remove(mState.mTurns.size()-1);
    	
    	checkLines();
    	
    	eventStart();
    }
    
    /**
     * Plays only if a MusicManager instance exists with effects on, at the music stream's relative
     * volume: 10 of 15 steps plays at 0.67.
     */
    private void makeSound(int event ) {
    	MusicManager inst = MusicManager.getInstance();
        
        if( inst != null && inst.effectsOn() ) {
        	float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	    volume = volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	    
    	    if( event == SOUND_MOVE ) {
    	    	mSoundPool.play(mBoxMove, volume, volume, 1, 0, 1);
    	    } else if( event == SOUND_FALL ) {
    	    	// falling plays no sound
    	    } else if( event == SOUND_DISAPPEAR ) {
    	    	mSoundPool.play(mBoxDisappear, volume, volume, 1, 0, 1);
    	    }
        }
    }
    
    protected abstract void eventStart();
    protected abstract void eventTurn();
    protected abstract void eventErased();
    
    /**
     * True while fewer than two snapshots exist.
     */
    public boolean noTurns() {
    	return mState.mTurns.size() <= 1 ;
    }
}
