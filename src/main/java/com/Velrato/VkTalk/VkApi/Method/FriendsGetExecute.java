/*
 * Runs one execute request whose generated script fetches the friend list twice, once in hint
 * order and once by name, and returns both together. GetFriendsExecuteParser turns that pair into
 * a Vector of UserProfileParcelable lists, which invokeCallback hands to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.GetFriendsExecuteParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FriendsGetExecute extends VKRequest {

    public FriendsGetExecute(Context __context, boolean __needLargeImage) {
        super("execute", generateCode(__needLargeImage), new GetFriendsExecuteParser(), HTTP_ACCESS_TYPE.HTTP, __context);
    }

    /**
     * The flag picks the photo field: true gives fields "photo_medium_rec,online", false gives
     * "photo_rec,online"; the same value is used in both calls, so both lists carry the same photo
     * size.
     */
    private static HashMap<String, String> generateCode(boolean __needLargeImage){

        StringBuilder code = new StringBuilder();

        String imageType;
        if(__needLargeImage){
            imageType = "photo_medium_rec";
        }else{
            imageType = "photo_rec";
        }

        // Both friends.get calls run on the server inside one request, and the script returns an
        // object keyed friendsHint and friendsName, which the parser reads.
        code
            .append("var friendsHint=API.friends.get({\"order\":\"hints\",fields:\"")
            .append(imageType)
            .append(",online\"});")
        .append("var friendsName=API.friends.get({\"order\":\"name\",\"fields\":\"")
            .append(imageType)
            .append(",online\"});")
            .append("return{friendsHint:friendsHint,friendsName:friendsName};");

        // The whole script travels as the single "code" parameter of the execute method.
        HashMap<String, String> query = new HashMap<>();
        query.put("code", code.toString());

        return query;
    }

    /**
     * The cast is unchecked; a different parser result fails here or later, when the callback
     * reads the lists.
     */
    public void invokeCallback(Object _responseObject) {


            ((FriendsGetExecute.Callback) callback).success((Vector<ArrayList<UserProfileParcelable>>) _responseObject);


    }

    public interface Callback extends CallbackBase {
        void success(Vector<ArrayList<UserProfileParcelable>> response);
    }

}
