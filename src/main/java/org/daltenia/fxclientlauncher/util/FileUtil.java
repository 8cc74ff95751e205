/*
 * Static helpers for reading, writing, creating, removing and renaming files and directories on
 * the local disk. Most methods first turn backslashes into slashes. The withError flag chooses
 * whether a failure throws an Error or yields an empty result (an empty string, an empty array or
 * nothing written). CLog relies on ensureDirectoryForFileExists. renameDirectory logs through
 * CLog.L, so logging must be initialized before it is called.
 */
package org.daltenia.fxclientlauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.daltenia.fxclientlauncher.IStatusUpdate;
import org.daltenia.fxclientlauncher.log.CLog;

/** 
 * Class that allows to read and write files as byte[] or as text.
 */
public class FileUtil
{
  
    // ================================================================================
    // String content
    // ================================================================================
    
    public static String readUTF8File(String fileName, boolean withError)
    {
        return readTextFile(fileName, "UTF-8", withError);
    }
    
    public static String readTextFile(String fileName, String encoding, boolean withError)
    {
        try
        {
            // With withError false, a failed read gives an empty array, so the result here is an
            // empty string.
            byte[] content = readFile(fileName, withError);
            // A null encoding decodes with the platform default charset.
            if (encoding != null)
                return new String(content, encoding);
            return new String(content);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not read "+fileName);
            return new String(); 
        }
    }
    
    // ================================================================================
    // Byte content
    // ================================================================================
    
    public static byte[] readFile(String fileName, boolean withError)
    {
        fileName = fileName.replace('\\','/');
        try
        {
            File file = new File(fileName);
            // The buffer is sized from the file length, cast to int.
            int n = (int)file.length();
    
            InputStream is = new FileInputStream(fileName);
    
            byte[] bytes = new byte[n];
    
            try
            {
                is.read(bytes, 0, n);
            }
            finally
            {
                is.close();
            }
    
            return bytes;
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not read " + fileName);
            // A missing or unreadable file ends here when withError is false.
            return new byte[0];
        }
    }

    public static void writeFile(String fileName, byte[] bytes, boolean withError)
    {
        // Null content writes nothing and creates no file.
        if (bytes == null) return;
        fileName = fileName.replace('\\','/');
        try
        {
            // FileOutputStream replaces any existing content of the file.
            FileOutputStream fos = new FileOutputStream(fileName);
            try
            {
                fos.write(bytes);
            }
            finally
            {
                fos.close();
            }
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not write byte array into file " + fileName);
        }
    }
     
    public static boolean checkIfFileExists(String fileName)
    {
        fileName = fileName.replace('\\','/');
        try
        {
            return new File(fileName).exists();
        }
        catch (Exception exc)
        {
            return false;
        }
    }
    
    /**
     * Walks each prefix ending before a '/', creating missing directories from the top down. The
     * last segment is treated as a file name and is not created. For "root/log/log.txt" it checks
     * "root", then "root/log", and stops. Any failure is swallowed.
     */
    public static void ensureDirectoryForFileExists(String fileName)
    {
        try
        { 
            fileName = fileName.replace('\\','/');
            int currentIndex = -1;
            while (true)
            { 
                currentIndex = fileName.indexOf('/',currentIndex+1);
                if (currentIndex < 0) return;
                String dirName = fileName.substring(0,currentIndex);
                if (!checkIfFileExists(dirName))
                    createDirectory(dirName);
            }
        }
        catch (Throwable e)
        {
            
        }
    }

    public static void removeDirectory(String directory)
    {
        removeDirectory(new File(directory));
    }
    /**
     * Deletes children depth-first, then the directory itself. It returns false at the first
     * failed delete, leaving the rest in place, and also returns false when dir is not a
     * directory.
     */
    public static boolean removeDirectory(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(dir, children[i]);
                boolean success = child.isDirectory() ? removeDirectory(child) : child.delete();
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            return false;
        }
 
    }
    
    /**
     * Attempts to rename unzipped directory until it did not get a hanging handle.
     * Callback can be provided, it will be updated with status information
     */
    public static void renameDirectory(String fromDirectory, String toDirectory, IStatusUpdate su)
    {
        try
        {
            // The target must not already exist; this case also ends in the Error thrown below.
            if (checkIfFileExists(toDirectory))
                throw new Error("toDirectory already exists");
            
            // Up to 15 attempts, 2 seconds apart, so about 30 seconds before giving up.
            int counter = 15;
            for (int i=0; i<counter; i++)
            {
                File fFrom = new File(fromDirectory);
                File fTo = new File(toDirectory);
                boolean success = fFrom.renameTo(fTo);
                
                if (success)
                    return;

                // A false result from renameTo still counts as success if the target now exists.
                if (checkIfFileExists(toDirectory))
                    return;
                
                if (su != null)
                {
                    su.updateDetail("Attempts to rename unzipped directory: " + (i+1) + ", will continue...", -1); 
                }
                Thread.sleep(2000);
            }
            throw new Error("Renaming directory was not successful");
        }
        catch (Throwable t)
        {
            // Every failure is logged through CLog.L and rethrown as an Error.
            CLog.L.log(CLog.LL_INF, "", t);
            throw new Error(t); 
        }
    }

    public static boolean createDirectory(String directory)
    {
        directory = directory.replace('\\','/');
        try
        {
            File f = new File(directory);
            // mkdir creates only the last level; it returns false if the directory exists or its
            // parent is missing.
            return f.mkdir();
        }
        catch (Exception exc)
        {
            throw new Error("Could not create directory " + directory+".");
        }
    }
    
    // ================================================================================
    // String extensions
    // ================================================================================

    /**
     * write UTF-8 Strings to files.
     */
    public static void writeUTF8File(String fileName, String content, boolean withError)
    {
        writeTextFile(fileName, content, "UTF-8", withError);
    }
    
    /**
     * write String to files using the given character encoding.
     */
    public static void writeTextFile(String fileName, String content, String encoding, boolean withError)
    {
        try
        {
            byte[] bytes;
            // A null encoding encodes with the platform default charset.
            if (encoding != null)
                bytes = content.getBytes(encoding);
            else bytes = content.getBytes();
            writeFile(fileName, bytes, withError);
        }
        catch (Throwable t)
        {
            if (withError)
                throw new Error("Could not write " + fileName);
        }
    }
    
    // ================================================================================
    // Internet resources
    // ================================================================================

    public static String findFileNameFromUrl(String url) 
    {
        if (url == null)
            return null;
        int index = url.lastIndexOf("/");
        return url.substring(index + 1);
    }
 
    
}
