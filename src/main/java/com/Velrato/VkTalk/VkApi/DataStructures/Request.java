/*
 * Package-private pair of a uid and a message string. The two-argument constructor sets both
 * through the setters, which only classes in this package can call.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

class Request {
    private String uid;
    private String message;

    public Request(){

    }

    public Request(String _uid, String _message) {
        setUid(_uid);
        setMessage(_message);
    }

    public String getUid() {
        return uid;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }
}
