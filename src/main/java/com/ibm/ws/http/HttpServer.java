package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.util.ObjectPool;
import com.ibm.ws.util.ThreadPool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * HTTP web server.
 */
public class HttpServer {
    /**
     * Constants for properties passed in during initialization.
     */
    public static final String MAX_KEEP_ALIVE_CONNECTIONS = "MaxKeepAliveConnections";
    public static final String MAX_KEEP_ALIVE_REQUESTS = "MaxKeepAliveRequests";
    public static final String CONNECTION_IO_TIMEOUT = "ConnectionIOTimeOut";
    public static final String CONNECTION_KEEP_ALIVE_TIMEOUT = "ConnectionKeepAliveTimeOut";

    /**
     * Trace names.
     */
    public static final String TRACE_NAME = "HTTP_Transport";
    public static final boolean DEBUG = false;

    /**
     * Trace component
     */
    private static TraceComponent tc = Tr.register(HttpServer.class.getName(), TRACE_NAME);

    /**
     * ThreadPool used to manage the threads which handle a connection.
     */
    private ThreadPool threadPool = null;

    /**
     * ObjectPool used to manage the HttpConnections.
     */
    private ObjectPool connectionPool = null;

    /**
     * Properties which can be set on this class with defaults and parsed values.
     */
    private int maxKeepAliveConnections;
    private boolean maxKeepAliveConnectionsSet = false;

    private int maxKeepAliveRequests;
    private boolean maxKeepAliveRequestsSet = false;

    private int connectionIOTimeout;
    private boolean connectionIOTimeoutSet = false;

    private int connectionKeepAliveTimeout;
    private boolean connectionKeepAliveTimeoutSet = false;

    private int connectionKeepAliveCnt;

    /**
     * List of HttpTransport objects.
     */
    private ArrayList transports = new ArrayList();

    /**
     * HttpServer constructor.
     * 
     * @param threadPool
     *            The ThreadPool used to handle all HttpTransport connections.
     *  
     */
    public HttpServer(ThreadPool threadPool) {
	// Set the single pool of threads.
	this.threadPool = threadPool;

	// Set the pool for HttpConnection objects with one per thread in the
	// ThreadPool.
	final int maxConnections = threadPool.getMaximumPoolSize();
	// The pool holds at most one connection per pool thread, since each running connection
	// occupies a thread.
	connectionPool =
	    new ObjectPool("HTTP connection", maxConnections) {
		protected Object createObject() {
		    return createHttpConnection();
		}
	    };

	// Set the default values for the configurable properties. 
	// Default 9/10ths of the threads to keep alive.
	maxKeepAliveConnections = (maxConnections * 9) / 10;
	maxKeepAliveRequests = 100;
	// Both timeouts are held in milliseconds; the setters take seconds and multiply by 1000.
	connectionKeepAliveTimeout = 5000;
	connectionIOTimeout = 5000;
	connectionKeepAliveCnt = 0;
    }

