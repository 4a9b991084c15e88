/*
 * Names the key slots in a key map; each slot carries a Chinese display name.
 */
package com.callevex.plugin.api.cryto;

/**
 * 加密使用的密钥类型
 */
public enum CryptoKeyType {
  /** 普通密钥 */
  NORMAL_KEY("密钥"),

  /** 公钥 */
  PUBLIC_KEY("公钥"),

  /** 私钥 */
  PRIVATE_KEY("私钥");

  private final String name;

  CryptoKeyType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
