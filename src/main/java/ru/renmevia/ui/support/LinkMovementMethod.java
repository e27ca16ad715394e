/*
 * Hands out one shared link movement method, created on the first call and returned on every later
 * call.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.text.method.MovementMethod;

public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	private static LinkMovementMethod sInstance;

	public static MovementMethod getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LinkMovementMethod();
		}
		return sInstance;
	}
}
