/*
 * Plays one level: reads its board, goal, help page and hint path from the pack's XML resource,
 * and its place in the pack and revealed hint count from the Levels table, then hands them to the
 * GameView. The view calls back through onFinished, which writes the level's result and opens the
 * next level of the same pack, and through onNextRequested, which loads that next level into this
 * same screen or closes it after the pack's last. mMap and mLevel describe the level on screen and
 * are replaced by each loadLevel. Each method that opens a database handle closes it before
 * returning.
 */
package ua.co.zenlario.sideup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Game screen for one level. HomeActivity starts it with the extras "level" (the level's Map id)
 * and "set" (its pack, 1 to HomeActivity.NUM_SETS).
 */
public class LevelActivity extends Activity implements GameView.OnLevelFinished, GameView.OnNextRequested, GameView.DialogCreator
{
	/**
	 * Help images by page; onCreateDialog reads entry id - 1, so only dialog ids 1 to 3 map to a
	 * page.
	 */
	private static final int[] HELP_PAGES = { R.drawable.help1, R.drawable.help2, R.drawable.help3 };

	private GameView mGame;
	private Levels mLevelsDB;
	/**
	 * Pack number, 1-based; it filters the Pack column and indexes levelNames and LEVEL_RES_IDS as
	 * mSet - 1.
	 */
	private int mSet;
	private String mMap;
	private State.Level mLevel;
	/**
	 * Hint moves revealed so far, loaded from the row's Hint column and written back by showHint.
	 */
	private int mHint;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.level_layout);

		mSet = getIntent().getIntExtra("set", 1);
		mLevelsDB = new Levels(this);

		mGame = (GameView)findViewById(R.id.game);
		// The view gets its widgets and all three callbacks before the first loadLevel at the end
		// of onCreate.
		mGame.findWidgets(this);
		mGame.setOnLevelFinished(this);
		mGame.setOnNextRequested(this);
		mGame.setDialogCreator(this);
		// The North Pole pack plays with presents
		if (mSet == 4)
		{
			mGame.substituteSetting();
		}

		findViewById(R.id.hint).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showHint();
			}
		});

		loadLevel(getIntent().getStringExtra("level"));
	}

	/**
	 * Loads a level of the current pack by its Map id, with its position in the pack and its
	 * stored Hint.
	 */
	private void loadLevel(String map)
	{
		mMap = map;
		// Stays 0 when map is not in this pack, so the level is then placed as the pack's first.
		int index = 0;
		SQLiteDatabase level_info = mLevelsDB.getReadableDatabase();
		// Ordering by _id makes the cursor position the level's place in its pack: boston07 is at
		// position 6 and is shown as "Level 7".
		Cursor levels = level_info.query("Levels", new String[] { "Map", "Hint" }, "Pack = ?", new String[] { Integer.toString(mSet) }, null, null, "_id");
		while (levels.moveToNext())
		{
			if (map.equals(levels.getString(0)))
			{
				index = levels.getPosition();
				// If no row matches, mHint keeps the previous level's value.
				mHint = levels.getInt(1);
			}
		}
		levels.close();
		level_info.close();

		mLevel = readLevel(map);
		mGame.loadLevel(mLevel, index, HomeActivity.levelNames[mSet - 1], mHint);
	}

	/**
	 * Reads the <level> with the given id from the pack's XML: its goal, optional help page, the
	 * hint moves as "x,y,up;..." and the board as rows top to bottom joined by '/', with '.' for
	 * an empty cell and 0 to 5 for a box type.
	 */
	private State.Level readLevel(String map)
	{
		// Returned as is when no tag matches or parsing throws; mInitialTurn is then null and
		// mHint empty.
		State.Level level = new State.Level();
		XmlResourceParser parser = getResources().getXml(Levels.LEVEL_RES_IDS[mSet - 1]);
		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Only the first <level> whose id equals map is read; the break stops the walk
				// there.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("level") && map.equals(parser.getAttributeValue(null, "id")))
				{
					level.mId = map;
					level.mGoal = Integer.parseInt(parser.getAttributeValue(null, "goal"));
					String help = parser.getAttributeValue(null, "help");
					if (help != null)
					{
						level.mHelp = Integer.parseInt(help);
					}
					// Each ';'-separated move is x,y,up: "2,8,1;3,8,0" gives a vertical swap at
					// (2,8), then a sideways one at (3,8); any third field other than "1" means
					// sideways.
					for (String move : parser.getAttributeValue(null, "hint").split(";"))
					{
						String[] xyu = move.split(",");
						level.mHint.add(new State.Move(Integer.parseInt(xyu[0]), Integer.parseInt(xyu[1]), xyu[2].equals("1")));
					}
					// With the '/' removed the rows form one row-major string, so cell (x, y) sits
					// at index y * GAME_WIDTH + x and each row must be exactly GAME_WIDTH
					// characters long.
					String board = parser.getAttributeValue(null, "board").replace("/", "");
					List<State.Box> boxes = new ArrayList<State.Box>();
					for (int i = 0; i < board.length(); i++)
					{
						if (board.charAt(i) != '.')
						{
							boxes.add(new State.Box(i % CommonGameView.GAME_WIDTH, i / CommonGameView.GAME_WIDTH, board.charAt(i) - '0'));
						}
					}
					// Sized to the box count, so the turn holds only occupied cells.
					level.mInitialTurn = new State.Turn(boxes.size());
					boxes.toArray(level.mInitialTurn.boxes);
					break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "Cannot read level " + map);
			if (BuildConfig.DEBUG) e.printStackTrace();
		}
		parser.close();
		return level;
	}

	/**
	 * The Map id of the level after the current one in its pack, or null after the last.
	 */
	private String nextLevel(SQLiteDatabase level_info)
	{
		// The subquery finds the current row's _id and the outer query takes the lowest larger _id
		// in the same pack. Past the pack's last level no row qualifies and null is returned. The
		// caller opens and closes level_info.
		Cursor next = level_info.query("Levels", new String[] { "Map" }, "Pack = ? AND _id > (SELECT _id FROM Levels WHERE Map = ?)",
				new String[] { Integer.toString(mSet), mMap }, null, null, "_id", "1");
		String map = next.moveToFirst() ? next.getString(0) : null;
		next.close();
		return map;
	}

	public void onFinished(boolean finished)
	{
		SQLiteDatabase level_info = mLevelsDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		// true stores green unconditionally; false stores yellow only where the row is not green
		// yet, so a later yellow result never demotes a green level.
		if (finished)
		{
			values.put("State", Levels.STATE_GREEN);
			level_info.update("Levels", values, "Map = ?", new String[] { mMap });
		}
		else
		{
			values.put("State", Levels.STATE_YELLOW);
			level_info.update("Levels", values, "Map = ? AND State != ?", new String[] { mMap, Integer.toString(Levels.STATE_GREEN) });
		}
		// Either way the next level of the pack opens
		String next = nextLevel(level_info);
		if (next != null)
		{
			values.put("State", Levels.STATE_UNLOCKED);
			// values still holds only the State key, now overwritten; only a locked next level is
			// opened, so a yellow or green one keeps its state.
			level_info.update("Levels", values, "Map = ? AND State = ?", new String[] { next, Integer.toString(Levels.STATE_LOCKED) });
		}
		level_info.close();
	}

	public void onNextRequested()
	{
		SQLiteDatabase level_info = mLevelsDB.getReadableDatabase();
		String next = nextLevel(level_info);
		level_info.close();
		if (next == null)
		{
			finish();
		}
		else
		{
			loadLevel(next);
		}
	}

	/**
	 * Shows one more move of the hint path and stores the count as the level's Hint.
	 */
	private void showHint()
	{
		// Capped at the path length: with a two-move path, a third press stays at 2. Storing it in
		// the row keeps the count after leaving the level.
		mHint = Math.min(mHint + 1, mLevel.mHint.size());
		SQLiteDatabase level_info = mLevelsDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Hint", mHint);
		level_info.update("Levels", values, "Map = ?", new String[] { mMap });
		level_info.close();
		mGame.setHints(mHint);
	}

	/**
	 * Dialog id N is help page N; showDialog keeps one dialog per page.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Help");
		dialog.setContentView(R.layout.help_dialog);
		((ImageView)dialog.findViewById(R.id.help_dialog_view)).setImageResource(HELP_PAGES[id - 1]);
		dialog.findViewById(R.id.help_dialog_ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Dismissed rather than removed, so a later showDialog with the same id shows this
				// dialog again.
				dialog.dismiss();
			}
		});
		return dialog;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Only this call passes the application; onStop and the menu methods call getInstance()
		// without it, after onStart has run.
		MusicManager.getInstance(getApplication()).onStart();
	}

	@Override
	protected void onStop()
	{
		MusicManager.getInstance().onStop();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.level, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem sound = menu.findItem(R.id.menu_music);
		sound.setChecked(MusicManager.getInstance().musicOn());
		sound.setIcon(sound.isChecked() ? R.drawable.context_music_on : R.drawable.context_music_off);
		MenuItem effects = menu.findItem(R.id.menu_effects);
		effects.setChecked(MusicManager.getInstance().effectsOn());
		effects.setIcon(effects.isChecked() ? R.drawable.context_effects_on : R.drawable.context_effects_off);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		SharedPreferences.Editor editor = getSharedPreferences(MenuActivity.PREF_NAME, MODE_PRIVATE).edit();
		switch (item.getItemId())
		{
			case R.id.menu_music:
				item.setChecked(!item.isChecked());
				item.setIcon(item.isChecked() ? R.drawable.context_music_on : R.drawable.context_music_off);
				MusicManager.getInstance().setMusic(item.isChecked());
				editor.putBoolean(MenuActivity.PREF_MUSIC, item.isChecked());
				editor.commit();
				return true;
			case R.id.menu_effects:
				item.setChecked(!item.isChecked());
				item.setIcon(item.isChecked() ? R.drawable.context_effects_on : R.drawable.context_effects_off);
				MusicManager.getInstance().setEffects(item.isChecked());
				editor.putBoolean(MenuActivity.PREF_EFFECTS, item.isChecked());
				editor.commit();
				return true;
			case R.id.menu_undo:
				// With no turns taken, undo does nothing.
				if (!mGame.noTurns())
				{
					mGame.undoTurn();
				}
				return true;
			case R.id.menu_reset:
				mGame.resetLevel();
				return true;
			case R.id.menu_help:
				// The menu always opens help page 1.
				showDialog(1);
				return true;
			case R.id.menu_back:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
