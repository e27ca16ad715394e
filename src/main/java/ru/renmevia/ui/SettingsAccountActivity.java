/*
 * Lets the user connect, disconnect and set the posting option for three social networks (fb, vk,
 * tw) and toggle a Pocket option, all from one settings screen. onCreate wires four identical
 * account rows to one shared checkbox listener, each row told apart by an integer tag from 0 to 3.
 * It then starts SocialLoader, which fetches the current connections from SurfingService and ticks
 * the matching rows. Ticking a row that is not yet connected opens ConnectSocialActivity, whose
 * result arrives in onActivityResult and marks that network as changed. The OK button runs
 * SocialSaver, which compares checkbox states with the loaded socials and the changed flags, sends
 * at most one edit per network, then closes the screen.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.model.Social;
import ru.renmevia.model.Socials;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;

/**
 * State for each network lives in parallel fields: the loaded or newly created Social objects in
 * socials, the raw connect result in the matching Data string, and whether a connect finished
 * since loading in the matching Changed flag.
 */
public class SettingsAccountActivity extends TrackedBaseActivity {
	/**
	 * Request codes for ConnectSocialActivity. onActivityResult sends any code other than
	 * REQUEST_FB or REQUEST_VK to the tw row.
	 */
	private static final int REQUEST_FB = 1;
	private static final int REQUEST_VK = 2;
	private static final int REQUEST_TW = 3;
	private Facebook mFacebook;
	
	/**
	 * Holds the result extra of a finished connect with every '&' replaced by ','. SocialSaver
	 * sends it only when the matching changed flag is set and the string is non-empty.
	 */
	public String fbData;
	public String vkData;
	public String twData;
	
	boolean isFbChanged = false;
	boolean isVkChanged = false;
	boolean isTwChanged = false;
	
	/**
	 * SocialLoader replaces this object in the background. onActivityResult then fills in single
	 * members with empty Social objects.
	 */
	Socials socials = new Socials();
	
	private Settings mSettings;
	
	/**
	 * When false, the next change to an enable checkbox skips opening ConnectSocialActivity. The
	 * listener sets it back to true after every change, so each false covers one setChecked call
	 * that really changes the box.
	 */
	public boolean needDialog = true;

	@InjectService private SurfingService surfingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Aibolit.setInjectedContentView(this, R.layout.settings_account_activity);
        
