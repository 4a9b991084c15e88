/*
 * Wraps one Hutool cipher chosen at construction. AES, DES and SM4 build a symmetric cipher from a
 * hex key, while RSA, ECIES and SM2 build an asymmetric one from a public and a private key
 * string. Once construction succeeds, exactly one of the two fields is set. Encrypt and decrypt
 * check the symmetric field first and otherwise use the asymmetric one. Encrypt returns the
 * ciphertext of the UTF-8 text as a hex string.
 */
package com.callevex.plugin.api.cryto;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.AbstractAsymmetricCrypto;
import cn.hutool.crypto.asymmetric.ECIES;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 加密
 */
public class Crypto {

  /** 对称加密 */
  private SymmetricCrypto symmetricCrypto;
  /** 非对称加密 */
  private AbstractAsymmetricCrypto<?> asymmetricCrypto;

  /**
   * A null cryptoType throws NullPointerException at the switch. Missing or blank keys make the
   * helpers throw IllegalArgumentException, so no instance is created.
   */
  public Crypto(CryptoType cryptoType, Map<CryptoKeyType, String> keys) {
    switch (cryptoType) {
      case AES,DES,SM4 -> {
        symmetricCrypto = symmCrypto(cryptoType, keys);
      }
      case RSA,ECIES,SM2 -> {
        asymmetricCrypto = asymCrypto(cryptoType, keys);
      }
      default -> {
        throw new UnsupportedOperationException("不支持的加密算法：" + cryptoType);
      }
    }
  }

  public String encrypt(String text, CryptoKeyType keyType) {
    if (null != symmetricCrypto) {
      return symmetricCrypto.encryptHex(text, StandardCharsets.UTF_8);
    }

    // keyType only matters on this path: PRIVATE_KEY selects the private key, and any other value,
    // including NORMAL_KEY or null, selects the public key.
    return asymmetricCrypto.encryptHex(text, StandardCharsets.UTF_8,
        keyType == CryptoKeyType.PRIVATE_KEY ? KeyType.PrivateKey : KeyType.PublicKey);
  }

  public String decrypt(String text, CryptoKeyType keyType) {
    if (null != symmetricCrypto) {
      return symmetricCrypto.decryptStr(text, StandardCharsets.UTF_8);
    }

    return asymmetricCrypto.decryptStr(text, keyType == CryptoKeyType.PRIVATE_KEY ? KeyType.PrivateKey : KeyType.PublicKey,
        StandardCharsets.UTF_8);
  }

  /**
   * Reads only NORMAL_KEY and decodes it from hex into raw key bytes; any type that is not AES or
   * DES falls through to SM4.
   */
  private SymmetricCrypto symmCrypto(CryptoType cryptoType, Map<CryptoKeyType, String> keys) {
    String key = keys.get(CryptoKeyType.NORMAL_KEY);
    if (StrUtil.isBlank(key)) {
      throw new IllegalArgumentException("密钥为空!");
    }

    String algo;
    if (cryptoType == CryptoType.AES) {
      algo = SymmetricAlgorithm.AES.getValue();
    } else if (cryptoType == CryptoType.DES) {
      algo = SymmetricAlgorithm.DES.getValue();
    } else {
      algo = "SM4";
    }

    return new SymmetricCrypto(algo, HexUtil.decodeHex(key));
  }

  /**
   * Both keys are required, even if later calls use only one direction.
   */
  private AbstractAsymmetricCrypto<?> asymCrypto(CryptoType cryptoType, Map<CryptoKeyType, String> keys) {
    String publicKey = keys.get(CryptoKeyType.PUBLIC_KEY);
    if (StrUtil.isBlank(publicKey)) {
      throw new IllegalArgumentException("公钥为空!");
    }

    String privateKey = keys.get(CryptoKeyType.PRIVATE_KEY);
    if (StrUtil.isBlank(privateKey)) {
      throw new IllegalArgumentException("私钥为空!");
    }

    if (cryptoType == CryptoType.RSA) {
      return new RSA(privateKey, publicKey);
    } else if (cryptoType == CryptoType.ECIES) {
      return new ECIES(privateKey, publicKey);
    } else {
      return new SM2(privateKey, publicKey);
    }
  }
}
