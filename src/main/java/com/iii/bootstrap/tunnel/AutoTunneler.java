package com.iii.bootstrap.tunnel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * With the system property tunnel=<host>, relays a port of this machine that a url names
 * to the same port of that host, once per port for the whole run.
 */
public class AutoTunneler {
    private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1");

    private static final Set<Integer> TUNNELED_PORTS = ConcurrentHashMap.newKeySet();

    public static AutoTunneler newInstance() {
        return new AutoTunneler();
    }

    public void tunnel(String url) {
        try {
            tunnel(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void tunnel(URL url) {
        String host = System.getProperty("tunnel");
        // Set.add returns false for a port already recorded, which makes a repeat call return
        // here. The port is recorded before binding, so after a failed bind later calls for that
        // port also return here.
        if (host == null || !LOCAL_HOSTS.contains(url.getHost()) || !TUNNELED_PORTS.add(url.getPort())) {
            return;
        }
        try {
            // Binding only the loopback address lets this machine alone reach the relay; 50 is the
            // backlog of pending connections.
            ServerSocket listener = new ServerSocket(url.getPort(), 50, InetAddress.getLoopbackAddress());
            start(() -> {
                while (true) {
                    Socket local = listener.accept();
                    // Each accepted connection is relayed on its own thread, so the accept loop
                    // goes straight back to waiting.
                    start(() -> relay(local, host));
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object relay(Socket local, String host) throws IOException {
        // The remote port is the local socket's own port, which is the url's port. Both sockets
        // close once the local-to-remote copy ends, and the other direction's copy then fails and
        // its thread ends.
        try (local; Socket remote = new Socket(host, local.getLocalPort())) {
            start(() -> copy(remote, local));
            return copy(local, remote);
        }
    }

    private static Object copy(Socket from, Socket to) throws IOException {
        from.getInputStream().transferTo(to.getOutputStream());
        // Shutting down only the output half passes the end of stream to the peer while the
        // reverse direction keeps flowing.
        to.shutdownOutput();
        return null;
    }

    private static void start(Callable<?> body) {
        Thread thread = new Thread(() -> {
            try {
                body.call();
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
