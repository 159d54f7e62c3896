package com.iii.inhouse.launch;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the class named by launch=<main class> in a new JVM on this class path, instead of the launcher.
 */
public class LaunchRunner {
    public static void runIfRequested(String[] args) throws IOException, InterruptedException {
        String mainClass = System.getProperty("launch");
        if (mainClass == null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
