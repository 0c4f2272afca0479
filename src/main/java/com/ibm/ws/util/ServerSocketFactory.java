package com.ibm.ws.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Makes the server socket for a port that has a socket-properties file.
 */
public class ServerSocketFactory
{
    /**
     * The settings read from the file; each is applied before the socket binds.
     */
    public static final String REUSE_ADDRESS = "ReuseAddress";
    public static final String RECEIVE_BUFFER_SIZE = "ReceiveBufferSize";

    private static final TraceComponent tc = Tr.register(ServerSocketFactory.class);

    /**
     * @param port    the port to bind
     * @param backlog the longest queue of incoming connections
     * @param host    the local address, or null for all of them
     * @param owner   the listener the socket is for
     * @param props   the settings read from the socket-properties file
     */
    public static ServerSocket getInstance(int port, int backlog, InetAddress host,
                                           Object owner, Properties props)
    throws IOException
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getInstance", new Object[] { new Integer(port), owner, props });

        // The socket is created unbound so that these options are set before bind. Address reuse,
        // and receive buffers larger than 64K, take effect only if set before binding.
        ServerSocket socket = new ServerSocket();
        String value = props.getProperty(REUSE_ADDRESS);
        if (value != null)
            socket.setReuseAddress(Boolean.valueOf(value.trim()).booleanValue());
        value = props.getProperty(RECEIVE_BUFFER_SIZE);
        if (value != null)
            socket.setReceiveBufferSize(Integer.parseInt(value.trim()));
        // A null host binds the wildcard address; a backlog of 0 or less uses the default.
        socket.bind(new InetSocketAddress(host, port), backlog);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getInstance", socket);
        return socket;
    }
}
