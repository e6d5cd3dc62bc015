package com.syrerio.xtela.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Jar file utilities.
 */
public class JarUtils {

	/**
	 * Runs the Main-Class of the jar in a child JVM, with the jar's
	 * directory as working directory, and waits for it to finish.
	 * @throws Exception if there is no Main-Class or the exit code is not 0.
	 */
	public static void executeJar(File jar) throws Exception {
		String mainClass = null;
		JarFile jf = new JarFile(jar);
		try {
			Manifest mf = jf.getManifest();
			if (mf != null) {
				mainClass = mf.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
			}
		} finally {
			jf.close();
		}
		if (mainClass == null || mainClass.trim().length() == 0) {
			throw new Exception("No Main-Class in manifest of " + jar);
		}

		String java = System.getProperty("java.home") + File.separator + "bin"
			+ File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(new String[] {
			java, "-cp", jar.getAbsolutePath(), mainClass.trim() });
		File dir = jar.getAbsoluteFile().getParentFile();
		if (dir != null) {
			pb.directory(dir);
		}
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();

		// Drain the child's output so it cannot block on a full pipe.
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		while (in.read(buf) != -1) {
			// discard
		}
		in.close();

		int rc = p.waitFor();
		if (rc != 0) {
			throw new Exception("Execution of " + jar + " failed, exit code " + rc);
		}
	}

	/**
	 * Copies the bytes of entry to out; out is not closed.
	 */
	public static void extractEntry(JarFile jar, JarEntry entry, OutputStream out)
		throws IOException {
		InputStream in = jar.getInputStream(entry);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}
}
