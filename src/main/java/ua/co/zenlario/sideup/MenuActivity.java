/*
 * Main menu screen: restores the sound state from saved preferences and wires buttons for the
 * level list, a store page and a shared sound toggle. An options menu gives separate music and
 * effects switches. MusicManager holds the live sound state and SharedPreferences holds the saved
 * one; every switch writes both, and the toggle and menu items are resynced from MusicManager
 * after each change. onStart and onStop report to MusicManager so music follows visible screens. A
 * promotional dialog appears on each creation until one of its buttons records that it was seen.
 */
package ua.co.zenlario.sideup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.UUID;

public class MenuActivity extends Activity {
    /**
     * Dialog id for the promotional dialog, passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CONTINENTS = -1;

    /**
     * Keys inside the preferences file named by PREF_NAME.
     */
    public static final String PREF_EFFECTS = "effectsOn";
    public static final String PREF_MUSIC = "soundOn";
    public static final String PREF_NAME = "SideUpPrefs";
    public static final String PREF_PROMO = "promoShown";
    public static final String PREF_USED = "hused";
    public static final String PREF_RATED = "hrated";
    public static final String PREF_USER_ID = "userId";
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.menu_layout);
        
        // The random id is only the default for getString; it is saved when the key is absent, so
        // later launches reuse the same id.
        final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        final String userId = settings.getString(PREF_USER_ID, UUID.randomUUID().toString());
        Log.i(getClass().getName(), "Starting session for user " + userId);
        if (!settings.contains(PREF_USER_ID)) {
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_USER_ID, userId);
            editor.commit();
        }
        final boolean musicOn = settings.getBoolean(PREF_MUSIC, true);
        // With no saved effects setting, effects follow the music setting.
        final boolean effectsOn = settings.getBoolean(PREF_EFFECTS, musicOn);
        // Passing the Application creates the shared instance here, so the no-argument getInstance
        // calls below return it rather than null.
        final MusicManager ambient = MusicManager.getInstance(getApplication());
        ambient.setMusic(musicOn);
        ambient.setEffects(effectsOn);
        
        final Typeface font = Typeface.createFromAsset(
                getAssets(),
                "fonts/script1tooncasualnormal.ttf"
            );
        
        final Button levels = (Button) findViewById(R.id.mainmenu_levels);
        levels.setTypeface(font);
        final Button gopro = (Button) findViewById(R.id.mainmenu_gopro);
        gopro.setTypeface(font);
        gopro.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=ua.co.zenlario.movethebox"));
                startActivity(i);
            }
        });
        levels.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                startActivity(new Intent(MenuActivity.this, CitiesActivity.class));
            }
        });
        
        final ToggleButton soundButton = (ToggleButton)findViewById(R.id.mainmenu_sound);
        // The toggle shows on if either music or effects is on.
        soundButton.setChecked(MusicManager.getInstance().musicOn() || 
                MusicManager.getInstance().effectsOn());
        soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton button, final boolean checked) {
                // The options menu sets the toggle to match the sound it has already set; only a
                // change of that state switches both.
                if (checked == (MusicManager.getInstance().musicOn() || 
                        MusicManager.getInstance().effectsOn())) {
                    return;
                }
                // Example: turning the toggle off while music is on and effects are off sets both
                // to false and saves both keys.
                MusicManager.getInstance().setMusic(checked);
                MusicManager.getInstance().setEffects(checked);
                final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREF_MUSIC, checked);
                editor.putBoolean(PREF_EFFECTS, checked);
                editor.commit();
            }
            
        });

        // PREF_PROMO is written only by the dialog's two buttons, so closing it any other way
        // shows it again on the next creation.
        final boolean promoShown = settings.getBoolean(PREF_PROMO, false);
        if (!promoShown) {
            showDialog(DIALOG_CONTINENTS);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Counts this screen as started, which starts music if it is the first counted screen and
        // music is on.
        MusicManager.getInstance(getApplication()).onStart();
    }

    @Override
    protected void onStop() {
        // Paired with onStart so the started-screen count in MusicManager stays balanced.
        MusicManager.getInstance().onStop();
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Runs before the menu is shown and sets each item's check mark and icon from MusicManager, so
     * changes made with the toggle button appear here.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem sound = menu.findItem(R.id.menu_menu_music);
        if (sound != null) {
            if (MusicManager.getInstance().musicOn()) {
                sound.setChecked(true);
                sound.setIcon(R.drawable.context_music_on);
            } else {
                sound.setChecked(false);
                sound.setIcon(R.drawable.context_music_off);
            }
        }
        final MenuItem effects = menu.findItem(R.id.menu_menu_effects);
        if (effects != null) {
            if (MusicManager.getInstance().effectsOn()) {
                effects.setChecked(true);
                effects.setIcon(R.drawable.context_effects_on);
            } else {
                effects.setChecked(false);
                effects.setIcon(R.drawable.context_effects_off);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean sound;
        switch (item.getItemId()) {
            case R.id.menu_menu_music:
                // Flips the item's own check state, uses it as the new music setting and saves it.
                item.setChecked(!item.isChecked());
                item.setIcon(item.isChecked() ? R.drawable.context_music_on : R.drawable.context_music_off);
                MusicManager.getInstance().setMusic(item.isChecked());
                {
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(PREF_MUSIC, item.isChecked());
                    editor.commit();
                }
                // Setting the toggle fires its listener, which returns early because the value
                // already matches. Example: music on, effects off, music unchecked gives sound
                // false, so the toggle goes off and nothing else changes.
                sound = MusicManager.getInstance().musicOn() || 
                        MusicManager.getInstance().effectsOn();
                ((ToggleButton)findViewById(R.id.mainmenu_sound)).setChecked(sound);
                break;

            case R.id.menu_menu_effects:
                item.setChecked(!item.isChecked());
                item.setIcon(item.isChecked() ? R.drawable.context_effects_on : R.drawable.context_effects_off);
                MusicManager.getInstance().setEffects(item.isChecked());
                {
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(PREF_EFFECTS, item.isChecked());
                    editor.commit();
                }
                sound = MusicManager.getInstance().musicOn() || 
                        MusicManager.getInstance().effectsOn();
                ((ToggleButton)findViewById(R.id.mainmenu_sound)).setChecked(sound);
                break;

            // Closes this screen.
            case R.id.menu_menu_back:
                finish();
                break;
                
            default:
                // Ids not handled here go to the base class, and its result is returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * The framework calls this on the first showDialog for an id and keeps the result for later
     * showDialog calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (id) {
            case DIALOG_CONTINENTS:
                builder.setIcon(R.drawable.icon_ios_57)
                    .setTitle("Move the Box: Continents")
                    .setView(getLayoutInflater().inflate(R.layout.promo_layout, null))
                    .setPositiveButton("Check it!", new DialogInterface.OnClickListener() {
                        // Opens the store page, then records the promo as seen.
                        public void onClick(final DialogInterface dlgInterface, final int i) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.bitchingames.movethebox"));
                            startActivity(intent);
                            {
                                final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                                final SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean(PREF_PROMO, true);
                                editor.commit();
                            }
                        }
                    })
                    .setNegativeButton("Not interested", new DialogInterface.OnClickListener() {
                        // Records the promo as seen without opening anything.
                        public void onClick(final DialogInterface dialog, final int i) {
                            final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                            final SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(PREF_PROMO, true);
                            editor.commit();
                        }
                    });
                dialog = builder.create();
                break;

            default:
                // Other ids fall through to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

   

}
