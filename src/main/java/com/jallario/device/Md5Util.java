/*
 * Computes MD5 digests of strings or files and renders them as uppercase hexadecimal, two
 * characters per byte.
 */
package com.jallario.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {
  private static final String HEX_DIGITS = "0123456789ABCDEF";

  public static String toHex(byte[] bytes) {
    if (bytes == null) {
      return null;
    } else {
      StringBuilder ret = new StringBuilder(2 * bytes.length);
      for (int i = 0; i < bytes.length; ++i) {
        byte b = bytes[i];
        // Masking before the shift avoids sign extension. Example: byte 0xA7 (-89) gives (0xA7 &
        // 240) >> 4 = 10, read as A, and 0xA7 & 15 = 7, so the pair is A7.
        ret.append(HEX_DIGITS.charAt((b & 240) >> 4))
            .append(HEX_DIGITS.charAt(b & 15));
      }

      return ret.toString();
    }
  }

  public static String md5(String src) throws Exception {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    // getBytes uses the platform default charset, so non-ASCII text can hash differently where
    // that charset differs.
    messageDigest.update(src.getBytes());
    return toHex(messageDigest.digest());
  }

  public static String md5File(File file) throws Exception {
    // Directories and missing paths return null instead of throwing, and the stream is closed in
    // finally even if reading fails.
    if (!file.isFile()) {
      return null;
    } else {
      InputStream fis = new FileInputStream(file);
      try {
        byte[] buffer = new byte[1024];
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        int numRead;
        do {
          numRead = fis.read(buffer);
          if (numRead > 0) {
            messageDigest.update(buffer, 0, numRead);
          }
        } while (numRead != -1);

        return toHex(messageDigest.digest());
      } finally {
        fis.close();
      }
    }
  }
}
