/*
 * Builds users.get requests that fetch profile fields for one or more users and hand the parsed
 * list to a caller-supplied callback. Each constructor turns its arguments into a parameter map
 * through the matching generateParams overload. It passes that map, with a
 * UsersGetArrayListParser, to the VKRequest base, and invokeCallback then receives the parser's
 * output.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.UsersGetArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersGet extends VKRequest{
    
    public interface Callback extends CallbackBase {
    	void success(ArrayList<UserProfileParcelable> users);
	}
    
    /**
     * For uid 42 this yields uids "42" and fields "photo_medium_rec,online,contacts", so this
     * constructor asks for the medium photo whatever the screen density.
     */
    private static HashMap<String, String> generateParams(int uid){
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("uids", String.valueOf(uid));
    	String photoType = "photo_medium_rec";
    	params.put("fields", photoType+",online,contacts");
    	
    	return params;
    }
    
    /**
     * Both strings go through unchanged, so the caller supplies the comma-joined id list and field
     * list.
     */
    private static HashMap<String, String> generateParams(String uids, String fields){
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("uids", uids);
    	params.put("fields", fields);
    	
    	return params;
    }
    
    public UsersGet(Context context, int uid){
    	super("users.get", generateParams(uid), new UsersGetArrayListParser(), HTTP_ACCESS_TYPE.HTTP, context);
    }
    /**
     * The casts require the registered callback to implement UsersGet.Callback and the parser
     * result to be a list; otherwise a ClassCastException is thrown here.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void invokeCallback(Object responseObject) {
		((Callback)callback).success((ArrayList<UserProfileParcelable>)responseObject);		
	}
    
    public UsersGet(Context context, String uids, String fields){
    	super("users.get", generateParams(uids, fields), new UsersGetArrayListParser(), HTTP_ACCESS_TYPE.HTTP, context);
    }
}
