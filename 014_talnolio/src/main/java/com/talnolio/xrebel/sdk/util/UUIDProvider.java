/*
 * Hands out random-based UUIDs from one shared generator, created at class load and seeded with
 * the current time in milliseconds.
 */
package com.talnolio.xrebel.sdk.util;

import com.talnolio.xrebel.bundled.com.fasterxml.uuid.Generators;
import com.talnolio.xrebel.bundled.com.fasterxml.uuid.NoArgGenerator;

import java.util.Random;
import java.util.UUID;

public class UUIDProvider {
  private static NoArgGenerator gen = Generators.randomBasedGenerator(new Random(System.currentTimeMillis()));

  public static UUID generate() {
    return gen.generate();
  }
}
