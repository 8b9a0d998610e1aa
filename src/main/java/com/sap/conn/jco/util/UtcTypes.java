/*
 * Converts date, time and timestamp values between text, java.util.Date and compact numeric
 * encodings, with one nested class per encoding that offers a range check, a parse from text and a
 * toString back to text. Every encoding keeps 0 as an initial value and stores real values shifted
 * up by one, so the first value that can be represented is 1. The date-based classes count days
 * from 0001-01-01 through the shared helpers parseYMD, YMDToInt and intToYMD. Those helpers use
 * Julian leap years before 1582 and Gregorian ones from 1582 on, and they skip October 5 to 14 of
 * 1582. The outer checkRange sends a numeric type code to the matching class's check, and DtWeek
 * keeps a lazily grown static cache of years that have a week 53, filled under a lock.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.rt.AbstractMetaData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods to deal with UTC.
 */
public final class UtcTypes {
 
    /**
     * This is also the largest time-of-day in seconds that UtcLong and TSecond accept: 24:00:00
     * gives exactly this value.
     */
    public static final int SECONDS_PER_DAY = 86400;
    
    /**
     * TMinute accepts 24:00, which gives exactly this value (1440); UtcMinute rejects it.
     */
    private static final int MINUTES_PER_DAY = 24*60;

