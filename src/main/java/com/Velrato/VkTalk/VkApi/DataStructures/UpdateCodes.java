/*
 * Named int codes for kinds of update, visible only within this package. The values are not
 * contiguous: they run from 0 to 4, then 8, 9, 51, 61, 62 and 70.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

class UpdateCodes {
    static public final int MESSAGE_DELETED = 0;

    static public final int MESSAGE_FLAGS_CHANGED = 1;

    static public final int MESSAGE_FLAGS_SET = 2;

    static public final int MESSAGE_FLAGS_CLEAR = 3;

    static public final int USER_ADD = 4;

    static public final int USER_ONLINE = 8;

    static public final int USER_OFFLINE = 9;

    static final public int DIALOG_TYPING = 61;

    static final public int CHAT_TYPING = 62;

    static final public int CALL = 70;

    static public final int CHAT_PARAM_CHANGED = 51;
}
