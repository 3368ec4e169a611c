/*
 * Requests missed updates through messages.getLongPollHistory, using state kept by
 * SettingsService. generateParams reads the stored ts value and the highest message id once, when
 * the request is constructed. LongPollHistoryParser builds a LongPollHistoryData from the reply,
 * and invokeCallback delivers it.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollHistoryData;
import com.Velrato.VkTalk.VkApi.Parser.LongPollHistoryParser;

import java.util.HashMap;

public class MessagesGetLongPollHistory extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(LongPollHistoryData data);
    }

    public MessagesGetLongPollHistory() {
        super("messages.getLongPollHistory", generateParams(), new LongPollHistoryParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    private static HashMap<String, String> generateParams() {
        HashMap<String, String> result = new HashMap<>();
        String ts = SettingsService.getLongPollTsKey();
        result.put("ts", ts);
        String maxid = SettingsService.getMaxMid();
        // A stored max id of "0" leaves max_msg_id out of the parameters. Any other value, such as
        // "1500", is added as is.
        if(!maxid.equals("0")) result.put("max_msg_id", maxid);
        return result;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((LongPollHistoryData)responseObject);
    }
}
