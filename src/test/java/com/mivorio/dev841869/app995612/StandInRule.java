package com.mivorio.dev841869.app995612;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in server on a free port for a test. The app's remote entries name
 * http://localhost:8080/; their requests are routed to that port, so runs never clash on 8080.
 */
public class StandInRule extends ExternalResource {

    StandInServer server;
    private ProxySelector proxySelector;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, and getPort then reports the one actually
        // bound.
        server = StandInServer.start(0);
        // Kept so that after() restores whatever selector was the default before this rule ran.
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() != StandInServer.DEFAULT_PORT ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    protected void after() {
        // Restored first, so nothing is sent through a proxy after that server has stopped.
        ProxySelector.setDefault(proxySelector);
        server.stop();
    }
}
