/*
 * Compound view that shows like, dislike and favorite toggles. It inflates its layout into itself,
 * then runs the injection library to bind the three image views and the surfing service. Each
 * toggle's state lives in its view's tag as a Boolean. Each change method sets the icon and the
 * tag together, so the drawn state and the reported state stay in step.
 */
package ru.renmevia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;

import ru.renmevia.R;
import ru.renmevia.SurfingService;

public class HeaderPreferences extends LinearLayout {

    @InjectView(R.id.like)
    private ImageView like;
    @InjectView(R.id.disLike)
    private ImageView dislike;
    @InjectView(R.id.favorite)
    private ImageView favorite;

    @InjectService
    private SurfingService surfingService;

    public HeaderPreferences(Context context) {
        super(context);
        init();
    }

    public HeaderPreferences(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        // Inflation must come first, because the view fields are looked up by id and those views
        // only exist once the layout is attached to this view.
        LayoutInflater.from(getContext()).inflate(R.layout.header_preferences, this);
        Aibolit.doInjections(this);
    }

    public boolean likeIsChecked() {
        // A tag that was never set counts as unchecked; equals(true) compares against the boxed
        // Boolean written by changeLikeCheck.
        return like.getTag() != null && like.getTag().equals(true);
    }

    public void changeLikeCheck(boolean checked) {
        if (checked) {
            like.setImageResource(R.drawable.heart_act);
            like.setTag(true);
        } else {
            like.setImageResource(R.drawable.heart_noact);
            like.setTag(false);
        }
    }

    public boolean dislikeIsChecked() {
        return dislike.getTag() != null && dislike.getTag().equals(true);
    }

    public void changeDislikeCheck(boolean checked) {
        if (checked) {
            dislike.setImageResource(R.drawable.dislike_nact);
            dislike.setTag(true);
        } else {
            dislike.setImageResource(R.drawable.dislike_noact);
            dislike.setTag(false);
        }
    }

    public boolean favoriteIsChecked() {
        return favorite.getTag() != null && favorite.getTag().equals(true);
    }

    public void changeFavoriteCheck(boolean checked) {
        if (checked) {
            favorite.setImageResource(R.drawable.star_act);
            favorite.setTag(true);
        } else {
            favorite.setImageResource(R.drawable.star_noact);
            favorite.setTag(false);
        }
    }
}
