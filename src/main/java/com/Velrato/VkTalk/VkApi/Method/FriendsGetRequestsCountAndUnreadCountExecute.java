/*
 * Runs one execute request whose script counts pending friend requests and unread incoming
 * messages on the server by paging through both lists. The script returns the two totals, which
 * FriendRequestsCountParser turns into an UnreadCountAndFriendRequestsCount for the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.UnreadCountAndFriendRequestsCount;
import com.Velrato.VkTalk.VkApi.Parser.FriendRequestsCountParser;

import java.util.HashMap;

public class FriendsGetRequestsCountAndUnreadCountExecute extends VKRequest {

    public FriendsGetRequestsCountAndUnreadCountExecute(Context __context) {
        super("execute", generateCode(), new FriendRequestsCountParser(), HTTP_ACCESS_TYPE.HTTP, __context);
    }

    /**
     * The second loop reuses the first loop's variables, so it resets continueRequests to true and
     * offset to 0; without that reset, continueRequests would still be false and the message loop
     * would never run.
     */
    private static HashMap<String, String> generateCode(){

        StringBuilder code = new StringBuilder();

        // Requests are fetched 100 at a time, adding each page's length, until a page is shorter
        // than 100: 250 requests give pages of 100, 100 and 50, for a total of 250 after three
        // calls, while exactly 200 needs a third call that returns 0. Messages are paged the same
        // way with filters 1, and each item whose read_state is 0 is counted; the inner index
        // starts at 1, so element 0 of each page is never tested.
        code
                .append("var offset = 0;var _unreadCount = 0;var _requestCount = 0; var unit = 100;var continueRequests = true;")
                .append("while(continueRequests){")
                        .append("var requests = API.friends.getRequests({count:unit, offset: offset});")
                        .append("_requestCount = _requestCount + requests.length;")
                        .append("if(requests.length < unit){continueRequests = false;}")
                        .append("offset = offset + unit;")
                        .append("}")
                .append(";")
                .append("continueRequests = true; offset = 0;unit=100;")
                .append("while(continueRequests){")
                        .append("var dialogs = API.messages.get({offset: offset, count: unit, filters: 1});")
                        .append("var i = 1;while(i < dialogs.length){")
                                .append("if(dialogs[i].read_state == 0){_unreadCount = _unreadCount + 1;}")
                                .append("i=i+1;")
                                .append("}")
                        .append(";")
                        .append("if(dialogs.length < unit){continueRequests = false;}")
                        .append("offset = offset + unit;")
                        .append("}")
                .append(";")
                .append("return{requestCount:_requestCount,unreadCount:_unreadCount};");

        // The script is sent as the single "code" parameter, and its result object carries the
        // keys requestCount and unreadCount.
        HashMap<String, String> query = new HashMap<>();
        query.put("code", code.toString());

        return query;
    }

    /**
     * Casts the parsed object to UnreadCountAndFriendRequestsCount; any other parser result throws
     * ClassCastException.
     */
    public void invokeCallback(Object _responseObject) {


        ((FriendsGetRequestsCountAndUnreadCountExecute.Callback) callback).success((UnreadCountAndFriendRequestsCount) _responseObject);


    }

    public interface Callback extends CallbackBase {
        void success(UnreadCountAndFriendRequestsCount response);
    }

}
