/*
 * Makes every connection that consults the default ProxySelector fail, by routing it to a loopback
 * port that Proxies.nowhere opened and closed again; close puts the previous selector back.
 */
package com.sytanix.app.support;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** No network for the app until closed: its requests go through a proxy address where nothing answers. */
public final class Offline implements AutoCloseable {
    /**
     * Set as a field initializer, before the constructor swaps the default, so it holds the
     * selector to restore.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    public Offline() throws IOException {
        final SocketAddress nowhere = Proxies.nowhere();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, nowhere));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() {
        ProxySelector.setDefault(direct);
    }
}
