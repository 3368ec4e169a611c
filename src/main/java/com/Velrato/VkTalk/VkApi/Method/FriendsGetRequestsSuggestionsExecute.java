/*
 * Runs one execute request that gathers incoming friend requests, loads the requesters' profiles
 * and fetches mutual-friend suggestions, with the photo size chosen from the display density.
 * FriendsGetRequestsSuggestionsExecuteParser splits the reply into a Vector of
 * UserProfileParcelable lists for the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.FriendsGetRequestsSuggestionsExecuteParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FriendsGetRequestsSuggestionsExecute extends VKRequest {

    public FriendsGetRequestsSuggestionsExecute(Context __context) {
        super("execute", generateCode(), new FriendsGetRequestsSuggestionsExecuteParser(), HTTP_ACCESS_TYPE.HTTP, __context);
    }

    private static HashMap<String, String> generateCode(){

        StringBuilder code = new StringBuilder();
        String imageType;

        // Only a density strictly above 1 selects the medium photo: a density of 2 gives
        // "photo_medium_rec", while exactly 1 gives "photo_rec".
        if(ApplicationData.getDisplayDensity() > 1){
            imageType = "photo_medium_rec";
        }else{
            imageType = "photo_rec";
        }

        // The script takes up to 1000 requests in one call, collects their uid values with the @.
        // selector to load those users' profiles, and fetches suggestions filtered to mutual
        // friends. Both profile calls request the same photo field plus online, and the result
        // object is keyed requestsProfiles and suggestionsProfiles.
        code
                .append("var requests=API.friends.getRequests({need_messages:1,count:1000});")
                .append("var requestsProfiles=API.users.get({uids:requests@.uid,fields:\"")
                .append(imageType)
                .append(",online\"});")
                .append("var suggestionsProfiles=API.friends.getSuggestions({filter:\"mutual\",fields:\"")
                .append(imageType)
                .append(",online\"});")
                .append("return{requestsProfiles:requestsProfiles,suggestionsProfiles:suggestionsProfiles};");

        // The generated script is the request's only parameter, sent under "code".
        HashMap<String, String> query = new HashMap<>();
        query.put("code", code.toString());

        return query;
    }

    /**
     * The cast is unchecked, so a result of the wrong shape can fail later, when the callback
     * reads the lists.
     */
    public void invokeCallback(Object _responseObject) {


        ((FriendsGetRequestsSuggestionsExecute.Callback) callback).success((Vector<ArrayList<UserProfileParcelable>>) _responseObject);


    }

    public interface Callback extends CallbackBase {
        void success(Vector<ArrayList<UserProfileParcelable>> response);
    }

}
