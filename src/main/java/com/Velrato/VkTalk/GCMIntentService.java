/*
 * Receives push messages and shows notifications for them while the app-active setting is off. On
 * registration, the id is saved through SettingsService and sent to the server with
 * AccountRegisterDevice; if that request fails, the saved token is overwritten. Each incoming
 * message carries a sender uid and some text. A plain user id is resolved with UsersGet and a
 * group chat id with MessagesGetDialogsByIdExecute, and the resulting profiles go to
 * NotificationService with the text.
 */
package com.Velrato.VkTalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Velrato.VkTalk.Services.NotificationService;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.Method.AccountRegisterDevice;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetDialogsByIdExecute;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

public class GCMIntentService extends GCMBaseIntentService
{
	 
	private static final String TAG = "com.Velrato.VkTalk.GCMIntentService";
	 
	public GCMIntentService() 
	{
	    // The sender id handed to the GCM base service, which it uses when registering the device.
	    super("YOUR_GCM_SENDER_ID");
	}
	 
		@Override
		protected void onRegistered(Context context, String registrationId) 
		{
			SettingsService.init(context);
			SettingsService.setDeviceToken(registrationId);
			
			AccountRegisterDevice addDeviceTask = new AccountRegisterDevice(SettingsService.getDeviceToken());
			addDeviceTask.setCallback(new AccountRegisterDevice.Callback() 
			{
				  @Override
				  public void success(Integer result) 
				  {
					  SettingsService.setDeviceToken(SettingsService.getDeviceToken());				  
				  }

				  @Override
				  public void fail(int error_code, String error_msg) 
				  {
					  // If the server refuses the device, the stored token is replaced so it no
					  // longer holds the new registration id.
					  SettingsService.setDeviceToken("");
				  }
			});
			
			addDeviceTask.execAsync();
		}
		 
		@Override
		protected void onUnregistered(Context context, String registrationId) 
		{
			
		}
		 
		@Override
		protected void onMessage(Context context, Intent intent) 
		{					
			SettingsService.init(context);
			
			// Notifications are built only when the app-active flag is off; ProgressBarActivity
			// sets this flag in onResume and clears it in onPause.
			if (!SettingsService.getAppActive())
			{
				if (intent == null)
					return;				
			 		   
				Bundle localBundle = intent.getExtras();
					
				// A null bundle, a missing uid extra or a non-numeric uid throws here, and the
				// catch below drops the whole message.
				try
				{
					 final int id = Integer.parseInt(localBundle.getString("uid"));
					 // ids from 2000000000 upwards denote group chats
					 final int chatid = (id >= 2000000000 ? id - 2000000000 : -1);
					 final String message = localBundle.getString("text");	
					 
					 // For example, uid 2000000005 gives chatid 5 and takes the chat branch, while
					 // uid 12345 gives -1 and is looked up as a user.
					 if (chatid == -1)
					 {
						 UsersGet getUserTask = new UsersGet(this, id);		
		
						 getUserTask.setCallback(new UsersGet.Callback() 
						 {		
							 @Override
							 public void success(ArrayList<UserProfileParcelable> profiles) 
							 {
									NotificationService.newNotification(GCMIntentService.this, profiles, message);						 
							 }			
				
						 @Override
							 public void fail(int error_code, String error_msg) 
							 {					
								   
							 }
						 });			
		
						 getUserTask.execAsync();
					 }
					 else
					 {
						 MessagesGetDialogsByIdExecute getDialogsById = new MessagesGetDialogsByIdExecute(context, chatid ,true, false);
					
						 getDialogsById.setCallback(new MessagesGetDialogsByIdExecute.Callback() 
						 {				
							 @Override
							 public void success(ArrayList<Dialog> result) 
							 {
								 // Only the first returned dialog's profiles are used, since the
								 // request asks for a single chat id.
								 NotificationService.newNotification(GCMIntentService.this, result.get(0).profiles, message);						
							 }			
				
						 	 @Override
							 public void fail(int error_code, String error_msg) 
							 {				
			    	
							 }
					 
						 });			
						
						getDialogsById.execAsync();
					 }
				}
				catch (Exception ex) {}
			}
		}
	 
		@Override
		protected void onDeletedMessages(Context context, int total) 
		{
		}
	 
		@Override
		public void onError(Context context, String errorId) 
		{
			try
			{
				// The error id is wrapped in an exception only so that it is logged with a stack
				// trace.
				throw new Exception (errorId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	 
		@Override
		protected boolean onRecoverableError(Context context, String errorId) 
		{
			// Returning false tells the GCM base service not to retry after this error.
			return false;
		}
}
