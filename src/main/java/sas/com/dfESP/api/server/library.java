package sas.com.dfESP.api.server;

import java.util.logging.Level;

/**
 * The dfESPlibrary defines the library initialization routines.
 */
public interface library {
    /**
     * This must be the first library call and it must be called first!
     */
    public boolean clientInitialize (Level level);
    /**
     * Perform cleanup prior to exiting.
     */
    public void clientShutdown ();
}
