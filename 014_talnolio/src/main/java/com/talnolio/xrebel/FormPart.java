package com.talnolio.xrebel;

import java.nio.charset.Charset;

/**
 * One part of a multipart/form-data body: a form field or an uploaded file.
 */
public class FormPart {

  private final String name;
  private final String fileName;
  private final byte[] bytes;
  private final Charset charset;

  FormPart(String name, String fileName, byte[] bytes, Charset charset) {
    this.name = name;
    this.fileName = fileName;
    this.bytes = bytes;
    this.charset = charset;
  }

  public String getName() {
    return name;
  }

  /** Null for a plain form field. */
  public String getFileName() {
    return fileName;
  }

  public String getValue() {
    // Decoded with the part's charset on every call.
    return new String(bytes, charset);
  }

  public long getSize() {
    // Counts bytes, not characters: "é" in UTF-8 is 2.
    return bytes.length;
  }

  public byte[] getBytes() {
    // The array itself, not a copy, so writes to it change the part.
    return bytes;
  }
}
