package com.syrerio.xtela.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Copies of the install tree the build lays out (target/endpoint), for
 * tests that run the agent's code against files of their own.
 */
public class TestInstall {

    private static File shared;

    /** A fresh copy of the install tree in a temporary folder. */
    public static File copy() throws IOException {
        Path from = new File(System.getProperty("endpoint.dir", "target/endpoint")).toPath();
        Path to = Files.createTempDirectory("endpoint");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING,
                               StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to.toFile();
    }

    /**
     * The copy this test JVM's agent code reads its settings from: xs.user.dir
     * points at it from the first call on.
     */
    public static synchronized File shared() throws IOException {
        if (shared == null) {
            shared = copy();
            System.setProperty("xs.user.dir", shared.getPath());
        }
        return shared;
    }
}
