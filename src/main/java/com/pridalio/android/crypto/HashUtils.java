/*
 * Gives the SHA-256 hash of a string as lower-case hex text.
 */
package com.pridalio.android.crypto;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public final class HashUtils {

  private HashUtils() { /* do nothing. */ }


  /**
   * @return lower-case hex SHA-256 digest of the UTF-8 bytes of the value
   */
  @NonNull
  public static String hash(@NonNull final String value) {
    try {
      final byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      final StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // %02x prints a byte as its unsigned value padded to two digits: -1 gives "ff" and 10
        // gives "0a". So the 32 digest bytes always give 64 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must support SHA-256. Wrapping the checked exception in an unchecked
      // one means callers need no catch.
      throw new IllegalStateException(e);
    }
  }

}
