/*
 * Immutable pair of counts; both are final and set once by the constructor.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

public class UnreadCountAndFriendRequestsCount {
    public final int unreadCount;
    public final int requestsCount;
    public UnreadCountAndFriendRequestsCount(int _unreadCount, int _requestsCount){
        unreadCount = _unreadCount;
        requestsCount = _requestsCount;
    }
}
