package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Backups of deleted rebel.xml / rebel-remote.xml files: either in the client's storage directory
 * (xml-backups/&lt;hash of project and module&gt;/) or in the module (.rebel-backup/&lt;ide&gt;/). A
 * backup is restored only when it is the file the IDE generated (its invariant token matches).
 */
public class RebelConfBackupUtil {

  private static final Log log = Log.getInstance(RebelConfBackupUtil.class);

  public enum Product {
    INTELLIJ, ECLIPSE, NETBEANS
  }

  public enum Xml {
    REBEL("rebel.xml"), REBEL_REMOTE("rebel-remote.xml");

    public final String fileName;

    Xml(String fileName) {
      this.fileName = fileName;
    }

    /** The kind of the file by its name, or null. */
    public static Xml ofFile(File file) {
      // Only the exact, case-sensitive file name matches; any other name gives null.
      for (Xml xml : values()) {
        if (xml.fileName.equals(file.getName())) {
          return xml;
        }
      }
      return null;
    }
  }

  /** A file-name-safe hash of the id. */
  public static String backupHash(String id) {
    try {
      // SHA-1 gives 20 bytes, so the result is always 40 lowercase hex characters.
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder();
      for (byte d : digest) {
        // Formatter treats a negative byte as unsigned for %x, so every byte gives exactly two
        // digits.
        b.append(String.format("%02x", d));
      }
      return b.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  public static void backupToRebelBase(String hash, File xml) {
    copy(xml, new File(rebelBaseDir(hash), xml.getName()));
  }

  public static void backupToProject(File moduleDir, File xml, Product product) {
    copy(xml, new File(projectDir(moduleDir, product), xml.getName()));
  }

  public static boolean restoreFromRebelBase(String hash, File xml, String invariantToken) {
    return restore(new File(rebelBaseDir(hash), xml.getName()), xml, invariantToken);
  }

  public static boolean restoreFromProject(File moduleDir, File destinationDir, Xml type, Product product, String invariantToken) {
    return restore(new File(projectDir(moduleDir, product), type.fileName), new File(destinationDir, type.fileName), invariantToken);
  }

  private static File rebelBaseDir(String hash) {
    return new File(new File(JRebelConfiguration.getUserHomeDir(), "xml-backups"), hash);
  }

  private static File projectDir(File moduleDir, Product product) {
    // Locale.ENGLISH keeps the directory name stable, e.g. intellij, under locales such as
    // Turkish.
    return new File(new File(moduleDir, ".rebel-backup"), product.name().toLowerCase(Locale.ENGLISH));
  }

  private static void copy(File from, File to) {
    // A missing source is not an error: nothing is copied and an older backup stays as it is.
    if (!from.isFile()) {
      return;
    }
    try {
      // Parent directories are made on demand; a failed copy is only logged, so backing up never
      // throws.
      to.getParentFile().mkdirs();
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      log.warn("Failed to back up {} to {}", from, to, e);
    }
  }

  private static boolean restore(File backup, File destination, String invariantToken) {
    if (!backup.isFile()) {
      return false;
    }
    try {
      // With a null token any backup is restored without reading its content.
      if (invariantToken != null) {
        String content = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        // The backup's XML is reduced to a text token by XmlUtil before it is compared.
        if (!invariantToken.equals(XmlUtil.convertXMLToTextToken(content))) {
          log.info("Backup {} is not the generated file, not restoring it", backup);
          return false;
        }
      }
      destination.getParentFile().mkdirs();
      // An existing file at the destination is overwritten.
      Files.copy(backup.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (Exception e) {
      log.warn("Failed to restore {} from {}", destination, backup, e);
      return false;
    }
  }
}
