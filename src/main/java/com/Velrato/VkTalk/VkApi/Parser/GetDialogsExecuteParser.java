/*
 * Builds the dialog list from an execute-script reply that carries three arrays: the dialogs, the
 * profiles of chat members and the profiles of one-to-one partners. Each dialog's latest message
 * is copied into a Dialog, and its attachment types are collected. Its profiles list is filled by
 * looking up ids in the matching profile array. Element 0 of profiles always describes the dialog
 * itself, and for chats the members found follow in chat_active order; a missing or empty dialogs
 * array returns null.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDialogsExecuteParser implements IParser {

	/**
	 * Reads photo_medium_rec above density 1 and photo_rec otherwise.
	 */
	private String getPhoto(JSONObject object){
		String photoType;
		if(ApplicationData.getDisplayDensity() > 1){
			photoType = "photo_medium_rec";
		}else{
			photoType = "photo_rec";
		}
		return JSONHelper.tryGetString(object, photoType);
	}
	
	@Override
	public Object parse(Object response) {
		JSONObject jsonObject = (JSONObject)response;
		// The "response" object must be present, or the next line throws NullPointerException. The
		// two profile arrays may be absent, and that case is caught per dialog below.
		JSONObject responseObject = jsonObject.optJSONObject("response");
		JSONArray responseArray = responseObject.optJSONArray("dialogs");
		JSONArray usersArray = responseObject.optJSONArray("chatProfiles");
		JSONArray dialogUsersArray = responseObject.optJSONArray("dialogProfiles");
		ArrayList<Dialog> messagesList = null;

		if (responseArray != null) {
			messagesList = new ArrayList<Dialog>(responseArray.length());

			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject messageObject = responseArray.optJSONObject(i);
				if (messageObject == null)
					continue;
				
				String message = JSONHelper.tryGetString(messageObject, "body");
				int time = messageObject.optInt("date");
				int uid = messageObject.optInt("uid");
				int messageId = messageObject.optInt("mid");
				int readState = messageObject.optInt("read_state");
				int isOut = messageObject.optInt("out");
				String title = JSONHelper.tryGetString(messageObject, "title");
				int chatId = messageObject.optInt("chat_id");
				String chatActive = JSONHelper.tryGetString(messageObject, "chat_active");

				// types stays null when the message has no attachments array.
				ArrayList<String> types = null;
				
				JSONArray attachmentsArray = messageObject.optJSONArray("attachments");
				if (attachmentsArray != null){
					types = new ArrayList<String>(attachmentsArray.length());
					for (int j = 0; j < attachmentsArray.length(); j++){
						JSONObject attachment = attachmentsArray.optJSONObject(j);
						if (attachment == null){
							continue;
						}
						String type = attachment.optString("type");
						if(type != null){
							types.add(type);
						}
					}
				}
				// Geo and forwarded-message markers are appended only when an attachments array
				// exists, so a message with fwd_messages but no attachments keeps types null.
				if (types != null){
					if(messageObject.has("geo")){
						types.add("geo");
					}
					if(messageObject.has("fwd_messages")){
						types.add("fwd_messages");
					}
				}

				ArrayList<UserProfileParcelable> profiles = new ArrayList<UserProfileParcelable>();
				String name = "";
				// The placeholder profile is added first so that it stays at index 0 even when the
				// lookups below fail and leave it unfilled.
				UserProfileParcelable profile = new UserProfileParcelable();
				profiles.add(profile);
				
				// A dialog is treated as a chat when chat_id is non-zero or uid is missing, the
				// same test as in the search parser.
				if (chatId != 0 || uid == 0){ //Chat dialog
					name = title;
					String photos = "";
					// Any failure in this block, such as a missing chatProfiles array or a
					// non-numeric uid, abandons the remaining members and leaves profile 0
					// unfilled, because its fields are set only after the loop.
					try {
						// chat_active is a comma-separated id list, and each id is compared as a
						// string against every uid in chatProfiles.
						String[] userIds = chatActive.split(",");
						for (String userId : userIds){
							for (int j = 0; j < usersArray.length(); j++){
								JSONObject userObject = usersArray.getJSONObject(j);
								String profileUid = JSONHelper.tryGetString(userObject, "uid");
								if(profileUid.equals(userId)){
									UserProfileParcelable userProfile = new UserProfileParcelable();
									userProfile.firstName = JSONHelper.tryGetString(userObject,"first_name");
									userProfile.lastName = JSONHelper.tryGetString(userObject,"last_name");
									userProfile.online = userObject.optInt("online");
									userProfile.photo = getPhoto(userObject);
									userProfile.uid = Integer.parseInt(JSONHelper.tryGetString(userObject,"uid"));
									profiles.add(userProfile);
									photos += getPhoto(userObject);
									break;
								}
							}
							// Every id appends "|" whether or not it was found, keeping one slot
							// per member. For "1,2" with only user 1 found, photos becomes "p1||",
							// and trimming turns it into "p1|".
							photos += "|";
						}
						// Removes the trailing separator, so "p1|p2|" becomes "p1|p2".
						photos = photos.substring(0, photos.length()-1);
						String firstName, lastName, photo;
						int online, userId;
						
						// The chat's own profile uses the title as first name, the joined member
						// photos as photo and the chat id as uid.
						firstName = name;
						lastName = "";
						online = 0;
						photo = photos;
						userId = chatId;
						
						profile.firstName = firstName;
						profile.lastName = lastName;
						profile.online = online;
						profile.photo = photo;
						profile.uid = userId;
					} catch (Exception e) {
						// the dialog is still added with an incomplete profile
					}
				}else{ // Common dialog
					try {
						for (int j = 0; j < dialogUsersArray.length(); j++){
							JSONObject userObject = dialogUsersArray.getJSONObject(j);
							// One-to-one partners are matched by numeric uid, and the first match
							// ends the scan.
							if(userObject.optInt("uid") == uid){
								String firstName = JSONHelper.tryGetString(userObject,"first_name");
								String lastName = JSONHelper.tryGetString(userObject,"last_name");
								int online = userObject.optInt("online");
								String photo = getPhoto(userObject);
								
								profile.firstName = firstName;
								profile.lastName = lastName;
								profile.online = online;
								profile.photo = photo;
								profile.uid = uid;
								break;
							}
						}
					} catch (Exception e) {
						// the dialog is still added with an incomplete profile
					}	
				}

				Dialog dialog = new Dialog();
				dialog.attachments = types;
				dialog.isChat = (chatId != 0);
				// out and read_state are 1/0 flags mapped to booleans, so any value other than 1
				// reads as false.
				dialog.isOut = (isOut == 1);
				dialog.message = message;
				dialog.messageId = messageId;
				dialog.profiles = profiles;
				dialog.readState = (readState == 1);
				dialog.time = time;

				messagesList.add(dialog);
			}
			// An array whose entries were all non-objects returns null, the same as a missing
			// dialogs array.
			if(messagesList.size() == 0){
				messagesList = null;
			}
		} 
		return messagesList;
	}
}
