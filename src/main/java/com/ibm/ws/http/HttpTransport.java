package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.models.config.applicationserver.webcontainer.HTTPTransport;
import com.ibm.websphere.models.config.ipc.Transport;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.util.ServerSocketFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * The transport listens to the given port and farms out connections to a thread
 * from the shared HttpServer thread pool.
 *  
 */
public class HttpTransport implements Runnable {
    /**
     * Constants for properties passed in during initialization.
     */
    public static final String HOST = "Host";
    public static final String PORT = "Port";
    public static final String MAX_CONNECT_BACKLOG = "MaxConnectBacklog";
    public static final String TCP_NO_DELAY = "TcpNoDelay";

    /**
     * Trace component
     */
    private static TraceComponent tc = Tr.register(HttpTransport.class.getName(), HttpServer.TRACE_NAME);

    /**
     * HttpServer object to use to handle requests.
     */
    private HttpServer httpServer = null;

    /**
     * Defaults on the Transport settings
     */
    private String host = null;
    private int port = -1;
    private int maxBacklog = 511;
    private boolean tcpNoDelay = true;

    private ServerSocket serverSocket;
    private volatile boolean alive;

    /**
     * Switched to https only when the settings enable SSL.
     */
    private String scheme = HTTP;
    private boolean isSecure = false;
    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private Thread acceptThread = null;

    /**
     * Constructor.
     */
    public HttpTransport() {

    }

    /**
     * Initializes an HttpTransport with the specified HTTPTransport object.
     * 
     * @param httpServer
     *            The HttpServer object this transport will belong to.
     */
    public void initialize(HttpServer httpServer, Transport settings)
    throws Exception {
	initialize(httpServer, settings, new Properties());
    }

    /**
     * Initializes the object.
     * 
     * @param server
     *            The HttpServer object this transport will belong to.
     * @param settings
     *            The settings for the model object.
     * @param props
     *            Any other properties.
     */
    public void initialize(HttpServer server,
			   Transport settings,
			   Properties props)
    throws Exception {

	if (tc.isEntryEnabled())
	    Tr.entry(tc, "initialize");

	// Set the server for this HttpTransport and activate this
	// HttpTransport.
	httpServer = server;
	// Set before the accept thread starts, so run does not exit at once.
	alive = true;

	// If a host name is specified for this transport, lookup the
	// address.
	InetAddress host = null;
	String hostString = getHost();
	// An empty or "*" host leaves the address null, which binds the socket to all local addresses.
	if (hostString != null && hostString.length() != 0) {
	    if (!hostString.equals("*"))
		host = InetAddress.getByName(hostString);
	}

	// Create and initialize the server socket with the settings.
	if (settings != null && ((HTTPTransport) settings).isSslEnabled()) {
	    scheme = HTTPS;
	    isSecure = true;
	    // A port of -1 means none was set; the scheme's standard port is used instead.
	    if (port == -1) {
		port = 443;
	    }
	    serverSocket = new HttpSSLServerSocketFactory(props)
		.createServerSocket(port, maxBacklog, host);
	}
	else {
	    if (port == -1) {
		port = 80;
	    }

	    // An optional per-port properties file configures the server socket factory.
	    String socketProperties = System.getProperty("com.ibm.ws.http.socketProps." + port);

	    if (socketProperties != null) {
		Properties socketProps = new Properties(); 
		try (FileInputStream in = new FileInputStream(socketProperties)) {
		    socketProps.load(in);
		}
		serverSocket = ServerSocketFactory.getInstance(port, maxBacklog, host, this, socketProps);
	    }
	    else {
		serverSocket = new ServerSocket(port, maxBacklog, host);
	    }
	}

	// Start the `accept' thread for this listener.
	acceptThread = new Thread(this, serverSocket.toString());
	acceptThread.start();

	if (tc.isEntryEnabled())
	    Tr.exit(tc, "initialize");
    }

    /**
     * Shutdown this Transport and wait for it to exit.
     *  
     */
    public void shutdown(boolean b) {
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "shutdown");

