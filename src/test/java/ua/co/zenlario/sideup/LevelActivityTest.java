/*
 * Drives LevelActivity under Robolectric through the Screens helpers. It checks the board the game
 * view builds and how drags, undo, reset and the hint button change it, the labels and buttons
 * each turn count shows, and what each ending writes to the Levels table. Assertions read GameView
 * fields directly, with mMap indexed [column][row], and read single columns of a level's row
 * through column(). Each test first resets the shared music state.
 */
package ua.co.zenlario.sideup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {
    /**
     * Used to spend turns without changing the board, pushing boston01 past its goal of 1 turn.
     */
    private static final State.Move WASTE_01 = new State.Move(4, 7, true); // boston01's top box up: it falls back

    @Before
    public void setUp() throws Exception {
        Screens.resetMusic();
    }

    private static GameView game(Activity level) {
        return level.findViewById(R.id.game);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads one integer column of the level's row; the column name is joined into the SQL text, so
     * callers pass fixed names only.
     */
    private static int column(String map, String column) {
        final SQLiteDatabase levels = Screens.levels();
        final Cursor row = levels.rawQuery("SELECT " + column + " FROM Levels WHERE Map = ?", new String[] { map });
        row.moveToFirst();
        final int value = row.getInt(0);
        row.close();
        levels.close();
        return value;
    }

    /**
     * The drawable resource a shown picture was created from, used to tell which image is on
     * screen.
     */
    private static int createdFrom(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void levelOpensFromThePackGrid() {
        final LevelActivity level = Screens.openLevel(1, 0).get();
        assertEquals("boston01", level.getIntent().getStringExtra("level"));
        assertEquals(1, level.getIntent().getIntExtra("set", 0));
        assertEquals("Level 1", text(level, R.id.level_name));
        // boston01 has a goal of 1 turn and three type-1 boxes at (4,7), (4,8) and (5,8).
        assertEquals("Turns 0 / 1", text(level, R.id.num_turns));
        final GameView game = game(level);
        assertEquals(3, game.mRemaining);
        assertEquals(1, game.mMap[4][7].mType);
        assertEquals(1, game.mMap[4][8].mType);
        assertEquals(1, game.mMap[5][8].mType);
        assertFalse(shown(level, R.id.next) || shown(level, R.id.next_small) || shown(level, R.id.retry));
    }

    @Test
    public void dragSwapsBoxesThatFallAndVanishWithSoundAndTurnColours() throws Exception {
        final LevelActivity level = Screens.openLevel(1, 6).get(); // boston07, goal 2
        MusicManager.getInstance().setEffects(true);
        final GameView game = game(level);
        // Centre of cell (2,8) in view pixels; the drag moves up from there.
        final float x = game.mTileX + 2.5f * game.mTile, y = game.mTileY + 8.5f * game.mTile;
        Screens.touch(game, MotionEvent.ACTION_DOWN, x, y);
        Screens.touch(game, MotionEvent.ACTION_MOVE, x, y - game.mTile * 0.7f);
        Screens.touch(game, MotionEvent.ACTION_UP, x, y - game.mTile * 0.7f);
        // A 0.7-tile drag is not enough for a move: no turn, no swap, no sound.
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        assertEquals(3, game.mMap[2][8].mType);
        assertFalse(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.box_moved));
        // Dragging the left-edge box further left is ignored too.
        Screens.drag(game, 0, 8, -1, 0); // off the board
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        assertEquals(4, game.mMap[0][8].mType);

        Screens.touch(game, MotionEvent.ACTION_DOWN, x, y);
        // 0.8 tile is enough: the move sound plays and the boxes at (0,8) and (3,8) start erasing
        // at once.
        Screens.touch(game, MotionEvent.ACTION_MOVE, x, y - game.mTile * 0.8f);
        assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.box_moved));
        assertTrue(game.mMap[0][8].isErasing() && game.mMap[3][8].isErasing());
        final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        // onDraw is called so the erase animation advances; the loop ends once the vanish sound
        // has played, or after 40 frames 20 ms apart.
        for (int i = 0; i < 40 && !shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.box_disappear); i++) {
            game.onDraw(canvas);
            Thread.sleep(20);
        }
        assertTrue(shadowOf(game.mSoundPool).wasResourcePlayed(R.raw.box_disappear));
        Screens.settle(game);
        assertNull(game.mMap[0][8]);
        assertEquals(3, game.mMap[2][8].mType); // fell from the row above
        // 3 of boston07's 7 boxes are left after the settle.
        assertEquals(3, game.mRemaining);
        assertEquals("Turns 1 / 2", text(level, R.id.num_turns));
        // The counter's colour follows the turns used against the goal of 2: white at 1, yellow at
        // 2, red with "Out of turns!" past it.
        assertEquals(0xffffffff, ((TextView) level.findViewById(R.id.num_turns)).getCurrentTextColor());

        // A swap into the empty cell at (3,8) still counts as a turn.
        Screens.drag(game, 2, 8, 1, 0); // with the empty cell at (3, 8): the box falls in place
        assertEquals(3, game.mMap[3][8].mType);
        assertEquals(0xffffff00, ((TextView) level.findViewById(R.id.num_turns)).getCurrentTextColor());
        Screens.drag(game, 4, 7, 0, -1);
        assertEquals("Out of turns!", text(level, R.id.num_turns));
        assertEquals(0xffff0000, ((TextView) level.findViewById(R.id.num_turns)).getCurrentTextColor());
    }

    @Test
    public void clearedWithinTheGoalTurnsGreenAndNextLoadsTheNextLevel() {
        final LevelActivity level = Screens.openLevel(1, 0).get();
        // One sideways swap at (3,8) clears boston01 within its goal: green is stored, boston02 is
        // unlocked and Next loads it in the same activity.
        Screens.play(game(level), new State.Move(3, 8, false));
        assertEquals(0, game(level).mRemaining);
        assertTrue(shown(level, R.id.next));
        assertFalse(shown(level, R.id.retry));
        assertEquals(Levels.STATE_GREEN, column("boston01", "State"));
        assertEquals(Levels.STATE_UNLOCKED, column("boston02", "State"));
        level.findViewById(R.id.next).performClick();
        assertEquals("Level 2", text(level, R.id.level_name));
        // Level 2's board has replaced level 1's; (3,8) now holds a type-0 box.
        assertEquals(0, game(level).mMap[3][8].mType);
        assertFalse(shown(level, R.id.next));
    }

    @Test
    public void oneMoveOverTurnsYellowUnlessGreen() {
        final LevelActivity level = Screens.openLevel(1, 0).get();
        // One turn over the goal: next_small and retry show, boston01 turns yellow and boston02
        // still unlocks.
        Screens.play(game(level), WASTE_01);
        Screens.play(game(level), new State.Move(3, 8, false));
        assertTrue(shown(level, R.id.next_small) && shown(level, R.id.retry));
        assertFalse(shown(level, R.id.next));
        assertEquals(Levels.STATE_YELLOW, column("boston01", "State"));
        assertEquals(Levels.STATE_UNLOCKED, column("boston02", "State"));

        // Retry restarts the level; clearing it within the goal then upgrades yellow to green.
        level.findViewById(R.id.retry).performClick();
        Screens.play(game(level), new State.Move(3, 8, false));
        assertEquals(Levels.STATE_GREEN, column("boston01", "State"));
        level.findViewById(R.id.reset).performClick();
        // A later clear one turn over leaves the stored green as it is.
        Screens.play(game(level), WASTE_01);
        Screens.play(game(level), new State.Move(3, 8, false));
        assertEquals(Levels.STATE_GREEN, column("boston01", "State"));
        level.findViewById(R.id.next_small).performClick();
        assertEquals("Level 2", text(level, R.id.level_name));
    }

    @Test
    public void moreMovesOverShowRetryAloneAndStoreNothing() {
        final LevelActivity level = Screens.openLevel(1, 0).get();
        Screens.play(game(level), WASTE_01);
        Screens.play(game(level), WASTE_01);
        // Two turns over: only retry shows, and neither row changes, so nothing reached the Levels
        // table.
        Screens.play(game(level), new State.Move(3, 8, false));
        assertEquals(0, game(level).mRemaining);
        assertTrue(shown(level, R.id.retry));
        assertFalse(shown(level, R.id.next) || shown(level, R.id.next_small));
        assertEquals(Levels.STATE_UNLOCKED, column("boston01", "State"));
        assertEquals(Levels.STATE_LOCKED, column("boston02", "State"));
    }

    @Test
    public void undoAndResetByButtonAndMenuAndAQuickTapPastTheGoal() {
        final LevelActivity level = Screens.openLevel(1, 6).get(); // boston07, goal 2
        final GameView game = game(level);
        final State.Move first = new State.Move(2, 8, true);
        // The menu item is handled even with nothing to undo, and the turn count stays 0.
        assertTrue(Screens.select(level, R.id.menu_undo)); // nothing to undo
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        Screens.play(game, first);
        // The on-screen undo button and the menu item both bring back type 4 at (0,8) and type 3
        // at (2,8).
        level.findViewById(R.id.undo).performClick();
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        assertEquals(4, game.mMap[0][8].mType);
        Screens.play(game, first);
        Screens.select(level, R.id.menu_undo);
        assertEquals(4, game.mMap[0][8].mType);
        assertEquals(3, game.mMap[2][8].mType);

        Screens.play(game, first);
        Screens.play(game, first);
        // Reset after two turns restores all 7 boxes and the count; the menu reset does the same
        // after one turn.
        level.findViewById(R.id.reset).performClick();
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        assertEquals(7, game.mRemaining);
        Screens.play(game, first);
        Screens.select(level, R.id.menu_reset);
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
        assertEquals(4, game.mMap[0][8].mType);

        // Cell (0,0) is empty; a tap there does nothing while the turns are within the goal.
        final float x = game.mTileX + game.mTile / 2f, y = game.mTileY + game.mTile / 2f; // an empty cell
        Screens.play(game, first);
        Screens.touch(game, MotionEvent.ACTION_DOWN, x, y);
        Screens.touch(game, MotionEvent.ACTION_UP, x, y);
        // Runs pending main-looper tasks before the label is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("within the goal a tap does nothing", "Turns 1 / 2", text(level, R.id.num_turns));
        // Two more turns make three, past the goal of 2; now the same tap restarts the level.
        for (int i = 0; i < 2; i++) {
            Screens.drag(game, 4, 7, 0, -1);
        }
        Screens.touch(game, MotionEvent.ACTION_DOWN, x, y);
        Screens.touch(game, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Turns 0 / 2", text(level, R.id.num_turns));
    }

    @Test
    public void helpDialogShowsTheLevelsPageAndTheMenusFirst() {
        // boston02 opens its own help page 2 on load and OK dismisses it; the menu's Help then
        // shows page 1.
        final LevelActivity level = Screens.openLevel(1, 1).get(); // boston02: help 2
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(R.drawable.help2, createdFrom(((ImageView) help.findViewById(R.id.help_dialog_view)).getDrawable()));
        help.findViewById(R.id.help_dialog_ok).performClick();
        assertFalse(help.isShowing());

        Screens.select(level, R.id.menu_help);
        help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(R.drawable.help1, createdFrom(((ImageView) help.findViewById(R.id.help_dialog_view)).getDrawable()));
    }

    @Test
    public void hintRingFollowsThePathAndThePackGridShowsTheLamp() {
        final LevelActivity level = Screens.openLevel(1, 6).get(); // boston07: 2,8,up then 3,8
        final GameView game = game(level);
        assertNull(game.mNextHint);
        // The first press reveals the path's first move, a vertical swap at (2,8), and stores Hint
        // 1.
        level.findViewById(R.id.hint).performClick();
        assertEquals(1, column("boston07", "Hint"));
        assertTrue(game.mNextHint.mX == 2 && game.mNextHint.mY == 8 && game.mNextHint.mUp);
        level.findViewById(R.id.hint).performClick();
        level.findViewById(R.id.hint).performClick();
        assertEquals("no more than the path's moves", 2, column("boston07", "Hint"));
        // A move off the path clears the hint ring.
        Screens.drag(game, 4, 7, 0, -1);
        assertNull("off the path", game.mNextHint);
        // Undo returns to the path, so mNextHint is the first move again; playing it moves the
        // ring to the second, sideways at (3,8).
        level.findViewById(R.id.undo).performClick();
        Screens.play(game, game.mNextHint);
        assertTrue(game.mNextHint.mX == 3 && game.mNextHint.mY == 8 && !game.mNextHint.mUp);

        // The pack grid shows the lamp on boston07's button, whose row now has Hint 2, and not on
        // boston06's.
        final HomeActivity home = Screens.openPack(1).get();
        assertEquals(View.VISIBLE, Screens.gridButton(home, 6).findViewById(R.id.hint_lamp).getVisibility());
        assertEquals(View.INVISIBLE, Screens.gridButton(home, 5).findViewById(R.id.hint_lamp).getVisibility());
    }

    @Test
    public void levelMenuStoresMusicAndEffectsAndGoesBack() {
        final LevelActivity level = Screens.openLevel(1, 3).get();
        assertTrue(MusicManager.getInstance().musicOn() && MusicManager.getInstance().effectsOn());
        Screens.select(level, R.id.menu_music);
        Screens.select(level, R.id.menu_effects);
        assertFalse(MusicManager.getInstance().musicOn() || MusicManager.getInstance().effectsOn());
        // Reads the preferences file and keys by their literal names.
        final SharedPreferences prefs = level.getSharedPreferences("SideUpPrefs", 0);
        assertFalse(prefs.getBoolean("soundOn", true) || prefs.getBoolean("effectsOn", true));
        Screens.select(level, R.id.menu_back);
        assertTrue(level.isFinishing());
    }

    @Test
    public void northPolePlaysWithPresents() {
        // Pack 4 draws its first box type from presents1, pack 1 from box1.
        assertEquals(R.drawable.presents1, createdFrom(game(Screens.openLevel(4, 0).get()).mPictures[0]));
        assertEquals(R.drawable.box1, createdFrom(game(Screens.openLevel(1, 0).get()).mPictures[0]));
    }

    @Test
    public void everyLevelsHintClearsItWithinItsGoal() throws Exception {
        // Eight packs of 24 levels: each hint path must fit its goal, clear the board and show the
        // full Next button.
        for (int pack = 1; pack <= 8; pack++) {
            final LevelActivity level = Screens.openLevel(pack, 0).get();
            for (int i = 0; i < 24; i++) {
                // Read again on each pass, because Next loads the following level into the same
                // activity and replaces mLevel.
                final State.Level data = (State.Level) Screens.field(level, "mLevel");
                assertEquals("Level " + (i + 1), text(level, R.id.level_name));
                assertTrue(data.mHint.size() <= data.mGoal);
                for (State.Move move : data.mHint) {
                    Screens.play(game(level), move);
                }
                assertEquals(data.mId, 0, game(level).mRemaining);
                assertTrue(data.mId, shown(level, R.id.next));
                level.findViewById(R.id.next).performClick();
            }
            // Next after a pack's 24th level finishes the activity.
            assertTrue(level.isFinishing());
        }
    }
}
