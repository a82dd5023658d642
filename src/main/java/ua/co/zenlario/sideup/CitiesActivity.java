/*
 * Lists the city packs with each pack's count of finished levels and a medal icon, opens
 * HomeActivity for a tapped pack, and offers menu toggles for music and effects plus a level
 * reset. onCreate builds one HashMap row per pack in mMaps and binds the rows through a
 * SimpleAdapter with a custom ViewBinder. invalidateNumbers rewrites those same maps from a
 * grouped query on the Levels table, then notifies the adapter. resetLevels rewrites the database
 * on a worker thread and returns to the UI thread through a Handler, which reruns
 * invalidateNumbers.
 */
package ua.co.zenlario.sideup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** City pack selection screen
 * 
 */
public class CitiesActivity extends Activity {
	
	private final static int DIALOG_NEW = 1;
	/**
	 * Codes stored under the "medal" key; the ViewBinder turns each into a drawable, and any other
	 * value, such as "", into a transparent image.
	 */
	private final static String GOLD = "G", SILVER = "S", CAKE = "K", CANDY = "C";
	/**
	 * Parallel to the to array: the value under from[k] is bound to view to[k], so both arrays
	 * must stay the same length and order.
	 */
	private final String[] from = { "name", "done", "medal", "bg" };
	private final int[] to = { R.id.city_level_name, R.id.city_done_num, R.id.city_medal, R.id.city_background };
	/**
	 * Indexed by pack position, so row i gets bg[i]. The id is stored as a string in the row map
	 * and parsed back in the ViewBinder.
	 */
	private final int[] bg = { R.drawable.set_boston, R.drawable.set_osaka, R.drawable.set_hamburg, R.drawable.set_northpole,
			R.drawable.set_london, R.drawable.set_rotterdam, R.drawable.set_paris, R.drawable.set_shanghai };
	/**
	 * Shared by the adapter and invalidateNumbers; rows are updated in place rather than replaced,
	 * so the adapter shows new values after notifyDataSetChanged.
	 */
	private final List<HashMap<String,String>> mMaps = new ArrayList<HashMap<String,String>> (HomeActivity.NUM_SETS);
	private Typeface mFont = null;
	private Levels mLevelsDb = null;
	/**
	 * When true, onResume skips the database refresh.
	 */
	private boolean mRestoring = false;
	private BaseAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle b) {
        super.onCreate(b);
        
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        
        // Initialize UI
        setContentView(R.layout.city_layout);
        ListView city_list = (ListView)findViewById(R.id.city_list);
        city_list.setCacheColorHint(0);
        
        // Initialize the list.
        assert from.length == to.length; assert bg.length == HomeActivity.NUM_SETS;
        for (int i = 0; i < HomeActivity.NUM_SETS; i++) {        
            HashMap<String,String> map = new HashMap<String, String>();
            //  Order of elements in the HashMap shouldn't matter
            mMaps.add(map);
            map.put(from [0], HomeActivity.levelNames [i]);
            // Placeholder values until invalidateNumbers reads the real counts.
            map.put(from [1], "00");
            map.put(from [2], "");
            map.put(from [3], Integer.toString(bg[i]));
        }
        
        mFont = Typeface.createFromAsset (getAssets(), "fonts/script1tooncasualnormal.ttf");
        // Lets the default binding run first, then applies the custom font to the three text
        // views; mFont must be loaded before the list draws.
        final SimpleAdapter adapter = new SimpleAdapter (this, mMaps, R.layout.city_item, from, to) {

    		@Override
    		public View getView (int position, View convertView, ViewGroup parent) {
    			View v = super.getView (position, convertView, parent);
    			((TextView)v.findViewById (R.id.city_level_name)).setTypeface (mFont);
    			((TextView)v.findViewById (R.id.city_done_num)).setTypeface (mFont);
    			((TextView)v.findViewById (R.id.city_static)).setTypeface (mFont);
				return v;
			}
        	
        };
        adapter.setViewBinder (new SimpleAdapter.ViewBinder() {

			// Returning true tells SimpleAdapter the view is handled; false leaves the default
			// text binding for the other views.
			public boolean setViewValue (View view, Object data, String textRepresentation) {
				boolean result = true;
				if (view.getId() == R.id.city_medal) {
					if (data.equals (GOLD))
						((ImageView)view).setImageResource (R.drawable.cup_gold);
					else if (data.equals (SILVER))
						((ImageView)view).setImageResource (R.drawable.cup_silver);
					else if (data.equals (CAKE))
						((ImageView)view).setImageResource (R.drawable.cake);
					else if (data.equals (CANDY))
						((ImageView)view).setImageResource (R.drawable.candy);
					else
						((ImageView)view).setImageResource (android.R.color.transparent);
				} else if (view.getId() == R.id.city_background) {
					// textRepresentation is the drawable id that was put in the map as text, so it
					// parses straight back to a resource id.
					view.setBackgroundResource (Integer.parseInt (textRepresentation));
				} else
					result = false;
				return result;
			}
        });
        city_list.setAdapter (adapter);
        city_list.setOnItemClickListener (new AdapterView.OnItemClickListener() {

			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// Open the pack by SetId
				Log.i (getClass().getName(), "Starting 1 + " + position);
				Intent i = new Intent (CitiesActivity.this, HomeActivity.class);
				// List positions start at 0 but pack numbers start at 1, so tapping the third row
				// sends setActive = 3.
				i.putExtra ("setActive", position + 1);
				startActivity (i);
			}
        	
        });
        mAdapter = adapter;
        
        // Have levels database ready
        mLevelsDb = new Levels (this);
        // The tutorial shows when the screen is first created and no level is done yet
        invalidateNumbers (b == null);
    }

	@Override
	protected void onStart() {
	    super.onStart();
        MusicManager.getInstance (getApplication()).onStart();
	}

	@Override
    protected void onStop() {
        MusicManager.getInstance().onStop();
        super.onStop();
    }

	@Override
	protected void onResume() {
        Log.i (getClass().getName(), "onResume");
        // Rereads the counts each time the screen comes back to the front, for example after
        // returning from a pack.
        if (!mRestoring)
        	invalidateNumbers (false);
        super.onResume();
	}

    protected void invalidateNumbers (boolean startOfGame) {
    	// Read the data from the DB and set it out
		SQLiteDatabase levels_info = mLevelsDb.getReadableDatabase();
		// Groups the rows by Pack in Pack order. Column 0 counts levels in State 3 and column 1
		// counts levels in State 2; a CASE with no ELSE yields NULL for other states, so SUM
		// counts only the matching rows.
		final Cursor done_cursor = levels_info.query ("Levels", new String[] {
				"SUM(CASE State WHEN 3 THEN 1 END)", "SUM(CASE State WHEN 2 THEN 1 END)", "Pack" },
			null, null, "Pack", null, "Pack");
		assert done_cursor.getCount() == HomeActivity.NUM_SETS;
		int i = 0; boolean nothingSoFarIndeed = true;
		while (done_cursor.moveToNext()) {
			// Cursor row i fills mMaps row i, so the Pack order must match the order of levelNames
			// and bg.
			HashMap<String,String> map = mMaps.get (i);
			int golds = done_cursor.getInt (0); int silvers = done_cursor.getInt (1); int pack = done_cursor.getInt (2);
			map.put (from [0], HomeActivity.levelNames [i]);
			// Pads to width two, e.g. 7 becomes " 7" and 24 stays "24".
			map.put (from [1], String.format (Locale.US, "%2d", golds + silvers));
			// A full pack has 24 levels. All gold earns the gold cup; a mix such as 20 gold and 4
			// silver totals 24 and earns silver. Pack 4 shows cake and candy in their place.
			if (golds == 24)
				map.put (from [2], pack == 4 ? CAKE : GOLD);
			else if (golds + silvers == 24)
				map.put (from [2], pack == 4 ? CANDY : SILVER);
			else
				map.put (from [2], "");
			// The flag stays true only if every pack has zero finished levels.
			if (golds + silvers > 0 && nothingSoFarIndeed)
				nothingSoFarIndeed = false;
			i++;
		}
		done_cursor.close();
		levels_info.close();
		mAdapter.notifyDataSetChanged();
    	
    	// Show the tutorial
		if (nothingSoFarIndeed && startOfGame)
			showDialog (DIALOG_NEW);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate (R.menu.cities, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem music = menu.findItem (R.id.city_menu_music);
        if (music != null)
	        if (MusicManager.getInstance().musicOn()) {
	        	music.setChecked (true);
	        	music.setIcon (R.drawable.context_music_on);
	        } else {
	        	music.setChecked (false);
	        	music.setIcon (R.drawable.context_music_off);
	        }
        MenuItem effects = menu.findItem (R.id.city_menu_effects);
        if (effects != null)
	        if (MusicManager.getInstance().effectsOn()) {
	        	effects.setChecked (true);
	        	effects.setIcon (R.drawable.context_effects_on);
	        } else {
	        	effects.setChecked (false);
	        	effects.setIcon (R.drawable.context_effects_off);
	        } 
		return super.onPrepareOptionsMenu (menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = true;
		SharedPreferences settings = getSharedPreferences ("SideUpPrefs", MODE_PRIVATE);
		switch (item.getItemId()) {
		
		case R.id.city_menu_music:
			// Flips the checked state, makes the icon follow it, applies the new value to
			// MusicManager, and commits it to SideUpPrefs under "soundOn".
			item.setChecked (!item.isChecked());
			item.setIcon (item.isChecked() ? R.drawable.context_music_on : R.drawable.context_music_off);
			MusicManager.getInstance().setMusic (item.isChecked());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean ("soundOn", item.isChecked());
			editor.commit();
			break;
		case R.id.city_menu_effects:
			// Same toggle pattern as music, stored under "effectsOn".
			item.setChecked (!item.isChecked());
			item.setIcon (item.isChecked() ? R.drawable.context_effects_on : R.drawable.context_effects_off);
			MusicManager.getInstance().setEffects (item.isChecked());
			editor = settings.edit();
			editor.putBoolean ("effectsOn", item.isChecked());
			editor.commit();
			break;
		case R.id.city_menu_reset:
			resetLevels();
			break;
		case R.id.city_menu_quit:
			finish();
			break;
			
		default: result = super.onOptionsItemSelected (item);
		}
		return result;
	}
	
	private void resetLevels() {
		// An indeterminate dialog stays up until the handler dismisses it.
		final ProgressDialog dialog = ProgressDialog.show (this, "", "Resetting levels...", true);
		// Created on the UI thread, so handleMessage runs there and may touch the adapter and the
		// dialog; the worker thread must not touch them directly.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage (Message msg) {
				invalidateNumbers (false);
				dialog.dismiss();				
			}
			
		};
		Thread work = new Thread (new Runnable () {

			public void run() {
				SQLiteDatabase levels_info = mLevelsDb.getWritableDatabase();
				try {
					// Failures are only logged, and the reset continues with the state updates
					// below.
					mLevelsDb.populate (levels_info);
				} catch (Exception e) {
					Log.e (getClass().getName(), "Serious problem with initializing SQLite");
		    		if (BuildConfig.DEBUG) e.printStackTrace();
				}
				// Locks every level first; the loop below then unlocks the lowest _id in each
				// pack, leaving each pack's first level playable.
				ContentValues nu_values = new ContentValues();
				nu_values.put ("State", Levels.STATE_LOCKED);
				levels_info.update ("Levels", nu_values, null, null);
				// Now set all first levels as playable
				Cursor active_cursor = levels_info.rawQuery (String.format (Locale.US, "SELECT MIN(%s) FROM %s GROUP BY %s",
						"_id", "Levels", "Pack"), null);
				assert active_cursor.getCount() == 2;
				while (active_cursor.moveToNext()) {
					int pack_min = active_cursor.getInt (0);
					Log.i (getClass().getName(), "First level is " + pack_min);
					nu_values.clear();
					nu_values.put ("State", Levels.STATE_UNLOCKED);
					// Builds a WHERE clause such as "_id = 25" for the pack's first level.
					levels_info.update ("Levels", nu_values, String.format (Locale.US, "%s = %d", "_id", pack_min), null);
				}
				active_cursor.close();
				levels_info.close();
				// Sent only after the database is closed, so invalidateNumbers reads the reset
				// state.
				handler.sendEmptyMessage (0);
			}
    		
    	});
    	work.start();
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NEW: {
			AlertDialog.Builder builder = new AlertDialog.Builder (this);
			// The dialog can't be cancelled by back or an outside tap; the OK button has a null
			// listener, so it only dismisses.
			builder.setMessage ("Start in Boston to understand the game rules!")
				.setTitle ("Tutorial")
				.setCancelable (false).setNeutralButton (android.R.string.ok, null);
			dialog = builder.create();
			break;
		}
		default:
			dialog = super.onCreateDialog (id);
		}
		return dialog;
	}

}
