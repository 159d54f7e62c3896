/*
 * Helpers that run java processes from the project root: the runner, as target/iiirunner.jar or
 * from CLASS_PATH with the client jars, and the server, as stubs/MilServer.java run from source.
 * The static initializer runs stubs/build-client.sh through bash once, when the class is first
 * used, and ignores its exit code and output.
 */
import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the runner, the stand-in client and the stand-in server as a user does from the README.
 */
class Runs {
    /**
     * Made absolute so the paths still hold when a child process runs in another directory.
     */
    static final Path JAR = Paths.get("target", "iiirunner.jar").toAbsolutePath();

    static final Path SITE = Paths.get("stubs", "site").toAbsolutePath();

    /**
     * File.pathSeparator is ":" or ";" depending on the platform.
     */
    static final String CLASS_PATH = String.join(File.pathSeparator, JAR.toString(),
            SITE.resolve("applet/client.jar").toString(), SITE.resolve("applet/clientlib.jar").toString());

    record Ran(int code, String out) {
    }

    static {
        run(null, "bash", "stubs/build-client.sh");
    }

    /** Starts java stubs/MilServer.java port site [bind] and waits until it accepts. */
    static Process server(int port, Path site, String... bind) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "stubs/MilServer.java", "" + port, site.toString()));
        command.addAll(List.of(bind));
        Process server = new ProcessBuilder(command).inheritIO().start();
        // Polls up to 100 times, 200 ms apart (about 20 seconds), connecting to the bind address
        // or to localhost. The first connection that succeeds shows the server is listening, and
        // it is closed at once.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(bind.length > 0 ? bind[0] : "localhost", port)) {
                return server;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("stand-in server did not start on " + port);
    }

    static void stop(Process... servers) throws Exception {
        for (Process server : servers) {
            server.destroy();
            // Waiting for the process to end lets the next server start on the same port.
            server.waitFor();
        }
    }

    /** Runs java with the given arguments in dir (null: the project's root), output and error merged. */
    static Ran java(Path dir, String... args) {
        List<String> command = new ArrayList<>(List.of(java()));
        command.addAll(List.of(args));
        return run(dir, command.toArray(new String[0]));
    }

    static Ran run(Path dir, String... command) {
        try {
            Process process = new ProcessBuilder(command).directory(dir == null ? null : dir.toFile())
                    .redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe. The
            // bytes are decoded with the default charset.
            String out = new String(process.getInputStream().readAllBytes());
            return new Ran(process.waitFor(), out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
