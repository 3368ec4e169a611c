/*
 * Searches users by free text through users.search and returns the parsed profiles to a callback;
 * the base request is built with a null context.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.UsersSearchArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersSearch extends VKRequest{
    
    public interface Callback extends CallbackBase {
    	void success(ArrayList<UserProfileParcelable> users);
	}

    /**
     * large picks photo_medium_rec, otherwise photo_rec, so large=false gives fields
     * "photo_rec,online"; the query goes into "q" as given.
     */
    private static HashMap<String, String> generateParams(String query, boolean large){
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("q", query);
    	String photoType;
		if(large){
			photoType = "photo_medium_rec";
		}else{
			photoType = "photo_rec";
		}
    	params.put("fields", photoType+",online");
    	
    	return params;
    }
    
    public UsersSearch(String query, boolean large){
    	super("users.search", generateParams(query, large), new UsersSearchArrayListParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }
    /**
     * Requires a UsersSearch.Callback and a list result from UsersSearchArrayListParser, or the
     * casts throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void invokeCallback(Object responseObject) {
    	((Callback)callback).success((ArrayList<UserProfileParcelable>)responseObject);
    }
}
