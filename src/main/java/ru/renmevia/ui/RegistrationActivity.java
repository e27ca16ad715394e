/*
 * Runs the sign-up screen, where the user either fills in an email form or signs in through
 * Facebook or VK. Every path ends in a server request that returns an access token, which is
 * handed to UserSession. A social sign-in first tries LoginTask. If the server rejects it, the
 * social profile prefills the form through bindSocialProfile, and registerType makes the later
 * Registrator request send the social token instead of a password. Two int fields steer control:
 * loginType (1 Facebook, 2 VK) picks the branch in onActivityResult and LoginTask, and
 * registerType (0 email, 1 Facebook, 2 VK) picks the Registrator arguments. Whether selectLayout
 * or registerButton is visible marks chooser mode versus form mode, and onBackPressed uses that to
 * step back.
 */
package ru.renmevia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.perm.kate.api.Auth;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.UserSession;
import ru.renmevia.components.DatePicker;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.ui.support.DateUtils;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.GCMUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.Utils;

public class RegistrationActivity extends TrackedBaseActivity {

    public static final String TRACK_CATEGORY = "RegisterCategory";
    public static final String TRACK_ACTION_REGISTER_APP = "RegisterApp";
    public static final String TRACK_ACTION_REGISTER_FB = "RegisterVK";
    public static final String TRACK_ACTION_REGISTER_VK = "RegisterFB";

    /**
     * Request code passed to startActivityForResult in onLoginVKClick; onActivityResult checks it
     * only in the VK branch.
     */
    private final int REQUEST_LOGIN = 1;

    @InjectView(R.id.login_email)
    private View emailReg;

    @InjectView(R.id.login)
    private EditText loginEdit;

    @InjectView(R.id.email)
    private EditText emailEdit;

    @InjectView(R.id.password)
    private EditText passwordEdit;

    @InjectView(R.id.datePicker)
    private DatePicker datePicker;

    @InjectView(R.id.sexRadio)
    private RadioGroup sexRadio;

    @InjectView(R.id.selectLayout)
    private View selectLayout;

    @InjectView(R.id.registerButton)
    private View registerButton;

    @InjectView(R.id.title)
    private View title;
    
    @InjectView(R.id.passwordLaabel)
    private TextView passwordLabel;

    @InjectService
    private UserSession userSession;

    /**
     * Facebook profile JSON. It is set from the intent in onCreate, by MeRequestListener, or from
     * fb_profile after a failed LoginTask, and it is read for the full name at registration and to
     * prefill the form.
     */
    private JSONObject userInfoFB;
    /**
     * VK profile JSON. It is set from the intent in onCreate or from vk_profile after a failed
     * LoginTask.
     */
    private JSONObject userInfoVK;

    /**
     * Provider chosen by the login buttons: 1 for Facebook, 2 for VK. It keeps the int default 0
     * until one of them is pressed.
     */
    private int loginType;
    /**
     * Which Registrator call the register button makes: 0 for email and password, 1 for Facebook,
     * 2 for VK. bindSocialProfile sets 1 or 2.
     */
    private int registerType;

    /**
     * Reference to this activity, used as the Context inside listeners and tasks.
     */
    private Activity activity;

    @InjectService
    private Settings settings;

    //**** FB *****//
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Comes from the fb_token extra or from mFacebook after authorization; it is sent as the
     * Facebook token when registerType is 1.
     */
    private String fbAccessToken;
    /**
     * Created on each Facebook login click and closed by LoginDialogListener.
     */
    ProgressDialog progressDialog;

    //**** VK *****//
    private String vkAccessToken;
    /**
     * Both VK values are filled from the profile's token and uid keys in bindSocialProfile.
     */
    private String vkUserUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout and fills the annotated views and services; the injected fields are used
        // from the next lines on, so this call must come first.
        Aibolit.setInjectedContentView(this, R.layout.registration_activity);
        activity = this;
        registerType = 0;

        datePicker.setButtonBackground(R.drawable.date_birth_background);
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // The profile extra is a JSON string. A login_type of 1 means Facebook; any other value is
        // handled as VK below.
        String profile = getIntent().getStringExtra("profile");
        // This is a local variable, so the field loginType read by onActivityResult and LoginTask
        // is still set only by the login buttons.
        int loginType = getIntent().getIntExtra("login_type", 0);
        JSONObject userProfile = new JSONObject();

