/*
 * Plays fade, popup and slide animations that swap one view for another: the outgoing view
 * animates out and is set to GONE at the end, and the incoming view is made VISIBLE and animates
 * in. The eight slide animations are loaded once, and their listeners are attached once in the
 * constructor. The view to hide is kept in a field, so the hide listener acts on whatever view the
 * latest startTranslateAnimation call passed in. A caller can register an
 * OnAnimationStateChangedListener to get started and finished callbacks.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.renmevia.R;

public class AnimationUtil {

    /**
     * Direction codes for startTranslateAnimation; any other value stores the views but starts no
     * animation.
     */
    public final static int TOP_TO_BOTTOM = 1;
    public final static int BOTTOM_TO_TOP = 2;
    public final static int LEFT_TO_RIGHT = 3;
    public final static int RIGHT_TO_LEFT = 4;

    private Animation popupAnimation;

    private Animation alphaAnimationHide;
    private Animation alphaAnimationShow;

    /**
     * One shared instance of each listener serves all four slide animations of its kind.
     */
    private TranslateHideAnimationListener translateHideAnimationListener;
    private TranslateShowAnimationListener translateShowAnimationListener;

    private Animation translateAnimationFromTopToNormal;
    private Animation translateAnimationFromBottomToNormal;
    private Animation translateAnimationFromLeftToNormal;
    private Animation translateAnimationFromRightToNormal;

    private Animation translateAnimationFromNormalToTop;
    private Animation translateAnimationFromNormalToBottom;
    private Animation translateAnimationFromNormalToLeft;
    private Animation translateAnimationFromNormalToRight;

    /**
     * firstLayout is the view sliding in and secondLayout the view sliding out; the hide listener
     * reads secondLayout when the slide ends.
     */
    private View firstLayout;
    private View secondLayout;

    private long offset;
    private int direction;
    private Context context;
    /**
     * May be null; every callback checks it before use.
     */
    private OnAnimationStateChangedListener mAnimationListener;

    public AnimationUtil(Context ctx) {
        this.context = ctx;

        this.alphaAnimationHide = AnimationUtils.loadAnimation(context, R.anim.alpha_hide);
        this.alphaAnimationShow = AnimationUtils.loadAnimation(context, R.anim.alpha_show);
        this.popupAnimation = AnimationUtils.loadAnimation(context, R.anim.popup_mimation);

        translateShowAnimationListener = new TranslateShowAnimationListener();
        translateHideAnimationListener = new TranslateHideAnimationListener();

        this.translateAnimationFromTopToNormal = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_top_to_normal);
        this.translateAnimationFromBottomToNormal = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_bottom_to_normal);
        this.translateAnimationFromLeftToNormal = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_left_to_normal);
        this.translateAnimationFromRightToNormal = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_right_to_normal);

        // The show listener does nothing, so only the outgoing slide reports start and finish to
        // mAnimationListener.
        this.translateAnimationFromTopToNormal.setAnimationListener(this.translateShowAnimationListener);
        this.translateAnimationFromBottomToNormal.setAnimationListener(this.translateShowAnimationListener);
        this.translateAnimationFromLeftToNormal.setAnimationListener(this.translateShowAnimationListener);
        this.translateAnimationFromRightToNormal.setAnimationListener(this.translateShowAnimationListener);

        this.translateAnimationFromNormalToTop = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_normal_to_top);
        this.translateAnimationFromNormalToBottom = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_normal_to_bottom);
        this.translateAnimationFromNormalToLeft = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_normal_to_left);
        this.translateAnimationFromNormalToRight = AnimationUtils.loadAnimation(context,
                R.anim.translate_from_normal_to_right);

        this.translateAnimationFromNormalToTop.setAnimationListener(this.translateHideAnimationListener);
        this.translateAnimationFromNormalToBottom.setAnimationListener(this.translateHideAnimationListener);
        this.translateAnimationFromNormalToLeft.setAnimationListener(this.translateHideAnimationListener);
        this.translateAnimationFromNormalToRight.setAnimationListener(this.translateHideAnimationListener);
    }

    /**
     * Replaces any earlier listener; pass null to stop callbacks.
     */
    public void setAnimationStateChangedListener(OnAnimationStateChangedListener listener) {
        mAnimationListener = listener;
    }

    public void startAlphaAnimation(final View hideLayout, long startOffsetHide,
                                    final View showLayout, long startOffsetShow) {

        // Fresh instances on each call keep the start offsets and listeners of an animation still
        // running from an earlier call from being overwritten.
        alphaAnimationHide = AnimationUtils.loadAnimation(context, R.anim.alpha_hide);
        alphaAnimationShow = AnimationUtils.loadAnimation(context, R.anim.alpha_show);

        // The incoming view is made visible before its fade starts so the fade-in can be seen.
        if (showLayout != null) showLayout.setVisibility(View.VISIBLE);
        this.alphaAnimationHide.setStartOffset(startOffsetHide);
        if (hideLayout != null) hideLayout.startAnimation(alphaAnimationHide);

        alphaAnimationHide.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                // The outgoing view is removed from layout only after its fade finishes.
                if (hideLayout != null) hideLayout.setVisibility(View.GONE);
                if (mAnimationListener != null) mAnimationListener.onAnimationFinished();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                if (mAnimationListener != null) mAnimationListener.onAnimationStarted();
            }
        });

        this.alphaAnimationShow.setStartOffset(startOffsetShow);
        if (showLayout != null) showLayout.startAnimation(alphaAnimationShow);

        alphaAnimationShow.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                if (showLayout != null) showLayout.setVisibility(View.VISIBLE);
                // The show fade reports start and finish only when there is no hide view, so each
                // call reports one pair. Example: with both views the hide fade reports; with
                // hideLayout null the show fade does; with both null nothing reports.
                if (mAnimationListener != null && hideLayout == null) mAnimationListener.onAnimationFinished();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                if (mAnimationListener != null && hideLayout == null) mAnimationListener.onAnimationStarted();
            }
        });
    }

    /**
     * Makes the view visible, then plays the shared popup animation on it right away.
     */
    public void startPopupAnimation(View view, long startOffsetHide,
                                    long popupCount) {

        view.setVisibility(View.VISIBLE);
        view.startAnimation(popupAnimation);
    }

    /**
     * visibleLayout is the view now on screen, which slides out; invisibleLayout slides in. Both
     * animations get the same start offset.
     */
    public void startTranslateAnimation(View visibleLayout,
                                        View invisibleLayout, long offset, int direction) {
        if (invisibleLayout != null) {
            this.firstLayout = invisibleLayout;
        } else {
            this.firstLayout = null;
        }
        if (visibleLayout != null) {
            this.secondLayout = visibleLayout;
        } else {
            this.secondLayout = null;
        }

        this.offset = offset;
        this.direction = direction;
        switch (direction) {
            // Example: the old view moves from normal to the bottom while the new one comes from
            // the top down to normal, so the content seems to move downward.
            case TOP_TO_BOTTOM:
                if (this.firstLayout != null) {
                    this.firstLayout.setVisibility(View.VISIBLE);
                }
                this.translateAnimationFromNormalToBottom.setStartOffset(offset);
                if (this.secondLayout != null) {
                    this.secondLayout.startAnimation(translateAnimationFromNormalToBottom);
                }
                this.translateAnimationFromTopToNormal.setStartOffset(offset);
                if (this.firstLayout != null) {
                    this.firstLayout.startAnimation(this.translateAnimationFromTopToNormal);
                }
                break;

            // Mirror of TOP_TO_BOTTOM: the old view leaves through the top and the new one enters
            // from the bottom.
            case BOTTOM_TO_TOP:
                if (this.firstLayout != null) {
                    this.firstLayout.setVisibility(View.VISIBLE);
                }
                this.translateAnimationFromNormalToTop.setStartOffset(offset);
                if (this.secondLayout != null) {
                    this.secondLayout.startAnimation(translateAnimationFromNormalToTop);
                }
                this.translateAnimationFromBottomToNormal.setStartOffset(offset);
                if (this.firstLayout != null) {
                    this.firstLayout.startAnimation(this.translateAnimationFromBottomToNormal);
                }
                break;

            // The old view leaves to the right while the new one enters from the left.
            case LEFT_TO_RIGHT:
                if (this.firstLayout != null) {
                    this.firstLayout.setVisibility(View.VISIBLE);
                }
                this.translateAnimationFromNormalToRight.setStartOffset(offset);
                if (this.secondLayout != null) {
                    this.secondLayout.startAnimation(translateAnimationFromNormalToRight);
                }
                this.translateAnimationFromLeftToNormal.setStartOffset(offset);
                if (this.firstLayout != null) {
                    this.firstLayout.startAnimation(this.translateAnimationFromLeftToNormal);
                }
                break;

            // The old view leaves to the left while the new one enters from the right.
            case RIGHT_TO_LEFT:
                if (this.firstLayout != null) {
                    this.firstLayout.setVisibility(View.VISIBLE);
                }
                this.translateAnimationFromNormalToLeft.setStartOffset(offset);
                if (this.secondLayout != null) {
                    this.secondLayout.startAnimation(translateAnimationFromNormalToLeft);
                }
                this.translateAnimationFromRightToNormal.setStartOffset(offset);
                if (this.firstLayout != null) {
                    this.firstLayout.startAnimation(this.translateAnimationFromRightToNormal);
                }
                break;
        }
    }

    private class TranslateHideAnimationListener implements Animation.AnimationListener {

        /**
         * Hides secondLayout when the slide ends. If another slide began in the meantime, the
         * field holds the newer view, so that view is the one hidden.
         */
        public void onAnimationEnd(Animation animation) {
            if (secondLayout != null) {
                secondLayout.setVisibility(View.GONE);
            }
            if (mAnimationListener != null) mAnimationListener.onAnimationFinished();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            if (mAnimationListener != null) mAnimationListener.onAnimationStarted();
        }
    }

    private class TranslateShowAnimationListener implements Animation.AnimationListener {

        /**
         * Nothing to do at the end, since the incoming view was made visible before its slide
         * started.
         */
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