        // The Pocket box is checked here, before its listener is attached further down. So this
        // neither fires the listener nor writes the setting back.
        if(RenmeviaApplication.getInstance().getSettings().getPocket())
        	((CheckBox)findViewById(R.id.accPocket).findViewById(R.id.enableCheckBox)).setChecked(true);
        
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        
        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        // The Integer tag on each enable checkbox picks the row. Checking a box enables that row's
        // translate checkbox, and for tags 0 to 2 it opens ConnectSocialActivity with the tag as
        // soc_url. Unchecking only disables the translate box.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				switch ((Integer)buttonView.getTag()) {
				case 0:
					((CheckBox)findViewById(R.id.accFb).findViewById(R.id.transtateChackBox)).setEnabled(isChecked);
					if((isChecked) && (needDialog)){
						Intent intent1 = new Intent(SettingsAccountActivity.this, ConnectSocialActivity.class);
			            intent1.putExtra("soc_url", 0);
			            startActivityForResult(intent1, REQUEST_FB);
					}
					break;
				case 1:
					((CheckBox)findViewById(R.id.accVk).findViewById(R.id.transtateChackBox)).setEnabled(isChecked);
					if((isChecked) && (needDialog)){
						Intent intent1 = new Intent(SettingsAccountActivity.this, ConnectSocialActivity.class);
			            intent1.putExtra("soc_url", 1);
			            startActivityForResult(intent1, REQUEST_VK);
					}
					break;
				case 2:
					((CheckBox)findViewById(R.id.accTw).findViewById(R.id.transtateChackBox)).setEnabled(isChecked);
					if((isChecked) && (needDialog)){
						Intent intent1 = new Intent(SettingsAccountActivity.this, ConnectSocialActivity.class);
			            intent1.putExtra("soc_url", 2);
			            startActivityForResult(intent1, REQUEST_TW);
					}
					break;
				case 3:
					((CheckBox)findViewById(R.id.accPocket).findViewById(R.id.transtateChackBox)).setEnabled(isChecked);
					// Together, these two writes store the box's current checked state as the
					// Pocket setting.
					RenmeviaApplication.getInstance().getSettings().setPocket(true);
					if(!((CheckBox)findViewById(R.id.accPocket).findViewById(R.id.enableCheckBox)).isChecked())
						RenmeviaApplication.getInstance().getSettings().setPocket(false);
				    break;
				}
				needDialog = true;
				
			}
		};
		
        // Translate checkboxes need no immediate action. SocialSaver reads their state only when
        // OK is pressed.
        CompoundButton.OnCheckedChangeListener translateListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		};
		
		((Button)findViewById(R.id.settings_button_exit)).setText("Ок");
		// The exit button is relabelled and restyled as an OK button. Leaving with the back arrow
		// calls onBackPressed and saves nothing.
		findViewById(R.id.settings_button_exit).setBackgroundResource(R.drawable.settings_ok_button_selector);
		
		ViewGroup acc = (ViewGroup)findViewById(R.id.accFb);
		((TextView)acc.findViewById(R.id.socialTitle)).setText(R.string.settingsFb);
		((TextView)acc.findViewById(R.id.translateText)).setText(R.string.enterFb);
		acc.setTag(0);
        ((CheckBox)acc.findViewById(R.id.enableCheckBox)).setOnCheckedChangeListener(listener);
        ((CheckBox)acc.findViewById(R.id.transtateChackBox)).setOnCheckedChangeListener(translateListener);
        // The tag must sit on the checkbox itself, because the listener reads the tag of
        // buttonView, not of the row.
        acc.findViewById(R.id.enableCheckBox).setTag(0);
        
        acc = (ViewGroup)findViewById(R.id.accVk);
        ((TextView)acc.findViewById(R.id.socialTitle)).setText(R.string.settingsVk);
		((TextView)acc.findViewById(R.id.translateText)).setText(R.string.enterVk);
		acc.setTag(1);
        ((CheckBox)acc.findViewById(R.id.enableCheckBox)).setOnCheckedChangeListener(listener);
        ((CheckBox)acc.findViewById(R.id.transtateChackBox)).setOnCheckedChangeListener(translateListener);
        acc.findViewById(R.id.enableCheckBox).setTag(1);

        acc = (ViewGroup)findViewById(R.id.accTw);
        ((TextView)acc.findViewById(R.id.socialTitle)).setText(R.string.settingsTw);
		((TextView)acc.findViewById(R.id.translateText)).setText(R.string.enterTw);
		acc.setTag(2);
        ((CheckBox)acc.findViewById(R.id.enableCheckBox)).setOnCheckedChangeListener(listener);
        ((CheckBox)acc.findViewById(R.id.transtateChackBox)).setOnCheckedChangeListener(translateListener);
        acc.findViewById(R.id.enableCheckBox).setTag(2);
        
        acc = (ViewGroup)findViewById(R.id.accPocket);
        ((TextView)acc.findViewById(R.id.socialTitle)).setText("Настройки Pocket");
		((TextView)acc.findViewById(R.id.translateText)).setText("Подключить Pocket");
		acc.setTag(3);
        ((CheckBox)acc.findViewById(R.id.enableCheckBox)).setOnCheckedChangeListener(listener);
        // Pocket has no translate option, so that part of the row is hidden and no translate
        // listener is set.
        acc.findViewById(R.id.relative).setVisibility(View.GONE);
		acc.findViewById(R.id.enableCheckBox).setTag(3);
        
        // This starts after every listener is in place, so ticking the loaded networks goes
        // through the listener with needDialog false.
        new SocialLoader(this).execute();
       
        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes whatever socials holds at click time: loaded Social objects, empty ones
				// from a finished connect, or null for networks never connected.
				new SocialSaver(SettingsAccountActivity.this, socials.getFb(), socials.getVk(), socials.getTw()).execute();
			}
		});
        
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	// Runs after the content view exists, so the font reaches every view under the decor view.
    	FontUtils.setHelveticaFont(this, (ViewGroup)getWindow().getDecorView());
    	super.onPostCreate(savedInstanceState);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a cancelled or failed connect, the row stays checked only if socials already holds
		// that network. An unconnected row reverts to unchecked, which fires the listener and
		// disables its translate box.
		if(resultCode != RESULT_OK){
			int acc = requestCode == REQUEST_FB ? R.id.accFb : requestCode == REQUEST_VK ? R.id.accVk : R.id.accTw;
			if ((requestCode == REQUEST_FB ? socials.getFb() : requestCode == REQUEST_VK ? socials.getVk() : socials.getTw()) == null)
				((CheckBox)findViewById(acc).findViewById(R.id.enableCheckBox)).setChecked(false);
			super.onActivityResult(requestCode, resultCode, data);
		
		} else {
			
			switch (requestCode) {
			case REQUEST_FB:
				// For example, a result "x&y" is stored as "x,y". The empty Social only marks the
				// network as present for SocialSaver, while the real data travels in fbData.
				fbData = data.getExtras().getString("result").replace('&', ',');
				socials.setFb(new Social());
				isFbChanged = true;
				break;
			case REQUEST_VK:
				vkData = data.getExtras().getString("result").replace('&', ',');
				socials.setVk(new Social());
				isVkChanged = true;
				break;
			case REQUEST_TW:
				twData = data.getExtras().getString("result").replace('&', ',');
				socials.setTw(new Social());
				isTwChanged = true;
				break;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    @Override
    protected void onStart() {
        super.onStart();

        // send FlurryAgent start session
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // send FlurryAgent enable logging
        FlurryAgent.setLogEvents(true);
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // send FlurryAgent ended session
        FlurryAgent.onEndSession(this);
    }
    
    class SocialLoader extends ProgressedAsyncTask<Void, Void, Socials> {
		
		
		public SocialLoader(Context context) {
			super(context);
		}
		@Override
		protected Socials executeInBackground(Void... params) throws Exception {
			// Assigning the field as well as returning it lets the OK handler and onActivityResult
			// see the server state.
			return socials = surfingService.getSocialConnections();
		}
		
		@Override
		protected void onAfterExecute(Socials result) {
			// needDialog is cleared just before each setChecked. If the box changes state, the
			// listener then skips ConnectSocialActivity and restores the flag.
			if(result.getFb() != null){
				needDialog = false;
				((CheckBox)findViewById(R.id.accFb).findViewById(R.id.enableCheckBox)).setChecked(true);
				// A post_feed above zero ticks the translate box. SocialSaver writes back 7 when
				// ticked and 0 when not.
				if(result.getFb().getPost_feed() > 0)
					((CheckBox)findViewById(R.id.accFb).findViewById(R.id.transtateChackBox)).setChecked(true);
			}
			if(result.getVk() != null){
				needDialog = false;
				((CheckBox)findViewById(R.id.accVk).findViewById(R.id.enableCheckBox)).setChecked(true);
				if(result.getVk().getPost_feed() > 0)
					((CheckBox)findViewById(R.id.accVk).findViewById(R.id.transtateChackBox)).setChecked(true);
			}
			if(result.getTw() != null){
				needDialog = false;
				((CheckBox)findViewById(R.id.accTw).findViewById(R.id.enableCheckBox)).setChecked(true);
				if(result.getTw().getPost_feed() > 0)
					((CheckBox)findViewById(R.id.accTw).findViewById(R.id.transtateChackBox)).setChecked(true);
			}
			
			// Clearing the flags here means a network counts as changed only when a connect result
			// arrives after loading.
			isFbChanged = false;
			isTwChanged = false;
			isVkChanged = false;
			
			super.onAfterExecute(result);
		}
	}
    
    
    class SocialSaver extends ProgressedAsyncTask<Void, Void, Void>{

    	Social fb;
		Social vk;
		Social tw;
		
		
		
		public SocialSaver(Context context, Social fb, Social vk, Social tw) {
			super(context);
			this.fb = fb;
			this.vk = vk;
			this.tw = tw;
		}
		
		@Override
		protected Void executeInBackground(Void... params) throws Exception {
			// Each network takes at most one of three branches, and all are skipped when its
			// Social is null. An unchecked row calls editSocialConnections with true and no
			// Social. A row that was not newly connected sends its Social with post_feed set from
			// the translate box. A newly connected row with data sends a string instead.
			if(fb != null && !((CheckBox)findViewById(R.id.accFb).findViewById(R.id.enableCheckBox)).isChecked())
				surfingService.editSocialConnections("fb", true, null, false);
			else if(fb != null && !isFbChanged){
				if(((CheckBox)findViewById(R.id.accFb).findViewById(R.id.transtateChackBox)).isChecked())
					fb.setPost_feed(7);
				else
					fb.setPost_feed(0);
				surfingService.editSocialConnections("fb", false, fb, true);
			}else if(fb != null && isFbChanged && !TextUtils.isEmpty(fbData)){
				if(((CheckBox)findViewById(R.id.accFb).findViewById(R.id.transtateChackBox)).isChecked())
					fb.setPost_feed(7);
				else
					fb.setPost_feed(0);
				// With the translate box ticked and fbData "x,y", the string sent is
				// "post_feed":7,x,y.
				surfingService.editSocialConnections("fb", "\"post_feed\":"+fb.getPost_feed()+","+fbData);
			}
			
			// Same three branches as for fb, using the vk row, vkData and isVkChanged.
			if(vk != null && !((CheckBox)findViewById(R.id.accVk).findViewById(R.id.enableCheckBox)).isChecked())
				surfingService.editSocialConnections("vk", true, null, false);
			else if(vk != null && !isVkChanged){
				if(((CheckBox)findViewById(R.id.accVk).findViewById(R.id.transtateChackBox)).isChecked())
					vk.setPost_feed(7);
				else
					vk.setPost_feed(0);
				surfingService.editSocialConnections("vk", false, vk, true);
			}else if(vk != null && isVkChanged && !TextUtils.isEmpty(vkData)){
				if(((CheckBox)findViewById(R.id.accVk).findViewById(R.id.transtateChackBox)).isChecked())
					vk.setPost_feed(7);
				else
					vk.setPost_feed(0);
				surfingService.editSocialConnections("vk", "\"post_feed\":"+vk.getPost_feed()+","+vkData);
			}
			
			// Same three branches again, using the tw row, twData and isTwChanged.
			if(tw != null && !((CheckBox)findViewById(R.id.accTw).findViewById(R.id.enableCheckBox)).isChecked())
				surfingService.editSocialConnections("tw", true, null, false);
			else if(tw != null && !isTwChanged){
				if(((CheckBox)findViewById(R.id.accTw).findViewById(R.id.transtateChackBox)).isChecked())
					tw.setPost_feed(7);
				else
					tw.setPost_feed(0);
				surfingService.editSocialConnections("tw", false, tw, true);
			}else if(tw != null && isTwChanged && !TextUtils.isEmpty(twData)){
				if(((CheckBox)findViewById(R.id.accTw).findViewById(R.id.transtateChackBox)).isChecked())
					tw.setPost_feed(7);
				else
					tw.setPost_feed(0);
				surfingService.editSocialConnections("tw", "\"post_feed\":"+tw.getPost_feed()+","+twData);
			}
			
			return null;
		}
		@Override
		protected void onAfterExecute(Void result) {
			super.onAfterExecute(result);
			// The screen closes only here, after the edits for all three networks have been
			// issued.
			finish();
		}
    	
    }
}
