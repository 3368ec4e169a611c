/*
 * Formats Unix timestamps in seconds as short labels for message and dialog lists. Initialize
 * creates the single instance with a Context for string resources, and Instance stays null until
 * then. Timestamps from the current local day show as hour and minute. Older ones show as day and
 * month, with a two-digit year when the year differs. Only getReadableDate turns the previous day
 * into the "yesterday" string, and getDaysPastFromNow supplies the day distance that picks each
 * branch.
 */
package com.Velrato.VkTalk.Helper;

import android.content.Context;

import com.Velrato.VkTalk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    private static final long MILLISECS_PER_SEC = 1000;
    private static final long MILLISECS_PER_DAY = 86400000;
    private final Context _context;

    public static DateHelper Instance = null;

    public static void Initialize(Context context){
        Instance = new DateHelper(context);
    }

    private DateHelper(Context context){
        this._context = context;
    }

    public String getReadableDate(Integer date){
        // MILLISECS_PER_SEC is a long, so the product is computed in long without int overflow; a
        // null argument throws here, since this overload has no catch.
        Date dateFromLongStringDate = new Date(date * MILLISECS_PER_SEC);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat;
        // Years are compared in the device's time zone through the deprecated getYear.
        if (new Date().getYear() == dateFromLongStringDate.getYear()){
            dateFormat = new SimpleDateFormat("dd.MM");
        } else {
            dateFormat = new SimpleDateFormat("dd.MM.yy");
        }

        String s;
        // A future timestamp gives a negative count and falls through to the date format.
        switch (getDaysPastFromNow(dateFromLongStringDate)) {
            case 0:
                s = timeFormat.format(dateFromLongStringDate);
                break;
            case 1:
                s = _context.getResources().getString(R.string.dialog_yesterday);
                break;
            default:
                s = dateFormat.format(dateFromLongStringDate);
                break;
        }
        return s;
    }

    public String getReadableDate(Long date){
        String s = "";
        // Unlike the Integer overload, any failure here, including a null argument, returns "".
        try {
            Date dateFromLongStringDate = new Date(date * MILLISECS_PER_SEC);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat;
            if (new Date().getYear() == dateFromLongStringDate.getYear()){
                dateFormat = new SimpleDateFormat("dd.MM");
            } else {
                dateFormat = new SimpleDateFormat("dd.MM.yy");
            }


            switch (getDaysPastFromNow(dateFromLongStringDate)) {
                case 0:
                    s = timeFormat.format(dateFromLongStringDate);
                    break;
                case 1:
                    s = _context.getResources().getString(R.string.dialog_yesterday);
                    break;
                default:
                    s = dateFormat.format(dateFromLongStringDate);
                    break;
            }
        } catch (Exception ex){}
        return s;
    }

    public String getReadableDateForDialog(Long date){
        String s = "";
        try {
            Date dateFromLongStringDate = new Date(date * MILLISECS_PER_SEC);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat;
            if (new Date().getYear() == dateFromLongStringDate.getYear()){
                dateFormat = new SimpleDateFormat("dd.MM");
            } else {
                dateFormat = new SimpleDateFormat("dd.MM.yy");
            }


            // There is no yesterday label here, so a timestamp from the previous day shows as its
            // date.
            switch (getDaysPastFromNow(dateFromLongStringDate)) {
                case 0:
                    s = timeFormat.format(dateFromLongStringDate);
                    break;
                default:
                    s = dateFormat.format(dateFromLongStringDate);
                    break;
            }
        } catch (Exception ex){}
        return s;
    }

    /**
     * Returns whole local calendar days between now and date, not 24-hour spans.
     */
    int getDaysPastFromNow(Date date) {
        // Days are counted from local midnights, so the offset of the device's time zone is added first.
        long now = new Date().getTime();
        TimeZone zone = TimeZone.getDefault();
        // Each side becomes a local day index, local epoch milliseconds divided by 86400000; at
        // 00:10 today, a timestamp from 23:50 yesterday gives 1 though only twenty minutes have
        // passed.
        return (int) (((now + zone.getOffset(now)) / MILLISECS_PER_DAY) - ((date.getTime() + zone.getOffset(date.getTime())) / MILLISECS_PER_DAY));
    }
}
