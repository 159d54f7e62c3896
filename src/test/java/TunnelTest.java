import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The stand-in server listens on another loopback address only; tunnel= relays localhost to it. */
class TunnelTest {
    @Test
    void tunnelRelaysTheServerAndTheJars() throws Exception {
        Process server = Runs.server(2000, Runs.SITE, "127.0.0.2");
        try {
            String out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2000", "tunnel=127.0.0.2").out();
            assertTrue(out.contains("client args: client.ClientMain ip=localhost port=2000 tunnel=127.0.0.2"), out);
            // Without the tunnel argument nothing listens on localhost:2000, so the client must
            // not start.
            out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2000").out();
            assertFalse(out.contains("client args"), out);
        } finally {
            Runs.stop(server);
        }
    }
}
