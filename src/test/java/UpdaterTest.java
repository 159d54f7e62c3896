/*
 * Builds a site in a temporary directory from the shared site's settings and client jars, plus a
 * copy of the built runner jar with its manifest version set to 9.9. That site is served on port
 * 2000 for both tests. Each test installs a runner jar in its own temporary directory and runs it
 * there. It then checks whether the served copy is saved as <jar>.new and whether that copy is
 * used on the next start.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The site's applet dir holds a runner jar of version 9.9 beside the client jars. */
class UpdaterTest {
    @TempDir
    static Path site;

    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(site.resolve("applet"));
        for (String file : new String[] {"initapp.properties", "applet/client.jar", "applet/clientlib.jar"}) {
            Files.copy(Runs.SITE.resolve(file), site.resolve(file));
        }
        Path newer = site.resolve("applet/iiirunner.jar");
        Files.copy(Runs.JAR, newer);
        Files.writeString(site.resolve("version.mf"), "Implementation-Version: 9.9\n");
        // jar ufm merges version.mf into the copy's manifest in place, so its bytes differ from
        // the built jar while its classes stay the same.
        Runs.run(site, "jar", "ufm", newer.toString(), "version.mf");
        server = Runs.server(2000, site);
    }

    @AfterAll
    static void stopServer() throws Exception {
        Runs.stop(server);
    }

    @Test
    void aNewerJarIsSavedThenRunOnTheNextStart(@TempDir Path installed) throws Exception {
        Path jar = Files.copy(Runs.JAR, installed.resolve("iiirunner.jar"));
        // The first run saves the newer jar but still runs the installed one, which launches the
        // client.
        String out = Runs.java(installed, "-jar", jar.toString(), "ip=localhost", "port=2000").out();
        assertTrue(out.contains("New version saved as " + jar + ".new"), out);
        assertTrue(out.contains("client args"), out);
        out = Runs.java(installed, "-jar", jar.toString(), "ip=localhost", "port=2000").out();
        // On the second start, onMain moves <jar>.new over the jar and runs it, so the banner
        // shows 9.9 and <jar>.new no longer exists.
        assertTrue(out.contains("Starting iiirunner (version=9.9)"), out);
        assertTrue(out.contains("client args"), out);
        assertFalse(Files.exists(Path.of(jar + ".new")), out);
    }

    @Test
    void theSameJarIsLeftAsItIs(@TempDir Path installed) throws Exception {
        // Installing the served jar byte for byte makes the comparison find them equal, so nothing
        // is saved.
        Path jar = Files.copy(site.resolve("applet/iiirunner.jar"), installed.resolve("iiirunner.jar"));
        String out = Runs.java(installed, "-jar", jar.toString(), "ip=localhost", "port=2000").out();
        assertFalse(out.contains("New version"), out);
        assertTrue(out.contains("client args"), out);
    }
}