    /**
     * Add an HttpTransport to the active list.
     *  
     */
    public void addTransport(HttpTransport transport) {
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "addTransport");
	transports.add(transport);
	if (tc.isEntryEnabled())
	    Tr.exit(tc, "addTransport");
    }

    /**
     * Shutdown all the active Transports that are running.
     *  
     */
    public void shutdown() {
	if (tc.isEntryEnabled())
	    Tr.entry(tc, "shutdown");

	// Transports are removed before shutdown so each is shut down once even if it is added again
	// meanwhile.
	while (!transports.isEmpty()) {
	    HttpTransport transport =
		(HttpTransport) transports.remove(0);
	    transport.shutdown(true);
	}

	if (tc.isEntryEnabled())
	    Tr.exit(tc, "shutdown");
    }

    /**
     * Handle an incoming connection from an HttpTransport.
     *  
     */
    public void handleConnection(HttpConnection connection) {
	try {
	    // If the pool execute is interrupted the connection is dropped silently and not returned
	    // to the pool.
	    threadPool.execute(connection);
	} catch (InterruptedException e) {
	    // Ignored.
	}
    }

    /**
     * Allocate an HttpConnectionObject.
     * 
     * @return The next HttpConnection from the pool.
     *  
     */
    public HttpConnection allocateConnection() {
	return (HttpConnection) connectionPool.remove();
    }

    /**
     * Free an HttpConnection to the pool.
     * 
     * @return The negated result of adding the connection to the pool.
     *  
     */
    public boolean freeConnection(HttpConnection hc) {
	// The ObjectPool add result is negated before it is returned, so true here means the pool did
	// not accept the connection.
	return !connectionPool.add(hc);
    }

    /**
     * Reserve a keep-alive slot if the limit has not been reached.
     * 
     * @return true if a keep-alive slot was reserved.
     *  
     */
    public boolean allocateKeepAlive() {
	// Only keep alive connections are counted.  The check is made first
	// before the `synchronized' block to save overhead.
	if (connectionKeepAliveCnt < maxKeepAliveConnections) {
	    synchronized (this) {
			if (connectionKeepAliveCnt < maxKeepAliveConnections) {
			    connectionKeepAliveCnt++;
			    return true;
			}
	    }
	}
	return false;
    }

    /**
     * Release a keep-alive slot.
     *  
     */
    public void freeKeepAlive() {
	synchronized (this) {
	    // Each call must match an earlier successful allocateKeepAlive, or the count goes below
	    // the real number of keep-alive connections.
	    connectionKeepAliveCnt--;
	}
    }

    /**
     * Set the ThreadPool.
     */
    public void setThreadPool(ThreadPool threadPool) {
	this.threadPool = threadPool;
    }

    /**
     * Return the ThreadPool.
     */
    public ThreadPool getThreadPool() {
	return threadPool;
    }

    /**
     * Returns the maxKeepAliveConnections.
     * 
     * @return int
     */
    public int getMaxKeepAliveConnections() {
	return maxKeepAliveConnections;
    }

    /**
     * Sets the maxKeepAliveConnections.
     * 
     * @param value
     *            The maxKeepAliveConnections to set
     */
    public void setMaxKeepAliveConnections(String value) {
	// Only the first value set takes effect; later values are logged as warnings and ignored.
	if (maxKeepAliveConnectionsSet) {
	    Tr.warning(tc, "MaxKeepAliveConnections is already set to "
		+ maxKeepAliveConnections + "; ignoring " + value);
	    return;
	}
	// A non-numeric value throws NumberFormatException and leaves the default and the flag
	// unchanged.
	maxKeepAliveConnections = Integer.parseInt(value);
	maxKeepAliveConnectionsSet = true;
    }

    /**
     * Returns the maxKeepAliveRequests.
     * 
     * @return int
     */
    public int getMaxKeepAliveRequests() {
	return maxKeepAliveRequests;
    }

    /**
     * Sets the maxKeepAliveRequests.
     * 
     * @param value
     *            The maxKeepAliveRequests to set
     */
    public void setMaxKeepAliveRequests(String value) {
	if (maxKeepAliveRequestsSet) {
	    Tr.warning(tc, "MaxKeepAliveRequests is already set to "
		+ maxKeepAliveRequests + "; ignoring " + value);
	    return;
	}
	maxKeepAliveRequests = Integer.parseInt(value);
	maxKeepAliveRequestsSet = true;
    }

    /**
     * Returns the connectionIOTimeout.
     * 
     * @return int
     */
    public int getConnectionIOTimeout() {
	return connectionIOTimeout;
    }

    /**
     * Sets the connectionIOTimeout.
     * 
     * @param value
     *            The connectionIOTimeout to set, in seconds
     */
    public void setConnectionIOTimeout(String value) {
	if (connectionIOTimeoutSet) {
	    Tr.warning(tc, "ConnectionIOTimeOut is already set to "
		+ connectionIOTimeout + "; ignoring " + value);
	    return;
	}
	// Seconds are converted to milliseconds, so "30" stores 30000; values above about 2147483
	// seconds overflow the int.
	connectionIOTimeout = Integer.parseInt(value) * 1000;
	connectionIOTimeoutSet = true;
    }

    /**
     * Returns the connectionKeepAliveTimeout.
     * 
     * @return int
     */
    public int getConnectionKeepAliveTimeout() {
	return connectionKeepAliveTimeout;
    }

    /**
     * Sets the connectionKeepAliveTimeout.
     * 
     * @param value
     *            The connectionKeepAliveTimeout to set, in seconds
     */
    public void setConnectionKeepAliveTimeout(String value) {
	if (connectionKeepAliveTimeoutSet) {
	    Tr.warning(tc, "ConnectionKeepAliveTimeOut is already set to "
		+ connectionKeepAliveTimeout + "; ignoring " + value);
	    return;
	}
	// Seconds are converted to milliseconds, as for the I/O timeout.
	connectionKeepAliveTimeout = Integer.parseInt(value) * 1000;
	connectionKeepAliveTimeoutSet = true;
    }

    /**
     * Create an HttpConnection. This is provided so that a subclass of
     * HttpServer can create a subclass of HttpConnection.
     */
    protected HttpConnection createHttpConnection() {
	// Called by the connection pool whenever it needs a new object.
	return new HttpConnection();
    }

    /**
     * Main for testing the HttpServer.
     */
    public static void main(String args[]) {
	Hashtable table = new Properties();
	table.put("type", "HTTP");
	table.put("port", "80");
	try {
	    // Create the HttpServer.
	    HttpServer server =
		new HttpServer(new ThreadPool("HttpServer", 5, 20));

	    HttpTransport transport = new HttpTransport();
	    // With no settings the transport listens with plain HTTP on the default port 80.
	    transport.initialize(server, null);

	} catch (Exception e) {
	    // Print any exceptions caught.
	    e.printStackTrace();
	}
    }

}
