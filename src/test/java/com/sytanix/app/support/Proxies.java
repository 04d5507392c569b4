package com.sytanix.app.support;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Proxies on this machine that the app's https requests can be sent through. */
public final class Proxies {
    /** Sends the app's https requests through a proxy at that address until closed. */
    public static AutoCloseable httpsThrough(SocketAddress proxy) {
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "https".equals(uri.getScheme()) ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy))
                        : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> ProxySelector.setDefault(direct);
    }

    /** An address on this machine where nothing answers. */
    public static SocketAddress nowhere() throws IOException {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return closed.getLocalSocketAddress();
        }
    }

    /** A proxy on this machine: it reads each CONNECT and hands the client and the port on. */
    private static ServerSocket proxy(Tunnel tunnel) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> {
                    try (Socket tunnelled = client) {
                        tunnel.open(tunnelled, head(tunnelled.getInputStream()).split(" ")[1].replaceAll(".*:", ""));
                    }
                });
            }
        });
        return server;
    }

    /** A slow network: a proxy on this machine that opens each tunnel to the stand-in after a delay. */
    public static ServerSocket slowProxy(long delayMillis) throws IOException {
        return proxy((client, port) -> {
            Thread.sleep(delayMillis);
            Socket site = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
            client.getOutputStream().write(ESTABLISHED);
            daemon(() -> pipe(site.getInputStream(), client.getOutputStream()));
            pipe(client.getInputStream(), site.getOutputStream());
        });
    }

    /**
     * A proxy whose tunnels end at a server with the site's certificate that answers 403 Forbidden;
     * each request's head goes to heads first.
     */
    public static ServerSocket forbiddingProxy(Consumer<String> heads) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.dir", "target/site") + "/site.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        // The sandbox's own TLS provider, the one the app's connections use.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(managers.getKeyManagers(), null, null);
        return proxy((client, port) -> {
            client.getOutputStream().write(ESTABLISHED);
            SSLSocket site = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
            site.setUseClientMode(false);
            heads.accept(head(site.getInputStream()));
            site.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 9\r\nConnection: close\r\n\r\nForbidden".getBytes("US-ASCII"));
            site.close();
        });
    }

    private static final byte[] ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes();

    /** Reads a request's head, up to its empty line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; head.indexOf("\r\n\r\n") < 0; head.append((char) c)) {
            if ((c = in.read()) < 0) {
                throw new IOException("closed");
            }
        }
        return head.toString();
    }

    private interface Tunnel {
        void open(Socket client, String port) throws Exception;
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // the socket closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pipe(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = from.read(buffer)) > 0; ) {
            to.write(buffer, 0, n);
            to.flush();
        }
    }
}
