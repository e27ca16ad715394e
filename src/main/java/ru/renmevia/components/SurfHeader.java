/*
 * Header variant whose enlarged right button, titled "surf", opens the surf screen through
 * Utils.goToSurf. It also mirrors like, dislike and favourite state into an injected
 * HeaderPreferences view. changeToComplexHeader hides the title and shows that row; the other
 * public methods only forward booleans to it.
 */
package ru.renmevia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.danikula.aibolit.annotation.AibolitSettings;
import com.danikula.aibolit.annotation.InjectView;

import ru.renmevia.R;
import ru.renmevia.model.Vote;
import ru.renmevia.ui.support.Utils;

@AibolitSettings(injectSuperclasses = true)
public class SurfHeader extends Header {

    @InjectView(R.id.header_preferences)
    private HeaderPreferences mPreferences;

    @InjectView(R.id.header_container)
    private ViewGroup mHeaderContainer;

    public SurfHeader(Context context) {
        super(context);
        init();
    }

    public SurfHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        changeRightButtonVisibility(true);
        setRightButtonTitle("surf");
        // Relies on the superclass constructor having already placed a Button with id right_button
        // here, or the cast fails.
        Button b = (Button) findViewById(R.id.right_button);
        b.setTextSize(20);
    }

    @Override
    protected void onRightButtonClick(View v) {
        Utils.goToSurf(getContext());
    }

    public void changeToComplexHeader() {
        setTitleVisibility(GONE);
        mPreferences.setVisibility(VISIBLE);
    }

    public void initVote(Vote vote) {
        // Both checks come from one value: LIKE gives like on and dislike off, while UNSPECIFIED
        // or null turns both off.
        mPreferences.changeLikeCheck(vote == Vote.LIKE);
        mPreferences.changeDislikeCheck(vote == Vote.DISLIKE);
    }

    public void initFavorite(boolean favorite) {
        mPreferences.changeFavoriteCheck(favorite);
    }

    public void setLikeCheck(boolean likeCheck) {
        mPreferences.changeLikeCheck(likeCheck);
    }

    public void setDislikeCheck(boolean dislikeCheck) {
        mPreferences.changeDislikeCheck(dislikeCheck);
    }

    public void setFavoriteCheck(boolean favoriteCheck) {
        mPreferences.changeFavoriteCheck(favoriteCheck);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View footer = findViewById(R.id.footer);
        // Runs on every resize; a view with id menu must exist, and the footer is shown only while
        // that menu is not visible.
        if(footer != null && findViewById(R.id.menu).getVisibility() != View.VISIBLE)
            footer.setVisibility(View.VISIBLE);
    }
}