	// Cleared first so that the accept loop, once woken, exits instead of serving the wake-up
	// socket.
	alive = false;
	try {
	    // Open a socket to the listener to wake up the blocked `accept',
	    // and interrupt the thread in case it sleeps after an accept failure.
	    try {
		// A local connection unblocks accept; the loop then sees alive false and closes that
		// socket, and this side is closed at once.
		new Socket("localhost", serverSocket.getLocalPort()).close();
	    } catch (Exception sock_e) {
		FFDCFilter.processException(sock_e, "com.ibm.ws.http.HttpTransport.run", "125");
	    }
	    acceptThread.interrupt();
	    // Waits at most 10 seconds for the accept thread to finish closing the server socket.
	    acceptThread.join(10000);
	} catch (InterruptedException e) {
	    FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "134");
	    if (tc.isDebugEnabled())
		Tr.debug(tc, "shutdown", e);
	}

	if (tc.isEntryEnabled())
	    Tr.exit(tc, "shutdown");
    }

    /**
     * Returns if this Transport is still alive.
     * 
     * @return boolean Denoting if this transport has been deactivated.
     *  
     */
    public boolean isAlive() {
	return alive;
    }

    /**
     * Listen for a connection on the port.
     *  
     */
    public void run() {
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "run");

	// Serve connections until the `alive' flag is cleared.
	while (alive) {
	    Socket socket = null;
	    // Accept any connections made.
	    try {
		socket = serverSocket.accept();
	    } catch (IOException e) {
		FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "153");
		// Failures after shutdown are expected and are not retried.
		if (alive) {
		    if (tc.isDebugEnabled())
			Tr.debug(tc, "server socket accept failure", e);

		    // The accept is retried indefinitely, so wait a while
		    // before trying again.
		    try {
			// A 30 second pause stops a persistent accept failure from spinning the thread.
			Thread.sleep(30000);
		    } catch (InterruptedException e2) {
		    }
		}
	    }

	    if (socket != null) {
		// A socket accepted after shutdown began, such as the wake-up connection, is closed
		// without being served.
		if (alive) {
		    HttpConnection connection = null;
		    try {
			// Create a new HttpConnection object from the
			// shared HttpServer.
			connection = httpServer.allocateConnection();
			// Failures here or in handleConnection return the connection to the pool and close the
			// socket so the listener keeps running.
			connection.init(this, socket);

			// Tell the HttpServer to handle the connection.
			httpServer.handleConnection(connection);

		    } catch (Throwable e) {
			FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "175");
			if (connection != null)
			    httpServer.freeConnection(connection);

			// Log a message and keep the server running.
			if (tc.isDebugEnabled())
			    Tr.debug(tc, "failure handling connection", e);
			try {
			    socket.close();
			} catch (IOException e2) {
			}
		    }
		} else {
		    try {
			socket.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}

	// Close the server socket.
	if (serverSocket != null) {
	    try {
		// The server socket is closed only by this thread, after the loop ends.
		serverSocket.close();
	    } catch (IOException e) {
		FFDCFilter.processException(e, "com.ibm.ws.http.HttpTransport.run", "198");
		if (tc.isDebugEnabled())
		    Tr.debug(tc, "error closing server socket", e);
	    }
	}

	if (tc.isEntryEnabled())
	    Tr.exit(tc, "run");
    }

    //-----------------------------------------------------------------------
    // Access method to the properties on this transport.                //
    //-----------------------------------------------------------------------

    /**
     * @return A boolean flag which indicates this transport is over HTTPS.
     */
    public boolean isSecure() {
	return isSecure;
    }

    /**
     * @return The String which indicates over which scheme this transport is.
     */
    public String getScheme() {
	return scheme;
    }

    /**
     * @return The HttpServer object for this HttpTransport.
     */
    public HttpServer getHttpServer() {
	return httpServer;
    }

    /**
     * Set the HttpServer object for this HttpTransport.
     */
    public void setHttpServer(HttpServer httpServer) {
	this.httpServer = httpServer;
    }

    /**
     * @return The host name (or `*') for the server socket.
     */
    public String getHost() {
	return host;
    }

    /**
     * Set the host name for the server socket.
     */
    public void setHost(String host) {
	this.host = host;
    }

    /**
     * @return The port for the server socket.
     */
    public int getPort() {
	return port;
    }

    /**
     * Set the port for the server socket.
     */
    public void setPort(String p) {
	// A non-numeric port throws NumberFormatException and leaves the old value.
	port = Integer.parseInt(p);
    }

    /**
     * @return The max backlog for incoming connections to the socket.
     */
    public int getMaxBacklog() {
	return maxBacklog;
    }

    /**
     * Set the max backlog for the server socket.
     */
    public void setMaxBacklog(String value) {
	maxBacklog = Integer.parseInt(value);
    }

    /**
     * @return The TCP no delay flag.
     */
    public boolean getTcpNoDelay() {
	return tcpNoDelay;
    }

    public void setTcpNoDelay(String value) {
	tcpNoDelay = getBooleanValue(TCP_NO_DELAY, value, true);
    }

    /**
     * Parses and validates a boolean value from a property.  
     * 
     * @param property     The property name.
     * @param value        The String value of the property.
     * @param defaultValue The default for this value if the property is invalid.
     * 
     * @return boolean The boolean derived from the property string value or
     *                 the default if the property value is invalid.
     */
    private boolean getBooleanValue(String property,
				    String value,
				    boolean defaultValue) {
	// Only "true" or "false" in any case are accepted; anything else logs a warning and returns
	// the default. A null value throws NullPointerException.
	if (value.equalsIgnoreCase("true")) {
	    Tr.debug(tc, property + " set to true");
	    return true;
	}
	if (value.equalsIgnoreCase("false")) {
	    Tr.debug(tc, property + " set to false");
	    return false;
	}
		
	Tr.warning(tc, "invalid value for " + property + ": '" + value
		   + "'; setting to " + defaultValue);

	return defaultValue;
    }

}
