/*
 * Launches MenuActivity under Robolectric and checks what it keeps in the "SideUpPrefs"
 * preferences, the one-time promo dialog, where its buttons lead, how the sound toggle and options
 * menu drive MusicManager, and that the looping ambient player plays while any screen is started.
 * prefs is the same file the screens write, read here by its literal name.
 */
package ua.co.zenlario.sideup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Screens.resetMusic();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SideUpPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startKeepsOneUserIdAndReadsTheSoundSettings() {
        // With soundOn false and effectsOn never written, effects start off as well, following the
        // music setting.
        prefs.edit().putBoolean("soundOn", false).commit();
        final MenuActivity menu = Screens.launch().get();
        // A user id is created on the first launch.
        final String user = prefs.getString("userId", null);
        assertNotNull(user);
        assertFalse(MusicManager.getInstance().musicOn());
        assertFalse("effects follow the music setting", MusicManager.getInstance().effectsOn());
        assertFalse(((ToggleButton) menu.findViewById(R.id.mainmenu_sound)).isChecked());

        // Once effectsOn is stored as true, a second launch turns effects on and keeps the first
        // user id.
        prefs.edit().putBoolean("effectsOn", true).commit();
        Screens.launch();
        assertEquals(user, prefs.getString("userId", null));
        assertTrue(MusicManager.getInstance().effectsOn());
    }

    @Test
    public void promoShowsUntilOneOfItsButtonsIsPressed() {
        final MenuActivity menu = Screens.launch().get();
        final AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        // The positive button opens a market details page and records promoShown.
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.bitchingames.movethebox",
                shadowOf(menu).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("promoShown", false));

        // Relaunching after that adds no shown dialog.
        final int shown = ShadowDialog.getShownDialogs().size();
        Screens.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void notInterestedAlsoEndsThePromo() {
        final MenuActivity menu = Screens.launch().get();
        // The negative button starts nothing but still records promoShown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(prefs.getBoolean("promoShown", false));
    }

    @Test
    public void levelsOpensTheCitiesAndGoProItsMarketLink() {
        final MenuActivity menu = Screens.launch().get();
        menu.findViewById(R.id.mainmenu_levels).performClick();
        Screens.started(menu, CitiesActivity.class);
        menu.findViewById(R.id.mainmenu_gopro).performClick();
        // Go Pro opens an ACTION_VIEW intent on a market details link.
        final Intent market = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ua.co.zenlario.movethebox", market.getDataString());
    }

    @Test
    public void soundToggleSwitchesMusicAndEffectsTogether() {
        final MenuActivity menu = Screens.launch().get();
        final ToggleButton sound = menu.findViewById(R.id.mainmenu_sound);
        assertTrue(sound.isChecked());
        // One press turns music and effects off together and stores both keys; a second press
        // restores both.
        sound.performClick();
        assertFalse(MusicManager.getInstance().musicOn() || MusicManager.getInstance().effectsOn());
        assertFalse(prefs.getBoolean("soundOn", true) || prefs.getBoolean("effectsOn", true));
        sound.performClick();
        assertTrue(MusicManager.getInstance().musicOn() && MusicManager.getInstance().effectsOn());
        assertTrue(prefs.getBoolean("soundOn", false) && prefs.getBoolean("effectsOn", false));
    }

    @Test
    public void optionsMenuTogglesMusicAndEffectsAndGoesBack() {
        final MenuActivity menu = Screens.launch().get();
        // The menu items switch music and effects separately; the toggle stays checked while
        // effects still sound.
        Screens.select(menu, R.id.menu_menu_music);
        assertFalse(MusicManager.getInstance().musicOn());
        assertFalse(prefs.getBoolean("soundOn", true));
        assertTrue("effects still sound", ((ToggleButton) menu.findViewById(R.id.mainmenu_sound)).isChecked());
        Screens.select(menu, R.id.menu_menu_effects);
        assertFalse(MusicManager.getInstance().effectsOn());
        assertFalse(prefs.getBoolean("effectsOn", true));
        // With both off the toggle is unchecked; turning music back on leaves effects and their
        // stored key off.
        assertFalse(((ToggleButton) menu.findViewById(R.id.mainmenu_sound)).isChecked());
        Screens.select(menu, R.id.menu_menu_music);
        assertTrue(MusicManager.getInstance().musicOn());
        assertFalse("effects stay off", MusicManager.getInstance().effectsOn() || prefs.getBoolean("effectsOn", true));
        Screens.select(menu, R.id.menu_menu_back);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void ambientLoopPlaysWhileAnyScreenIsStarted() throws Exception {
        // Gives the shadow player a 250 ms ambient track with no preparation delay so it can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ua.co.zenlario.sideup/" + R.raw.ambient),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        final ActivityController<MenuActivity> menu = Screens.launch();
        final MediaPlayer ambient = (MediaPlayer) Screens.field(MusicManager.getInstance(), "mAmbient");
        assertTrue(ambient.isPlaying());
        assertTrue(ambient.isLooping());
        menu.get().findViewById(R.id.mainmenu_levels).performClick();
        final ActivityController<CitiesActivity> cities = Screens.started(menu.get(), CitiesActivity.class);
        // Stopping the menu while the cities screen is still started keeps the loop playing.
        menu.pause().stop();
        assertTrue(ambient.isPlaying());
        cities.pause().stop();
        // Stopping the last started screen drops the player, and restarting a screen creates a
        // new, playing one.
        assertNull(Screens.field(MusicManager.getInstance(), "mAmbient"));
        cities.restart().start();
        assertTrue(((MediaPlayer) Screens.field(MusicManager.getInstance(), "mAmbient")).isPlaying());
    }
}
