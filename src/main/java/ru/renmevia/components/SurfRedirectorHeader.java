/*
 * Header whose only added behaviour is a visible right button titled "Surf", with text size 19,
 * that opens the surf screen through Utils.goToSurf.
 */
package ru.renmevia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.danikula.aibolit.annotation.AibolitSettings;

import ru.renmevia.R;
import ru.renmevia.ui.support.Utils;

@AibolitSettings(injectSuperclasses = true)
public class SurfRedirectorHeader extends Header {


    public SurfRedirectorHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SurfRedirectorHeader(Context context) {
        super(context);
        init();
    }

    private void init() {
        setRightButtonTitle("Surf");
        changeRightButtonVisibility(true);
        // Needs a Button with id right_button already placed by the superclass constructor, or the
        // cast or setTextSize call fails.
        Button b = (Button) findViewById(R.id.right_button);
        b.setTextSize(19);

    }

    @Override
    protected void onRightButtonClick(View v) {
        Utils.goToSurf(getContext());
    }
}
