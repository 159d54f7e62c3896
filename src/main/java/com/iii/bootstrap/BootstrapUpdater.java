package com.iii.bootstrap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the runner's jar in step with the one in the server's applet dir: a newer one is saved
 * beside the running jar as <jar>.new and takes its place on the next start.
 */
public class BootstrapUpdater {
    private final String[] args;

    private BootstrapUpdater(String[] args) {
        this.args = args;
    }

    public static BootstrapUpdater newInstance(String[] args) {
        return new BootstrapUpdater(args);
    }

    /** Replaces the running jar by a saved new version and runs that; true when it ran. */
    public boolean onMain() throws Exception {
        File jar = runningJar();
        if (jar == null || !newVersion(jar).isFile()) {
            return false;
        }
        Files.move(newVersion(jar).toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", jar.getPath(), "iiirunner"));
        command.addAll(Arrays.asList(args));
        new ProcessBuilder(command).inheritIO().start().waitFor();
        return true;
    }

    /** Saves the server's copy of the running jar as <jar>.new when it differs. */
    public void onLoaderStart(URL jarUrl, Hashtable init) throws Exception {
        File jar = runningJar();
        if (jar == null) {
            return;
        }
        byte[] latest;
        try (InputStream in = new URL(jarUrl, jar.getName()).openStream()) {
            latest = in.readAllBytes();
        } catch (FileNotFoundException notOnServer) {
            return;
        }
        if (!Arrays.equals(latest, Files.readAllBytes(jar.toPath()))) {
            Files.write(newVersion(jar).toPath(), latest);
            System.out.println("New version saved as " + newVersion(jar) + ", used on the next start");
        }
    }

    private static File runningJar() throws Exception {
        File file = new File(BootstrapUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return file.isFile() ? file : null;
    }

    private static File newVersion(File jar) {
        return new File(jar.getPath() + ".new");
    }
}
