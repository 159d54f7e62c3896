/*
 * Reads the Implementation-Version of a class's jar. It finds the file the class was loaded from
 * through its protection domain's code source, opens it as a jar and reads the attribute from the
 * manifest's main section.
 */
package com.iii.versioncheck;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Reads the Implementation-Version of the jar that a class was loaded from.
 */
public class VersionCheck {
    private final Class<?> type;

    private VersionCheck(Class<?> type) {
        this.type = type;
    }

    public static VersionCheck create(Class<?> type) {
        return new VersionCheck(type);
    }

    /**
     * Gives null when the manifest's main section has no Implementation-Version.
     */
    public String getRevision() throws Exception {
        File jar = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile file = new JarFile(jar)) {
            return file.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        }
    }
}