        if (profile != null) {
            try {
                userProfile = new JSONObject(profile);

                // Switches to form mode and may set registerType. With login_type 0, its switch
                // matches no case, so only the layout changes and the profile is still stored as
                // userInfoVK.
                bindSocialProfile(userProfile, loginType);

                if (loginType == 1) {
                    fbAccessToken = getIntent().getStringExtra("fb_token");
                    userInfoFB = userProfile;
                }
                else {
                    userInfoVK = userProfile;
                }
            } catch (JSONException e) {
                // On a parse failure the chooser stays visible and no profile is stored.
                Log.e("error_load_profile", e.getMessage());
            }
        }

        // Email path: hides the chooser, shows the keyboard for the login field and reveals the
        // register button, leaving registerType at 0.
        emailReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout.setVisibility(View.GONE);
                EditText loginField = (EditText) findViewById(R.id.login);
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(loginField, InputMethodManager.SHOW_IMPLICIT);
                registerButton.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the provider chosen last rather than on requestCode. Only the VK branch
        // also checks REQUEST_LOGIN.
        switch (loginType){
            case 1:
                // Hands the result to the Facebook SDK, which reports to the LoginDialogListener
                // given in onLoginFBClick.
                mFacebook.authorizeCallback(requestCode, resultCode, data);
                break;
            case 2:
                if (requestCode == REQUEST_LOGIN) {
                    if (resultCode == RESULT_OK) {
                        // The code extra returned by LoginActivity becomes socToken for LoginTask;
                        // a cancelled result does nothing.
                        String code = data.getStringExtra("code");
                        new LoginTask(activity, null, null, code).execute();
                    }
                }
                break;
        }
    }

    @InjectOnClickListener(R.id.registerButton)
    public void onRegisterButtonClick(View v) {
        // These flags are written before validation, so they change even when an input check fails
        // and nothing is sent.
        settings.setStarted(true);
        settings.setTutorialShowed(false);

        String email = emailEdit.getText().toString();
        String login = loginEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        Date birthdate = datePicker.getDate();
        Boolean male = sexRadio.getCheckedRadioButtonId() == R.id.radio_male;

        // Checks run in this order and only the first failure shows an alert. A checked id of -1
        // means no radio button is selected.
        if (!Utils.checkEmail(email))
            Crouton.makeText(this, "Неверный email", Style.ALERT).show();
        else if (!Utils.checkLogin(login))
            Crouton.makeText(activity, "Недопустимые символы в логине", Style.ALERT).show();
        else if (!Utils.checkPassword(password))
            Crouton.makeText(activity, "Пароль должен быть более 6 символов длинной", Style.ALERT).show();
        else if (sexRadio.getCheckedRadioButtonId() == -1)
            Crouton.makeText(this, "Выберите пол", Style.ALERT).show();
        else if (birthdate == null)
           Crouton.makeText(this, "Выберите дату рождения", Style.ALERT).show();
        else {
            // Stays empty when userInfoFB has no name key, because the JSONException is only
            // logged.
            String fullname = "";
            switch (registerType) {
                case 0:
                    // Email registration sends a password and no social data.
                    new Registrator(email, login, password, male, birthdate, null, null, null, null).execute();
                    break;
                case 1:
                    try{
                        fullname = userInfoFB.getString("name");
                    }
                    catch (JSONException e) {
                        Log.e("error_fullname_load_vk", e.getMessage());
                    }
                    // Facebook registration sends a null password, the Facebook token and the full
                    // name.
                    new Registrator(email, login, null, male, birthdate, fbAccessToken, null, null, fullname).execute();
                    break;
                case 2:
                    // VK registration sends a null password, the VK token and the VK uid, but no
                    // name.
                    new Registrator(email, login, null, male, birthdate, null, vkAccessToken, vkUserUid, null).execute();
                    break;
            }
        }
    }

    @InjectOnClickListener(R.id.login_vk)    
    public void onLoginVKClick(View v) {
        // Set before launching, so both onActivityResult and LoginTask take the VK branch.
        loginType = 2;
        Intent i = new Intent();
        i.setClass(this, LoginActivity.class);
        Auth.getUrl("YOUR_VK_APP_ID", "offline, photos, friends, email");
        // LoginActivity receives this as login_url. The URL asks for response_type=code, so the
        // result carries an authorization code rather than a token.
        String s = "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=touch&scope=8195&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html&response_type=code";
        i.putExtra("login_url", s);
        startActivityForResult(i, REQUEST_LOGIN);
    }

    @InjectOnClickListener(R.id.login_fb)
    public void onLoginFBClick(View view) {
        // The dialog is hidden on success and dismissed on error or cancel by LoginDialogListener.
        loginType = 1;
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage("Загрузка...");

        try {
            mFacebook.authorize(this, LoginActivityApp.FB_PERMISSIONS, new LoginDialogListener());
        }
        catch (IllegalStateException e) {}
    }

    /**
     * Parses the Graph me response into userInfoFB so that a failed login can still prefill the
     * form. The error callbacks leave userInfoFB unchanged.
     */
    public class MeRequestListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(String response, Object state) {
            Log.d("ME_response", response);
            try {
                userInfoFB = new JSONObject(response);
            } catch (JSONException e) {
                Crouton.makeText(RegistrationActivity.this, "Не удалось загрузить данные из Facebook", Style.ALERT).show();
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }

    }

    private final class LoginDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            Log.d("access_token", "received");
            Log.d("access_expires", String.valueOf(mFacebook.getAccessExpires()));

            // The me request is not awaited and LoginTask starts right away, so userInfoFB may be
            // written by this response or by fb_profile in LoginTask, and the later write wins.
            mAsyncRunner.request("me", new MeRequestListener());
            fbAccessToken = mFacebook.getAccessToken();
            
            // hide keeps the dialog object; the failure callbacks call dismiss instead.
            progressDialog.hide();
            
            new LoginTask(activity, null, null, fbAccessToken).execute();
        }

        public void onFacebookError(FacebookError e) {
            Log.e("FB", "FacebookError", e);
            progressDialog.dismiss();
        }

        public void onError(DialogError e) {
            Log.e("FB", "Error", e);
            progressDialog.dismiss();
        }

        public void onCancel() {
            progressDialog.dismiss();
        }

    }

    /**
     * Moves to form mode and prefills the form from a provider profile. With a null profile only
     * the retry alert is shown, and registerType stays unchanged.
     */
    private void bindSocialProfile(JSONObject profile, int loginType) {

        selectLayout.setVisibility(View.GONE);
        registerButton.setVisibility(View.VISIBLE);

        if (profile == null) {
            Crouton.makeText(activity, "Пробуй позже", Style.INFO).show();
        } else {
        	// A fixed string fills the password field so it is not blank, and the password row is
        	// hidden. Social registrations pass null as the password to Registrator anyway.
        	passwordEdit.setText("tp9imka");
        	findViewById(R.id.passwordLayout).setVisibility(View.GONE);
        	
            switch (loginType)
            {
                case 1:
                    registerType = 1;
                    try {
                        // Missing email or username becomes empty, only a gender of female
                        // unchecks male, and a missing birthday defaults to new Date(101, 1, 1),
                        // which is 1 Feb 2001 (year offset 1900, zero-based month). Any
                        // JSONException aborts the whole prefill, but registerType is already 1.
                        bindUserForm(
                                profile.has("email") ? profile.getString("email") : "",
                                profile.has("username") ? profile.getString("username") : "",
                                profile.has("gender") ? ( profile.getString("gender").equals("female") ? false : true ) : true,
                                profile.has("birthday") ? DateUtils.parseDateFB(profile.getString("birthday")) : new Date(101, 1, 1));
                    }
                    catch (JSONException e) {
                        Log.e("error_bind_fb", e.getMessage());
                    }
                    break;
                case 2:
                    registerType = 2;
                    try {
                        Date bdate;
                        try {
                            // Any exception from parsing falls back to 1 Jan 2001 (Date(101, 0,
                            // 1)), so a bad date never stops the binding.
                            bdate = profile.has("bdate") ? DateUtils.parseDateVk(profile.getString("bdate")) : new Date(101, 0, 1);
                        } catch (Exception e) {
                            bdate = new Date(101, 0, 1);
                        }

                        // domain is required. If it is missing, the JSONException skips the rest,
                        // so the token and uid stay unset.
                        String domain = profile.getString("domain");
                        // A sex of 1 gives female; any other value, such as 2 or 0, or a missing
                        // key gives male.
                        boolean sex = profile.has("sex") ? (profile.getInt("sex") != 1 ? true : false) : true;
                        bindUserForm("", domain, sex, bdate);
                        vkAccessToken = profile.getString("token");
                        vkUserUid = profile.getString("uid");
                    } catch (JSONException e) {
                        Log.e("error_bind_vk", e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Writes the four values into the form widgets and leaves the password field untouched.
     */
    private void bindUserForm(String email, String login, boolean male, Date birthdate) {
        Log.i("birthdate", "" + birthdate);
        emailEdit.setText(email);
        loginEdit.setText(login);
        sexRadio.check(male ? R.id.radio_male : R.id.radio_female);
        datePicker.setDate(birthdate);
    }

    /**
     * Clears the started flag, then takes the same back step as the system back key.
     */
    public void onBackArrowClick(View v) {
    	settings.setStarted(false);
        settings.setTutorialShowed(false);
        
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back works in two steps: from form mode it returns to the chooser, and from the chooser
        // it opens PreLoginActivity and closes this screen.
        if (selectLayout.getVisibility() != View.VISIBLE) {

            InputMethodManager imm =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides the keyboard that the email path may have opened for the login field.
            imm.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0);

            selectLayout.setVisibility(View.VISIBLE);

            registerButton.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            // Restores the password row that bindSocialProfile hides, and the fields below are
            // emptied, so any social prefill is cleared.
            findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);

            passwordEdit.setText("");
            emailEdit.setText("");
            loginEdit.setText("");

        } else {
            Intent intent = new Intent(this, PreLoginActivity.class);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Sends the registration request. The background step stores either a token or an error
     * message, and onAfterExecute acts on whichever is set.
     */
    private class Registrator extends ProgressedAsyncTask<Void, Void, Void> {

        /**
         * Both fields are written in executeInBackground and read in onAfterExecute.
         */
        private String error;
        private String token;

        private final String email;
        private final String login;
        private final String password;
        private final Boolean male;
        private final Date birthdate;
        private final String fbToken;
        private final String vkToken;
        private final String vkUid;
        private final String fullname;

        public Registrator(String email, String login, String password, Boolean male, Date birthDate, String fbToken, String vkToken, String vkUid, String fullname) {
            super(RegistrationActivity.this);
            this.email = email;
            this.login = login;
            this.password = password;
            this.male = male;
            this.birthdate = birthDate;
            this.fbToken = fbToken;
            this.vkToken = vkToken;
            this.vkUid = vkUid;
            this.fullname = fullname;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            try {
                // An access_token key means success. Known error_description codes are mapped to
                // Russian messages, for example login taken becomes Логин занят, and unknown codes
                // are shown as received. The birthdate error is matched as a literal JSON text.
                JSONObject jsonObject = Utils.requestRegisterToken(email, login, password, male, birthdate, fbToken, vkToken, vkUid, fullname);

                if (jsonObject.has("access_token"))
                    token =  jsonObject.getString("access_token");
                else if (jsonObject.has("error_description")) {
                    if (jsonObject.getString("error_description").equals("email taken"))
                        error = "Email занят";
                    else
                    if (jsonObject.getString("error_description").equals("email empty"))
                        error = "Введите email";
                    else
                    if (jsonObject.getString("error_description").equals("login taken"))
                        error =  "Логин занят";
                    else
                    if (jsonObject.getString("error_description").equals("login empty"))
                        error =  "Введите логин";
                    else
                    if (jsonObject.getString("error_description").equals("login invalid"))
                        error =  "Недопустимые символы в логине";
                    else
                    if (jsonObject.getString("error_description").equals("{\"birthdate\":\"invalid\"}"))
                        error =  "Неверная дата рождения";
                    else
                    if (jsonObject.getString("error_description").equals("invalid email"))
                        error =  "Недопустимые символы в email";
                    else
                        error = jsonObject.getString("error_description");

                }
            } catch (Exception e) {
                // Any exception, such as a network or parse failure, becomes the alert text, and
                // token stays null.
                Log.e("error_register", e.toString());
                error = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onServerError(InvalidRequestException e) {
            super.onServerError(e);
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            // Failure covers both a mapped error and a response that has no access_token.
            if (token == null || error != null) {
                Crouton.makeText(RegistrationActivity.this, error, Style.ALERT).show();

                // Social registrations stay in form mode with the password row hidden; email
                // registration leaves the views unchanged.
                switch (registerType) {
                    case 1:
                        selectLayout.setVisibility(View.GONE);
                        registerButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                        break;
                    case 2:
                        selectLayout.setVisibility(View.GONE);
                        registerButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                        break;
                }
                
            } else {
                // After the session starts, login and password are saved under login and pass,
                // with each edit committed on its own. For social registrations the saved password
                // is null.
                userSession.login(token);

                SharedPreferences app_preferences = getSharedPreferences("ru.renmevia.prelogin", Context.MODE_PRIVATE);
                app_preferences.edit().putString("login", login).commit();
                app_preferences.edit().putString("pass", password).commit();

                // The main screen opens and this activity finishes, so back does not return to
                // sign-up.
                startActivity(new Intent(getApplicationContext(), NewMainActivity.class));

                switch (registerType) {
                    case 1:
                        break;
                    case 2:
                        break;
                    default:                        
                        break;
                }

                finish();
            }
        }
    }

    /**
     * Exchanges the social token or VK code for an app token. The login and password arguments are
     * not stored.
     */
    private class LoginTask extends ProgressedAsyncTask<Void, Void, String> {

        private String token;
        private String error;
        private JSONObject response;
        private JSONObject jsonError;
        private int newUser;

        private final String socToken;

        public LoginTask(Context context, String login, String password, String socToken) {
            super(context);
            this.socToken = socToken;
        }

        @Override
        protected String executeInBackground(Void... params) throws Exception {
            // Branches on the field loginType at run time.
            switch (loginType) {
                case 1:
                    try {
                        response = Utils.requestAccessTokenFB(socToken);
                        token = response.getString("access_token");
                        
                        // A nonzero new_user marks the app as started with the tutorial still to
                        // show, and 0 marks the tutorial as shown. For example, new_user=1 gives
                        // started true and tutorialShowed false.
                        if (response.has("new_user")) {
                            newUser = response.getInt("new_user");
                            settings.setStarted(newUser != 0 ? true : false);
                            settings.setTutorialShowed(newUser != 0 ? false : true);
                        }
                        
                        Log.d("TEST_TOKEN", "token received");
                    } catch (Exception e) {
                        error = e.getMessage();
                        // A failed response may carry fb_profile as JSON text, which refills
                        // userInfoFB for the prefill. The error key is parsed into jsonError,
                        // which otherwise stays an empty object so that the later lookup fails and
                        // the default message remains.
                        if (response != null && response.has("fb_profile"))
                            userInfoFB = new JSONObject(response.getString("fb_profile"));
                        Log.e("ERROR", error);
                        jsonError = response != null && response.has("error") ? new JSONObject(response.getString("error")) : new JSONObject();
                    }
                    break;
                case 2:
                    try {
                        response = Utils.requestAccessTokenVk(socToken);
                        
                        if (response.has("new_user")) {
                            // Unlike the Facebook branch, the flags are updated before
                            // access_token is read, so they change even when the token is then
                            // missing.
                            newUser = response.getInt("new_user");
                            settings.setStarted(newUser != 0 ? true : false);
                            settings.setTutorialShowed(newUser != 0 ? false : true);
                        }
                        
                        token = response.getString("access_token");
                        
                        Log.d("RESPONSE", "token received");
                    } catch (Exception e) {
                        error = e.getMessage();
                        Log.e("ERROR", error);
                        if (response != null && response.has("vk_profile"))
                            userInfoVK = new JSONObject(response.getString("vk_profile"));
                        jsonError = response != null && response.has("error") ? new JSONObject(response.getString("error")) : new JSONObject();
                    }
                    break;
            }
            return "";
        }

        @Override
        protected void onAfterExecute(String result) {
            super.onAfterExecute(result);
            if (token == null || error != null) {                
                // Stays as the generic message when jsonError has no error_description. Known
                // codes are translated and other descriptions are shown as received.
                String message = "Ошибка авторизации";

                try {
                    message = jsonError.getString("error_description");                 
                    if (message.equals("login empty")) message = "Введите логин";
                    if (message.equals("login taken")) message = "Логин занят";
                    if (message.equals("login invalid")) message = "Недопустимые символы в логине";
                    if (message.equals("email empty")) message = "Введите email";
                    if (message.equals("email taken")) message = "Email занят";
                    if (message.equals("invalid email")) message = "Недопустимые символы в email";
                } catch (JSONException e) { }     
                
                // On failure the form opens prefilled from the social profile, so the user can
                // register with that account. A null profile shows the retry alert instead.
                switch (loginType) {
	                case 1:
	                	bindSocialProfile(userInfoFB, 1);
	                    break;
	                case 2:
	                	bindSocialProfile(userInfoVK, 2);
	                    break;
                }

                Crouton.makeText(RegistrationActivity.this, message, Style.ALERT).show();
            } else {
                userSession.login(token);

                // Registers the device for push messages after the session starts, then opens the
                // main screen.
                new GCMUtils().register(RegistrationActivity.this);

                startActivity(new Intent(getApplicationContext(), NewMainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Applies the font to the whole decor view before super.onPostCreate runs.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts here and is ended in onStop, so it matches the activity's
        // visible period.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
