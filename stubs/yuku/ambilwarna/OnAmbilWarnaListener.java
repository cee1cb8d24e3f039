/*
 * Stand-in for the AmbiLWarna colour picker library, which no package registry serves as a jar:
 * the listener that AmbilWarnaDialogFragment calls back.
 */
package yuku.ambilwarna;

public interface OnAmbilWarnaListener {
	void onCancel(AmbilWarnaDialogFragment dialog);

	void onOk(AmbilWarnaDialogFragment dialog, int color);
}
