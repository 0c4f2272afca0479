/*
 * Builds the listening socket for an HTTPS transport from the Properties given at construction.
 * When no key store path is set, createServerSocket uses the JVM's default SSL server socket
 * factory. Otherwise it loads the key store file with the configured type and password, builds key
 * managers from it, and creates a TLS context whose factory makes the socket. Each call reads the
 * properties and the key store file again, so changes to them take effect on the next socket.
 */
package com.ibm.ws.http;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the SSL server socket of an HTTPS transport. The key store comes from
 * the transport's properties under the standard JSSE names; without one the
 * JVM's default SSL server socket factory is used.
 */
public class HttpSSLServerSocketFactory {
    public static final String KEY_STORE = "javax.net.ssl.keyStore";
    public static final String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
    public static final String KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

    private static final TraceComponent tc = Tr.register(HttpSSLServerSocketFactory.class, HttpServer.TRACE_NAME);

    private Properties props;

    public HttpSSLServerSocketFactory(Properties props) {
        this.props = props;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress host)
    throws Exception {
        String keyStore = props.getProperty(KEY_STORE);
        if (tc.isEntryEnabled()) Tr.entry(tc, "createServerSocket", keyStore);

        SSLServerSocketFactory factory;
        if (keyStore == null) {
            factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        } else {
            // A missing password becomes an empty array, and the same password unlocks both the
            // store and its private keys at kmf.init.
            char[] password = props.getProperty(KEY_STORE_PASSWORD, "").toCharArray();
            KeyStore ks = KeyStore.getInstance(props.getProperty(KEY_STORE_TYPE, KeyStore.getDefaultType()));
            InputStream in = new FileInputStream(keyStore);
            // The file stream is closed in the finally block even when loading fails, for example
            // on a wrong password.
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make JSSE use its installed defaults
            // for both.
            context.init(kmf.getKeyManagers(), null, null);
            factory = context.getServerSocketFactory();
        }
        ServerSocket socket = factory.createServerSocket(port, backlog, host);

        if (tc.isEntryEnabled()) Tr.exit(tc, "createServerSocket", socket);
        return socket;
    }
}