    /**
     * February is listed as 29, the longest it can be, so Cday accepts 02-29 for any year. The
     * day-count helpers replace this entry with 28 or 29 by leap year, and October 1582 with 21.
     */
    private static final short[] daysOfMonths = {
        31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    
    
    
    /**
     * Takes a long for every type, so the int-based and short-based classes also reject values
     * that change under the narrowing cast. Codes 51 to 59 each select one class's check, and any
     * other code throws a ConversionException that names the type.
     */
    public static void checkRange(long utclong, int type) {
        switch (type) {
        case 51:    UtcLong.checkRange(utclong); break;
        case 52:    UtcSecond.checkRange(utclong); break;
        case 53:    UtcMinute.checkRange(utclong); break;
        case 54:    DtDay.checkRange(utclong); break;
        case 55:    DtWeek.checkRange(utclong); break;
        case 56:    DtMonth.checkRange(utclong); break;
        case 57:    TSecond.checkRange(utclong); break;
        case 58:    TMinute.checkRange(utclong); break;
        case 59:    Cday.checkRange(utclong); break;
        default:      
            throw new ConversionException("Unexpected type " + AbstractMetaData.getJCOTypeString(type) + " in UtcTypes.checkRange()");            
        }
    }
    
    
    /**
     * Timestamp with seven fractional second digits, encoded as days * USEC_PER_DAY + seconds *
     * USEC_PER_SECOND + fraction + 1.
     */
    public static class UtcLong {
        
        /**
         * 19 characters for "yyyy-MM-ddTHH:mm:ss", one separator and seven fraction digits give
         * 27.
         */
        private static final int MIN_STRING_LEN = 27;
        /**
         * Ten million units per second, so the seven digits at positions 20 to 26 are read
         * directly as a count of these units.
         */
        private static final long USEC_PER_SECOND = 10000000;
        private static final long USEC_PER_DAY = ((long)SECONDS_PER_DAY)*USEC_PER_SECOND;
        /**
         * The upper bound follows DtDay.MAX, so the timestamp range covers the same days as DTDAY.
         */
        private static final long MAX = USEC_PER_DAY*DtDay.MAX;
        public static final long DEFAULT = 0;
        
        /**
         * Rejects negative values as well as values above MAX; 0, the initial value, is inside the
         * range.
         */
        private static void checkRange(long utclong) {
            if(!(utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of UTCLONG range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        /**
         * Records which suffix parse found: none, AM or PM.
         */
        private enum Clock {H24, AM, PM};
        
        /**
         * Blank input and a single "0" return 0. One non-digit character makes parseInt throw;
         * that exception is swallowed, so the character goes on to the format check and fails it.
         */
        public static long parse(String utc) {
            utc = utc.trim();
            if (utc.length() == 0)
                return 0;
            try {
                if (utc.length() == 1 && Integer.parseInt(utc) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            Clock clock = Clock.H24;
            // Matches the suffix without regard to case. The suffix and any spaces before it are
            // removed, so the rest must still be a full 27-character timestamp.
            if (utc.toUpperCase(Locale.getDefault()).endsWith("AM"))
                clock = Clock.AM;
            else
                if (utc.toUpperCase(Locale.getDefault()).endsWith("PM"))
                   clock = Clock.PM;
            if (clock != Clock.H24)
                utc = utc.substring(0, utc.length() - 2).trim();
               
            boolean allZeroes = true;
            // The loop stops at the first bad character. Position 4 may be '-' or '/' and position
            // 7 must repeat it, position 10 is 'T' or a space, 13 and 16 are ':', 19 is '.' or
            // ','. All other positions, including any past 26, must be digits, and characters past
            // 26 are not read afterwards.
            boolean legalFormat = utc.length() >= MIN_STRING_LEN;
            for (int i = 0; i < utc.length() && legalFormat; ++i) {
                char c = utc.charAt(i);
                switch(i) {
                case 4:  legalFormat = (c == '-' || c == '/'); break;
                case 7:  legalFormat = (c == utc.charAt(4)); break;
                case 10: legalFormat = (c == 'T' || c == ' '); break;
                case 13: legalFormat = (c == ':'); break;
                case 16: legalFormat = (c == ':'); break;
                case 19: legalFormat = (c == '.' || c == ','); break;
                default: 
                    legalFormat = Character.isDigit(c);
                    // Only digit positions count, so separators do not stop a string from being
                    // all zeroes.
                    if (c != '0')
                        allZeroes = false;
                }
            }
            if(!legalFormat)
                throw new ConversionException("Cannot convert " + utc + " into UTCLONG: illegal format");                              
            // "0000-00-00T00:00:00.0000000", the text toString(0) produces, maps back to 0 here
            // before parseYMD would reject year 0000. With an AM/PM suffix the string goes on and
            // fails in parseYMD.
            if(allZeroes && clock == Clock.H24)
                return 0;
            // Validates the calendar date, including leap days and the dropped October 1582 days,
            // and throws a ConversionException otherwise.
            YMD ymd = parseYMD(utc);
            // parseHMS allows hours 00 to 24, so the upper limit of the time is checked further
            // down.
            int seconds = parseHMS(utc, 11, true);
            int usec   = Integer.parseInt(utc.substring(20, 27));
            if (clock != Clock.H24) {
                // With AM/PM only hours 01 to 12 are allowed: under 3600 means hour 00 and 46800
                // or more means hour 13 or later. Hour 12 AM becomes 00, 12 PM stays. Any other PM
                // hour gains 12 hours, so 03:15:00 PM gives 11700 + 43200 = 54900, that is 15:15.
                if (seconds < 3600 || seconds >= 46800)
                    throw new ConversionException("Hour " + utc.substring(11, 13) + " not possible in conjunction with AM/PM");                              
                if (utc.charAt(11) == '1' && utc.charAt(12) == '2') {
                    if (clock == Clock.AM)
                        seconds -= 12*3600;
                } else
                    if (clock == Clock.PM)
                        seconds += 12*3600;
            }
            // 24:00:00.0000000 is accepted and encodes the same value as midnight of the next day;
            // anything later is rejected.
            if(seconds > SECONDS_PER_DAY || (seconds == SECONDS_PER_DAY && usec > 0))
                throw new ConversionException("UTCLONG " + utc + ": HH:mm:ss.SSSSSSS out of range [00:00:00..23:59:59]");
            // For example "0001-01-02T00:00:01.0000005" gives 1 * 864,000,000,000 + 10,000,000 + 5
            // + 1 = 864,010,000,006.
            return ((long)YMDToInt(ymd))*USEC_PER_DAY + ((long)seconds)*USEC_PER_SECOND + usec + 1;
        }
        
        /**
         * SimpleDateFormat instances are not thread-safe, so each thread gets its own. The
         * trailing 0000 is literal text that pads the milliseconds to seven fraction digits.
         */
        private static final ThreadLocal<SimpleDateFormat> sdfIsoFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS0000", Locale.ENGLISH);
                sdf.setLenient(false);
                return sdf;
            }
        };
        

        /**
         * Renders the Date in the JVM default time zone, as this format has no zone set, then
         * parses that text, so the last four fraction digits are always zero.
         */
        public static long parse(Date timestamp) {
            return parse(sdfIsoFormat.get().format(timestamp));
        }
        
        
        /**
         * Returns null for 0. Otherwise the value is rebuilt as millisecond text and parsed in the
         * default time zone, which drops the four lowest fraction digits.
         */
        public static Date toDate(long utclong) {
            if(utclong == 0)
                return null;
            checkRange(utclong);
            // Removes the +1 shift that parse added, so the division below yields a day count from
            // 0001-01-01.
            utclong--;
            YMD ymd = intToYMD((int)(utclong/USEC_PER_DAY));
            long usec = utclong % USEC_PER_DAY;
            int seconds = (int) (usec / USEC_PER_SECOND);
            usec %= USEC_PER_SECOND;
            // Seconds within the hour; dividing by 60 and taking the remainder gives the minutes
            // and seconds.
            int sec = seconds % 3600;
            StringBuilder sb = new StringBuilder(23);
            appendYMD(sb, ymd.year, ymd.month, ymd.day);
            sb.append(' ');
            appendHMS(sb, seconds / 3600, sec / 60, sec % 60);
            sb.append('.');
            // Dividing by 10000 gives milliseconds, truncated: a fraction of 1234567 gives 123,
            // and 5 gives "0" padded to "000".
            String msecStr = String.valueOf(usec/10000);
            sb.append("000".substring(msecStr.length())).append(msecStr);
            
            try {
                // The formatter is not lenient, so text that does not fit the calendar throws
                // ParseException, which is rethrown as a ConversionException.
                return sdfMsecsFormat.get().parse(sb.toString());
            }
            catch (ParseException pe) {
                throw new ConversionException("Failed to convert UTCLONG value " + utclong + " (" + sb.toString() + ") into a java.util.Date object", pe);
            }
        }

        public static String toString(long utclong) {
            return toString(utclong, 'T');
        }
        
        /**
         * 0 gives the all-zero text that parse maps back to 0; other values are range-checked
         * first. Value 864,010,000,006 gives "0001-01-02T00:00:01.0000005" with 'T'.
         */
        public static String toString(long utclong, char dateTimeSeparator) {
            if(utclong == 0)
                return new StringBuilder(27).append("0000-00-00").append(dateTimeSeparator).
                        append("00:00:00.0000000").toString();
            checkRange(utclong);
            utclong--;
            YMD ymd = intToYMD((int)(utclong/USEC_PER_DAY));
            long usec = utclong % USEC_PER_DAY;
            int seconds = (int) (usec / USEC_PER_SECOND);
            usec %= USEC_PER_SECOND;
            int sec = seconds % 3600;
            StringBuilder sb = new StringBuilder(27);
            appendYMD(sb, ymd.year, ymd.month, ymd.day);
            sb.append(dateTimeSeparator);
            appendHMS(sb, seconds / 3600, sec / 60, sec % 60);
            sb.append('.');
            String usecStr = String.valueOf(usec);
            // Left-pads the fraction to seven digits, so 5 becomes "0000005".
            sb.append("0000000".substring(usecStr.length())).append(usecStr);
            return sb.toString();
        }
        
        /**
         * Same layout as the ISO format but with a space between date and time.
         */
        private static final ThreadLocal<SimpleDateFormat> sdfRfcFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS0000", Locale.ENGLISH);
                sdf.setLenient(false);
                return sdf;
            }
        };
        
        public static String toString(Date timestamp) {
            return sdfIsoFormat.get().format(timestamp);
        }

        /**
         * Space and 'T' reuse the per-thread formats. Any other separator builds a new formatter
         * on each call, quoted so the character is written literally.
         */
        public static String toString(Date timestamp, char dateTimeSeparator) {
            if (dateTimeSeparator == ' ')
                return sdfRfcFormat.get().format(timestamp);
            if (dateTimeSeparator == 'T')
                return sdfIsoFormat.get().format(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(new StringBuilder(29).
                    append("yyyy-MM-dd'").append(dateTimeSeparator).
                    append("'HH:mm:ss.SSS0000").toString(), Locale.ENGLISH);
            sdf.setLenient(false);
            return sdf.format(timestamp);
        }
        
        
        /**
         * Millisecond layout that matches the text toDate builds.
         */
        private static final ThreadLocal<SimpleDateFormat> sdfMsecsFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                sdf.setLenient(false);
                return sdf;
            }
        };
    }
    
    /**
     * Timestamp to the second, encoded as days * SECONDS_PER_DAY + seconds + 1.
     */
    public static class UtcSecond  {
        
        /**
         * Input must be exactly this long after trimming; unlike UtcLong, no suffix or extra
         * digits are allowed.
         */
        private static final int STRING_LEN = 19;
        private static final long MAX = ((long)SECONDS_PER_DAY)*DtDay.MAX;
        public static final long DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            if(!(utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of UTCSECOND range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static long parse(String utc) {
            utc = utc.trim();
            if (utc.length() == 0)
                return 0;
            try {
                if (utc.length() == 1 && Integer.parseInt(utc) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            // Stricter than UtcLong: only '-' between date parts and 'T' between date and time.
            boolean legalFormat = utc.length() == STRING_LEN;
            if(legalFormat) {
                for(int i = 0; i < utc.length() && legalFormat; ++i) {
                    switch(i) {
                    case 4: 
                    case 7: legalFormat = (utc.charAt(i) == '-'); break;
                    case 10: legalFormat = (utc.charAt(i) == 'T'); break;
                    case 13: 
                    case 16: legalFormat = (utc.charAt(i) == ':'); break;
                    default: legalFormat = Character.isDigit(utc.charAt(i));
                    }
                }
            }
            if(!legalFormat)
                throw new ConversionException("Cannot convert " + utc + " into UTCSECOND: illegal format");                              
            
            // Any failure inside, including NumberFormatException and the range exceptions, is
            // rethrown as a ConversionException with the original as cause.
            try {
                YMD ymd = parseYMD(utc);
                int seconds = parseHMS(utc, 11, true);
                // Unlike UtcLong, 24:00:00 is rejected here.
                if(seconds >= SECONDS_PER_DAY)
                    throw new ConversionException("UTCSECOND " + utc + ": HH:MM:SS out of range [00:00:00..23:59:59]");
                // For example "0001-01-02T00:00:01" gives 1 * 86400 + 1 + 1 = 86402.
                return ((long)YMDToInt(ymd))*SECONDS_PER_DAY + seconds + 1;
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + utc + " into UTCSECOND", ex);
            }
        }
        
        
        public static String toString(long utclong) {
            return toString(utclong, 'T');
        }
        
        public static String toString(long utclong, char dateTimeSeparator) {
            // 0 is rendered as midnight of 0001-01-01 without a range check.
            if (utclong == 0)
                return new StringBuilder(19).append("0001-01-01").append(dateTimeSeparator).
                        append("00:00:00").toString();
            checkRange(utclong);
            utclong--;
            YMD ymd = intToYMD((int)(utclong/SECONDS_PER_DAY));
            // Seconds within the day; the division above gives the day count for intToYMD.
            int seconds = (int)(utclong % SECONDS_PER_DAY);
            int sec = seconds % 3600;
            StringBuilder sb = new StringBuilder(19);
            appendYMD(sb, ymd.year, ymd.month, ymd.day);
            sb.append(dateTimeSeparator);
            appendHMS(sb, seconds / 3600, sec / 60, sec % 60);
            return sb.toString();
        }
    }
    
    
    /**
     * Timestamp to the minute, encoded as days * MINUTES_PER_DAY + minutes + 1.
     */
    public static class UtcMinute {
        
        private static final int STRING_LEN = 16;
        private static final long MAX = ((long)MINUTES_PER_DAY)*DtDay.MAX;
        public static final long DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            if(!(utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of UTCMINUTE range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static long parse(String utc) {
            utc = utc.trim();
            if (utc.length() == 0)
                return 0;
            try {
                // Parsing one character as a long fails on anything but a digit, and only "0"
                // short-circuits; the exception is swallowed so the format check decides.
                if (utc.length() == 1 && Long.parseLong(utc) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            boolean legalFormat = utc.length() == STRING_LEN;
            if(legalFormat) {
                // Positions 4 and 7 must be '-', 10 'T', 13 ':', and all others digits.
                for(int i = 0; i < STRING_LEN && legalFormat; ++i) {
                    switch(i) {
                    case 4: 
                    case 7: legalFormat = (utc.charAt(i) == '-'); break;
                    case 10: legalFormat = (utc.charAt(i) == 'T'); break;
                    case 13: legalFormat = (utc.charAt(i) == ':'); break;
                    default: legalFormat = Character.isDigit(utc.charAt(i));
                    }
                }
            }
            if(!legalFormat)
                throw new ConversionException("Cannot convert " + utc + " into UTCMINUTE: illegal format");                              
            
            try {
                YMD ymd = parseYMD(utc);
                // Without seconds parseHMS returns hours * 60 + minutes.
                int minutes = parseHMS(utc, 11, false);
                // 24:00 gives 1440 and is rejected.
                if(minutes >= MINUTES_PER_DAY)
                    throw new ConversionException("UTCMINUTE " + utc + ": HH:MM out of range [00:00..23:59]");
                // For example "0001-01-01T01:30" gives 0 + 90 + 1 = 91.
                return ((long)YMDToInt(ymd))*MINUTES_PER_DAY + minutes + 1;
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + utc + " into UTCMINUTE", ex);
            }
        }

        
        public static String toString(long utclong) {
            return toString(utclong, 'T');
        }
        
        public static String toString(long utclong, char dateTimeSeparator) {
            if (utclong == 0)
                return new StringBuilder(STRING_LEN).append("0001-01-01").append(dateTimeSeparator).
                        append("00:00").toString();
            checkRange(utclong);
            utclong--;
            YMD ymd = intToYMD((int)(utclong/MINUTES_PER_DAY));
            int minutes = (int)(utclong % MINUTES_PER_DAY);
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, ymd.year, ymd.month, ymd.day);
            sb.append(dateTimeSeparator);
            // A negative seconds argument makes appendHMS write only HH:mm.
            appendHMS(sb, minutes / 60, minutes % 60, -1);
            return sb.toString();
        }
    }
    
    
    /**
     * Date only, encoded as days since 0001-01-01 plus 1.
     */
    public static class DtDay {
        
        private static final int STRING_LEN = 10;
        private static final int MAX = 3652061;
        public static final int DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            // A long that does not survive the cast to int differs from the cast value, so values
            // outside the int range fail before the bounds test.
            int intValue = (int) utclong;
            if (!(intValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of DTDAY range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static int parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            // Exactly "yyyy-MM-dd": '-' at positions 4 and 7, digits elsewhere.
            boolean legalFormat = str.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i)
                    legalFormat =  (i==4 || i==7) ? str.charAt(i) == '-' :
                        Character.isDigit(str.charAt(i));
            }
            if (!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into DTDAY: illegal format");                              
            
            try {
                YMD ymd = parseYMD(str);
                // "0001-01-01" gives 0 + 1 = 1.
                return YMDToInt(ymd) + 1;
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into DTDAY", ex);
            }
        }
        
        
        public static String toString(int utcint) {
            // The initial value renders as an empty string.
            if (utcint == 0)
                return "";
            checkRange(utcint);
            // Removes the +1 shift before converting the day count.
            YMD ymd = intToYMD(utcint - 1);
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendYMD(sb, ymd.year, ymd.month, ymd.day);
            return sb.toString();
        }
    }
    
    
    /**
     * Year and week in "yyyy-Www" form, encoded as the number of weeks from year 1 through the
     * given week, plus 1.
     */
    public static class DtWeek {
        
        /**
         * Four year digits, '-', 'W' and two week digits.
         */
        private static final int STRING_LEN = 8;
        private static final int MAX = 521725;
        public static final int DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            int intValue = (int) utclong;
            if (!(intValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of DTWEEK range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static int parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            boolean legalFormat = str.length() == STRING_LEN;
            if(legalFormat) {
                for(int i = 0; i < STRING_LEN && legalFormat; ++i) {
                    switch(i) {
                    case 4: legalFormat = (str.charAt(i) == '-'); break;
                    case 5: legalFormat = (str.charAt(i) == 'W'); break;
                    default: legalFormat = Character.isDigit(str.charAt(i));
                    }
                }
            }
            if(!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into DTWEEK: illegal format");                              
            
            try {
                // Year 0000 is accepted here, unlike in parseYMD; yearAndWeekToInt allows it only
                // together with W53.
                int year = Integer.parseInt(str.substring(0, 4));
                if (year < 0 || year > 9999)
                    throw new ConversionException(Integer.toString(year) + " out of years range [0000..9999]");
                // Week 53 is checked against the calendar later, in yearAndWeekToInt.
                int week = Integer.parseInt(str.substring(6));
                if (week < 1 || week > 53)
                    throw new ConversionException(Integer.toString(week) + " out weeks range [01..53]");
                // Week 0000-W53 counts as 0, so it encodes as 1.
                return yearAndWeekToInt(year, week) + 1;
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into DTWEEK", ex);
            }
        }
        
        
        // special cache data and methods to speed up the conversion from dtweek int to string
        private static int maxYear = 0;    // next year to be checked for W53
        private static int currentJan1 = -1;  // weekday of January 1 in the year "maxYear" (0 = Monday)
        private static int[] yearsWithW53 = null; // years having a week 53, in ascending order
        /**
         * Number of filled entries in yearsWithW53; entries from this index on are unused.
         */
        private static int nextIndex = 0;

        /**
         * The initial value renders as "0". Otherwise the week count is split into a year and a
         * week by means of the cache of years that have 53 weeks.
         */
        public static String toString(int utcint) {
            if (utcint == 0)
                return "0";
            int year, week;
            checkRange(utcint);
            // After removing the shift, a count of 0 is the special week 0000-W53.
            if (--utcint == 0)
                return "0000-W53";
            year = week = 0;
            // get year (rough estimate) for specified week
            year = (utcint - 1)/52 + 1;
            // Every year has at least 52 weeks, so this estimate is never before the true year,
            // and searching backward is enough.
            if (year > 9999)
                year = 9999;
            // get number of years with 53 weeks before this year
            int index = PriorW53YearsCount(year); 
            // search back for W53 year
            while(index > 0) {
                // Years 1 through w53year hold index years with 53 weeks, so they total index * 53
                // + (w53year - index) * 52 weeks. The search stops at the latest such year whose
                // end is not after the target.
                int w53year = yearsWithW53[index - 1];
                if (utcint - (index*53 + (w53year - index)*52) >= 0) // found year?
                    break;
                index--;
            };
            // A remainder of exactly 0 means the target is the last week of that year, which is
            // W53.
            if (index > 0) {
                year = yearsWithW53[index - 1];
                utcint -= index*53 + (year - index)*52;
                if (utcint == 0)
                    week = 53;
            } else
                year = 0;
            // All years after the last W53 year found have 52 weeks. With a remainder of 53 and no
            // W53 year before, y = 1 and week = 1, so the result is year 2, W01.
            if (week == 0) {
                int y = (utcint - 1) / 52;
                week = utcint - y*52;
                year += y + 1;
            }
            // Zero-pads to "yyyy-Www", for example "0002-W01".
            return String.format("%04d-W%02d", year, week);
        }
        
        
        /**
         * Counts the weeks before this week: index years with 53 weeks and the other prior years
         * with 52, then adds week. For year 1, week 1 there are no prior years, so the result is
         * 1.
         */
        private static int yearAndWeekToInt(int year, int week) {
            if (year == 0)
                if (week == 53)
                    return 0;
                else
                    throw new ConversionException("year 0000 can only be used in conjunction with W53 (0000-W53)");
            int index = PriorW53YearsCount(year);
            // The cache now covers year, so yearsWithW53[index] is the first cached W53 year at or
            // after year. Week 53 is rejected unless that entry equals year; nextIndex 0 means no
            // W53 year is cached yet.
            if (week == 53 && (nextIndex == 0 || yearsWithW53[index] != year)) {
                String yearS = Integer.toString(year);
                if (year < 1000)
                    yearS = "0000".substring(yearS.length()) + yearS;
                throw new ConversionException("year " + yearS + " does not have 53 weeks");
            }
            return index*53 + (year - 1 - index)*52 + week;
        }
        
        
        /**
         * Returns how many years with a week 53 come before year, first extending the cache up to
         * and including year. Synchronized, as threads share the cache.
         */
        private static synchronized int PriorW53YearsCount(int year) {
            // The cache grows only when asked about a year it has not reached, and after the loop
            // maxYear is year + 1.
            if(year >= maxYear) {
            	if(yearsWithW53 == null) {
            		yearsWithW53 = new int[1776];
            		// Starts from year 1 with January 1 on weekday 5, in the numbering of
            		// currentJan1.
            		currentJan1 = 5;
            		maxYear = 1;
            	}
                while (maxYear <= year) {
                    boolean isLeapYear = IsLeapYear(maxYear);
                    // The ISO 8601 rule: a year has week 53 when January 1 is a Thursday, or a
                    // Wednesday in a leap year.
                    if(currentJan1 == 3 || (currentJan1 == 2 && isLeapYear))
                            yearsWithW53[nextIndex++] = maxYear;
                    // A year of 365 days moves January 1 forward by one weekday and a leap year by
                    // two. 1582 lost ten days, so the weekday for the next year is set directly
                    // instead of shifted.
                    currentJan1 = maxYear == 1582 ? 5 : (currentJan1 + (isLeapYear ? 2 : 1)) % 7;
                    maxYear++;
                }
            }
            int index = nextIndex;
            // Steps back over cached W53 years at or after year, leaving the count of those before
            // it.
            while (index > 0 && yearsWithW53[index - 1] >= year)
                    index--;
            return index;
        }    
    }
    
    
    /**
     * Year and month, encoded as (year - 1) * 12 + month, so "0001-01" is 1.
     */
    public static class DtMonth {
        
        private static final int STRING_LEN = 7;
        private static final int MAX = 119988;
        public static final int DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            int intValue = (int) utclong;
            if (!(intValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of DTMONTH range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static int parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            // Exactly "yyyy-MM" with '-' at position 4.
            boolean legalFormat = str.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i)
                    legalFormat =  (i==4) ? str.charAt(i) == '-' :
                        Character.isDigit(str.charAt(i));
            }
            if (!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into DTMONTH: illegal format");                              
            
            int year, month;
            try {
                year = Integer.parseInt(str.substring(0, 4));
                if (year < 1 || year > 9999)
                    throw new ConversionException(Integer.toString(year) + " out of years range [0001..9999]");
                month = Integer.parseInt(str.substring(5));
                if (month < 1 || month > 12)
                    throw new ConversionException(Integer.toString(month) + " out of months range [01..12]");
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into DTMONTH", ex);
            }
            // The -1 for a zero-based month and the +1 shift cancel out: "2000-03" gives 1999 * 12
            // + 2 + 1 = 23991.
            return (year - 1)*12 + month - 1 + 1;
        }
        
        public static String toString(int utcint) {
            if (utcint == 0)
                return "";
            checkRange(utcint);
            utcint--;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            // Day -1 leaves out the day part. 23991 minus 1 is 23990, which gives year 2000 and
            // month 3.
            appendYMD(sb, utcint/12 + 1, utcint % 12 + 1, -1);
            return sb.toString();
        }
    }


    /**
     * Time of day to the second, encoded as seconds + 1, with 24:00:00 allowed.
     */
    public static class TSecond  {
        
        private static final int STRING_LEN = 8;
        /**
         * 24:00:00 is 86400 seconds, which encodes as 86401.
         */
        private static final int MAX = SECONDS_PER_DAY + 1;
        public static final int DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            int intValue = (int) utclong;
            if (!(intValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of TSECOND range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        
        public static int parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            // Exactly "HH:mm:ss" with ':' at positions 2 and 5.
            boolean legalFormat = str.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < str.length() && legalFormat; ++i)
                    legalFormat =  (i==2 || i==5) ? str.charAt(i) == ':' : Character.isDigit(str.charAt(i));
            }
            if (!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into TSECOND: illegal format");                              
            
            int tsecond;
            try {
                tsecond = parseHMS(str, 0, true);                
                // parseHMS allows hour 24 with any minutes, so times after 24:00:00 are rejected
                // here.
                if(tsecond > SECONDS_PER_DAY)
                    throw new ConversionException("TSECOND out of range [00:00:00..24:00:00]");
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into TSECOND", ex);
            }
            return tsecond + 1;
        }
        
        
        public static String toString(int utcint) {
            if (utcint == 0)
                return "";
            int tsecond, sec;
            checkRange(utcint);
            // Removes the shift: 86401 gives 86400, which renders as "24:00:00".
            tsecond = utcint-1;
            sec = tsecond % 3600;
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendHMS(sb, tsecond / 3600, sec / 60, sec % 60);
            return sb.toString();
        }
    }
        
    
    /**
     * Time of day to the minute, encoded in a short as minutes + 1, with 24:00 allowed.
     */
    public static class TMinute  {
        
        private static final int STRING_LEN = 5;
        private static final short MAX = MINUTES_PER_DAY + 1;
        public static final short DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            // A long that does not survive the cast to short fails before the bounds test.
            short shortValue = (short) utclong;
            if (!(shortValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of TMINUTE range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        public static short parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            boolean legalFormat = str.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i)
                    legalFormat =  (i==2) ? str.charAt(i) == ':' : Character.isDigit(str.charAt(i));
            }
            if (!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into TMINUTE: illegal format");                              
            
            short tminute;
            try {
                // parseHMS returns at most 24 * 60 + 59 = 1499 here, so the cast to short keeps
                // the value.
                tminute = (short) parseHMS(str, 0, false);                
                if(tminute > MINUTES_PER_DAY)
                    throw new ConversionException("TMINUTE out of range [00:00..24:00]");
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into TMINUTE", ex);
            }
            return (short) (tminute + 1);
        }
        
        
        public static String toString(short utcshort) {
            // The initial value renders as midnight, the same text value 1 gives.
            if (utcshort == 0)
                return "00:00";
            short tminute;
            checkRange(utcshort);
            tminute = (short) (utcshort - 1);
            StringBuilder sb = new StringBuilder(STRING_LEN);
            appendHMS(sb, tminute / 60, tminute % 60, -1);
            return sb.toString();
        }
    }


    /**
     * Month and day without a year, encoded in a short as the day of a 366-day year; 02-29 is
     * always valid.
     */
    public static class Cday {
        
        private static final int STRING_LEN = 5;
        /**
         * 366 is the encoding of 12-31.
         */
        private static final short MAX = 365 + 1;
        public static final short DEFAULT = 0;
        
        private static void checkRange(long utclong) {
            short shortValue = (short) utclong;
            if (!(shortValue == utclong && utclong >= 0 && utclong <= MAX))
                throw new ConversionException("Value " + utclong + " is out of CDAY range " +
                        '[' + DEFAULT + ".." + MAX + ']');
        }
        
        public static short parse(String str) {
            str = str.trim();
            if (str.length() == 0)
                return 0;
            try {
                if (str.length() == 1 && Integer.parseInt(str) == 0)
                    return 0;
            } catch (NumberFormatException nfe) { /* ignore */ }
            
            // Exactly "MM-dd" with '-' at position 2.
            boolean legalFormat = str.length() == STRING_LEN;
            if (legalFormat) {
                for (int i = 0; i < STRING_LEN && legalFormat; ++i)
                    legalFormat =  (i==2) ? str.charAt(i) == '-' : Character.isDigit(str.charAt(i));
            }
            if (!legalFormat)
                throw new ConversionException("Cannot convert " + str + " into CDAY: illegal format");                              
            
            short month, day, cday;
            try {
                month = Short.parseShort(str.substring(0, 2));
                if (month < 1 || month > 12)
                    throw new ConversionException("illegal month: " + month);
                // Starts at -1 so that, once the day and the +1 shift are added, the total equals
                // the days in earlier months plus the day.
                cday = -1;
                for (int i = 0; i < month - 1; ++i)
                    cday += daysOfMonths[i];
                day = Short.parseShort(str.substring(3));         
                // Uses the 29-day February from daysOfMonths, whatever the year.
                if(day < 1 || day > daysOfMonths[month - 1])
                    throw new ConversionException("Illegal day for month " + month + ": " + day);
            }
            catch(Exception ex) {
                throw new ConversionException("Cannot convert " + str + " into CDAY", ex);
            }
            // "03-01" gives -1 + 31 + 29 + 1 + 1 = 61.
            cday += day + 1;
            return cday;
        }
    
        public static String toString(short utcshort) {
            // The initial value renders as the first day of the year, the same text value 1 gives.
            if (utcshort == 0)
                return "01-01";
            short cday;
            checkRange(utcshort);
            cday = (short)(utcshort - 1);
            int day = 0;
            int month = 1;
            // Subtracts whole months until the rest fits: 61 minus 1 is 60, minus 31 leaves 29,
            // minus 29 leaves 0, which gives "03-01".
            for (int i = 0; i < daysOfMonths.length; ++i) {
                if(cday < daysOfMonths[i]) {
                    day = cday + 1;
                    break;
                }
                cday -= daysOfMonths[i];
                month++;
            }
            // A value that never fits in a month leaves day at 0 and is rejected.
            if (day <= 0)
                throw new ConversionException("Cannot convert internal representation (short)" + cday + " into CDAY");                              
            StringBuilder sb = new StringBuilder(STRING_LEN);
            if(month < 10)
                sb.append('0');
            sb.append(month);
            sb.append('-');
            if(day < 10)
                sb.append('0');
            sb.append(day);
            return sb.toString();
        }
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Mutable holder for a parsed or computed date; YMDToInt changes its day field.
     */
    private static class YMD {
        int year, month, day;
    }
    
    
    /**
     * Julian rule before 1582, Gregorian rule from 1582 on, so 1500 is a leap year and 1700 is
     * not.
     */
    private static boolean IsLeapYear(int year) {
        return (year < 1582) ? 
            year % 4 == 0 :
            year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    
    /**
     * Reads two-digit fields at offset, offset + 3 and, if wanted, offset + 6, and assumes the
     * caller already checked the digits and separators. Hour 24 passes with any minutes, so
     * callers must bound the total.
     */
    private static int parseHMS(String str, int offset, boolean withSeconds) {
        int hours = Integer.parseInt(str.substring(offset, offset+2));
        if(!(hours >= 0 && hours <= 24))
            throw new ConversionException(hours + " out of hours range [00..24]");
        int minutes = Integer.parseInt(str.substring(offset+3, offset+3+2));
        if(!(minutes >= 0 && minutes <= 59))
            throw new ConversionException(minutes + " out of minutes range [00..59]");
        if(withSeconds) {
            int seconds = Integer.parseInt(str.substring(offset+6, offset+6+2));
            if(!(seconds >= 0 && seconds <= 59))
                throw new ConversionException(seconds + " out of seconds range [00..59]");
            return hours*3600 + minutes*60 + seconds;
        }
        else
            return hours*60 + minutes;
    }
    

    /**
     * Reads fixed positions 0 to 3, 5 to 6 and 8 to 9, so it also works on a longer timestamp
     * string.
     */
    private static YMD parseYMD(String str) {
        YMD ymd = new YMD();
        ymd.year = Integer.parseInt(str.substring(0, 4));
        if(!(ymd.year >= 1 && ymd.year <= 9999))
            throw new ConversionException(Integer.toString(ymd.year) + " out of years range [0001..9999]");
        ymd.month = Integer.parseInt(str.substring(5, 7));
        if(!(ymd.month >= 1 && ymd.month <= 12))
            throw new ConversionException(Integer.toString(ymd.month) + " out of months range [01..12]");
        ymd.day = Integer.parseInt(str.substring(8, 10));
        
        // February uses the leap rule for the year; every other month uses its entry in
        // daysOfMonths.
        int daysInMonth = (ymd.month == 2) ?
            IsLeapYear(ymd.year) ? 29 : 28 : daysOfMonths[ymd.month - 1];
        
        if(!(ymd.day >= 1 && ymd.day <= daysInMonth))
            throw new ConversionException(Integer.toString(ymd.day) + " out of days range [01.." + daysInMonth + ']');
        // Rejects the ten days dropped in October 1582, so later day counts stay continuous.
        if (ymd.year == 1582 && ymd.month == 10 && ymd.day > 4 && ymd.day < 15)
            throw new ConversionException("Date does not exist due to introduction of Gregorian calendar (10 days were dropped: Oct 5 through Oct 14)");
        return ymd;
    }
    
    
    /**
     * Adds the days of earlier months to the days of earlier years and returns a zero-based day
     * count, so 0001-01-01 gives 0.
     */
    private static int YMDToInt(YMD ymd) {
        int dtday = daysInPreviousYears(ymd.year);
        for (int i = 0; i < ymd.month - 1; ++i)
            dtday += (i == 1) ? 
                IsLeapYear(ymd.year) ? (short) 29 : (short) 28 :  
                    (ymd.year == 1582 && i == 9) ? (short) 21 : daysOfMonths[i];
        // Moves 1582-10-15 to day 5 of a 21-day October, right after October 4.
        if (ymd.year == 1582 && ymd.month == 10 && ymd.day >= 15)
            ymd.day -= 10;
        return dtday + ymd.day - 1;
    }


    /**
     * Inverse of YMDToInt: starts from the estimate dtday / 365 + 1 and steps down while that year
     * begins after dtday, then walks the months.
     */
    private static YMD intToYMD(int dtday) {
        YMD ymd = new YMD();
        ymd.year = dtday/365 + 1;
        while(ymd.year > 1 && daysInPreviousYears(ymd.year) > dtday)
            ymd.year--;
        dtday -= daysInPreviousYears(ymd.year);
        ymd.month = 0;
        int daysInMonth = daysOfMonths[0];
        // The month index is zero-based in this loop; October 1582 has only 21 days.
        while(dtday >= daysInMonth) {
            dtday -= daysInMonth;
            ymd.month++;
            daysInMonth = (ymd.month == 1) ?
                IsLeapYear(ymd.year) ? 29 : 28 :
                    (ymd.year == 1582 && ymd.month == 9) ? 21: daysOfMonths[ymd.month];
        }
        ymd.month++;
        ymd.day = dtday+1;
        // Inside October 1582, days after the 4th move past the dropped ten days, so in-month day
        // 5 becomes the 15th.
        if(ymd.year == 1582 && ymd.month == 10 && ymd.day > 4)
            ymd.day += 10;
        return ymd;
    }


    /**
     * Returns the days from 0001-01-01 to the start of currentYear: 0 for year 1, 365 for year 2,
     * 1461 for year 5.
     */
    private static int daysInPreviousYears(int currentYear) {
        int lastYear = currentYear - 1;
        int r;
        // the first 1600 years are counted as Julian years:
        // 36525 days per century, 1461 days per 4 years
        int julianYears = (lastYear > 1600) ? 1600 : lastYear;
        // For currentYear 1583 this gives 15 * 36525 + 20 * 1461 + 2 * 365 = 577825, minus the 10
        // dropped days = 577815.
        r = julianYears % 100;
        int days = julianYears / 100 * 36525 + (r >> 2) * 1461 + (r % 4) * 365;
        // Only years after 1582 start after the dropped days.
        if (currentYear > 1582)  // Oct 5 through Oct 14, 1582 were dropped by the Gregorian calendar
            days -= 10;
        if (lastYear > 1600) {
            lastYear = lastYear - 1600;
            // Gregorian years after 1600: 146097 days per 400 years
            days += (lastYear / 400) * 146097;
            // years ending in 00 are no leap years except if divisible by 400 (IsLeapYear),
            // so each remaining century has 36524 days
            lastYear = lastYear % 400;
            r = lastYear % 100;
            days += (lastYear / 100) * 36524 + (r >> 2) * 1461  + (r % 4) * 365;        
        }
        return days;
    }
   
    
    /**
     * Two digits per field; a negative seconds argument leaves out the seconds part.
     */
    private static void appendHMS(StringBuilder sb, int hours, int minutes, int seconds) {
        if (hours < 10)
            sb.append('0');
        sb.append(hours);
        sb.append(':');
        if (minutes < 10)
            sb.append('0');
        sb.append(minutes);
        if (seconds >= 0) {
            sb.append(':');
            if (seconds < 10)
                sb.append('0');
            sb.append(seconds);
        }
    }
    
 
    
    /**
     * Pads the year to four digits, so year 5 becomes "0005". A negative day argument leaves out
     * the day part, which is how DtMonth writes "yyyy-MM".
     */
    private static void appendYMD(StringBuilder sb, int year, int month, int day) {
        String yearS = String.valueOf(year);
        if (year < 1000)
            sb.append("0000".substring(yearS.length()));
        sb.append(yearS);
        sb.append('-');
        if (month < 10)
            sb.append('0');
        sb.append(month);
        if (day >= 0) {
            sb.append('-');
            if (day < 10)
                sb.append('0');
            sb.append(day);
        }
    }
    
    
    
    
    
    
    
    
}
