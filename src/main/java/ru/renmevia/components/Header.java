/*
 * Abstract title bar that inflates a shared header layout and wires its buttons. The home button
 * goes to the main screen, and the right button calls onRightButtonClick, which each subclass
 * supplies. The title comes from an unprefixed title attribute in XML or from setTitle. After
 * construction, public setters change the visibility, text and background of the right and exit
 * buttons.
 */
package ru.renmevia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import ru.renmevia.R;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.Utils;

public abstract class Header extends LinearLayout {

    /**
     * Only this field is filled by Aibolit, and the three buttons are looked up by id in init.
     */
    @InjectView(R.id.text)
    private TextView title;

    private Button rightButton;
    private ImageButton toHomeButton;

    private Button settingsButtonExit;

    public Header(Context context) {
        super(context);
        init(null);
    }

    public Header(Context context, AttributeSet attr) {
        super(context, attr);
        init(attr);
    }

    private void init(AttributeSet attr) {
        // The layout must be inflated first, because findViewById finds the buttons only after
        // they are added to this view.
        init();
        rightButton = (Button) findViewById(R.id.right_button);
        toHomeButton = (ImageButton) findViewById(R.id.toHome_button);
        settingsButtonExit = (Button) findViewById(R.id.settings_button_exit);

        // A null namespace reads an unprefixed title attribute, and when the view is built from
        // code attr is null, so the title starts empty.
        String titleText = attr != null ? attr.getAttributeValue(null, "title") : null;
        title.setText(titleText);
        // setTextSize(float) takes scaled pixels, so this is 26sp.
        title.setTextSize(26);

        // Both listeners only delegate, letting subclasses decide what the clicks do, and the exit
        // button gets no listener here.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightButtonClick(view);
            }
        });

        toHomeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onToHomeButtonClick(view);
            }
        });
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.header_widget, this);
        Aibolit.doInjections(this);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void changeRightButtonVisibility(boolean visible) {
        rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void changeSettingsButtonExitVisibility(boolean visible) {
        settingsButtonExit.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSettingsButtonExitTitle(String title) {
        settingsButtonExit.setText(title);
    }

    public void setSettingsButtonBg(int res) {
        settingsButtonExit.setBackgroundResource(res);
    }

    public void setRightButtonTitle(String title) {
        rightButton.setText(title);
        // Setting a title also switches the button to the light typeface from FontUtils, so any
        // other font must be set after this call.
        rightButton.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Light"));
    }

    public void setRightButtonBackground(int res) {
        rightButton.setBackgroundResource(res);
    }

    public void setTitleVisibility(int vis) {
        this.title.setVisibility(vis);
    }

    /**
     * Logs the parent view and then goes to the main screen through Utils.goToMain, and subclasses
     * may override this.
     */
    protected void onToHomeButtonClick(View view) {
        Log.i("onToHomeButtonClick", "Click " + getParent());
        Utils.goToMain(getContext());
    }

    protected abstract void onRightButtonClick(View view);
}
