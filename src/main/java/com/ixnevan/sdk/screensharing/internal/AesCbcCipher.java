/*
 * Provides AES in CBC mode with no cipher padding, keeping one encrypting and one decrypting
 * javax.crypto Cipher built from the same key and IV. The three factories start from a generated
 * key, a raw key, or a raw key plus IV, and each logs any GeneralSecurityException and returns
 * null. encrypt zero-fills input up to a 16-byte multiple, and decrypt returns the plaintext with
 * that fill still in place. decryptByteArray derives a key and IV from KeyProvider.getKey(),
 * optionally mixing in a sequence number, and decrypts a whole array in one call.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Implementation of AES/CBC symmetric key encryption */
public class AesCbcCipher extends BlockCipherBase {

    /**
     * Each doFinal resets its Cipher, so every encrypt or decrypt call starts a fresh CBC chain
     * from the same IV. A Cipher holds state, so calls on one instance must not overlap.
     */
    protected final Cipher encryptCipher;
    protected final Cipher decryptCipher;

    protected AesCbcCipher(Cipher encryptCipher,
                           Cipher decryptCipher,
                           SecretKey key,
                           byte[] iv) {
        super(key, iv);
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
    }

    /** Create new AES a cipher with key of given length and initialization vector of 0 */
    public static AesCbcCipher newCipherForKeyLength(int keyLengthBits) {
        try {
            SecretKey key = generateKey(keyLengthBits);

            byte[] iv = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // With NoPadding, doFinal throws on input that is not a multiple of 16 bytes; encrypt
            // pads such input, decrypt does not.
            Cipher encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            Cipher decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            return new AesCbcCipher(encryptCipher, decryptCipher, key, iv);
        } catch (GeneralSecurityException ex) {
            Logging.error("TV_AesCbcCipher", "newCipher keylen="+keyLengthBits+" " + ex.getMessage());
        }
        return null;
    }

    /** Create a new AES cipher using specified key and initialization vector */
    public static AesCbcCipher newCipherForKeyAndIv(byte[] key,byte[] iv) {
        // Create a new AES cipher with given initialization vector
        try {
            // A key length AES rejects makes init throw InvalidKeyException, and an IV that is not
            // 16 bytes makes it throw InvalidAlgorithmParameterException; both yield null. A null
            // or empty key makes SecretKeySpec throw IllegalArgumentException, which is not
            // caught.
            SecretKey symmetricKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, ivSpec);

            Cipher decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, symmetricKey, ivSpec);

            return new AesCbcCipher(encryptCipher, decryptCipher, symmetricKey, iv);
        } catch (GeneralSecurityException ex) {
            Logging.error("TV_AesCbcCipher", "newCipher key/iv " + ex.getMessage());
        }
        return null;
    }

    /** Create a new AES cipher with specified key and initialization
     *  vector of 0
     */
    public static AesCbcCipher newCipherForKey(byte[] key) {
        // create AES cipher with initialization vector of 0
        try {
            byte[] iv = new byte[16];
            SecretKey symmetricKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, ivSpec);

            Cipher decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            decryptCipher.init(Cipher.DECRYPT_MODE, symmetricKey, ivSpec);

            return new AesCbcCipher(encryptCipher, decryptCipher,symmetricKey,iv);
        } catch (GeneralSecurityException ex) {
            Logging.error("TV_AesCbcCipher","newCipher key/iv " + ex.getMessage() );
        }
        return null;
    }

    /** Encrypt len bytes of data starting at offset using AES/CBC.
     *  Input that is not a multiple of 16 bytes is zero-padded
     *  to the next 16-byte block.
     */
    public byte[] encrypt(byte[] data, int offset, int len)
    {
        try {
            if ((len % 16) == 0) {
                return encryptCipher.doFinal(data, offset, len);
            } else {
                // Rounds up to the next block: len 20 gives (20/16+1)*16 = 32, so 20 data bytes
                // are copied and the last 12 stay zero. The caller must keep the original length,
                // because decrypt returns all 32 bytes.
                int cryptoDataLen = ((len / 16) + 1) * 16;
                byte[] cryptoData = new byte[cryptoDataLen];
                System.arraycopy(data, offset, cryptoData, 0, len);
                return encryptCipher.doFinal(cryptoData);
            }
        } catch (GeneralSecurityException gse) {
            Logging.error("TV_AesCbcCipher", "encrypt " + gse.getMessage());
        }
        return null;
    }

    /** Decrypt len bytes of data starting at offset using AES/CBC */
    public byte[] decrypt(byte[] data, int offset, int len)
    {
        try {
            // A len that is not a multiple of 16 makes doFinal throw IllegalBlockSizeException,
            // which is logged and turned into null; zero fill added by encrypt is not stripped.
            return decryptCipher.doFinal(data, offset, len);
        } catch (GeneralSecurityException gse) {
            Logging.error("TV_AesCbcCipher", "decrypt " + gse.getMessage());
        }
        return null;
    }

    /** Decrypt byte array using AES/CBC and the key obtained
     *  from KeyProvider
     */
    public static byte[] decryptByteArray(byte[] arr, int sequenceNumberBase)
    {
        // Rejects lengths that cannot be whole AES blocks before any key is derived; a null array
        // throws NullPointerException here.
        if ((arr.length % 16) != 0) {
            Logging.error("TV_AesCbcCipher", "deCryptByteArray() invalid length="+arr.length);
        } else {
            AesCbcCipher blockCipher = createCipherWithCounter(arr, sequenceNumberBase);
            if(blockCipher != null) {
                return blockCipher.decrypt(arr, 0, arr.length);
            }
        }
        return null;
    }

    /**
     * The array from KeyProvider.getKey() must hold at least 32 bytes, or ByteBuffer.put throws
     * IndexOutOfBoundsException. For counter 0 the key is its first 16 bytes. Otherwise the
     * counter goes first as a little-endian int, then the first 12 key bytes, so counter 1 gives
     * 01 00 00 00 followed by key bytes 0 to 11. In both cases the IV is bytes 16 to 31.
     */
    private static AesCbcCipher createCipherWithCounter(byte[] cryptoData, int counter) {
        ByteBuffer keyBuf = ByteBuffer.allocate(16);
        ByteBuffer intitVectorBuf = ByteBuffer.allocate(16);
        if(counter != 0) {
            keyBuf.order(ByteOrder.LITTLE_ENDIAN);
            keyBuf.putInt(counter);
            keyBuf.put(KeyProvider.getKey(), 0, 12);
            intitVectorBuf.put(KeyProvider.getKey(), 16, 16);
        } else {
            keyBuf.put(KeyProvider.getKey(), 0, 16);
            intitVectorBuf.put(KeyProvider.getKey(), 16, 16);
        }
        return newCipherForKeyAndIv(keyBuf.array(),intitVectorBuf.array());
    }

}
