/*
 * Builds Triple DES ciphers in CBC mode with padding, keyed either by a fresh random key or by
 * given bytes; both factory methods yield an encrypting instance. process feeds the input through
 * the cipher in small batches and finishes with doFinal, so one call encrypts a whole buffer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.KeyGenerationParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.engines.DESedeEngine;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.generators.DESedeKeyGenerator;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Factory to build cipher objects.
 */
public class CipherFactory {

  public static SymmetricCipher createRandomEncryptor() {
    return createEncryptor(generateKey());
  }

  public static SymmetricCipher createEncryptor(byte[] key) {
    return new DesEdeCipher(key, true);
  }

  public static byte[] generateKey() {
    SecureRandom random = new SecureRandom();
    // A strength of 192 bits makes the generator return a 24-byte three-key DESede key.
    KeyGenerationParameters generationParameters = new KeyGenerationParameters(random, 192);
    DESedeKeyGenerator generator = new DESedeKeyGenerator();
    generator.init(generationParameters);
    return generator.generateKey();
  }

  /**
   * Symmetric encryptor component used for log writing.
   */
  public static interface SymmetricCipher {

    /**
     * Apply encryption or decryption to data.
     *
     * @param data
     *          Data to be processed.
     * @throws CryptoException
     *           If any exception occurs.
     * @return Processed data.
     */
    public byte[] process(byte[] data) throws CryptoException;

    public byte[] getKey();

  }

  public static class DesEdeCipher implements SymmetricCipher {

    private final byte[] key;

    private final PaddedBufferedBlockCipher cipher;

    public DesEdeCipher(byte[] key, boolean forEncryption) {
      this.key = key;
      this.cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
      // Initialised once here; every later process call reuses this key and mode.
      this.cipher.init(forEncryption, new KeyParameter(key));
    }

    @Override
    public byte[] getKey() {
      return key;
    }

    @Override
    public byte[] process(byte[] data) throws CryptoException {
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      int batchSize = 47;
      // The output buffer is sized once by the cipher for a full batch and reused for every
      // processBytes call and for doFinal.
      int outputSize = cipher.getOutputSize(batchSize);
      byte[] batch = new byte[batchSize];
      byte[] output = new byte[outputSize];

      int read;
      // Input is consumed 47 bytes at a time: for 100 bytes the reads return 47, 47 and 6, and
      // each step writes only the bytes the cipher releases, holding trailing bytes back.
      while ((read = in.read(batch, 0, batchSize)) > 0) {
        int size = cipher.processBytes(batch, 0, read, output, 0);
        out.write(output, 0, size);
      }

      // doFinal pads and flushes the held bytes, so 100 input bytes yield 104 ciphertext bytes; it
      // also resets the cipher, so the next process call starts again from the key.
      int finalSize = cipher.doFinal(output, 0);
      if (finalSize > 0) {
        out.write(output, 0, finalSize);
      }

      return out.toByteArray();
    }
  }
}
