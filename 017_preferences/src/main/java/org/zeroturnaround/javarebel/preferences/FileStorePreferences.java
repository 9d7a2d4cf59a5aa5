/*
 * Connects AbstractPreferences to a FileStore file in the given directory. Each lookup calls
 * store.read(), which takes the lock, reloads if the file changed and copies the whole map, so
 * reads see commits from other processes. Each write becomes one FileStore transaction.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileStorePreferences extends AbstractPreferences {

  private final FileStore store;
  
  public FileStorePreferences(File preferredMetadataDir, String fileName) {
    store = new FileStore(new File(preferredMetadataDir, fileName));
  }
  
  @Override
  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(new InMemoryPreferences(store.read()));
  }
  
  public List<String> keys() {
    return new ArrayList<String>(store.read().keySet());
  }
  
  public boolean containsKey(String key) {
    return store.read().containsKey(key);
  }
  
  public byte[] getBytes(String key) {
    return store.read().get(key);
  }

  @Override
  protected void doRun(PreferencesTransaction op) {
    store.runTransaction(op);
  }
  
}
