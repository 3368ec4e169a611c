/*
 * Settings screen whose buttons each flip one flag in SettingsService and relabel themselves from
 * the stored value. onResume rebuilds all buttons, so labels follow the stored state whenever the
 * screen returns, and it and onPause set the app's active flag. Changing the photo offers the
 * camera, which writes to a randomly named file whose path is kept in fileName, or a picker, whose
 * content URI is turned into a file path; either path opens ChangePhotoActivity. Logout blanks the
 * stored account values, clears the cache, sets RESULT_OK on the parent activity and closes.
 */
package com.Velrato.VkTalk.UI.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.BackgroundOperationsService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UIBase.VKActivity;

import java.io.File;
import java.util.Random;

public class SettingsActivity extends VKActivity 
{
	/**
	 * The same activity as this, kept for the logout dialog builder.
	 */
	private final Context mCtx = this;
	private Button inAppNotificationButton;
	private Button vibrateButton;
	private Button soundButton;
	private Button workInBackgroundButton;
		
	/**
	 * Absolute path of the camera's output file, set before the camera starts and read when result
	 * 100 comes back, since the camera itself returns no path.
	 */
	private String fileName;
	/**
	 * nextInt can give any int, negative included, so file names look like attach_-42.png as well
	 * as attach_42.png.
	 */
	public Random random = new Random();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// A screen recreated while the camera was in front gets back the file the shot goes to.
		if (savedInstanceState != null)
			fileName = savedInstanceState.getString("fileName");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate restores, so a recreated screen still knows
		// where the shot went.
		outState.putString("fileName", fileName);
	}

	/**
	 * Runs from onResume on every return; each call finds the views again, sets labels from
	 * current settings and replaces the earlier click listeners.
	 */
	private void initButtons()
	{
		initAccountLogoutButton();
		initChangePhotoButton();
		initInAppNotificationButton();
		initVibrateButton();
		initSoundButton();
		initWorkInBackgroundButton();
	}
	
	/**
	 * Takes the first row's DATA column as the file path; this works only for media-store URIs
	 * that have that column, and gives null for any other URI or an empty answer.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// A managed cursor's lifetime follows the activity's, so it is not closed here.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !cursor.moveToFirst())
			return null;
		// Cannot throw here, because the column's presence was checked above.
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		return cursor.getString(column_index);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled camera or picker leaves nothing to handle.
		if (resultCode == RESULT_OK) 
		{
			// 100 and 101 are the request codes used when the camera and the picker are started in
			// initChangePhotoButton.
			switch (requestCode) 
			{
			case 100:				
				onAvatarPhotoTaken(fileName);
				break;
			case 101:
				
				// A picture without a file path (e.g. from a documents or cloud provider) is not
				// taken, and the user is told so.
				String path = getRealPathFromURI(data.getData());
				if (path != null)
					onAvatarPhotoTaken(path);
				else
					Toast.makeText(SettingsActivity.this, "error", Toast.LENGTH_SHORT).show();
				
				break;
			}
		}
		// The superclass sees every result, whatever its code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onPause() 
	{
		super.onPause();
		// Cleared on pause and set again in onResume, so the flag is true only while this screen
		// is in front.
		SettingsService.setAppActive(false);
	}

	public void onResume() 
	{				
		// Buttons are rebuilt before the flag is set, so labels show the stored values on each
		// return.
		initButtons();
		SettingsService.setAppActive(true);		
		super.onResume();
	}	
	
	private void initWorkInBackgroundButton()
	{
		workInBackgroundButton = (Button)findViewById(R.id.workInBackground);
		workInBackgroundButton.setText(SettingsService.getBackgroundEnabled() ? R.string.settings_work_in_background : R.string.settings_not_work_in_background);
		
		workInBackgroundButton.setOnClickListener(new Button.OnClickListener() {		
			public void onClick(View arg0) 
			{
				SettingsService.setBackgroundEnabled(!SettingsService.getBackgroundEnabled());
				// On, push and the long poll start at once; off, the long poll ends at its next answer
				// and unsubscribes push.
				BackgroundOperationsService.updateBackgroundState(SettingsActivity.this);
				// Rebuilding the whole button relabels it from the new stored value.
				initWorkInBackgroundButton();
			}
		});
	}
	private void initSoundButton()
	{
		soundButton = (Button)findViewById(R.id.sound);
		soundButton.setText(SettingsService.getAppSound() ? R.string.settings_sound : R.string.settings_not_sound);
		
		soundButton.setOnClickListener(new Button.OnClickListener() {		
			public void onClick(View arg0) 
			{
				// The new value is the stored one negated, and the label is read back from
				// storage, so it shows what was actually saved.
				SettingsService.setAppSound(!SettingsService.getAppSound());
				soundButton.setText(SettingsService.getAppSound() ? R.string.settings_sound : R.string.settings_not_sound);
			}
		});
	}
	private void initVibrateButton()
	{
		vibrateButton = (Button)findViewById(R.id.vibrate);
		vibrateButton.setText(SettingsService.getAppVibrate() ? R.string.settings_vibrate : R.string.settings_not_vibrate);
		
		vibrateButton.setOnClickListener(new Button.OnClickListener() {		
			public void onClick(View arg0) 
			{
				SettingsService.setAppVibrate(!SettingsService.getAppVibrate());
				vibrateButton.setText(SettingsService.getAppVibrate() ? R.string.settings_vibrate : R.string.settings_not_vibrate);
			}
		});
	}	
	private void initInAppNotificationButton()
	{
		inAppNotificationButton = (Button)findViewById(R.id.inAppNotification);
		inAppNotificationButton.setText(SettingsService.getAppNotifications() ? R.string.settings_in_app_notifications : R.string.settings_not_in_app_notifications);
		
		inAppNotificationButton.setOnClickListener(new Button.OnClickListener() {		
			public void onClick(View arg0) 
			{
				SettingsService.setAppNotifications(!SettingsService.getAppNotifications());
				inAppNotificationButton.setText(SettingsService.getAppNotifications() ? R.string.settings_in_app_notifications : R.string.settings_not_in_app_notifications);
			}
		});
	}	
	private void initChangePhotoButton()
	{
		Button changePhotoButton = (Button) findViewById(R.id.changePhoto);
		
		changePhotoButton.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				
				CharSequence[] items = new CharSequence[] {
						SettingsActivity.this.getString(R.string.settings_change_photo_from_camera), 
						SettingsActivity.this.getString(R.string.settings_change_photo_from_gallery)};
				
				builder.setItems(items,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						try 
						{
							// Index 0 is the camera item; every other index opens the picker.
							if (which==0) 
							{
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
								// The file sits in the root of external storage.
								File photo = new File(Environment.getExternalStorageDirectory(),"attach_" + random.nextInt() + ".png");
			
								fileName = photo.getAbsolutePath();
			
								// The camera writes the full picture to this file URI instead of
								// returning it.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
								startActivityForResult(intent, 100);						
							}
							else 
							{
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								// Whatever the user picks comes back under request code 101 with
								// its content URI.
								startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.dialog_choose_photo)), 101);
							}
						} 
						catch (Exception e) 
						{
							// Reached for instance when no app can handle the intent, which makes
							// startActivityForResult throw.
							Toast.makeText(SettingsActivity.this, "error", Toast.LENGTH_SHORT).show();
						}
					}
				}).show();			
			}
		});
	}	
	private void onAvatarPhotoTaken(String path) 
	{		
		// ChangePhotoActivity shows the preview and uploads the picture as the profile photo.
		startActivity(ChangePhotoActivity.createIntent(this,path));		
	}
	private void initAccountLogoutButton()
	{		
		Button accountLogoutButton=(Button)findViewById(R.id.accountLogout);		
		accountLogoutButton.setOnClickListener(
			new Button.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
	  			    alertDialogBuilder.setMessage(SettingsActivity.this.getString(R.string.settings_alert_question))
		    	  							
	  							  .setCancelable(true) 
		    	  							  .setPositiveButton(SettingsActivity.this.getString(R.string.settings_alert_dialog_positive_answer),new DialogInterface.OnClickListener() {
		    	  								 public void onClick(DialogInterface dialog,int id) 
		 		   	  		    	  		  {
		  		   	  						 							  						
		    	  							  // The stored token, secret, expiry, user id and last
		    	  							  // login and password are each overwritten with an
		    	  							  // empty string rather than removed.
		    	  							  SettingsService.setAccessToken("");		    	  							  
		    	  							  SettingsService.setSecret("");
		    	  							  SettingsService.setExpiresIn("");
		    	  							  SettingsService.setUserId("");
		    	  							  SettingsService.setLastLogin("");
		    	  							  SettingsService.setLastPassword("");
		    	  							  
		    	  							  SettingsService.clearCache(SettingsActivity.this);
		  						    	  					
		  						    	  					
		    	  							  // The result is set on the parent activity hosting
		    	  							  // this screen, so that parent's caller receives
		    	  							  // RESULT_OK; this screen then closes.
		    	  							  getParent().setResult(RESULT_OK);
		    	  							  SettingsActivity.this.finish();
		    	  						  }
		    	  					  })
		    	  					.setNegativeButton(SettingsActivity.this.getString(R.string.settings_alert_dialog_negative_answer),new DialogInterface.OnClickListener() {
		    	  						public void onClick(DialogInterface dialog,int id) {
		    	  							// Cancelling only closes the dialog, leaving every
		    	  							// stored value as it was.
		    	  							dialog.cancel();
		    	  						}
		    	  					});
		    	  		
		    	  				AlertDialog alertDialog = alertDialogBuilder.create();
		    	  		   
		    	  				alertDialog.show();
		    	  			}
		    	  		});     
	}
}
