package com.callevex.plugin.api.cryto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.crypto.asymmetric.AbstractAsymmetricCrypto;
import cn.hutool.crypto.asymmetric.ECIES;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SM2;

import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

class CryptoTest {

    static final String TEXT = "数据交换 data-exchange";

    /** Symmetric keys in hex, of each algorithm's size. */
    @ParameterizedTest
    @CsvSource({"AES, 000102030405060708090a0b0c0d0e0f", "DES, 0011223344556677", "SM4, 0f0e0d0c0b0a09080706050403020100"})
    void symmetricEncryptsAndDecrypts(CryptoType type, String key) {
        Crypto crypto = new Crypto(type, Map.of(CryptoKeyType.NORMAL_KEY, key));
        String secret = crypto.encrypt(TEXT, CryptoKeyType.NORMAL_KEY);
        assertNotEquals(TEXT, secret);
        assertEquals(TEXT, crypto.decrypt(secret, CryptoKeyType.NORMAL_KEY));
    }

    /** A generated key pair: the public key encrypts, the private key decrypts. */
    @ParameterizedTest
    @EnumSource(value = CryptoType.class, names = {"RSA", "ECIES", "SM2"})
    void asymmetricEncryptsWithPublicAndDecryptsWithPrivate(CryptoType type) {
        AbstractAsymmetricCrypto<?> pair = switch (type) {
            case RSA -> new RSA();
            case ECIES -> new ECIES();
            default -> new SM2();
        };
        Crypto crypto = new Crypto(type, Map.of(CryptoKeyType.PUBLIC_KEY, pair.getPublicKeyBase64(),
                CryptoKeyType.PRIVATE_KEY, pair.getPrivateKeyBase64()));
        String secret = crypto.encrypt(TEXT, CryptoKeyType.PUBLIC_KEY);
        assertEquals(TEXT, crypto.decrypt(secret, CryptoKeyType.PRIVATE_KEY));
    }

    /** Every key size offered for AES makes a key that encrypts. */
    @org.junit.jupiter.api.Test
    void everyOfferedAesKeySizeWorks() {
        for (int size : CryptoType.AES.getKeySizes()) {
            String key = cn.hutool.core.util.HexUtil.encodeHexStr(cn.hutool.crypto.SecureUtil.generateKey("AES", size).getEncoded());
            Crypto crypto = new Crypto(CryptoType.AES, Map.of(CryptoKeyType.NORMAL_KEY, key));
            assertEquals(TEXT, crypto.decrypt(crypto.encrypt(TEXT, CryptoKeyType.NORMAL_KEY), CryptoKeyType.NORMAL_KEY), "size " + size);
        }
    }

    @ParameterizedTest
    @CsvSource({"AES, NORMAL_KEY, 密钥为空!", "RSA, PUBLIC_KEY, 公钥为空!", "SM2, PRIVATE_KEY, 私钥为空!"})
    void blankKeyIsRefused(CryptoType type, CryptoKeyType blank, String message) {
        Map<CryptoKeyType, String> keys = new java.util.HashMap<>(Map.of(CryptoKeyType.NORMAL_KEY, "00",
                CryptoKeyType.PUBLIC_KEY, new RSA().getPublicKeyBase64(), CryptoKeyType.PRIVATE_KEY, new RSA().getPrivateKeyBase64()));
        keys.put(blank, " ");
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> new Crypto(type, keys)).getMessage());
    }
}
