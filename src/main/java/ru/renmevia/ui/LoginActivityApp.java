/*
 * Sign-in screen with three routes: login and password, Facebook, and VK. Each button sets
 * loginType before starting its route. The Facebook and VK routes come back through
 * onActivityResult, which dispatches on loginType. Every route ends in a LoginTask that exchanges
 * the credentials or social token for an access token. With a token, the session is logged in,
 * push registration starts and the main screen opens. A social profile without a token opens
 * RegistrationActivity. Otherwise the server's error description is shown. The fields are
 * prefilled from saved preferences.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.UserSession;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.GCMUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.Utils;

public class LoginActivityApp extends TrackedBaseActivity {

    /**
     * Permissions requested by the Facebook authorize call.
     */
    public static final String[] FB_PERMISSIONS = { "email", "user_birthday" };

    /**
     * onActivityResult accepts a VK result only with this request code.
     */
    private final int REQUEST_LOGIN = 1;

    @InjectView(R.id.login)
    private EditText loginEdit;

    @InjectView(R.id.password)
    private EditText passwordEdit;

    @InjectService
    private UserSession userSession;

    @InjectService
    private Settings settings;

    private Facebook mFacebook;

    // 0 - login and password, 1 - FB, 2 - VK
    private int loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Aibolit.setInjectedContentView(this, R.layout.login_activity_app);
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        // An absent key leaves the field empty.
        SharedPreferences app_preferences = getSharedPreferences("ru.renmevia.prelogin", Context.MODE_PRIVATE);
        loginEdit.setText(app_preferences.getString("login", ""));
        passwordEdit.setText(app_preferences.getString("pass", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes by the loginType that the last button set; loginType 0 expects no result here.
        switch (loginType) {
            case 1:
                // The Facebook SDK needs this result to finish authorize, and then calls
                // LoginDialogListener.
                mFacebook.authorizeCallback(requestCode, resultCode, data);
                break;
            case 2:
                // A cancelled VK login, including RESULT_CANCELED from LoginActivity when no code
                // came, does nothing and leaves the user on this screen.
                if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
                    new LoginTask(null, null, data.getStringExtra("code")).execute();
                }
                break;
        }
    }

    @InjectOnClickListener(R.id.loginButton)
    private void onLoginButtonClick(View v) {
        loginType = 0;
        new LoginTask(loginEdit.getText().toString(), passwordEdit.getText().toString(), null).execute();
    }

    @InjectOnClickListener(R.id.login_facebook)
    private void onLoginFacebookClick(View v) {
        loginType = 1;
        mFacebook.authorize(this, FB_PERMISSIONS, new LoginDialogListener());
    }

    @InjectOnClickListener(R.id.login_vkontakte)
    private void onLoginVkontakteClick(View v) {
        loginType = 2;
        Intent i = new Intent(this, LoginActivity.class);
        // redirect_uri is the encoded form of LoginActivity's REDIRECT_URL; both must agree or the
        // code is never caught.
        i.putExtra("login_url", "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=touch&scope=8195&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html&response_type=code");
        startActivityForResult(i, REQUEST_LOGIN);
    }

    private final class LoginDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            // The SDK's access token becomes socToken, and loginType 1 routes it to
            // requestAccessTokenFB.
            new LoginTask(null, null, mFacebook.getAccessToken()).execute();
        }

        public void onFacebookError(FacebookError e) {
            Log.e("FB", "FacebookError", e);
        }

        public void onError(DialogError e) {
            Log.e("FB", "Error", e);
        }

        /**
         * A cancel or error shows nothing to the user; errors are only logged.
         */
        public void onCancel() {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to PreLoginActivity and closes this screen.
        startActivity(new Intent(this, PreLoginActivity.class));
        finish();
    }

    /**
     * One sign-in attempt. executeInBackground sets at most one of token, profile or error, and
     * onAfterExecute reads them to choose the next screen.
     */
    private class LoginTask extends ProgressedAsyncTask<Void, Void, Void> {

        private final String login;
        private final String password;
        private final String socToken;

        private String token;
        private String profile;
        private String error;

        public LoginTask(String login, String password, String socToken) {
            super(LoginActivityApp.this);
            this.login = login;
            this.password = password;
            this.socToken = socToken;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            JSONObject response;
            // Reads the activity's current loginType when it runs, not a value saved in the task.
            switch (loginType) {
                case 1:
                    response = Utils.requestAccessTokenFB(socToken);
                    break;
                case 2:
                    response = Utils.requestAccessTokenVk(socToken);
                    break;
                default:
                    // Argument order is password first, then login.
                    response = Utils.requestAccessToken(password, login);
                    break;
            }

            // An access token wins over everything else. A fb_profile or vk_profile without a
            // token leads to registration. Anything else is treated as an error.
            if (response.has("access_token")) {
                token = response.getString("access_token");
                // Nonzero new_user marks the app started and the tutorial unseen; for example,
                // new_user 1 gives started true and tutorialShowed false, and 0 gives the reverse.
                if (response.has("new_user")) {
                    int newUser = response.getInt("new_user");
                    settings.setStarted(newUser != 0);
                    settings.setTutorialShowed(newUser == 0);
                }
            } else if (response.has("fb_profile")) {
                profile = response.getString("fb_profile");
            } else if (response.has("vk_profile")) {
                profile = response.getString("vk_profile");
            } else {
                // getString throws JSONException when error_description is missing too.
                error = response.getString("error_description");
            }
            return null;
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            if (token != null) {
                // The token is stored in the session before push registration and the main screen.
                userSession.login(token);

                new GCMUtils().register(LoginActivityApp.this);

                startActivity(new Intent(getApplicationContext(), NewMainActivity.class));
                finish();
            } else if (profile != null) {
                Intent intent = new Intent(LoginActivityApp.this, RegistrationActivity.class);
                intent.putExtra("profile", profile);
                intent.putExtra("login_type", loginType);
                // Only the Facebook route forwards its token to registration; the VK code is not
                // passed on.
                if (loginType == 1) {
                    intent.putExtra("fb_token", socToken);
                }
                startActivity(intent);
                finish();
            } else {
                // The screen stays open so the user can try again.
                Crouton.makeText(LoginActivityApp.this, error, Style.ALERT).show();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has inflated the layout, so every TextView of the window gets the
        // Helvetica face.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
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
