/*
 * Callback pair signalling when an animation begins and when it ends.
 */
package ru.renmevia.ui.support;

public interface OnAnimationStateChangedListener {
	
	void onAnimationStarted();
	
	void onAnimationFinished();

}
