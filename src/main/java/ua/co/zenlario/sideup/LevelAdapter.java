/*
 * Adapts rows of the Levels table to grid buttons: newView inflates an item once and caches its
 * button and hint lamp in a Tag, and bindView fills them from the current row. Column indices come
 * only from the constructor's cursor, so cursors later passed to changeCursor need the same
 * columns. Subclasses supply selectLevel, which receives the row's Map value when an unlocked
 * button is tapped.
 */
package ua.co.zenlario.sideup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;

public abstract class LevelAdapter extends CursorAdapter
{
    private final int MAP_COL;
    private final int STATE_COL;
    private final int HINT_COL;

	private final Typeface mTypeface;

	private static final class Tag
	{
        public final Button button;
        public final ImageView image;

        public Tag(Button b, ImageView i)
        {
        	button = b;
        	image = i;
        }
	}

	abstract void selectLevel(String level);

	public LevelAdapter(Context context, Cursor cursor, Typeface tf)
    {
        super(context, cursor);
		mTypeface = tf;

        // getColumnIndex returns -1 for a column the cursor lacks.
        MAP_COL = cursor.getColumnIndex("Map");
        STATE_COL = cursor.getColumnIndex("State");
        HINT_COL = cursor.getColumnIndex("Hint");
    }
	
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View element = inflater.inflate(R.layout.list_item, null);
		Button button = (Button)element.findViewById(R.id.level_button);
		ImageView image = (ImageView)element.findViewById(R.id.hint_lamp);
		button.setTypeface(mTypeface);
        element.setTag(new Tag(button, image));
        return element;
	}
	
	public void bindView(View view, Context context, Cursor cursor)
	{
		int state = cursor.getInt(STATE_COL);
		int hints = cursor.getInt(HINT_COL);
		final String map = cursor.getString(MAP_COL);
        Tag tag = (Tag)view.getTag();
        Button result = tag.button;
        
        // The lamp shows only when the Hint column is above 0.
        tag.image.setVisibility((hints > 0) ? View.VISIBLE : View.INVISIBLE);
        
		// Locked levels get the lock image, no label and no click listener; a state matching none
		// of the constants keeps whatever background a reused view already had.
		if (state == Levels.STATE_LOCKED)
		{
			result.setBackgroundResource(R.drawable.lock_button);
			result.setText("");
			result.setOnClickListener(null);
		}
		else
		{
			if (state == Levels.STATE_UNLOCKED)
			{
				result.setBackgroundResource(R.drawable.level_button_red);
			}
			else if (state == Levels.STATE_GREEN)
			{
				result.setBackgroundResource(R.drawable.level_button);
			}
			else if (state == Levels.STATE_YELLOW)
			{
				result.setBackgroundResource(R.drawable.level_button_yellow);
			}
			// The label is the row position plus one, so numbering follows the query's _id order
			// rather than any stored number.
			result.setText(Integer.toString(cursor.getPosition() + 1));
			result.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	selectLevel(map);
	            }
	        });
		}
	}
}
