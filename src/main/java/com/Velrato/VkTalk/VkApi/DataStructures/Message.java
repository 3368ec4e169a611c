/*
 * Models a single message, keeping its body, ids and flags as strings. Attachments sit in a map
 * keyed by Dialog's type names, alongside an optional Geo and nested forwarded messages. The
 * plain-text body and the readable dates are worked out when the body or date is set and cached in
 * fields, so the getters only return them. Each typed attachment getter copies one map entry into
 * a new list of its attachment class.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

import android.text.Html;

import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.DocumentAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.PhotoAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.VideoAttachment;

import java.util.ArrayList;
import java.util.HashMap;

public class Message {
    private String body;
    private String plainTextBody;
    private String date;
    private String readableDate;
    private String userId;
    private String messageId;
    private String readState;
    private String out;
    private String chatId;
    private String chatActive;
    private String usersCount;
    private String adminId;
    private String readableDateForDialog;

    /**
     * Each key, such as Dialog.PHOTO_TYPE, maps to a list of objects of the matching attachment
     * class.
     */
    public HashMap<String,ArrayList<Object>> attachments;
    public Geo geo;

    private ArrayList<Message> forwardMessages;

    public Message(String _title, String _body, String _date, String _uid, String _messageId, String _readState, String _out, HashMap<String,ArrayList<Object>> _attachments, ArrayList<Message> _forwardMessages, String _chatId, String _chatActive, String _usersCount, String _adminId, Geo _geo) {
        this.body = _body;
        // body is private and is set only here and in setBody, and both recompute this field, so
        // plainTextBody matches the last body given.
        this.plainTextBody = Html.fromHtml(body).toString();
        this.date = _date;
        this.userId = _uid;
        this.messageId = _messageId;
        this.readState = _readState;
        this.out = _out;
        this.attachments = _attachments;
        this.forwardMessages = _forwardMessages;
        this.chatId = _chatId;
        this.chatActive = _chatActive;
        this.usersCount = _usersCount;
        this.adminId = _adminId;
        this.geo = _geo;
        // _date must be non-null. An empty date skips the dialog date, while a non-numeric one
        // makes parseLong throw out of the constructor. readableDate is not set here; only setDate
        // fills it.
        if (date.length()>0)
            this.readableDateForDialog = DateHelper.Instance.getReadableDateForDialog(Long.parseLong(this.date));
    }

    public Message(){

    }

    public String getPlainTextBody(){
        return plainTextBody;
    }

    public void setBody(String body) {
        this.body = body;
        this.plainTextBody = Html.fromHtml(body).toString();
    }

    public String getDate() {
        return date;
    }

    public String getReadableDate(){
        return readableDate;
    }

    public void setDate(String date) {
        // The date string is stored even if it does not parse, and in that case both readable
        // fields keep their earlier values. For example, "1400000000" parses and fills both
        // fields, while "abc" leaves them unchanged.
        this.date = date;
        try{
            this.readableDate = DateHelper.Instance.getReadableDate(Long.parseLong(date));
            this.readableDateForDialog = DateHelper.Instance.getReadableDateForDialog(Long.parseLong(date));
        }
        catch (Exception x){

        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReadState() {
        return readState;
    }

    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getOut() {
        return out;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public HashMap<String, ArrayList<Object>> getAttachments() {
        return attachments;
    }

    public ArrayList<AudioAttachment> getAudioAttachments()
    {
        ArrayList<AudioAttachment> audioList =
                new ArrayList<AudioAttachment>();
        // The map must hold a list under this key, or the loop throws NullPointerException. An
        // element of another class throws ClassCastException. Each call builds a fresh list.
        for(final Object object : this.attachments.get(Dialog.AUDIO_TYPE)){
            audioList.add((AudioAttachment)object);
        }
        return audioList;
    }
    public void setAttachments(HashMap<String, ArrayList<Object>> attachments) {
        this.attachments = attachments;
    }

    public ArrayList<Message> getForwardMessages() {
        return forwardMessages;
    }

    public void setForwardMessages(ArrayList<Message> forwardMessages) {
        this.forwardMessages = forwardMessages;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getChatActive() {
        return chatActive;
    }

    public void setChatActive(String chatActive) {
        this.chatActive = chatActive;
    }

    public String getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(String usersCount) {
        this.usersCount = usersCount;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getReadableDateForDialog() {
        return this.readableDateForDialog;
    }

    public void setReadableDateForDialog(String readableDateForDialog){
        this.readableDateForDialog = readableDateForDialog;
    }

    public ArrayList<VideoAttachment> getVideoAttachments()
    {
        ArrayList<VideoAttachment> videoList =
                new ArrayList<VideoAttachment>();
        // The same rule as the audio getter applies: a missing key or an element of another class
        // throws.
        for(final Object object : this.attachments.get(Dialog.VIDEO_TYPE)){
            videoList.add((VideoAttachment)object);
        }
        return videoList;
    }

    public ArrayList<PhotoAttachment> getPhotoAttachments()
    {
        ArrayList<PhotoAttachment> photoList =
                new ArrayList<PhotoAttachment>();
        // A missing photo key throws NullPointerException here.
        for(final Object object : this.attachments.get(Dialog.PHOTO_TYPE)){
            photoList.add((PhotoAttachment)object);
        }
        return photoList;
    }

    public ArrayList<DocumentAttachment> getDocumentAttachments()
    {
        ArrayList<DocumentAttachment> docList =
                new ArrayList<DocumentAttachment>();
        // A missing doc key throws NullPointerException here.
        for(final Object object : this.attachments.get(Dialog.DOC_TYPE)){
            docList.add((DocumentAttachment)object);
        }
        return docList;
    }
}
