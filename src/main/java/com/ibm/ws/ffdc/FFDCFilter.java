package com.ibm.ws.ffdc;

/**
 * First failure data capture: records an exception that was caught, with
 * the place it was caught at, on standard error.
 */
public class FFDCFilter
{
    /**
     * @param th       the exception caught
     * @param sourceId the method that caught it
     * @param probeId  the place within that method
     */
    public static void processException(Throwable th, String sourceId, String probeId)
    {
        // Locked on System.err so that one exception's header and stack trace are not interleaved
        // with another call here.
        synchronized (System.err) {
            System.err.println("FFDC " + sourceId + " " + probeId + ": " + th);
            th.printStackTrace();
        }
    }

    /**
     * The caller object is accepted for the callers' sake; only the source
     * id, probe id and exception are recorded.
     */
    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis)
    {
        processException(th, sourceId, probeId);
    }
}
