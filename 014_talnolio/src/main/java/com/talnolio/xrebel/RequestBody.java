package com.talnolio.xrebel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a request as MultipartParser reads it: its headers and a stream of its bytes.
 */
public interface RequestBody {

  /**
   * MultipartParser checks this against maxBodySize before reading, and checks again while
   * reading.
   */
  long getContentLength();

  String getCharacterEncoding();

  String getContentType();

  int getSize();

  InputStream openStream() throws IOException;
}
