package com.norvevik.waveit.utils;

import android.content.Context;

import com.norvevik.waveit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    /**
     * Parses a date in yyyy-MM-dd'T'HH:mm:ss format and shifts it from UTC to local time
     * @param strDate the date string
     * @return the local date, or the current date if parsing fails
     */
    public static Date getDateByString(String strDate){
        Date date = new Date();
        // The pattern has no zone, so the text is read in the device's default zone before the
        // offset is added.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            date = df.parse(strDate);
            return convertFromUTC(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private static Date convertFromUTC(Date date){
        TimeZone tz = TimeZone.getDefault();
        // This is the zone offset in force at the parsed date, including any daylight saving then
        // active. For example, at UTC+2 it adds 7,200,000 ms.
        int offset = tz.getOffset(date.getTime());
        date.setTime(date.getTime() + offset);
        return date;
    }

    public static String getNextDayRestrictedArea(long restricted, Context context){
        Date restrictTime = new Date(restricted);
        Date today = new Date(MovingAverage.getCurrentTime());
        long remainingTime = restrictTime.getTime()-today.getTime();
        // Integer division truncates: 23 h 59 min remaining gives 23.
        long remainingHours = remainingTime/(60*60*1000);
        String msg = context.getString(R.string.msg_error_edit_restricted_area);
        // Within 24 hours, the formatted time replaces "(placeholder)". Otherwise the generic
        // message is returned.
        if(remainingHours < 24){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String nextTime = sdf.format(restrictTime);
            msg = context.getString(R.string.msg_error_create_date_restricted_area).replace("(placeholder)", nextTime);
        }
        return msg;
    }
}
