/*
 * Clickable text span that subclasses extend to also react to long presses.
 */
package ru.renmevia.ui.support;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
	
	public abstract void onLongClick(View widget);

}
