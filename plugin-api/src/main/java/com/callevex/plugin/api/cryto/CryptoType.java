/*
 * Lists the supported ciphers. Each has a flag that is true for SM2 and SM4, a symmetric flag, a
 * label string and suggested key sizes in bits. toList turns every constant into a map for display
 * or selection.
 */
package com.callevex.plugin.api.cryto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加密类型
 */
public enum CryptoType {
  /** 高级加密标准 */
  AES(false, true, "AES/ECB/PKCS5Padding", new int[] {128, 192, 256}),
  /** 数据加密标准 */
  DES(false, true, "DES/ECB/PKCS5Padding", new int[] {64}),
  /** RSA */
  RSA(false, false, "RSA", Constants.DEFAULT_KEY_SIZES),
  /** ECIES */
  ECIES(false, false, "ECIES", new int[] {256}),
  /** SM2 */
  SM2(true, false, "SM2", new int[] {256}),
  /** SM4密钥尺寸， SM4固定为128 */
  SM4(true, true, "SM4", new int[] {128});

  private final boolean isNationalAlgo;

  private final boolean isSymmetric;

  private final String name;

  private int[] keySizes;

  CryptoType(boolean isNationalAlgo, boolean isSymmetric, String name, int[] keySizes) {
    this.isNationalAlgo = isNationalAlgo;
    this.isSymmetric = isSymmetric;
    this.name = name;
    this.keySizes = keySizes;
  }

  /**
   * Builds one map per constant, in declaration order. For AES, label is AES/ECB/PKCS5Padding,
   * value is AES, and defaultKeySizes is the array 128, 192, 256 itself, not a copy.
   */
  public static List<Map<String, Object>> toList() {
    List<Map<String, Object>> list = new ArrayList<>();
    for (CryptoType item : values()) {
      Map<String, Object> map = new HashMap<>();
      map.put("isNationalAlgo", item.isNationalAlgo);
      map.put("isSymmetric", item.isSymmetric);
      map.put("label", item.name);
      map.put("defaultKeySizes", item.keySizes);
      map.put("value", item.name());
      list.add(map);
    }
    return list;
  }

  public boolean isNationalAlgo() {
    return isNationalAlgo;
  }

  public boolean isSymmetric() {
    return isSymmetric;
  }

  public String getName() {
    return name;
  }

  public int[] getKeySizes() {
    return keySizes;
  }

  /**
   * This nested holder is needed because an enum constant's constructor arguments cannot refer to
   * the enum's own static fields. RSA takes its sizes from here.
   */
  private final static class Constants {
    // 常见密钥长度
    private static final int[] DEFAULT_KEY_SIZES = new int[] {128, 256, 512, 1024, 2048};
  }
}
