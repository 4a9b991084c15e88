/*
 * Serializable settings for one cipher: the CryptoType, a map from CryptoKeyType to key string,
 * and which key type to use for encryption and which for decryption. The type and the map match
 * the arguments of the Crypto constructor, and the two key types match the keyType argument of its
 * encrypt and decrypt.
 */
package com.callevex.plugin.api.cryto;

import java.io.Serializable;
import java.util.Map;

/**
 * 加密和解密的配置
 */
public class EncryptAndDecryptConfig implements Serializable {

  private static final long serialVersionUID = 7686184200120164257L;

  /** 加密类型 */
  private CryptoType cryptoType;

  /** 密钥 */
  private Map<CryptoKeyType, String> keys;

  /** 加密 */
  private CryptoKeyType encryptKeyType;

  /** 解密 */
  private CryptoKeyType decryptKeyType;

  public CryptoType getCryptoType() {
    return cryptoType;
  }

  public Map<CryptoKeyType, String> getKeys() {
    return keys;
  }

  public CryptoKeyType getEncryptKeyType() {
    return encryptKeyType;
  }

  public CryptoKeyType getDecryptKeyType() {
    return decryptKeyType;
  }

  public void setCryptoType(CryptoType cryptoType) {
    this.cryptoType = cryptoType;
  }

  public void setKeys(Map<CryptoKeyType, String> keys) {
    this.keys = keys;
  }

  public void setEncryptKeyType(CryptoKeyType encryptKeyType) {
    this.encryptKeyType = encryptKeyType;
  }

  public void setDecryptKeyType(CryptoKeyType decryptKeyType) {
    this.decryptKeyType = decryptKeyType;
  }

}
