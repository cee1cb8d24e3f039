/*
 * Stand-in for the AmbiLWarna colour picker library, which no package registry serves as a jar:
 * a small working picker built in code. Three seek bars set red, green and blue, starting from the
 * given colour, over a swatch that shows the pick; OK hands it to onOk, Cancel calls onCancel.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaDialogFragment extends DialogFragment {
	private OnAmbilWarnaListener listener;
	private final SeekBar[] channels = new SeekBar[3];
	private View swatch;

	public static AmbilWarnaDialogFragment newInstance(int color, int theme) {
		AmbilWarnaDialogFragment fragment = new AmbilWarnaDialogFragment();
		Bundle args = new Bundle();
		args.putInt("color", color);
		args.putInt("theme", theme);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnAmbilWarnaListener(OnAmbilWarnaListener listener) {
		this.listener = listener;
	}

	/** The colour that the seek bars show now, fully opaque. */
	private int getColor() {
		return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int color = getArguments().getInt("color");
		int[] start = { Color.red(color), Color.green(color), Color.blue(color) };
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(getActivity());
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 120);
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				swatch.setBackgroundColor(getColor());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		// Each bar sets one channel from 0 to 255 directly, whereas the AmbilWarna library picks
		// in hue, saturation and value.
		for (int i = 0; i < 3; i++) {
			channels[i] = new SeekBar(getActivity());
			channels[i].setMax(255);
			channels[i].setProgress(start[i]);
			channels[i].setOnSeekBarChangeListener(update);
			layout.addView(channels[i]);
		}
		swatch.setBackgroundColor(getColor());
		return new AlertDialog.Builder(getActivity(), getArguments().getInt("theme"))
				.setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onOk(AmbilWarnaDialogFragment.this, getColor());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onCancel(AmbilWarnaDialogFragment.this);
					}
				})
				.create();
	}
}
