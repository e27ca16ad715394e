/*
 * Shows a settings menu with three rows (interests, account, notification) and opens a different
 * settings screen for each row. Each row gets an Integer tag, and one shared click listener maps
 * that tag to the activity to start. A back button and an exit button close the screen, and only
 * exit sets a result. Fonts are applied once the layout exists, and an analytics session runs from
 * onStart to onStop.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

import ru.renmevia.R;
import ru.renmevia.ui.support.FontUtils;

public class NewSettingsActivity extends
        TrackedBaseActivity
{
    private ArrayList<HashMap<String,Object>> list;
    private static final String param="bookname";
    ListView SettingsListview;
    Context context;
    public static final String TRACK_CATEGORY = "SettingsCategory";
    public static final String TRACK_ACTION_LOGOUT = "LogOut";
    public static final String TRACK_ACTION_CHANGE_START_PAGE = "ChangeStartPage";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Aibolit.setInjectedContentView(this, R.layout.new_settings_actiity);

        // Shared by all three rows, so the row's tag alone picks the target: tag 1 opens account,
        // tag 2 opens notification, and any other value opens the interests table.
        final View.OnClickListener listItemOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changeSettingsIntent;
                // The cast unboxes the tag, so a view without an Integer tag that uses this
                // listener throws here.
                switch ((Integer)(v.getTag())) {
                    case 1:
                        changeSettingsIntent = new Intent(NewSettingsActivity.this, SettingsAccountActivity.class);
                        break;
                    case 2:
                        changeSettingsIntent = new Intent(NewSettingsActivity.this, SettingsNotificationActivity.class);
                        break;
                    default :
                        changeSettingsIntent = new Intent(NewSettingsActivity.this, SettingsInterestsTableActivity.class);
                        break;
                }
                startActivity(changeSettingsIntent);
            }
        };

        final ViewGroup firstListItem = (ViewGroup) findViewById(R.id.interests);
        ((TextView) firstListItem.findViewById(R.id.text1)).setText(R.string.interests);
        // Tag 0 matches no case in the switch, so this row reaches the interests screen through
        // the default branch.
        firstListItem.setTag(0);
        firstListItem.setOnClickListener(listItemOnClickListener);


        final ViewGroup secondListItem = (ViewGroup) findViewById(R.id.account);
        ((TextView) secondListItem.findViewById(R.id.text1)).setText(R.string.account);
        secondListItem.setTag(1);
        secondListItem.setOnClickListener(listItemOnClickListener);

        final ViewGroup thirdListItem = (ViewGroup) findViewById(R.id.notification);
        ((TextView) thirdListItem.findViewById(R.id.text1)).setText(R.string.notification);
        thirdListItem.setTag(2);
        thirdListItem.setOnClickListener(listItemOnClickListener);

        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands off to the same handling as the system Back key and sets no result here.
                onBackPressed();
            }
        });

        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting RESULT_OK before finish lets a caller that started this screen for a
                // result tell exit apart from back.
                setResult(android.app.Activity.RESULT_OK);
                finish();
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the whole inflated view tree under the decor view exists when
        // the font is applied.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Started here and ended in onStop, so each session covers one visible period of the
        // screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
