/*
 * Rewrites the runner's argument list, keeping every other argument in its place and order. Each
 * argument starting with site= is looked up in sitecodes.properties in the working directory and
 * replaced by an ip= and a port= argument, both taken from its host:port value. The file is read
 * again for each site= argument, and when it is absent every code is unknown.
 */
package com.iii.bootstrap;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Replaces a site=<code> argument by the ip= and port= of that code in sitecodes.properties.
 */
public class SiteCodeRewriter {
    private static final String SITE_PREFIX = "site=";

    private static final File SITE_CODES = new File("sitecodes.properties");

    public static SiteCodeRewriter newInstance() {
        return new SiteCodeRewriter();
    }

    public String[] rewrite(String[] args) throws IOException {
        List<String> rewritten = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith(SITE_PREFIX)) {
                rewritten.add(arg);
                continue;
            }
            String code = arg.substring(SITE_PREFIX.length());
            Properties codes = new Properties();
            // A missing sitecodes.properties leaves codes empty, so the site= argument then fails
            // below as an unknown code rather than with a file error.
            if (SITE_CODES.isFile()) {
                try (Reader reader = new FileReader(SITE_CODES)) {
                    codes.load(reader);
                }
            }
            String hostPort = codes.getProperty(code);
            if (hostPort == null) {
                throw new IllegalArgumentException("unknown site code: " + code);
            }
            // Splitting at the last colon keeps any earlier colons in the host part; for example,
            // localhost:2000 gives ip=localhost and port=2000.
            int colon = hostPort.lastIndexOf(':');
            rewritten.add("ip=" + hostPort.substring(0, colon));
            rewritten.add("port=" + hostPort.substring(colon + 1));
        }
        return rewritten.toArray(new String[0]);
    }
}
