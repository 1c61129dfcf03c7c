/*
 * Edits a subtitle size and colour in the dialog's own fields and previews both on a sample text
 * over black. The seek bar and the colour buttons each change a field and call update() to redraw
 * the sample. The listener gets the values only when OK is pressed, and Cancel discards them. The
 * view tree is, in order, the sample, the seek bar and the colour row.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.full.R;

// subtitle text size (a seek bar) and colour (a row of colour buttons) over a sample text
public class TextSizeColorDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	public interface TextSizeColorListener
	{
		void saveTextSizeColor(int fontSize, int color);
	}

	private static final int[] COLORS = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN};
	private final TextView sample;
	/**
	 * Start from the caller's values and are changed only by the seek bar and the colour buttons.
	 */
	private int size, color;

	public TextSizeColorDialog(Context ctx, final TextSizeColorListener listener, int fontSize, int fontColor)
	{
		super(ctx);
		size = fontSize;
		color = fontColor;
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		sample = new TextView(ctx);
		sample.setText(R.string.s_sample);
		sample.setBackgroundColor(Color.BLACK);
		layout.addView(sample);
		SeekBar bar = new SeekBar(ctx);
		// Range 0 to 64; values under 8 are raised to 8 in onProgressChanged.
		bar.setMax(64);
		// The listener is attached after this call, so the initial size is kept as given, even
		// below 8, until the bar moves.
		bar.setProgress(size);
		bar.setOnSeekBarChangeListener(this);
		layout.addView(bar);
		LinearLayout colors = new LinearLayout(ctx);
		for(int c : COLORS)
		{
			Button b = new Button(ctx);
			b.setBackgroundColor(c);
			// The tag holds the button's colour, so onClick reads the colour back from the clicked
			// view.
			b.setTag(c);
			b.setOnClickListener(this);
			// Width 0 with weight 1 gives every button an equal share of the row.
			colors.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		layout.addView(colors);
		setView(layout);
		setButton(BUTTON_POSITIVE, ctx.getString(R.string.s_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reads the fields when clicked, so the latest choice is saved.
				listener.saveTextSizeColor(size, color);
			}
		});
		setButton(BUTTON_NEGATIVE, ctx.getString(R.string.s_cancel), (DialogInterface.OnClickListener) null);
		// Shows the initial size and colour before any change.
		update();
	}

	private void update()
	{
		// The one-argument setTextSize takes scaled pixels (sp).
		sample.setTextSize(size);
		sample.setTextColor(color);
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Example: progress 5 gives size 8, progress 24 gives 24.
		size = Math.max(progress, 8);
		update();
	}

	public void onStartTrackingTouch(SeekBar bar) {}

	public void onStopTrackingTouch(SeekBar bar) {}

	public void onClick(View v)
	{
		// Unboxes the Integer tag set in the constructor.
		color = (Integer) v.getTag();
		update();
	}
}
