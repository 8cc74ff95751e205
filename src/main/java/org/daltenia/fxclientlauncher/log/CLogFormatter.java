/*
 * Formats each log record as one line, "year:month:day hour:minute:second:millis | thread | level
 * | message .......... class>method". When a throwable is attached, its stack trace follows. The
 * fields are given fixed widths by zero-padding the date parts and space-padding the thread id and
 * level.
 */
package org.daltenia.fxclientlauncher.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CLogFormatter extends Formatter
{

    /**
     * Reused for every record; format sets its time before reading any field, so no value carries
     * over between calls.
     */
    Calendar cal = Calendar.getInstance();

    public String format(LogRecord record)
    {
        StringBuffer result = new StringBuffer();
        cal.setTimeInMillis(record.getMillis());
        result.append(cal.get(Calendar.YEAR));
        result.append(":");
        // Calendar.MONTH is zero-based, hence the +1.
        result.append(fv(cal.get(Calendar.MONTH) + 1 + "", 2));
        result.append(":");
        result.append(fv(cal.get(Calendar.DAY_OF_MONTH) + "", 2));
        result.append(" ");
        result.append(fv(cal.get(Calendar.HOUR_OF_DAY) + "", 2));
        result.append(":");
        result.append(fv(cal.get(Calendar.MINUTE) + "", 2));
        result.append(":");
        result.append(fv(cal.get(Calendar.SECOND) + "", 2));
        result.append(":");
        result.append(fv(cal.get(Calendar.MILLISECOND) + "", 3));
        result.append(" | ");
        result.append(fs(record.getThreadID() + "", 6));
        result.append(" | ");
        result.append(fs(record.getLevel() + "", 8));
        result.append(" | ");
        result.append(record.getMessage());
        result.append(" .......... ");
        result.append(record.getSourceClassName());
        result.append(">");
        result.append(record.getSourceMethodName());
        result.append("\n");
        if (record.getThrown() != null)
        {
            // Prints the stack trace into memory so it can be appended to the returned string.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            record.getThrown().printStackTrace(pw);
            pw.flush();
            result.append(".......... Stacktrace Info ..........\n");
            result.append(baos.toString());
        }

        return result.toString();
    }

    /**
     * Left-pads with zeros and keeps the last length characters: fv("7",2) turns "0007" into "07",
     * and fv("5",3) gives "005".
     */
    private String fv(String value, int length)
    {
        if (value.length() < length)
            value = "000" + value;
        return value.substring(value.length() - length);
    }

    /**
     * Right-pads with spaces and keeps the first length characters: fs("INFO",8) gives "INFO    ",
     * and a seven-digit thread id "1234567" becomes "123456".
     */
    private String fs(String value, int length)
    {
        if (value.length() < length)
            value = value + "          ";
        return value.substring(0, length);
    }

}
