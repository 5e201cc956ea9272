/*
 * Builds the comma-separated text messages sent to the server: an API version prefix, a message
 * tag, UTC timestamps and, when a position is known, an NMEA GPRMC sentence. format and
 * formatBatteryLowMessage are the entry points; they call toUTCTimeString for timestamps and
 * formatGPRMC for the position. formatGPRMC in turn uses formatCoord, complementZeroes and
 * checkSum. All methods are static and share no state.
 */
package com.evsania.api;

import com.annimon.stream.Optional;
import com.evsania.domain.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to format position message
 */
public class MessageFormatter {
    /**
     * Left-pads with '0' up to the requested length, e.g. ("7", 2) gives "07"; when src is already
     * that long or longer the loop does not run and src is returned untruncated.
     */
    private static String complementZeroes(String src, int complementatedLen) {
        String result = src;
        int nComplByte = complementatedLen - src.length();
        for (int i = nComplByte; i > 0; i--) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Turns non-negative decimal degrees into NMEA degrees-and-minutes text; e.g. 12.5 with
     * degreeLen 2 gives deg 12, minutes 30.0 and fraction 0, so the result is "1230.00".
     */
    private static String formatCoord(double doubleCoord, int degreeLen) {
        int deg = (int )doubleCoord;
        doubleCoord = (doubleCoord - deg) * 60.0;
        int mins = (int )doubleCoord;
        int thousandPart = (int )((doubleCoord - mins) * 1000);
        // Only the first two of three zero-padded digits are kept, so the minutes fraction is
        // truncated, not rounded: 0.047 minutes gives "047" and then "04".
        String thousandPartStr = complementZeroes(Integer.toString(thousandPart), 3).substring(0, 2);

        return complementZeroes(Integer.toString(deg), degreeLen) + complementZeroes(Integer.toString(mins), 2) + "." + thousandPartStr;
    }

    private static String formatDateItem(int dateItem) {
        return complementZeroes(Integer.toString(dateItem), 2);
    }

    /**
     * Time fields are read in GMT, so hhmmss is UTC whatever the device zone is. Speed and course
     * stay empty, the date is written as ddmmyy, and "*" plus the checksum closes the sentence.
     */
    private static String formatGPRMC(Date positionTime, double lat, double lon) {
        Calendar positionTimeObtainer = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        positionTimeObtainer.setTime(positionTime);

        StringBuilder gprmc = new StringBuilder();
        gprmc.append("$GPRMC,");
        gprmc.append(formatDateItem(positionTimeObtainer.get(Calendar.HOUR_OF_DAY))).append(formatDateItem(positionTimeObtainer.get(Calendar.MINUTE))).
                append(formatDateItem(positionTimeObtainer.get(Calendar.SECOND))).append(",A,");

        // The sign picks the hemisphere letter and the magnitude is formatted. Latitude uses 2
        // degree digits and longitude uses 3.
        if (lat < 0) {
            gprmc.append(formatCoord(-lat, 2)).append(",").append("S");
        } else {
            gprmc.append(formatCoord(lat, 2)).append(",").append("N");
        }
        gprmc.append(",");

        if (lon < 0) {
            gprmc.append(formatCoord(-lon, 3)).append(",").append("W");
        } else {
            gprmc.append(formatCoord(lon, 3)).append(",").append("E");
        }
        gprmc.append(",,,").
                append(formatDateItem(positionTimeObtainer.get(Calendar.DAY_OF_MONTH))).
                append(formatDateItem(positionTimeObtainer.get(Calendar.MONTH) + 1)).
                append(formatDateItem(positionTimeObtainer.get(Calendar.YEAR) % 100)).
                append(",,,");

        // The NMEA checksum covers the text between '$' and '*', so the leading '$' is dropped and
        // the sum is taken before '*' is appended.
        String data = gprmc.toString().substring(1);
        gprmc.append("*").append(checkSum(data));
        return gprmc.toString();
    }

    private static String checkSum(String data) {
        int checkSum = 0;
        // XORs every byte of the default-charset encoding. Integer.toHexString gives lowercase hex
        // digits.
        for (int ind = 0; ind < data.getBytes().length; ind++) {
            checkSum = checkSum ^ data.getBytes()[ind];
        }
        // Zero-padded, so a checksum under 0x10 still yields the two digits NMEA requires.
        return complementZeroes(Integer.toHexString(checkSum), 2);
    }

    /**
     * Builds a new formatter on each call and fixes it to UTC, so the output does not depend on
     * the device time zone.
     */
    private static String toUTCTimeString(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * The version is followed directly by "BAT" with no separator. The timestamp is the current
     * time, while the GPRMC part uses positionTime.
     */
    public static String formatBatteryLowMessage(int batteryPercent, Date positionTime, double lat, double lon, String apiVersion) {
        return apiVersion + "BAT," + String.valueOf(batteryPercent) + "," + toUTCTimeString(new Date()) + "," +
                formatGPRMC(positionTime, lat, lon);
    }

    /**
     * The push time field appears only when pushTime is non-null, so the number of fields varies.
     * Without a position the text ends in a trailing comma. The position argument itself must be
     * non-null.
     */
    public static String format(String message, Date pushTime, Optional<Location> position, String apiVersion) {
        StringBuilder formattedString = new StringBuilder(apiVersion).append(message).append(",");
        if (pushTime != null) {
            formattedString.append(toUTCTimeString(pushTime)).append(",");
        }

        formattedString.append(toUTCTimeString(new Date())).append(",");
        position.ifPresent((optLocation) -> formattedString.append(formatGPRMC(optLocation.date(), optLocation.lat(), optLocation.lon())));
        return formattedString.toString();
    }
}
