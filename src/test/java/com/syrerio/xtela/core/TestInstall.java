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

    /** Starts the agent in an install tree through its bin/startEP, as a user would. */
    public static Process startEP(File dir, String... args) throws IOException {
        java.util.List<String> cmd = new java.util.ArrayList<String>();
        cmd.add(new File(dir, "bin/startEP").getPath());
        cmd.add(dir.getPath());
        cmd.addAll(java.util.Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Ends every agent process of an install tree, restarted ones too. */
    public static void stopEP(File dir) {
        String mark = "-Dxs.user.dir=" + dir.getPath();
        ProcessHandle.allProcesses()
            .filter(p -> p.info().arguments().map(a -> java.util.Arrays.asList(a).contains(mark)).orElse(false))
            .forEach(ProcessHandle::destroyForcibly);
    }

    /** Waits until a file of the install tree contains all the texts. */
    public static String awaitFile(File dir, String path, String... texts) throws Exception {
        return await(() -> java.util.Collections.singletonList(read(dir, path)), 60000, path, texts);
    }

    /** Waits up to millis until one of the strings given contains all the texts, and gives the first. */
    private static String await(java.util.concurrent.Callable<java.util.List<String>> source, long millis,
                                String what, String... texts) throws Exception {
        long end = System.currentTimeMillis() + millis;
        java.util.List<String> seen;
        do {
            seen = source.call();
            for (String s : seen) {
                if (java.util.Arrays.stream(texts).allMatch(s::contains)) {
                    return s;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError(what + " holds no " + java.util.Arrays.asList(texts) + ": " + seen);
    }

    /** Runs bin/startEP to its end and gives its exit status. */
    public static int runEP(File dir, String... args) throws Exception {
        Process p = startEP(dir, args);
        if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("startEP did not end");
        }
        return p.exitValue();
    }

    /** The text of a file of the install tree, empty when missing. */
    public static String read(File dir, String path) throws IOException {
        File f = new File(dir, path);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Sets a key in a properties file of the install tree. */
    public static void set(File dir, String file, String key, String value) throws IOException {
        java.util.Properties props = new java.util.Properties();
        File f = new File(dir, file);
        if (f.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                props.load(in);
            }
        }
        props.setProperty(key, value);
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            props.store(out, null);
        }
    }

    /**
     * Writes what a successful install writes: the provider URL, the
     * principal and its password encrypted under it.
     */
    public static void credentials(File dir, String url, String uuid, String password)
        throws IOException {
        set(dir, "configuration/endpoint.properties", "java.naming.provider.url", url);
        set(dir, "configuration/endpoint.properties", "java.naming.security.principal", uuid);
        set(dir, "configuration/endpoint.properties", "java.naming.security.credentials",
            new com.syrerio.xtela.core.endpoint.Crypto().encrypt(password, uuid));
    }

    /**
     * Starts a Management Server stand-in on a free port that knows the
     * given endpoints ("uuid=password;flags;description" lines).
     */
    public static com.syrerio.xtela.msstub.ManagementServer ms(int version, String... endpoints)
        throws IOException {
        File dir = Files.createTempDirectory("ms").toFile();
        Files.write(new File(dir, "endpoints.properties").toPath(),
                    java.util.Arrays.asList(endpoints));
        com.syrerio.xtela.msstub.ManagementServer ms =
            new com.syrerio.xtela.msstub.ManagementServer(0, dir, "admin", "secret", version);
        ms.start();
        msDirs.put(ms, dir);
        return ms;
    }

    /** A stand-in on the port and folder of a stopped one. */
    public static com.syrerio.xtela.msstub.ManagementServer restart(
        com.syrerio.xtela.msstub.ManagementServer stopped, int port) throws IOException {
        com.syrerio.xtela.msstub.ManagementServer ms = new com.syrerio.xtela.msstub.ManagementServer(
            port, msDirs.get(stopped), "admin", "secret", 5888);
        ms.start();
        msDirs.put(ms, msDirs.get(stopped));
        return ms;
    }

    private static java.util.Map<Object, File> msDirs = new java.util.HashMap<Object, File>();

    /** Writes a file into the folder the stand-in was started with (its feed). */
    public static void feed(com.syrerio.xtela.msstub.ManagementServer ms, String path, String... lines)
        throws IOException {
        feed(ms, path, (String.join("\n", lines) + "\n").getBytes("UTF-8"));
    }

    /** Writes a file of these bytes into the stand-in's folder, whole at once. */
    public static void feed(com.syrerio.xtela.msstub.ManagementServer ms, String path, byte[] data)
        throws IOException {
        File f = new File(msDirs.get(ms), path);
        f.getParentFile().mkdirs();
        File tmp = new File(msDirs.get(ms), f.getName() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits until a line the stand-in printed contains all the texts, and gives it. */
    public static String awaitLog(com.syrerio.xtela.msstub.ManagementServer ms, String... texts)
        throws Exception {
        return await(ms::getLog, 60000, "the MS log", texts);
    }

    /** Waits up to the given seconds for such a line, and gives its place in the log. */
    public static int awaitLogIndex(com.syrerio.xtela.msstub.ManagementServer ms, int seconds, String... texts)
        throws Exception {
        String line = await(ms::getLog, seconds * 1000L, "the MS log", texts);
        return ms.getLog().indexOf(line);
    }

    /** A JNDI context of the given provider on the stand-in, with these credentials. */
    public static javax.naming.Context context(Class<?> factory, com.syrerio.xtela.msstub.ManagementServer ms,
                                               String user, String password) throws javax.naming.NamingException {
        java.util.Hashtable<String, Object> env = new java.util.Hashtable<>();
        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, factory.getName());
        env.put(javax.naming.Context.PROVIDER_URL, ms.getBaseURL());
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, user);
        env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
        return new javax.naming.InitialContext(env);
    }

    /** Fails unless looking the name up gives NameNotFoundException. */
    public static void assertNotFound(javax.naming.Context ctx, String name) throws javax.naming.NamingException {
        try {
            ctx.lookup(name);
            throw new AssertionError(name + " still bound");
        } catch (javax.naming.NameNotFoundException expected) {
        }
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
