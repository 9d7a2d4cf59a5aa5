/*
 * Checks whether a signature matches the given input bytes.
 */
package com.talnolio.xrebel;

public interface SignatureVerifier {
  public boolean verify(byte[] input, byte[] signature);
}
