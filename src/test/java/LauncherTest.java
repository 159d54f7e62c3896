/*
 * Runs the built runner, as a jar or from a class path, in a separate JVM against the server
 * script on port 2000, and checks what the runner and the client it launches print. One server is
 * shared by all tests: it is started before them and stopped after. Tests that need a different
 * site start their own server on ports 2001 to 2003 and stop it themselves. Each assertion checks
 * the merged standard output and error, and passes that output as its failure message.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch jobs, with the stand-in server on 2000 serving stubs/site. */
class LauncherTest {
    /**
     * The client prints its arguments after "client args:", so this text shows the client ran with
     * an ip and port that point at the shared server.
     */
    private static final String CLIENT_RAN = "client args: client.ClientMain ip=localhost port=2000";

    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        server = Runs.server(2000, Runs.SITE);
    }

    @AfterAll
    static void stopServer() throws Exception {
        Runs.stop(server);
    }

    @Test
    void remoteLaunchRunsTheClientFromBothJars() {
        String out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2000", "extra=1").out();
        // The (?s) flag lets .* span the later lines, so the whole output must begin with the
        // banner and a version that starts with a digit.
        assertTrue(out.matches("(?s)Starting iiirunner \\(version=\\d.*"), out);
        assertTrue(out.contains(CLIENT_RAN + " extra=1"), out);
        assertTrue(out.contains("INFO client.ClientMain  - client started"), out);
    }

    @Test
    void log4jIsConfiguredFromTheWorkingDirectory(@TempDir Path dir) throws Exception {
        // The layout puts "logged: " before each message, so this prefix appears only if the
        // runner read the file from its working directory.
        Files.writeString(dir.resolve("log4j.properties"), "log4j.rootLogger=INFO, out\n"
                + "log4j.appender.out=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.out.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.out.layout.ConversionPattern=logged: %m%n\n");
        String out = Runs.java(dir, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2000").out();
        assertTrue(out.contains("logged: client started"), out);
    }

    @Test
    void localLaunchRunsTheClientFromTheClassPath() {
        // The class path already holds the client jars, and the client's arguments show local=true
        // passed on ahead of ip and port.
        String out = Runs.java(null, "-cp", Runs.CLASS_PATH, "iiirunner", "local=true", "ip=localhost", "port=2000").out();
        assertTrue(out.contains("client args: client.ClientMain local=true ip=localhost port=2000"), out);
    }

    @Test
    void mildataFetchesTheJarsFromItsPortAndContext(@TempDir Path site) throws Exception {
        // The copied settings gain mildata_port and mildata_context, so the server on 2002 answers
        // the settings while the jars must come from port 2001.
        Files.writeString(site.resolve("initapp.properties"), Files.readString(Runs.SITE.resolve("initapp.properties"))
                + "mildata_port=2001\nmildata_context=/mil\n");
        Process initapp = Runs.server(2002, site);
        try {
            String out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2002").out();
            // Nothing listens on 2001 yet, so the first run must report the failed connection.
            assertTrue(out.contains("cannot connect to http://localhost:2001"), out);
            Process mildata = Runs.server(2001, Runs.SITE);
            out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2002").out();
            // The 2001 server is stopped before the assertion, so a failing assertion does not
            // leave it running.
            Runs.stop(mildata);
            assertTrue(out.contains("client args: client.ClientMain ip=localhost port=2002"), out);
        } finally {
            Runs.stop(initapp);
        }
    }

    @Test
    void aReplyWithoutSettingsIsNoResponse(@TempDir Path emptySite) throws Exception {
        // An empty directory has no initapp.properties, so the server answers the settings request
        // with 404, which the runner must report as no response.
        Process empty = Runs.server(2003, emptySite);
        String out = Runs.java(null, "-jar", Runs.JAR.toString(), "ip=localhost", "port=2003").out();
        Runs.stop(empty);
        assertTrue(out.contains("no response from server"), out);
    }

    @Test
    void siteCodeReachesTheServerOfItsCode() {
        // The runner runs in the project root, so it reads sitecodes.properties from there, and
        // demo must lead to localhost:2000.
        String out = Runs.java(null, "-jar", Runs.JAR.toString(), "site=demo").out();
        assertTrue(out.contains(CLIENT_RAN), out);
    }

    @Test
    void anUnknownSiteCodeIsReported() {
        String out = Runs.java(null, "-jar", Runs.JAR.toString(), "site=nosuch").out();
        assertTrue(out.contains("unknown site code: nosuch"), out);
    }

    @Test
    void launchRunsTheClassWithoutTheServer() {
        Runs.Ran ran = Runs.java(null, "-cp", Runs.CLASS_PATH, "iiirunner", "launch=client.ClientMain", "a=1");
        assertEquals(0, ran.code(), ran.out());
        assertTrue(ran.out().contains("client args: launch=client.ClientMain a=1"), ran.out());
        // A class that does not exist makes the child JVM fail, and LaunchRunner exits with that
        // child's code, so the result is non-zero.
        assertNotEquals(0, Runs.java(null, "-cp", Runs.CLASS_PATH, "iiirunner", "launch=no.Such").code());
    }
}
