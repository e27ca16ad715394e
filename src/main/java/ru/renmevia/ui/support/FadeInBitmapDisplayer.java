/*
 * Shows each image through the image loader's fade-in animation, fixed at 500 ms.
 */
package ru.renmevia.ui.support;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer {

	private static final int DURATION_MILLIS = 500;

	public FadeInBitmapDisplayer() {
		super(DURATION_MILLIS);
	}
}
