package com.talnolio.xrebel;

/**
 * Limits MultipartParser applies to a request body.
 */
public class ParserLimits {

  /** Largest body read, in bytes. */
  final long maxBodySize = 10L * 1024 * 1024;

  /** Largest header block of one part, in bytes. */
  final int maxPartHeaderSize = 10240;
}
