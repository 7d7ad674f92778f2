/*
 * Encodes a string by XORing its bytes with a fixed key repeated over the input, then Base64 with
 * all whitespace removed; decode runs the steps in reverse, since XOR with the same key undoes
 * itself. Both directions use the platform default charset.
 */
package com.evlarix.veri.misc;

import android.util.Base64;

public class XorBase64Codec {


  public static String encode(String input){
    return toBase64String(xorWithKey(input.getBytes()));
  }

  private static byte[] xorWithKey(byte[] input) {
    byte[] key = "XOR_KEY_PLACEHOLDER".getBytes();
    byte[] output = new byte[input.length];
    for (int i = 0; i < input.length; ++i) {
      output[i] = (byte)(input[i] ^ key[i % key.length]);
    }
    return output;
  }

  public static String decode(String data){
    return new String(xorWithKey(fromBase64(data)));
  }

  private static String toBase64String(final byte[] data) {
    // Base64.DEFAULT inserts line breaks, and removing them keeps the result on one line.
    return Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\\s", "");
  }

  private static byte[] fromBase64(final String data) {
    return Base64.decode(data, Base64.DEFAULT);
  }
}
