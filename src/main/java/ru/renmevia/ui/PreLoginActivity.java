/*
 * Shows the first screen a signed-out user sees, offering login or registration. If the session is
 * already logged in, onCreate goes straight to the main screen; otherwise it sets the layout and
 * background. Each button opens its screen and closes this one, and an analytics session runs from
 * onStart to onStop.
 */
package ru.renmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.danikula.aibolit.Aibolit;
import com.flurry.android.FlurryAgent;

import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.Settings;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.Utils;

public class PreLoginActivity extends TrackedBaseActivity {

    Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RenmeviaApplication.getInstance().getUserSession().isLoggedIn()) {
            Utils.goToMain(this);
            finish();
            // Returning skips the layout setup, because the activity is already finishing.
            return;
        }

        Aibolit.setInjectedContentView(PreLoginActivity.this, R.layout.prelogin_activity);
        try {
            ImageView iw = findViewById(R.id.preloginBg);
            iw.setImageResource(R.drawable.login_background);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }


    public void onLoginClick(View v){
        startActivity(new Intent(PreLoginActivity.this, LoginActivityApp.class));
        // Finishing takes this screen off the back stack, so Back from login does not return here.
        finish ();
    }

    public void onRegisterClick(View v){
        startActivity(new Intent(PreLoginActivity.this, RegistrationActivity.class));
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        // Applies the font to the whole window view tree, which onCreate has filled by this point.
        FontUtils.setHelveticaFont(PreLoginActivity.this, (ViewGroup)getWindow().getDecorView());

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
