/*
 * Lets the user edit their profile on tabs for personal data with avatar, interests and password.
 * On creation the views are filled from a background load of the current user and the category
 * lists, and the user is kept in the `user` field. An integer `mode`, set from the tab radio
 * group, tells the shared save task which tab's data to send; the in-layout save button and the
 * header OK button both run that task. A picked or captured photo is shown at once, and its Uri is
 * kept as the avatar view's tag until the next profile save uploads it.
 */
package ru.renmevia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectOnRadioGroupCheckedChangeListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.DatePicker;
import ru.renmevia.model.Category;
import ru.renmevia.model.User;
import ru.renmevia.ui.support.DateUtils;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.MultipleChoiceListView;
import ru.renmevia.ui.support.ProgressedAsyncTask;

/**
 * Активность редактирования профиля пользователя
 */
public class MyProfileActivity extends TrackedBaseActivity {

    @InjectView(R.id.avatar)
    private ImageView avatarImage;

    @InjectView(R.id.nameEdit)
    private EditText nameEdit;

    @InjectView(R.id.cityEdit)
    private EditText cityEdit;

    @InjectView(R.id.countrySpinner)
    private Spinner countrySpinner;

    @InjectView(R.id.datePicker)
    private DatePicker datePicker;

    @InjectView(R.id.oldPassword)
    private EditText oldPasswordEdit;

    @InjectView(R.id.newPassword)
    private EditText newPasswordEdit;

    @InjectView(R.id.newPasswordConfirm)
    private EditText newPasswordConfirmEdit;

    @InjectView(R.id.sexRadio)
    private RadioGroup sexRadio;

