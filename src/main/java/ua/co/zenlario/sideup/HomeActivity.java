/*
 * Home screen that shows one level pack at a time in a grid and lets the player page between
 * packs, open a level, and toggle music and effects. reloadSet picks the pack, updates its name,
 * background and arrows, and saves it to preferences; invalidateGrid then requeries the Levels
 * table for that pack into mAdapter, or, for the page after the last pack, hides the grid and
 * shows the extra text. Picking a level starts LevelActivity with the row's map and the pack
 * number, and onRestart requeries so the grid matches the database when this screen returns.
 * MusicManager is started and stopped with the activity's visibility.
 */
package ua.co.zenlario.sideup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

public class HomeActivity extends Activity
{
	private TextView mSetName;
	private TextView mText;
	private TextView mGoproText;
	private Button mLeft;
	private Button mRight;
	
	private GridView mGrid;
	private LevelAdapter mAdapter;
	private Levels mLevelsDB;
	
	/**
	 * Pack numbers run from 1 to NUM_SETS, plus NUM_SETS + 1 for the page past the last pack.
	 */
	private int mCurrentSet = 1;
	
	public static final String STATE_SET_KEY = "setActive";
	public static final int NUM_SETS = 8;
	
	/**
	 * One entry per pack, indexed by pack minus one, plus a final entry used for the page past the
	 * last pack.
	 */
	public static final String[] levelNames = { "Boston", "Osaka", "Hamburg", "North Pole", "London", "Rotterdam", "Paris", "Shanghai", "" };
	public static final int[] levelBackground = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.northpole, R.drawable.london, R.drawable.rotterdam, R.drawable.paris, R.drawable.shanghai, R.drawable.sydney };

	public HomeActivity()
	{
		assert (levelNames.length == NUM_SETS + 1);
		assert (levelBackground.length == NUM_SETS + 1);
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.home_layout);

        mLeft = (Button)findViewById(R.id.left_button);
        mLeft.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Stepping left stops at pack 1.
            	reloadSet(Math.max(mCurrentSet - 1, 1), true);
            }
        });
        
        mRight = (Button)findViewById(R.id.right_button);
        mRight.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// The current value is capped at NUM_SETS before adding one, so stepping right
            	// stops at NUM_SETS + 1.
            	reloadSet(Math.min(mCurrentSet, NUM_SETS) + 1, true);
            }
        });
        
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/script1tooncasualnormal.ttf");
        mSetName = (TextView)findViewById(R.id.set_name);
        mSetName.setTypeface(tf);
        
        // reloadSet runs with doGrid false because mText and mGrid, which invalidateGrid uses, are
        // not looked up yet, while mLeft, mRight and mSetName already are. The pack comes from the
        // launching intent's extras, or from onSaveInstanceState after recreation.
        if (savedInstanceState == null)
        {
            reloadSet(getIntent().getExtras().getInt(STATE_SET_KEY), false);
        }
        else
        {
            reloadSet(savedInstanceState.getInt(STATE_SET_KEY), false);
        }
        
        mText = (TextView)findViewById(R.id.pro_text);
        mText.setTypeface(tf);
        
        mGoproText = (TextView)findViewById(R.id.gopro_text);
        mGoproText.setTypeface(tf);

        Button gopro = (Button)findViewById(R.id.gopro_button);
        gopro.setTypeface(tf);
        gopro.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("market://details?id=ua.co.zenlario.movethebox"));
        		startActivity(intent);
            }
        });
        
        mLevelsDB = new Levels(HomeActivity.this);
        mGrid = (GridView)findViewById(R.id.levels);
        SQLiteDatabase level_info = mLevelsDB.getReadableDatabase();
        // Rows for the current pack in _id order; the adapter reads their Map, State and Hint
        // columns.
        Cursor levels = level_info.query("Levels", null, "Pack = ?", new String[] { Integer.toString(mCurrentSet) }, null, null, "_id");

        mAdapter = new LevelAdapter(HomeActivity.this, levels, tf)
        {
			// Receives the Map value of the tapped row.
			@Override
			void selectLevel(String level)
			{
				// Start the correct activity
		        Intent i = new Intent(HomeActivity.this, LevelActivity.class);
		        i.putExtra("level", level);
		        i.putExtra("set", mCurrentSet);
		        Log.i(this.getClass().getName(), "Starting " + level);
		        startActivity(i);
			}
    	};
    	mGrid.setAdapter(mAdapter);
	
    	level_info.close();
    	
		// Removes the sideupevents.db database file if present; deleteDatabase returns true only
		// when it removed one.
		if (deleteDatabase("sideupevents.db"))
		{
			Log.w(this.getClass().getName(), "Deleted Events successfully.");
		}
	}

	/**
	 * Accepts any pack number: 0 becomes 1, 1 to NUM_SETS use entry set - 1, and anything else,
	 * such as NUM_SETS + 1, uses the last entry of both arrays. The choice is committed to
	 * SideUpPrefs under setActive, and each arrow hides at its end of the range.
	 */
	private void reloadSet(int set, boolean doGrid)
	{
		assert (levelBackground.length == NUM_SETS + 1);
		
		if (set == 0)
		{
			Log.w(this.getClass().getName(), "reloadSet is not allowed for 0");
			set = 1;
		}
		mCurrentSet = set;
		View background = findViewById(R.id.home_back);
		if (mCurrentSet > 0 && mCurrentSet <= NUM_SETS)
		{
			mSetName.setText(levelNames[mCurrentSet - 1]);
			background.setBackgroundResource(levelBackground[mCurrentSet - 1]);
		}
		else
		{
			mSetName.setText(levelNames[NUM_SETS]);
			background.setBackgroundResource(levelBackground[NUM_SETS]);
		}
		
		SharedPreferences settings = getSharedPreferences("SideUpPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(STATE_SET_KEY, mCurrentSet);
		editor.commit();
		
		mLeft.setVisibility((mCurrentSet == 1) ? View.INVISIBLE : View.VISIBLE);
		mRight.setVisibility((mCurrentSet == NUM_SETS + 1) ? View.INVISIBLE : View.VISIBLE);
		
       if (doGrid) invalidateGrid();
	}

	/**
	 * changeCursor swaps in the new query and closes the old cursor; for a pack past NUM_SETS the
	 * grid is hidden instead and mGoproText reads Time to.
	 */
	private void invalidateGrid()
	{
		if (mCurrentSet <= NUM_SETS)
		{
	        mText.setVisibility(View.GONE);
			mGrid.setVisibility(View.VISIBLE);
			mGoproText.setText("More levels?");
			SQLiteDatabase level_info = mLevelsDB.getReadableDatabase();
	    	Cursor levels = level_info.query("Levels", null, "Pack = ?", new String[] { Integer.toString(mCurrentSet) }, null, null, "_id");
	        mAdapter.changeCursor(levels);
	        mGrid.invalidateViews();
	        level_info.close();
		}
        else
        {
    		mGrid.setVisibility(View.GONE);
            mText.setVisibility(View.VISIBLE);
			mGoproText.setText("Time to");
        }
	}
	
	@Override
	protected void onRestart()
	{
		// Requeries before the rest of the restart, so level rows changed while this screen was
		// stopped are shown.
		invalidateGrid();
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart passes the Application to getInstance; the other MusicManager calls in this
		// class use the no-argument form.
		MusicManager.getInstance(HomeActivity.this.getApplication()).onStart();
	}

	@Override
	protected void onStop()
	{
		MusicManager.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Passing null closes the adapter's cursor before the database helper is closed.
		mAdapter.changeCursor(null);
		mLevelsDB.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Brings each item's checked state and icon in line with MusicManager every time the menu
		// opens.
		MenuItem sound = menu.findItem(R.id.home_menu_music);
		if (sound != null)
		{
			if (MusicManager.getInstance().musicOn())
			{
				sound.setChecked(true);
				sound.setIcon(R.drawable.context_music_on);
			}
			else
			{
				sound.setChecked(false);
				sound.setIcon(R.drawable.context_music_off);
			}
		}
		MenuItem effects = menu.findItem(R.id.home_menu_effects);
		if (effects != null)
		{
			if (MusicManager.getInstance().effectsOn())
			{
				effects.setChecked(true);
				effects.setIcon(R.drawable.context_effects_on);
			}
			else
			{
				effects.setChecked(false);
				effects.setIcon(R.drawable.context_effects_off);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		SharedPreferences settings = getSharedPreferences("SideUpPrefs", MODE_PRIVATE);
		switch (item.getItemId())
		{
			case R.id.home_menu_music:
				// Each toggle flips the item, applies the new value to MusicManager and commits it
				// to SideUpPrefs as soundOn or effectsOn; editor is declared in this case and
				// reused in the next.
				item.setChecked(!item.isChecked());
				item.setIcon(item.isChecked() ? R.drawable.context_music_on : R.drawable.context_music_off);
				MusicManager.getInstance().setMusic(item.isChecked());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("soundOn", item.isChecked());
				editor.commit();
				return true;
			case R.id.home_menu_effects:
				item.setChecked(!item.isChecked());
				item.setIcon(item.isChecked() ? R.drawable.context_effects_on : R.drawable.context_effects_off);
				MusicManager.getInstance().setEffects(item.isChecked());
				editor = settings.edit();
				editor.putBoolean("effectsOn", item.isChecked());
				editor.commit();
				return true;
			case R.id.home_menu_quit:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreate when the activity is recreated.
		outState.putInt(STATE_SET_KEY, mCurrentSet);
		super.onSaveInstanceState(outState);
	}
}
