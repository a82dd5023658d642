/*
 * Covers the screens between the main menu and a level, the cities list of packs and the pack grid
 * of one pack's levels, together with the Levels database under them. Most tests first write State
 * and Hint straight into the table with set, open a screen through Screens, then compare its rows
 * and buttons with those values by the drawables they were created from. The last two tests check
 * the upgrade of a one-pack save and the removal of an older events database.
 */
package ua.co.zenlario.sideup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screens.resetMusic();
    }

    /** Sets State (and Hint) of the first `count` levels of a pack. */
    private static void set(int pack, int count, int state, int hint) {
        final SQLiteDatabase levels = Screens.levels();
        final ContentValues values = new ContentValues();
        values.put("State", state);
        values.put("Hint", hint);
        // The subquery's LIMIT picks the pack's first count rows by _id, so repeated calls
        // overwrite a prefix and the later call wins: set(8, 7, yellow) then set(8, 3, green)
        // leaves three green and four yellow.
        levels.update("Levels", values, "_id IN (SELECT _id FROM Levels WHERE Pack = ? ORDER BY _id LIMIT ?)",
                new String[] { Integer.toString(pack), Integer.toString(count) });
        levels.close();
    }

    /**
     * where may be null to count all rows.
     */
    private static long count(String where, String... args) {
        final SQLiteDatabase levels = Screens.levels();
        final long count = DatabaseUtils.queryNumEntries(levels, "Levels", where, args);
        levels.close();
        return count;
    }

    private static int createdFrom(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row from the adapter directly, so no list layout pass is needed.
     */
    private static View row(CitiesActivity cities, int position) {
        final ListView list = cities.findViewById(R.id.city_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static int medal(View row) {
        return createdFrom(((ImageView) row.findViewById(R.id.city_medal)).getDrawable());
    }

    @Test
    public void citiesListShowsEachPacksProgressAndMedalAndOpensIt() {
        set(1, 24, Levels.STATE_GREEN, 0);
        set(2, 24, Levels.STATE_YELLOW, 0);
        set(2, 12, Levels.STATE_GREEN, 0);
        set(4, 24, Levels.STATE_GREEN, 0);
        set(8, 7, Levels.STATE_YELLOW, 0);
        set(8, 3, Levels.STATE_GREEN, 0);
        set(8, 8, Levels.STATE_GREEN, 0);
        // After the set calls: pack 1 is all green, pack 2 twelve green then twelve yellow, pack 4
        // all green, and pack 8 its first eight green, since set(8, 8) covers the earlier prefix.
        final CitiesActivity cities = Screens.openCities().get();
        for (int i = 0; i < 8; i++) {
            final View row = row(cities, i);
            // Rows follow levelNames in pack order.
            assertEquals(HomeActivity.levelNames[i], text(row, R.id.city_level_name));
        }
        assertEquals(R.drawable.set_hamburg, createdFrom(row(cities, 2).getBackground()));
        // The done count is padded to two characters: "24", " 0", " 8".
        assertEquals("24", text(row(cities, 0), R.id.city_done_num));
        // Pack 1, all green, shows gold; pack 2, half green and half yellow, shows silver; pack 4
        // shows a cake instead of a cup.
        assertEquals(R.drawable.cup_gold, medal(row(cities, 0)));
        assertEquals(R.drawable.cup_silver, medal(row(cities, 1)));
        assertEquals(R.drawable.cake, medal(row(cities, 3)));
        assertEquals(" 0", text(row(cities, 4), R.id.city_done_num));
        assertEquals(" 8", text(row(cities, 7), R.id.city_done_num));
        // Eight green levels out of 24 earn neither cup.
        assertFalse(medal(row(cities, 7)) == R.drawable.cup_silver || medal(row(cities, 7)) == R.drawable.cup_gold);

        set(4, 1, Levels.STATE_YELLOW, 0);
        final CitiesActivity again = Screens.openCities().get();
        // With pack 4's first level yellow, its medal becomes a candy.
        assertEquals(R.drawable.candy, medal(row(again, 3)));
        final ListView list = again.findViewById(R.id.city_list);
        // Row position 2 opens the pack grid with setActive 3, one more than the position.
        list.performItemClick(row(again, 2), 2, 2);
        assertEquals(3, Screens.started(again, HomeActivity.class).get().getIntent().getIntExtra("setActive", 0));
    }

    @Test
    public void resetLocksEveryLevelButEachPacksFirstAndClearsHints() throws Exception {
        set(1, 24, Levels.STATE_GREEN, 2);
        // Every pack-1 level starts green with Hint 2, so the reset has progress and hints to
        // clear.
        final CitiesActivity cities = Screens.openCities().get();
        assertTrue(Screens.select(cities, R.id.city_menu_reset));
        // The reset shows a progress dialog while it runs; the loop idles the main looper every 10
        // ms, for up to 5 s, until it closes.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        // 192 rows are 8 packs of 24; the lowest _id of each pack has State 1 and the other 184
        // rows State 0.
        assertEquals(192, count(null));
        assertEquals(8, count("State = 1 AND _id IN (SELECT MIN(_id) FROM Levels GROUP BY Pack)"));
        assertEquals(184, count("State = 0"));
        assertEquals(0, count("Hint > 0"));
        // The already open cities row shows " 0" done.
        assertEquals(" 0", text(row(cities, 0), R.id.city_done_num));
    }

    @Test
    public void tutorialShowsOnFirstCreateOnlyWhileNoLevelIsDone() {
        Screens.openCities();
        // On first opening with nothing done, the tutorial alert points to the first pack.
        assertEquals("Start in Boston to understand the game rules!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cleared so the next check sees only alerts from the second opening.
        ShadowAlertDialog.reset();
        set(3, 1, Levels.STATE_YELLOW, 0);
        app.getSharedPreferences("SideUpPrefs", 0).edit().putBoolean("promoShown", true).commit();
        Screens.openCities();
        // With one level yellow, opening again shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void packGridShowsEachLevelsStateAndOpensUnlockedOnes() throws Exception {
        set(1, 5, Levels.STATE_LOCKED, 1);
        set(1, 3, Levels.STATE_UNLOCKED, 0);
        set(1, 2, Levels.STATE_YELLOW, 0);
        set(1, 1, Levels.STATE_GREEN, 0);
        // Pack 1 now reads green, yellow, unlocked, then locked with Hint 1 at positions 3 and 4;
        // positions 0 to 2 had their Hint set back to 0 by the later calls.
        final ActivityController<HomeActivity> controller = Screens.openPack(1);
        final HomeActivity home = controller.get();
        assertEquals("Boston", text(home.getWindow().getDecorView(), R.id.set_name));
        assertEquals(R.drawable.bg1, createdFrom(home.findViewById(R.id.home_back).getBackground()));
        assertEquals(24, ((GridView) home.findViewById(R.id.levels)).getAdapter().getCount());
        final int[] backgrounds = { R.drawable.level_button, R.drawable.level_button_yellow, R.drawable.level_button_red, R.drawable.lock_button };
        for (int i = 0; i < 4; i++) {
            final View button = Screens.gridButton(home, i).findViewById(R.id.level_button);
            assertEquals(backgrounds[i], createdFrom(button.getBackground()));
            // Each state has its own button picture, and only the locked one hides its number.
            assertEquals(i < 3 ? Integer.toString(i + 1) : "", ((TextView) button).getText().toString());
        }
        assertEquals(View.INVISIBLE, Screens.gridButton(home, 2).findViewById(R.id.hint_lamp).getVisibility());
        // The lamp follows Hint alone: the locked level at position 4 shows it.
        assertEquals(View.VISIBLE, Screens.gridButton(home, 4).findViewById(R.id.hint_lamp).getVisibility());

        // A locked button starts nothing; the unlocked boston03 starts LevelActivity with its map
        // and set.
        Screens.gridButton(home, 3).findViewById(R.id.level_button).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        Screens.gridButton(home, 2).findViewById(R.id.level_button).performClick();
        final ActivityController<LevelActivity> level = Screens.started(home, LevelActivity.class);
        assertEquals("boston03", level.get().getIntent().getStringExtra("level"));
        assertEquals(1, level.get().getIntent().getIntExtra("set", 0));

        controller.pause().stop();
        // The first move of boston03's hint path clears it, so after the grid is restarted
        // boston03 shows green and boston04 the unlocked picture.
        Screens.play(level.get().findViewById(R.id.game), ((State.Level) Screens.field(level.get(), "mLevel")).mHint.get(0));
        level.pause().stop();
        controller.restart().start().resume();
        assertEquals(R.drawable.level_button, createdFrom(Screens.gridButton(home, 2).findViewById(R.id.level_button).getBackground()));
        assertEquals(R.drawable.level_button_red, createdFrom(Screens.gridButton(home, 3).findViewById(R.id.level_button).getBackground()));
    }

    @Test
    public void arrowsWalkThePacksToTheProPageAndTheSetSurvivesRecreation() {
        final ActivityController<HomeActivity> controller = Screens.openPack(1);
        HomeActivity home = controller.get();
        // The left arrow is hidden on the first pack.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.left_button).getVisibility());
        home.findViewById(R.id.right_button).performClick();
        assertEquals("Osaka", text(home.getWindow().getDecorView(), R.id.set_name));
        assertEquals(R.drawable.bg2, createdFrom(home.findViewById(R.id.home_back).getBackground()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.left_button).getVisibility());
        // Moving to pack 2 stores setActive 2, and the grid now opens osaka01.
        assertEquals(2, app.getSharedPreferences("SideUpPrefs", 0).getInt("setActive", 0));
        Screens.gridButton(home, 0).findViewById(R.id.level_button).performClick();
        assertEquals("osaka01", shadowOf(home).getNextStartedActivity().getStringExtra("level"));

        // Recreation keeps pack 2.
        home = controller.recreate().get();
        assertEquals("Osaka", text(home.getWindow().getDecorView(), R.id.set_name));
        // Eight presses from pack 2 stop at the page after the last pack, as one left press from
        // there shows Shanghai.
        for (int i = 0; i < 8; i++) {
            home.findViewById(R.id.right_button).performClick();
        }
        // That page has no set name and no grid, only the pro text and a Go Pro button with a
        // market link.
        assertEquals("", text(home.getWindow().getDecorView(), R.id.set_name));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.right_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.levels).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pro_text).getVisibility());
        assertEquals("Time to", text(home.getWindow().getDecorView(), R.id.gopro_text));
        home.findViewById(R.id.gopro_button).performClick();
        assertEquals("market://details?id=ua.co.zenlario.movethebox", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.left_button).performClick();
        assertEquals("Shanghai", text(home.getWindow().getDecorView(), R.id.set_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.levels).getVisibility());
    }

    @Test
    public void optionsMenusStoreMusicAndEffectsAndQuit() {
        final CitiesActivity cities = Screens.openCities().get();
        // Both menus store music and effects: the cities menu turns them off, the pack grid's menu
        // back on, and each Quit item finishes its screen.
        Screens.select(cities, R.id.city_menu_music);
        Screens.select(cities, R.id.city_menu_effects);
        assertFalse(MusicManager.getInstance().musicOn() || MusicManager.getInstance().effectsOn());
        final SharedPreferences prefs = app.getSharedPreferences("SideUpPrefs", 0);
        assertFalse(prefs.getBoolean("soundOn", true) || prefs.getBoolean("effectsOn", true));
        Screens.select(cities, R.id.city_menu_quit);
        assertTrue(cities.isFinishing());

        final HomeActivity home = Screens.openPack(1).get();
        Screens.select(home, R.id.home_menu_music);
        Screens.select(home, R.id.home_menu_effects);
        assertTrue(MusicManager.getInstance().musicOn() && MusicManager.getInstance().effectsOn());
        assertTrue(prefs.getBoolean("soundOn", false) && prefs.getBoolean("effectsOn", false));
        Screens.select(home, R.id.home_menu_quit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void oldSaveKeepsItsProgressAndGainsTheNewPacksAndHints() {
        // A version-1 save: a Levels table without Pack or Hint columns and only the 24 boston
        // rows, five green, the sixth unlocked, the rest locked.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("levels.db"), null);
        old.execSQL("CREATE TABLE Levels (_id INTEGER PRIMARY KEY AUTOINCREMENT, Map TEXT, State INTEGER)");
        for (int i = 1; i <= 24; i++) {
            final ContentValues row = new ContentValues();
            row.put("Map", String.format("boston%02d", i));
            row.put("State", i <= 5 ? Levels.STATE_GREEN : i == 6 ? Levels.STATE_UNLOCKED : Levels.STATE_LOCKED);
            old.insert("Levels", null, row);
        }
        old.setVersion(1);
        old.close();

        // The count calls open it again and find it upgraded: 192 rows, pack 1's progress kept,
        // each new pack with one level at State 1, the value the old save used for unlocked, and
        // every Hint at 0.
        assertEquals(192, count(null));
        assertEquals(5, count("Pack = 1 AND State = 3"));
        assertEquals(1, count("Map = ? AND State = 1", "boston06"));
        for (int pack = 2; pack <= 8; pack++) {
            assertEquals(24, count("Pack = ?", Integer.toString(pack)));
            assertEquals(1, count("Pack = ? AND State = 1", Integer.toString(pack)));
        }
        assertEquals(192, count("Hint = 0"));
    }

    @Test
    public void packScreenDeletesTheOldEventsDatabase() {
        // Creates the old events database so its removal can be seen.
        new Events(app).getWritableDatabase().close();
        assertTrue(app.getDatabasePath("sideupevents.db").exists());
        // Opening a pack grid deletes it.
        Screens.openPack(1);
        assertFalse(app.getDatabasePath("sideupevents.db").exists());
    }
}
