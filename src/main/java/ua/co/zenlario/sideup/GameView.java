/*
 * Adds level rules on top of a shared game view: loadLevel installs a level's starting turn, turn
 * goal and hint path, and each eventTurn refreshes the turn counter, the next hint and the result
 * buttons. findWidgets has to run first, since nearly every method writes to the widgets it looks
 * up. The finish, next and dialog callbacks have to be set before a level or turn reaches them.
 * Undo and reset edit mState.mTurns and mLevelMoves together, and both keep the first turn, which
 * holds the level's starting position.
 */
package ua.co.zenlario.sideup;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class GameView extends CommonGameView
{
	/**
	 * Called from eventTurn once mRemaining is 0: true when the moves made are within the goal,
	 * false when they are exactly one over it.
	 */
	public static interface OnLevelFinished
	{
		void onFinished(boolean finished);
	}

	public static interface OnNextRequested
	{
		void onNextRequested();
	}
	
    protected OnLevelFinished mFinisher = null;
    protected OnNextRequested mNexter = null;
    
    // Helper view widgets
    protected TextView mLevel = null;
    protected TextView mTurns = null;
    protected Button mUndo = null;
    protected Button mReset = null;
    protected Button mNext = null;
    protected Button mRetry = null;
    protected Button mNextSmall = null;
    
    protected DialogCreator mCreator = null;
    
    /**
     * Receives the level's help value whenever loadLevel sees one other than -1.
     */
    public static interface DialogCreator
    {
    	void showDialog(int help);
    }
    
    // Keep track of level here
    public int mTurnsGoal;
    private int mLevelNum;
    private String mLevelName;
    
    // How much hint to show here
    public int mHint;
    private List<State.Move> mLevelHints = null;

    // Various stats for analytics
    private int mCountUndo;
    private int mCountReset;

    // static for Analytics
    private static final String ANALYTICS_CATEGORY = "Levels";
    private static final String ANALYTICS_PAGE = "Levels/";
    private static final String ANALYTICS_RETRIES = "Retry";

    public GameView(Context context)
    {
		this(context, null);
	}

	public GameView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

	public GameView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	
	/**
	 * Looks up the level screen widgets in the activity layout and wires their clicks; the three
	 * result buttons start hidden and only eventTurn shows them.
	 */
	public void findWidgets(Activity context)
	{
		mLevel = (TextView) context.findViewById(R.id.level_name);
		mTurns = (TextView) context.findViewById(R.id.num_turns);
		mNext = (Button) context.findViewById(R.id.next);
		mReset = (Button) context.findViewById(R.id.reset);
		mUndo = (Button) context.findViewById(R.id.undo);
		mRetry = (Button) context.findViewById(R.id.retry);
		mNextSmall = (Button) context.findViewById(R.id.next_small);
		
		mNext.setVisibility(View.INVISIBLE);
		mRetry.setVisibility(View.INVISIBLE);
		mNextSmall.setVisibility(View.INVISIBLE);
		
		mRetry.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	resetLevel();
            }
        });
        
		mUndo.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	undoTurn();
            }
        });
		
        mReset.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	resetLevel();
            }
        });
        
        mNext.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	// Both Next buttons hide themselves before handing control to mNexter, which must
            	// already be set.
            	mNext.setVisibility(View.INVISIBLE);
            	onDone();
        		mNexter.onNextRequested();
            }
        });
        
        mNextSmall.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	mRetry.setVisibility(View.INVISIBLE);
            	mNextSmall.setVisibility(View.INVISIBLE);
            	
            	onDone();
        		mNexter.onNextRequested();
            }
        });
        
        // Quick tap resets the level once the turn goal is exceeded
        setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		// A click within TAP_INTERVAL of mTapStart counts as a quick tap, and it resets
        		// only once the move count, leaving out the final move when mRemaining is 0, is
        		// above the goal. Clearing mTapStart afterwards keeps a stale start time from
        		// triggering another reset.
        		if (SystemClock.uptimeMillis() - mTapStart < TAP_INTERVAL)
        		{
        			int turns = mLevelMoves.size();
        			if (mRemaining == 0) turns --;
        			
        			if (turns > mTurnsGoal)
        			{
        				resetLevel();
        			}
        		}
        		mTapStart = 0;
        	}
        });
	}
	
	public void setOnLevelFinished(OnLevelFinished finisher)
	{
		mFinisher = finisher;
	}
	
	public void setOnNextRequested(OnNextRequested nexter)
	{
		mNexter = nexter;
	}
	
	/**
	 * Shows moves made against the goal, then colours it with a count that drops the final move
	 * when mRemaining is 0: opaque white below the goal, yellow at it, red with the text replaced
	 * above it. Example with goal 3: four moves ending with mRemaining 0 count as 3 and show
	 * yellow, while four moves without it show Out of turns!.
	 */
	void setTurnsText()
	{
		int turns = mLevelMoves.size();
		mTurns.setText("Turns " + turns + " / " + mTurnsGoal);

		// Check for turns used
		 if (mRemaining == 0) turns --;
		 if (turns < mTurnsGoal)
		 {
			 mTurns.setTextColor(0xffffffff);
		 }
		 else if (turns == mTurnsGoal)
		 {
			 mTurns.setTextColor(0xffffff00);
		 } 
		 else
		 {
	         mTurns.setText("Out of turns!");
			 mTurns.setTextColor(0xffff0000);
		 }
	}
	
	/**
	 * Offers hint number n, where n is the moves made, only while n is below both mHint and the
	 * hint list size and every move so far matches the hint at the same index in x, y and up;
	 * otherwise the hint is cleared. Example: with mHint 2 and a matching first move, hint 1 is
	 * shown; after the second move none is.
	 */
	private void setNextHint()
	{
		int moves = mLevelMoves.size();

		// Check if we have a hint on this level, and if we're on the right path
		if (moves < mHint && mLevelHints != null && moves < mLevelHints.size())
		{
			// We're still on the hint path
			for (int i = 0;i < moves;i ++)
			{
				State.Move move = mLevelMoves.get(i);
				State.Move hint = mLevelHints.get(i);
				if (move.mX != hint.mX || move.mY != hint.mY || move.mUp != hint.mUp)
				{
					// Not on the same path
					setNextHint(null);
					return;
				}
			}
			// Show the next move of the hint path
			{
				setNextHint(mLevelHints.get(moves));
			}
		}
		else setNextHint(null);
	}
	
	public void undoTurn()
	{
		mNext.setVisibility(View.INVISIBLE);
		mNextSmall.setVisibility(View.INVISIBLE);
		mRetry.setVisibility(View.INVISIBLE);

		// The first turn is the starting position and is never removed, so an undo with no moves
		// made only hides the buttons.
		if (mState.mTurns.size() > 1)
		{
    		mCountUndo ++;
    		mState.mTurns.remove(mState.mTurns.size() - 1);
    		mLevelMoves.remove(mLevelMoves.size() - 1);
    		setTurnsText();
    		setNextHint();
			loadState(mState);
		}
	}

	public void resetLevel()
	{
		// Hide the result buttons
   		 mNext.setVisibility(View.INVISIBLE);
   		 mRetry.setVisibility(View.INVISIBLE);
   		 mNextSmall.setVisibility(View.INVISIBLE);

		mCountReset ++;

		// Keeping turn 0 lets loadState redraw the level from its start; mTurns must hold at least
		// that turn here.
		State.Turn initialTurn = mState.mTurns.get(0);
		mState.mTurns.clear();
		mState.mTurns.add(initialTurn);
		mLevelMoves.clear();
		setNextHint();
		setTurnsText();
		loadState(mState);
	}
	
	public void setDialogCreator(DialogCreator creator)
	{
		mCreator = creator;
	}
	
	// Load a level state
	public void loadLevel(State.Level level, int levelNum, String setName, int hint)
	{
		mLevelMoves.clear();
		mTurnsGoal = level.mGoal;
		mLevelNum = levelNum;
		mLevelName = level.mId;
		mLevel.setText("Level " + (mLevelNum + 1));

		mNext.setVisibility(View.INVISIBLE);
		mNextSmall.setVisibility(View.INVISIBLE);
		mRetry.setVisibility(View.INVISIBLE);

		// A fresh State holding only the level's initial turn, the same shape resetLevel leaves
		// behind.
		State state = new State();
		state.mTurns.add(level.mInitialTurn);
		loadState(state);
		
		mCountUndo = 0;
		mCountReset = 0;
		
		mLevelStart = SystemClock.uptimeMillis();

		// A help value of -1 means no dialog; any other value needs mCreator to be set.
		if (level.mHelp != -1)
		{
			mCreator.showDialog(level.mHelp);
		}

		// Check for hint
		if (level.mHint != null && !level.mHint.isEmpty())
		{
			// An empty hint list is stored as null, so setNextHint treats it the same as no hints.
			mLevelHints = level.mHint;
		}
		else mLevelHints = null;
		
		// Runs last because it recomputes the hint from the new mLevelHints and the cleared move
		// list, then redraws the turn text.
		setHints(hint);
	}
	
	private void onDone()
	{
	}

	@Override
	public boolean noTurns()
	{
		// True before the first move and again after a reset.
		return mLevelMoves.isEmpty();
	}
	
	public void setHints(int hints)
	{
		mHint = hints;
		setNextHint();
		setTurnsText();
		invalidate();
	}

	@Override
	protected void eventTurn()
	{
		// Set turns on screen
		setTurnsText();
		
		// Check for next hint
		setNextHint();

		// Check if we have to show the next button
		if (mRemaining == 0)
		{
			// mState.mTurns includes the initial turn, so size minus one is the moves made. With
			// goal 5: up to 5 moves show Next and report true, 6 show small Next and Retry and
			// report false, 7 or more show only Retry.
			if (mState.mTurns.size() - 1 <= mTurnsGoal)
			{
				Log.i(this.getClass().getName(), "Level finished: " + mLevelNum);
				mNext.setVisibility(View.VISIBLE);
				mFinisher.onFinished(true);
			}
			else if (mState.mTurns.size() - 1 == mTurnsGoal + 1)
			{
				Log.i(this.getClass().getName(), "Level almost finished: " + mLevelNum);
				mNextSmall.setVisibility(View.VISIBLE);
				mRetry.setVisibility(View.VISIBLE);
				mFinisher.onFinished(false);
			}
			else
			{
				mRetry.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void eventStart()
	{
		Log.w(this.getClass().getName(), "Starting new level");
	}

	@Override
	protected void eventErased()
	{
	}
}
