/*
 * Sets up one shared java.util.logging Logger, kept in the static field L, that writes through a
 * console handler and one file handler at rootDirectory/log/log.txt, both using CLogFormatter.
 * initialize must run before setLevel or any use of L. Further initialize calls do nothing until
 * destroy clears L again. destroy detaches the console handler and closes the file handlers. stamp
 * keeps the time of its previous call to report the milliseconds elapsed since then.
 */
package org.daltenia.fxclientlauncher.log;

import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.daltenia.fxclientlauncher.util.FileUtil;

/**
 * Utility to keep the log code in a single class. Prevents multiple appender and logger objects
 * from coming up.
 */
public class CLog implements CLogConstants
{
    /**
     * Null until initialize succeeds and again after destroy; other classes, such as
     * FileUtil.renameDirectory, log through it directly.
     */
    public static Logger L;
    static public class StdOutConsoleHandler extends ConsoleHandler
    {
    }
    private static long   s_stamp = -1;
    private static int    s_logCounter = 0;
    private static Handler s_consoleHandler;

    public static void initialize(String rootDirectory)
    {
        // Makes initialize idempotent, so handlers are not added a second time to the same named
        // logger.
        if (L != null)
            return;
        try
        {
            L = Logger.getLogger("org.daltenia.clientfxloader");
            L.setLevel(LL_INF);
            // Stops records from also reaching the root logger's default console handler, so each
            // message is printed once.
            L.setUseParentHandlers(false);
            s_consoleHandler = new StdOutConsoleHandler();
            s_consoleHandler.setFormatter(new CLogFormatter());
            L.addHandler(s_consoleHandler);
            addClientLogFileHandler(rootDirectory + "/log/log.txt", Level.INFO, 1, 1000000000);
        }
        catch (Exception exc)
        {
            // Only reported on stderr; L may already be assigned but only partly configured.
            System.err.println("Problem when creating the log handler: " + exc.toString());
        }
    }

    public static void destroy()
    {
        try
        {
            L.removeHandler(s_consoleHandler);
            for (Handler h : L.getHandlers())
            {
                if (h instanceof CLogFileHandler)
                {
                    L.removeHandler(h);
                    h.close();
                }
            }
            s_consoleHandler = null;
            L = null;
        }
        catch (Throwable t)
        {
        }
    }

    public static void setLevel(Level level)
    {
        L.setLevel(level);
        s_consoleHandler.setLevel(level);
    }

    /**
     * Returns the milliseconds since the previous call as a five-character field: 42 ms gives
     * ".....42", cut to its last five characters "...42", then "[...42] - ". The first call gives
     * "[....0] - ". Gaps above five digits keep only their last five digits, so 123456 shows as
     * "23456".
     */
    public static String stamp()
    {
        long millis;
        if (s_stamp == -1)
        {
            s_stamp = new Date().getTime();
            millis = 0;
        }
        else
        {
            long newStamp = new Date().getTime();
            millis = newStamp - s_stamp;
            s_stamp = newStamp;
        }
        String result = ".....";
        result += millis;
        result = result.substring(result.length() - 5);
        result = "[" + result + "] - ";

        return result;
    }

    /**
     * Removes every existing CLogFileHandler first, so at most one file handler of this type is
     * attached after each call.
     */
    private static void addClientLogFileHandler(String clientLogFile, Level clientLogLevel, int clientLogCount, int clientLogLimit)
    {
        //
        // remove existing client log file handlers
        //
        try
        {
            for (Handler h : L.getHandlers())
            {
                if (h instanceof CLogFileHandler)
                {
                    L.removeHandler(h);
                    h.close();
                }
            }
        }
        catch (Throwable t)
        {
            L.log(CLog.LL_WAR, "Problem when removing file handler from log", t);
        }

        //
        // create new client log file handler
        //
        try
        {
            // The parent directories must exist for FileHandler to open the file.
            FileUtil.ensureDirectoryForFileExists(clientLogFile);
            // Append false starts the file afresh on each initialize.
            FileHandler fh = new CLogFileHandler(clientLogFile, clientLogLimit, clientLogCount, false);
            fh.setFormatter(new CLogFormatter());
            fh.setLevel(clientLogLevel);
            L.addHandler(fh);
        }
        catch (Throwable t)
        {
            L.log(CLog.LL_WAR, "Problem adding file handler for logging", t);
        }
    }

}
