/*
 * Header variant for the settings screen. It shows the exit button, replaces the home button with
 * a back button, and labels the right button Save while keeping it hidden. The exit button's click
 * listener is set directly in init and returns to the main screen through Utils.goToMain.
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
public class SettingsHeader extends Header {

    public SettingsHeader(Context context) {
        super(context);
        init();
    }

    public SettingsHeader(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        changeRightButtonVisibility(false);
        changeSettingsButtonExitVisibility(true);

        View toHomeButton = findViewById(R.id.toHome_button);
        toHomeButton.setVisibility(View.GONE);
        View toBackButton = findViewById(R.id.toBack_button);
        toBackButton.setVisibility(View.VISIBLE);

        setRightButtonTitle("Save");
        View btn = findViewById(R.id.settings_button_exit);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.goToMain(getContext());
            }
        });
        Button rightButton = (Button) findViewById(R.id.right_button);
        // The float overload of setTextSize treats 13 as scaled pixels, so the label follows the
        // user's font-size setting.
        rightButton.setTextSize(13);
    }

    @Override
    protected void onRightButtonClick(View view) {
    }
}
