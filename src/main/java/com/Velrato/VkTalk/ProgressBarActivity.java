/*
 * Waiting screen shown during authorization: it observes the authorization actor and closes itself
 * once auth completes or fails. While it is visible it sets the app-active flag, so push messages
 * do not raise notifications. Any key press asks to cancel auto-login.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.Velrato.VkTalk.Patterns.IObserver;
import com.Velrato.VkTalk.Patterns.Messages;
import com.Velrato.VkTalk.Services.SettingsService;

import java.util.Arrays;
import java.util.List;

public class ProgressBarActivity extends Activity implements IObserver
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// With no actor, nothing subscribes and no auth event will close this screen.
		if (ApplicationData.getInstance().authorizationActor != null)
			ApplicationData.getInstance().authorizationActor.addObserver(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_bar);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume(); 
		SettingsService.init(this);
		SettingsService.setAppActive(true);
	}
	
	@Override
	protected void onPause()
	{
		SettingsService.setAppActive(false);
		super.onPause(); 
	}
	
	@Override
	protected void onDestroy()
	{
		// Leaves the actor it joined, so later auth events no longer reach a finished screen.
		if (ApplicationData.getInstance().authorizationActor != null)
			ApplicationData.getInstance().authorizationActor.removeObserver(this);
		super.onDestroy();
	}
	
	@Override
	public void update(String type)
	{	
		// Matches the three types returned by getObserverTypes; any other type leaves the screen
		// open.
		if (type.equals(Messages.AUTH_FAILED) || type.equals(Messages.AUTH_FAILED_AUTO) || type.equals(Messages.AUTH_COMPLETED))
			this.finish();		
	}

	@Override
	public List<String> getObserverTypes()
	{
		return Arrays.asList(Messages.AUTH_COMPLETED, Messages.AUTH_FAILED, Messages.AUTH_FAILED_AUTO);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Set on every key, not only Back, before the default handling runs.
		ApplicationData.getInstance().cancelAutoLogin = true;
		
	    return super.onKeyDown(keyCode, event);
	}
}
