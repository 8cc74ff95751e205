/*
 * A FileHandler subclass that adds no behaviour. Each constructor passes its arguments unchanged
 * to the matching FileHandler constructor. Its distinct type lets CLog find its own file handlers
 * with instanceof and remove and close only those.
 */
package org.daltenia.fxclientlauncher.log;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * Extension of FileHandler
 */
public class CLogFileHandler extends FileHandler
{

    /**
     * Uses the FileHandler default constructor, which takes its settings from the LogManager
     * properties.
     */
    public CLogFileHandler() throws IOException, SecurityException
    {
    }

    public CLogFileHandler(String pattern) throws IOException, SecurityException
    {
        super(pattern);
    }

    public CLogFileHandler(String pattern, boolean append) throws IOException, SecurityException
    {
        super(pattern, append);
    }

    public CLogFileHandler(String pattern, int limit, int count) throws IOException, SecurityException
    {
        super(pattern, limit, count);
    }

    public CLogFileHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException
    {
        super(pattern, limit, count, append);
    }
 
}
