package com.ibm.websphere.models.config.applicationserver.webcontainer;

import com.ibm.websphere.models.config.ipc.Transport;

/**
 * The settings of an HTTP transport: whether it listens with SSL.
 */
public class HTTPTransport extends Transport
{
    /**
     * Defaults to false, so a transport listens without SSL unless this is set.
     */
    private boolean sslEnabled;

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }
}
