/*
 * Opens NewMainActivity in WHATS_NEW wall mode, then closes itself.
 */
package ru.renmevia.widget;

import android.app.Activity;
import android.os.Bundle;

import ru.renmevia.ui.NewMainActivity;

public class OpenWallNew extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewMainActivity.start(OpenWallNew.this, NewMainActivity.WallMode.WHATS_NEW);
        // Finishing immediately keeps this screenless activity off the back stack.
        finish();
    }
}
