/*
 * Mutable holder for a byte array, filled by BytesRequest with response bodies.
 */
package com.pritatix.utils;

public class ByteArrayHolder {
  public byte[] data;
}
