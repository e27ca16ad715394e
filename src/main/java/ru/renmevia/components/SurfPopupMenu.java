/*
 * Popup row that inflates its layout into itself and offers a comments button whose text callers
 * set and whose click opens CommentsActivity.
 */
package ru.renmevia.components;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectView;

import ru.renmevia.R;
import ru.renmevia.ui.CommentsActivity;

public class SurfPopupMenu extends LinearLayout {

    @InjectView(R.id.comments_button)
    private Button mCommentsButton;

    public SurfPopupMenu(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.surf_popup_menu, this);
        // Must follow inflation, since injection binds mCommentsButton and the click handler to
        // views that the inflation creates.
        Aibolit.doInjections(this);
    }

    public void setCommentsText(String text){
        mCommentsButton.setText(text);
    }

    @InjectOnClickListener(R.id.comments_button)
    public void onCommentsButtonClick(View v){
        // CLEAR_TOP with SINGLE_TOP reuses a running CommentsActivity in the task, finishing
        // activities above it, rather than stacking a new copy.
        getContext().startActivity(new Intent(getContext(), CommentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
