package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.Bytes;
import com.mongodb.util.ObjectSerializer;

import java.util.regex.Pattern;

/**
 * Writes a Pattern as /source/flags. The source is not escaped, so a slash inside the pattern
 * appears unchanged in the output.
 */
public class PatternSerializer implements ObjectSerializer {


  /**
   * Writes the pattern as a shell-mode regular expression literal followed by its flags.
   */
  @Override
  public void serialize(Object obj, StringBuilder buf) {
    Pattern pattern = (Pattern)obj;
    buf.append("/");
    buf.append(pattern.toString());
    buf.append("/");
    // Flags are converted to their letter form; a pattern without flags ends with the closing
    // slash.
    buf.append(Bytes.regexFlags(pattern.flags()));
  }

  /**
   * @return a JSON serialization of the object
   */
  @Override
  public String serialize(Object obj) {
    StringBuilder buf = new StringBuilder();
    serialize(obj, buf);
    return buf.toString();
  }
}
