/*
 * Short aliases for java.util.logging levels, inherited by implementing classes such as CLog so
 * that code can write LL_WAR instead of Level.WARNING.
 */
package org.daltenia.fxclientlauncher.log;

import java.util.logging.Level;

public interface CLogConstants
{  
    // Mapping:  ALL -> FINE -> INFO -> WARNING -> SEVERE -> OFF.  
    public final static Level LL_ERR = Level.SEVERE;
    public final static Level LL_WAR = Level.WARNING;
    public final static Level LL_INF = Level.INFO;
    public final static Level LL_DBG = Level.FINE;

}
