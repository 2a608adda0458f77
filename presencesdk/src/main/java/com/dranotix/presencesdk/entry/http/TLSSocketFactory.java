/*
 * Wraps the platform's default TLS socket factory. Every socket that any createSocket overload
 * returns passes through enableTLS before the caller gets it. Cipher-suite queries go unchanged to
 * the wrapped factory.
 */
package com.dranotix.presencesdk.entry.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the request queue that enables TLS 1.1 to 1.3, where supported, on every socket it makes,
 * since older devices support them without enabling them by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Only these names can be enabled. A protocol that is supported but not in this list, such as
     * TLSv1, is left disabled.
     */
    private static final List<String> TLS_PROTOCOLS = Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Three nulls select the platform's default key managers, trust managers and random
        // source.
        context.init(null, null, null);
        mDelegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket. The result is adjusted like
        // any new socket.
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSockets come back unchanged. For an SSLSocket, the enabled protocols
     * become exactly the supported ones in TLS_PROTOCOLS. For example, a platform supporting
     * TLSv1, TLSv1.1 and TLSv1.2 ends with only TLSv1.1 and TLSv1.2 enabled.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Only the protocols this platform supports can be enabled.
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (TLS_PROTOCOLS.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            // Replaces the enabled set rather than adding to it, so protocols enabled by default
            // but missing from the list are turned off.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
