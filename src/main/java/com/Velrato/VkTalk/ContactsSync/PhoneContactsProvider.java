/*
 * Reads the phone numbers stored in the device's contacts and groups them into comma-separated
 * batches. The device's own line number, read once in the constructor, fills in missing leading
 * digits of long contact numbers that lack a plus. getContacts yields one profile per phone row,
 * and getPhonesStrings turns such a list into strings of at most MAX_COUNT numbers each.
 */
package com.Velrato.VkTalk.ContactsSync;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;

import java.util.ArrayList;

public class PhoneContactsProvider {
    /**
     * The largest count of numbers in one batch string.
     */
    private final int MAX_COUNT = 1000;
    private final Context context;
    private final String myNumber;

    public PhoneContactsProvider(Context _context){
        context = _context;
        // May be null when the line number is unknown, which turns off the prefixing in
        // getPhoneNumber.
        myNumber= getOwnPhoneNumber();
    }

    public ArrayList <UserContactProfile> getContacts(){
        @SuppressWarnings("deprecation")
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        ArrayList<UserContactProfile> resultList = new ArrayList<UserContactProfile>();
        // On an empty cursor isAfterLast is true at once, so the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            UserContactProfile user = new UserContactProfile();
            user.phone= getPhoneNumber(cursor.getString(2),myNumber);
            // Column 1 is the display name and column 2 the number; a missing name falls back to
            // the number.
            user.contactsName= cursor.getString(1) == null ? cursor.getString(2) :cursor.getString(1);
            user.phoneUid=cursor.getString(0);
            resultList.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        return resultList;
    }

    public ArrayList <String > getPhonesStrings(ArrayList<UserContactProfile> users){
        ArrayList <String > phones = new ArrayList<String>();
        int count=0;
        StringBuilder requestString = new StringBuilder();
        for (UserContactProfile user:users) {
            // A full batch is flushed before the next number is added, so 2500 numbers give
            // batches of 1000, 1000 and 500; an empty list gives no strings.
            if(count == MAX_COUNT){
                if (requestString.length() > 0 )
                    phones.add(requestString.deleteCharAt(requestString.length()-1).toString());
                requestString = new StringBuilder();
                count = 0;
            }
            // Each number is followed by a comma, and the trailing comma is removed when the batch
            // is flushed.
            requestString.append(user.phone).append(",");
            count++;
        }
        if (requestString.length() > 0 )
            phones.add(requestString.deleteCharAt(requestString.length()-1).toString());
        return phones;
    }
    public String getPhoneNumber(String cursorPhoneNumber, String userNumber){
        StringBuilder phoneNumber= new StringBuilder(cursorPhoneNumber);
        // Only numbers of 11 or more characters without a plus get a prefix, and only when the own
        // number is known.
        if (!cursorPhoneNumber.startsWith("+") && cursorPhoneNumber.length()>= 11 && userNumber != null){
            int diff= userNumber.length()-phoneNumber.length();
            if (diff> 0) {
                // The prefix is the start of the own number, just long enough to make the lengths
                // equal: own "+12345678901" (12) and "98765432109" (11) give diff 1 and
                // "+98765432109".
                phoneNumber.insert(0,userNumber.substring(0,diff));
            }}
        return phoneNumber.toString();
    }

    private String getOwnPhoneNumber(){
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }
}
