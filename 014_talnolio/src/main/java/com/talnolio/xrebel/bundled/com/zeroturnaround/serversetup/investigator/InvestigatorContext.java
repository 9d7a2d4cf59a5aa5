/*
 * Resolves paths under a fixed root directory, where each path element is a glob that must match
 * exactly one directory entry. It then reads the resolved file as text, as a properties file, as a
 * properties entry inside a jar, or as a manifest's main attributes. Every public read calls
 * resolve first, so a missing or ambiguous element fails before any file is opened. Failures
 * surface as InvestigatorException, usually wrapping the underlying error with the file and
 * property name, and property and manifest values come back trimmed.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class InvestigatorContext {

	private final File root;

	public InvestigatorContext(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/**
	 * Reports whether resolve would succeed: a glob matching no entry, or more than one, gives
	 * false instead of an exception.
	 */
	public boolean exists(String... path) {
		try {
			resolve(path);

			return true;

		} catch (InvestigatorException e) {
			return false;
		}
	}

	/**
	 * Walks from the root one element at a time, e.g. resolve("lib", "catalina*.jar") takes the
	 * single match for lib in root, then the single jar matching the glob inside it; a null or
	 * empty path returns the root itself.
	 */
	public File resolve(String... path) {

		Path cur = root.toPath();

		if (path != null) {
			for (String p : path) {
				cur = findChild(cur, p);
			}
		}

		return cur.toFile();
	}

	/**
	 * Zero matches, two or more matches, and an I/O error while listing (such as parent not being
	 * a directory) all throw InvestigatorException.
	 */
	private Path findChild(Path parent, String nameGlob) {

		try {
			try (DirectoryStream<Path> children = Files.newDirectoryStream(parent, nameGlob)) {

				Iterator<Path> it = children.iterator();
				if (!it.hasNext()) {
					throw new InvestigatorException("not found: " + parent + "/" + nameGlob);
				}

				Path child = it.next();

				if (it.hasNext()) {
					throw new InvestigatorException("found too many of: " + parent + "/" + nameGlob);
				}

				return child;
			}

		} catch (IOException e) {
			throw new InvestigatorException("not found: " + parent + "/" + nameGlob, e);
		}
	}

	public String readText(String... path) {
		try {
			// The whole file is loaded into memory and decoded as UTF-8.
			byte[] utf8 = Files.readAllBytes(resolve(path).toPath());
			return new String(utf8, StandardCharsets.UTF_8);

		} catch (IOException e) {
			throw new InvestigatorException(e);
		}
	}

	public String readJarProperty(String jarEntry, String name, String... path) {

		// Resolved outside the try, so a path failure propagates as is instead of being wrapped
		// with the property name.
		File file = resolve(path);

		try {
			Properties props = loadJarProperties(file, jarEntry);
			String value = props.getProperty(name);

			if (value != null) {
				value = value.trim();
			} else {
				throw new InvestigatorException("property not found: " + name);
			}

			return value;

		} catch (Exception e) {
			// Catches Exception, so the missing-property and missing-entry errors thrown above are
			// wrapped again with the file name.
			throw new InvestigatorException("reading property " + name + " from " + file, e);
		}
	}

	public String readFileProperty(String name, String... path) {

		File file = resolve(path);

		try {
			Properties props = loadProperties(file);
			String value = props.getProperty(name);

			if (value != null) {
				value = value.trim();
			} else {
				throw new InvestigatorException("property not found: " + name);
			}

			return value;

		} catch (IOException e) {
			// Only IOException is caught here, so a missing property reaches the caller unwrapped,
			// unlike in readJarProperty.
			throw new InvestigatorException("reading property '" + name + "' from " + file, e);
		}
	}

	public Properties readProperties(String... path) {

		File file = resolve(path);

		try {
			return loadProperties(file);

		} catch (IOException e) {
			throw new InvestigatorException("reading property file from " + file, e);
		}
	}

	private Properties loadProperties(File file) throws IOException {

		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			Properties props = new Properties();
			props.load(is);
			return props;

		} finally {
			// Closing in finally releases the file handle even when load throws.
			is.close();
		}
	}

	public String readManifestAttribute(String name, String... path) {

		File file = resolve(path);

		try {
			Manifest manifest = readManifest(file);
			Attributes meta = manifest.getMainAttributes();
			String value = meta.getValue(name);

			if (value != null) {
				value = value.trim();
			} else {
				throw new InvestigatorException("manifest property not found: " + name);
			}

			return value;

		} catch (Exception e) {
			throw new InvestigatorException("reading property " + name + " from " + file, e);
		}
	}

	private Properties loadJarProperties(File jar, String entryName) throws Exception {

		try (JarFile jf = new JarFile(jar)) {

			ZipEntry entry = jf.getEntry(entryName);

			if (entry == null) {
				throw new InvestigatorException("entry " + entryName + " not found from " + jar);
			}

			try (InputStream is = jf.getInputStream(entry)) {

				Properties props = new Properties();
				props.load(is);

				return props;
			}
		}
	}

	/**
	 * A directory is treated as an exploded archive and its META-INF/MANIFEST.MF is read; any
	 * other file is opened as a jar, which must contain a manifest.
	 */
	private Manifest readManifest(File root) throws Exception {

		if (root.isDirectory()) {
			try (InputStream in = new FileInputStream(new File(root, "META-INF/MANIFEST.MF"))) {
				return new Manifest(in);
			}

		} else {
			try (JarFile jarFile = new JarFile(root)) {
				Manifest manifest = jarFile.getManifest();
				if (manifest == null) {
					throw new InvestigatorException("manifest not found from " + root);
				}
				return manifest;
			}
		}
	}
}
