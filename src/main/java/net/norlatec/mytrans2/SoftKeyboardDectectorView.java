/*
 * Turns size changes of a full-content view into keyboard events. The tallest height seen at the
 * current width counts as the keyboard-closed height. A shorter height at the same width is
 * reported as shown, with the difference. Any other change is reported as hidden.
 */
package net.norlatec.mytrans2;

import android.content.Context;
import android.view.View;

/**
 * A plain View laid over the whole content. The window is adjustResize, so the view
 * shrinks while the soft keyboard is open and grows back when it closes. It consumes no
 * touches.
 */
public class SoftKeyboardDectectorView extends View {

	public interface OnShownKeyboardListener {
		void onShowSoftKeyboard(int keyh);
	}

	public interface OnHiddenKeyboardListener {
		void onHiddenSoftKeyboard();
	}

	/**
	 * Keyboard-closed height in px. It stays 0 until the first layout, so no height can count as
	 * shorter before then.
	 */
	private int maxHeight = 0;
	private OnShownKeyboardListener onShownKeyboard;
	private OnHiddenKeyboardListener onHiddenKeyboard;

	public SoftKeyboardDectectorView(Context context) {
		super(context);
	}

	public void setOnShownKeyboard(OnShownKeyboardListener listener) {
		onShownKeyboard = listener;
	}

	public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
		onHiddenKeyboard = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// a new width (first layout, rotation) has a full height of its own
		if (w == oldw && h < maxHeight) {
			// the keyboard's height in px
			if (onShownKeyboard != null) {
				// For example, a baseline of 1800 and h of 1200 report 600 px. The baseline is
				// kept, so each further shrink reports again.
				onShownKeyboard.onShowSoftKeyboard(maxHeight - h);
			}
		} else {
			maxHeight = h;
			// An oldh of 0 marks the first layout, which reports nothing. Every later reset,
			// including a width change, reports hidden.
			if (oldh != 0 && onHiddenKeyboard != null) {
				onHiddenKeyboard.onHiddenSoftKeyboard();
			}
		}
	}
}
