/*
 * Header variant for the add screen. It hides the right button and shows the settings/exit button
 * labelled Ok with its own background. It ignores home-button clicks, and right-button clicks open
 * AddPageActivity.
 */
package ru.renmevia.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.danikula.aibolit.annotation.AibolitSettings;

import ru.renmevia.R;
import ru.renmevia.ui.AddPageActivity;

@AibolitSettings(injectSuperclasses = true)
public class AddHeader extends Header {

    public AddHeader(Context context) {
        super(context);
        init();
    }

    public AddHeader(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        changeRightButtonVisibility(false);
        changeSettingsButtonExitVisibility(true);
        setSettingsButtonExitTitle("Ok");
        setSettingsButtonBg(R.drawable.settings_ok_button_selector);
    }

    @Override
    protected void onToHomeButtonClick(View view) {
    }

    @Override
    protected void onRightButtonClick(View view) {
        goToAddActivity();
    }

    private void goToAddActivity() {
        // Using CLEAR_TOP with SINGLE_TOP brings an existing AddPageActivity to the front and
        // removes the activities above it, instead of stacking a second copy.
        Intent intent = new Intent(getContext(), AddPageActivity.class);
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
