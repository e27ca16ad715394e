/*
 * Profile-screen variant of Header that shows the right button with a Save label. The annotation
 * asks Aibolit to inject fields declared in superclasses too, which fills Header's title field.
 * init runs only after Header's constructor has inflated the layout and found the buttons.
 */
package ru.renmevia.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.danikula.aibolit.annotation.AibolitSettings;

import ru.renmevia.R;

@AibolitSettings(injectSuperclasses = true)
public class MyProfileHeader extends Header {

    public MyProfileHeader(Context context) {
        super(context);
        init();
    }

    public MyProfileHeader(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        changeRightButtonVisibility(true);
        setRightButtonTitle("Save");

        // The typeface is reset after setRightButtonTitle, which switches to the light font, so
        // reversing these steps would keep the light font.
        Button rightButton = (Button) findViewById(R.id.right_button);
        rightButton.setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onRightButtonClick(View view) {
    }
}
