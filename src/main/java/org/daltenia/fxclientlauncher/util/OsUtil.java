package org.daltenia.fxclientlauncher.util;

import org.daltenia.fxclientlauncher.IConstants;

public class OsUtil implements IConstants
{

    /**
     * Returns the windows type - either windows32 or windows64 (or linux32)
     * @return
     */
    static public String getOs()
    {
        // Only Linux is detected. Every other system is reported as Windows.
        if (OsUtil.checkIfLinux())
            return OS_LINUX32;
        if (OsUtil.checkIfWindows64())
            return OS_WINDOWS64;
        return OS_WINDOWS32;
    }
    
    /**
     * Checks if running in Linux
     * @return
     */
    static public boolean checkIfLinux()
    {
        String osName = System.getProperty("os.name");
        // A case-sensitive substring match on os.name, so "Linux" matches.
        if (osName.contains("nux"))
            return true;
        return false;
    }
    
    /**
     * Checks if running in Windows
     * @return
     */
    static public boolean checkIfWindows()
    {
        if (OsUtil.checkIfLinux())
            return false;
        return true;
    }
    
    /**
     * Checks if running in Windows 64
     * @return
     */
    static public boolean checkIfWindows64()
    {
        if (!OsUtil.checkIfWindows())
            return false;
        String osArch = System.getProperty("os.arch");
        // Only an os.arch of exactly "x86" counts as 32-bit. Any other value counts as 64-bit.
        if (osArch.equals("x86"))
            return false;
        return true;
    }
}
