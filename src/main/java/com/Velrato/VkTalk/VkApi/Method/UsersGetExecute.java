/*
 * Asks for one user's profile and friendship status in a single round trip by sending a script to
 * the execute method. UsersViewGetArrayListParser turns the combined reply into UserViewProfile
 * objects, which are passed to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.UserViewProfile;
import com.Velrato.VkTalk.VkApi.Parser.UsersViewGetArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersGetExecute extends VKRequest{
    
    public interface Callback extends CallbackBase {
    	void success(ArrayList<UserViewProfile> users);
	}
    
    /**
     * The uid is spliced into the script text, so for uid 7 the first statement reads var
     * users=API.users.get({uids:7,fields:"photo_medium_rec,online,contacts"}). The script returns
     * an object keyed users and status, which the parser must read under those names.
     */
    private static HashMap<String, String> generateCode(int uid){
    	String photoType = "photo_medium_rec";
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	String code = "";
    	code += "var users=API.users.get({uids:"+uid+",fields:\""+photoType+",online,contacts\"});";
    	code += "var status=API.friends.areFriends({uids:"+uid+"});";
    	code += "return{users:users,status:status};";
    	
    	params.put("code", code);
    	
    	return params;
    }
    
    public UsersGetExecute(Context context, int uid){
    	super("execute", generateCode(uid), new UsersViewGetArrayListParser(), HTTP_ACCESS_TYPE.HTTP, context);
    }
    @SuppressWarnings("unchecked")
	@Override
	public void invokeCallback(Object responseObject) {
		((Callback)callback).success((ArrayList<UserViewProfile>)responseObject);		
	}
}
