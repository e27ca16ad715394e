/*
 * TextView whose setHtml turns an HTML string into styled text through Html.fromHtml, replacing
 * any text set before.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

	public HtmlTextView(Context context) {
		super(context);
	}

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHtml(String html) {
		setText(Html.fromHtml(html));
	}
}
