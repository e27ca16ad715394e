package ru.renmevia.ui.support;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

	private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

	/**
	 * Helvetica of the given style ("Light" or "Bold") from assets/fonts; the system font when the asset is absent.
	 */
	public static Typeface getHelveticaTypeface(Context ctx, String style) {
		Typeface typeface = TYPEFACES.get(style);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Helvetica" + style + ".ttf");
			} catch (RuntimeException e) {
				typeface = "Bold".equals(style) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			}
			TYPEFACES.put(style, typeface);
		}
		return typeface;
	}

	/**
	 * Sets Helvetica on every TextView of the tree; bold text gets the bold face.
	 */
	public static void setHelveticaFont(Context ctx, View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface current = textView.getTypeface();
			boolean bold = current != null && (current.getStyle() & Typeface.BOLD) != 0;
			textView.setTypeface(getHelveticaTypeface(ctx, bold ? "Bold" : "Light"));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setHelveticaFont(ctx, group.getChildAt(i));
			}
		}
	}
}
