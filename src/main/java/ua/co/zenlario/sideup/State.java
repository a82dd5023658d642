package ua.co.zenlario.sideup;

import java.util.ArrayList;
import java.util.List;

/**
 * The turns of a level being played: the first entry is the starting board, then one settled board
 * per move.
 */
public class State
{
	public final List<Turn> mTurns = new ArrayList<Turn>();

	/**
	 * A swap, stored by the left box's x and the lower box's y; mUp marks a vertical swap.
	 */
	public static class Move
	{
		public final int mX;
		public final int mY;
		public final boolean mUp;

		public Move(int x, int y, boolean up)
		{
			mX = x;
			mY = y;
			mUp = up;
		}
	}

	public static class Box
	{
		public final int x;
		public final int y;
		public final int type;

		public Box(int x, int y, int type)
		{
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}

	public static class Turn
	{
		public final Box[] boxes;

		public Turn(int remaining)
		{
			boxes = new Box[remaining];
		}
	}

	/**
	 * A level of a pack: its Map id, the turn goal, the help page (-1 for none), the starting board
	 * and the hint path.
	 */
	public static class Level
	{
		public String mId;
		public int mGoal;
		public int mHelp = -1;
		public Turn mInitialTurn;
		public final List<Move> mHint = new ArrayList<Move>();
	}
}
