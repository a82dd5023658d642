package ua.co.zenlario.sideup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Test helpers: the game's screens as it starts them, and the board driven step by step. */
final class Screens {
    private static long clock = System.currentTimeMillis() + 1000000;

    /** Starts the launch intent that the manifest gives, which must name MenuActivity. */
    static ActivityController<MenuActivity> launch() {
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ua.co.zenlario.sideup");
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MenuActivity.class, intent).setup();
    }

    /** MusicManager is process-wide; each test starts with none. */
    static void resetMusic() throws Exception {
        final Field instance = MusicManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Object field(Object owner, String name) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the activity that `from` asked for last, checking its class. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static boolean select(Activity activity, int itemId) {
        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    static SQLiteDatabase levels() {
        return new Levels(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static View gridButton(HomeActivity home, int index) {
        final GridView grid = home.findViewById(R.id.levels);
        return grid.getAdapter().getView(index, null, grid);
    }

    /** The cities list as the main menu's Levels button opens it. */
    static ActivityController<CitiesActivity> openCities() {
        final MenuActivity menu = launch().get();
        menu.findViewById(R.id.mainmenu_levels).performClick();
        return started(menu, CitiesActivity.class);
    }

    /** A pack's screen as a tap on the cities list opens it. */
    static ActivityController<HomeActivity> openPack(int pack) {
        final CitiesActivity cities = openCities().get();
        final ListView list = cities.findViewById(R.id.city_list);
        list.performItemClick(list.getAdapter().getView(pack - 1, null, list), pack - 1, pack - 1);
        return started(cities, HomeActivity.class);
    }

    /** Unlocks a level of a pack and opens it as the pack screen does, by tapping its grid button. */
    static ActivityController<LevelActivity> openLevel(int pack, int index) {
        final ContentValues unlocked = new ContentValues();
        unlocked.put("State", Levels.STATE_UNLOCKED);
        final SQLiteDatabase levels = levels();
        levels.update("Levels", unlocked, "State = 0 AND _id = (SELECT _id FROM Levels WHERE Pack = ? ORDER BY _id LIMIT 1 OFFSET ?)",
                new String[] { Integer.toString(pack), Integer.toString(index) });
        levels.close();
        final HomeActivity home = openPack(pack).get();
        gridButton(home, index).findViewById(R.id.level_button).performClick();
        return started(home, LevelActivity.class);
    }

    static void touch(View view, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the box at (x, y) one whole tile by (dx, dy), then lets the board settle. */
    static void drag(GameView game, int x, int y, int dx, int dy) {
        final float cx = game.mTileX + x * game.mTile + game.mTile / 2f;
        final float cy = game.mTileY + y * game.mTile + game.mTile / 2f;
        touch(game, MotionEvent.ACTION_DOWN, cx, cy);
        touch(game, MotionEvent.ACTION_MOVE, cx + dx * game.mTile, cy + dy * game.mTile);
        touch(game, MotionEvent.ACTION_UP, cx + dx * game.mTile, cy + dy * game.mTile);
        settle(game);
    }

    /** Plays a move as CommonGameView records it. */
    static void play(GameView game, State.Move move) {
        if (move.mUp) {
            drag(game, move.mX, move.mY, 0, -1);
        } else if (game.mMap[move.mX][move.mY] != null) {
            drag(game, move.mX, move.mY, 1, 0);
        } else {
            drag(game, move.mX + 1, move.mY, -1, 0);
        }
    }

    /** Runs the falls (Luggage.update at later times) and the vanishing (endErasing) to the end. */
    static void settle(GameView game) {
        for (int i = 0; i < 100 && !game.allowAction(); i++) {
            boolean falling = false;
            for (Luggage[] column : game.mMap) {
                for (Luggage box : column) {
                    if (box != null && box.isFalling()) {
                        falling = true;
                        box.update(clock += 10000);
                        box.update(clock += 10000);
                    }
                }
            }
            if (!falling) {
                game.endErasing();
            }
        }
        assertTrue(game.allowAction());
    }
}