    @InjectView(R.id.interestsList)
    private MultipleChoiceListView<Category> listView;
    /**
     * Request codes for startActivityForResult; onActivityResult handles both the same way, so a
     * camera shot and a gallery pick go through the same handler.
     */
    private static final int CAMERA_INTENT_KEY = 1;
    private static final int GALLERY_INTENT_KEY = 2;
    @InjectService
    private SurfingService surfingService;
    /**
     * Current user, set by CurrentUserLoader when it finishes and null before that; DataSaver
     * edits this object in place when saving the profile tab.
     */
    private User user;
    /**
     * Directory where the camera is asked to write its photo, built from the external storage root
     * when the activity is constructed.
     */
    private final String AVATAR_TMP_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/ru.renmevia.ui/files/";
    /**
     * Single file name reused for every camera capture, so each new shot overwrites the previous
     * one.
     */
    private final String AVATAR_TMP_FILE_NAME = "avatar.jpg";
    @InjectView(R.id.myProfileContainer)
    private LinearLayout profileContainer;
    @InjectView(R.id.myProfileInterestsContainer)
    private LinearLayout profileInterestsContainer;
    @InjectView(R.id.myProfilePasswordContainer)
    private LinearLayout profilePasswordContainer;
    /**
     * Tab selector read by DataSaver: 1 saves profile fields and avatar, 2 saves categories, 3
     * changes the password.
     */
    private int mode;
    /**
     * Avatar display options with disc caching, and clearing the view before each load so an old
     * image never shows while a new one loads.
     */
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).resetViewBeforeLoading(true)
                .build();
        // The loader has to be initialised here, before bindUserInfo calls displayImage on it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // Inflates the layout and fills the annotated view and service fields, so it must run
        // before init, loadData or any findViewById below.
        Aibolit.setInjectedContentView(this, R.layout.my_profile_activity);
        init();
        // Loading is asynchronous, so the form stays empty until the loader's onAfterExecute binds
        // the data.
        loadData();
        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((Button) findViewById(R.id.settings_button_exit)).setText("Ок");
        // The shared header button is reused here as an OK button with its own background.
        findViewById(R.id.settings_button_exit).setBackgroundResource(R.drawable.settings_ok_button_selector);
        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves exactly like the save button, but also leaves the screen afterwards.
                new DataSaver(extractIds(listView.getCheckedData())) {
                    @Override
                    protected void onAfterExecute(Void result) {
                        super.onAfterExecute(result);
                        // The message stays empty when no validation text was set, so only a save
                        // that passed its checks closes the screen.
                        if ("".equals(super.message))
                            onBackPressed();
                    }
                }.execute();
            }
        });
    }

    private void init() {
        mode = 1;
    }

    private void loadData() {
        new CurrentUserLoader().execute();
    }

    /**
     * A null user only shows an alert and leaves the form untouched; otherwise the stub colour
     * shows behind the avatar while the image loads.
     */
    private void bindUserInfo(User user) {
        if (user == null) {
            Crouton.makeText(this, "Не удалось загрузить информацию о пользователе. Попробуйте позже", Style.ALERT).show();
        } else {
            avatarImage.setBackgroundColor(user.getShortUser().getStubColor());
            imageLoader.displayImage(user.getShortUser().getAvatar(), avatarImage, options);
            nameEdit.setText(user.getFullName());
            cityEdit.setText(user.getCity());
            datePicker.setDateFormat("dd.MM.yyyy");
            datePicker.setDate(user.getBirthdate());
            // Any user who is not male gets the woman radio checked, so one of the two buttons is
            // always selected after binding.
            sexRadio.check((user.getShortUser().isMale() ? R.id.menRadio : R.id.womanRadio));
        }
    }

    private void bindCategories(List<Category> allCategories, List<Category> userCategories) {
        listView.setData(allCategories);
        listView.setCheckedData(userCategories);
    }

    /**
     * A null selection gives an empty list, which DataSaver's size check then reports as no
     * category chosen.
     */
    private List<String> extractIds(List<Category> categories) {
        List<String> ids = new ArrayList<String>();
        if (categories != null) {
            for (Category category : categories) {
                ids.add(category.getId());
            }
        }
        return ids;
    }

    @InjectOnClickListener(R.id.save_button_my_p)
    private void onSaveButtonClick(View v) {
        new DataSaver(extractIds(listView.getCheckedData())).execute();
    }

    @InjectOnClickListener(R.id.deleteButton)
    private void onDeleteButtonClick(View v) {
        new AvatarDeleter(this).execute();
    }

    /**
     * Runs the save for the current mode in the background; message collects validation text, and
     * an empty message after execution means no check failed.
     */
    private class DataSaver extends ProgressedAsyncTask<Void, Void, Void> {

        private final List<String> categoryIds;
        private String message = "";

        public DataSaver(List<String> categoryIds) {
            super(MyProfileActivity.this);
            this.categoryIds = categoryIds;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            switch (mode) {
                case 1:
                    // The tag holds the Uri of a newly picked photo; clearing it after upload
                    // keeps a second save from sending the same photo again.
                    if (avatarImage.getTag() != null) {
                        surfingService.uploadPhoto(getContentResolver().openInputStream((Uri) avatarImage.getTag()));
                        avatarImage.setTag(null);
                    }
                    if (user != null) {
                        String enteredName = nameEdit.getText().toString();
                        // Only changed fields are sent; null means unchanged. Example: the stored
                        // name "Anna" with "Anna" entered gives null, while "Ann" gives "Ann".
                        String fullNameParam = enteredName.equals(user.getFullName()) ? null : enteredName;
                        user.setFullName(enteredName);
                        // Dates are compared by day, so a different time of day on the same date
                        // does not count as a change.
                        Date birthDateParam = DateUtils.isSameDay(datePicker.getDate(), user.getBirthdate()) ? null : datePicker.getDate();
                        user.setBirthdate(datePicker.getDate());
                        String enteredCity = cityEdit.getText().toString();
                        String cityParam = enteredCity.equals(user.getCity()) ? null : enteredCity;
                        user.setCity(enteredCity);
                        boolean checkedSex = sexRadio.getCheckedRadioButtonId() == R.id.menRadio ? true : false;
                        // The boxed Boolean lets null mean unchanged. Example: stored male and the
                        // men radio checked gives null, while the woman radio gives false.
                        Boolean sexParam = (checkedSex == user.getShortUser().isMale()) ? null : (Boolean) checkedSex;
                        user.getShortUser().setMale(checkedSex);
                        // The server call is skipped when all four params are null; after a save,
                        // the session gets the edited user so later screens see the new values.
                        if (fullNameParam != null || birthDateParam != null || cityParam != null || sexParam != null) {
                            surfingService.saveProfile(fullNameParam, birthDateParam, cityParam, null, sexParam);
                            RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);
                        }
                    }
                    break;
                case 2:
                    // An empty selection is not sent and becomes an alert instead.
                    if (categoryIds.size() > 0) {
                        surfingService.saveCategories(categoryIds);
                    } else {
                        message = "Выберите хотя бы 1 категорию";
                    }
                    break;
                case 3:
                    // The confirmation must match the new password first; only then are both the
                    // old and new fields checked for emptiness. Example: new "abc" with
                    // confirmation "abd" gives the mismatch message without a server call.
                    boolean result = correctNewPassword();

                    if (result) {
                        String oldPassword = oldPasswordEdit.getText().toString();
                        String newPassword = newPasswordEdit.getText().toString();

                        if (!oldPassword.equals("") && !newPassword.equals("")) {
                            surfingService.changePassword(oldPassword, newPassword);
                            message = "";
                        } else {
                            message = "Пожалуйста, заполните все поля";

                        }
                    } else {
                        message = "Проверьте новый пароль и подтверждение.";

                    }
                    break;
            }
            return null;
        }

        @Override
        protected void onAfterExecute(Void result) {
            // A non-empty message shows an alert; otherwise the edit is logged as an analytics
            // event.
            if (message != "") {
                Crouton.makeText(MyProfileActivity.this, message, Style.ALERT).show();
            } else {
                FlurryAgent.logEvent("User edit");
            }
        }
    }

    /**
     * Maps the tab radio to a section; each handler below hides or shows containers and sets mode.
     */
    @InjectOnRadioGroupCheckedChangeListener(R.id.tabRadio)
    private void onTabChanged(RadioGroup radioGroup, int selectedId) {
        switch (selectedId) {
            case R.id.profileRadio:
                profileStart();
                break;
            case R.id.profileInterestRadio:
                profileInterestsStart();
                break;
            case R.id.profilePasswordRadio:
                profilePasswordStart();
                break;
        }
    }

    private void profileStart() {
        profileInterestsContainer.setVisibility(View.GONE);
        profilePasswordContainer.setVisibility(View.GONE);
        profileContainer.setVisibility(View.VISIBLE);
        mode = 1;
    }

    /**
     * The interests tab opens a separate activity instead of a container here, and mode and
     * visible containers stay as they were.
     */
    private void profileInterestsStart() {
        Intent intent = new Intent(this, SettingsInterestsTableActivity.class);
        startActivity(intent);

    }

    private void profilePasswordStart() {

        profileContainer.setVisibility(View.GONE);
        profileInterestsContainer.setVisibility(View.GONE);

        if (profileInterestsContainer.getVisibility() != View.GONE || profileContainer.getVisibility() != View.GONE) {
            profileContainer.setVisibility(View.GONE);
            profileInterestsContainer.setVisibility(View.GONE);
        }
        profilePasswordContainer.setVisibility(View.VISIBLE);
        mode = 3;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, leaving the current avatar and tag as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_INTENT_KEY:
                case GALLERY_INTENT_KEY:
                    handleSinglePhotoResult(data);
                    break;
            }
        }
    }

    /**
     * Shows the picked photo, shrunk to about 150 px, and stores its Uri as the avatar tag for
     * upload. A null Uri means the camera wrote only to the temp file, so that file is read. Each
     * decode runs twice: once for bounds only, then once with the computed sample size.
     */
    private void handleSinglePhotoResult(Intent data) {

        Uri photoUri = null;
        if (data != null)
            photoUri = data.getData();
        if (photoUri == null) {
            File fi = new File(AVATAR_TMP_DIR_PATH, AVATAR_TMP_FILE_NAME);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fi.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, 150, 150);
            options.inJustDecodeBounds = false;
            Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath(), options);
            avatarImage.setImageBitmap(myBitmap);
            // The tag points at the temp file, so the next profile save uploads the camera photo.
            avatarImage.setTag(Uri.fromFile(fi));
        }
        if (photoUri != null) {
            // File Uris are decoded by path; if the file is missing nothing is displayed, but the
            // tag below is still set.
            if (photoUri.toString().startsWith("file://")) {
                File imgFile = new File(photoUri.getPath());
                if (imgFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    options.inSampleSize = calculateInSampleSize(options, 150, 150);
                    options.inJustDecodeBounds = false;
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    avatarImage.setImageBitmap(myBitmap);
                }
            } else {
                // Content Uris are read through the content resolver; the stream is opened twice
                // because the bounds pass consumes the first one.
                BitmapFactory.Options options;
                try {
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream stream = getContentResolver().openInputStream(photoUri);
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = calculateInSampleSize(options, 150, 150);
                    stream = getContentResolver().openInputStream(photoUri);
                    avatarImage.setImageBitmap(BitmapFactory.decodeStream(stream, null, options2));
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here skips setting the tag, so a photo that failed to load is not
                    // uploaded.
                    return;
                }
            }
            avatarImage.setTag(photoUri);
        }

    }

    /**
     * Plain string equality, so two empty fields also count as matching; emptiness is checked
     * separately in DataSaver.
     */
    private boolean correctNewPassword() {
        return newPasswordEdit.getText().toString().equals(newPasswordConfirmEdit.getText().toString());
    }

    @InjectOnClickListener(R.id.upload_photo_button)
    private void onAddFromGalleryClicked(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The user picks a gallery app; its result arrives in onActivityResult with
        // GALLERY_INTENT_KEY.
        startActivityForResult(Intent.createChooser(intent, "Выберите фото"), GALLERY_INTENT_KEY);
    }

    @InjectOnClickListener(R.id.take_photo_button)
    private void onAddFromCameraClicked(View view) {
        String storageState = Environment.getExternalStorageState();
        // The camera path needs mounted external storage because the photo is written to a file
        // there.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File photoFileDir = new File(AVATAR_TMP_DIR_PATH);
            // Creates the whole directory chain if it is missing, before the file is created
            // inside it.
            photoFileDir.mkdirs();
            File photoFile = new File(photoFileDir, AVATAR_TMP_FILE_NAME);
            try {
                // If creating the file fails, the alert is shown but the camera is still launched
                // below.
                photoFile.createNewFile();
            } catch (IOException e) {
                Crouton.makeText(this, "Не удалось создать файл. Проверьте карту памяти.", Style.ALERT).show();
                e.printStackTrace();
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the full image goes into the temp file, and the result may carry
            // no Uri; handleSinglePhotoResult covers that case by reading the temp file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, CAMERA_INTENT_KEY);
        } else {
            // A BadTokenException, raised when the window can no longer show a dialog, is
            // swallowed so the tap has no further effect.
            try {
                new AlertDialog.Builder(this).setMessage(
                        "External Storeage (SD Card) is required.\n\nCurrent state: " + storageState).setCancelable(true).create()
                        .show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Picks a decode sample size from the bounds measured in the first pass. Example: 3000x2000
     * with 150x150 requested takes the landscape branch, round(2000/150) = 13; 1000x1600 gives
     * round(1000/150) = 7; 100x100 stays 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Divides the shorter side by its limit, so the shorter side of the result ends up near
        // the requested size.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

        }


        return inSampleSize;
    }

    /**
     * Deletes the avatar on the server, then shows the placeholder image; message is checked the
     * same way as in DataSaver.
     */
    private class AvatarDeleter extends ProgressedAsyncTask<Void, Void, Void> {

        private String message = "";

        public AvatarDeleter(Context context) {
            super(context);
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            surfingService.deleteAvatar(true);
            return null;
        }

        @Override
        protected void onAfterExecute(Void result) {
            if (message != "") {
                Crouton.makeText(MyProfileActivity.this, message, Style.ALERT).show();
            } else {
                avatarImage.setImageResource(R.drawable.no_photo);
            }
        }
    }

    /**
     * Loads all categories and the user's categories on every run, and takes the user from the
     * session, asking the service only when the session has none.
     */
    private class CurrentUserLoader extends ProgressedAsyncTask<Void, Void, User> {

        private List<Category> allCategories;
        private List<Category> userCategories;

        public CurrentUserLoader() {
            super(MyProfileActivity.this);
        }

        @Override
        protected User executeInBackground(Void... params) throws Exception {

            allCategories = surfingService.getAllCategories();
            userCategories = surfingService.getUserCategories();
            User user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
            if (user == null) {
                // The fetched user is stored in the session, so later loads and other screens
                // reuse it without a second request.
                user = surfingService.getUser(null);
                RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);
            }

            return user;
        }

        @Override
        protected void onAfterExecute(User result) {
            // The user is assigned before binding, so DataSaver sees the loaded object when the
            // profile tab is saved.
            user = result;
            bindUserInfo(result);
            bindCategories(allCategories, userCategories);
        }

        @Override
        protected void onAnyError(Exception e) {
            // After a failed load, user stays null and DataSaver skips the profile fields, still
            // uploading a pending photo.
            user = null;
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Applies the font to the whole view tree once creation is complete, before the base
        // class's post-create step.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Opens the analytics session at start and closes it in onStop, so events such as "User
        // edit" are logged only while the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }



}
