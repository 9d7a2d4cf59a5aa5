package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.configuration.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of a configured directory straight from the file system.
 */
public class FileSystemBasedNavigator implements FileNavigator {

  private final Dir dir;

  public FileSystemBasedNavigator(Dir dir) {
    this.dir = dir;
  }

  @Override
  public List<RebelFile> getFiles() {
    List<RebelFile> files = new ArrayList<RebelFile>();
    collect(dir.getRoot(), files);
    return files;
  }

  private void collect(File folder, List<RebelFile> files) {
    File[] children = folder.listFiles();
    // listFiles gives null for a missing folder, a non-folder or a read error; such a folder adds
    // no files and throws nothing.
    if (children == null) {
      return;
    }
    for (File child : children) {
      // Every subfolder is walked, because patterns are checked on files only; an excluded folder
      // is still read.
      if (child.isDirectory()) {
        collect(child, files);
      } else if (child.isFile()) {
        String relPath = dir.relativePath(child);
        if (relPath != null && dir.matchesPattern(relPath)) {
          // Web link files get the target as prefix: target "static" and "css/a.css" give
          // "static/css/a.css".
          String remotePath = dir.getTarget().isEmpty() ? relPath : dir.getTarget() + "/" + relPath;
          files.add(new RebelFile(child, remotePath, dir.getResType()));
        }
      }
    }
  }
}
