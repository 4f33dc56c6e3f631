package com.ixnevan.teamviewerlib.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native crypto of the core library behind NativeCryptoInterface; the math is
 * Bouncy Castle's SRP-6a (RFC 5054 2048-bit group, SHA-256), so public values are 256 bytes and the
 * client's proof M1 = H(A | B | S) is 32 bytes.
 * <ul>
 * <li>initN/shutdownN hand out and drop instance handles; the SRP client state lives under them.</li>
 * <li>createPasswordVerifier(salt, userName, password) computes v from x = H(salt | H(userName ":"
 * password)). A login made with createSrp(password) and finishLogin(B, salt, userName) matches it:
 * createSrp takes the secret, finishLogin's last argument the identity, as BuddyListManager's token
 * login shows (verifier made from (accountId, token), login with createSrp(token) and
 * finishLogin(.., accountId)).</li>
 * <li>startLogin gives the client's A; finishLogin gives M1, or null when B is invalid.</li>
 * <li>createChallengeAndSecret(A, verifier, outB, outM1) is the server side: it returns B (also
 * written into outB) and writes the M1 a true client must send into outM1 (byteSize bytes).</li>
 * <li>The account key (AES-256) is exported wrapped under SHA-256(secret) and set up again from that
 * form by createBuddyDataEncryption(secret, wrapped). Group keys are random, handed out and taken
 * back wrapped under the account key. Wrapped keys and group data are IV (16 bytes) followed by
 * AES/CBC/PKCS5 ciphertext; group data text is UTF-16LE as in the commands.</li>
 * </ul>
 */
@DoNotInstrument
@Implements(NativeCryptoInterface.class)
public class ShadowNativeCryptoInterface {
    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_2048;
    private static final int GROUP_BYTES = 256;
    private static final int PROOF_BYTES = 32;
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<Integer, SrpLogin> instances = new HashMap<>();
    private static int lastHandle;
    private static byte[] accountKey;
    private static final Map<Integer, byte[]> groupKeys = new HashMap<>();

    /** The SRP client state of one instance: the secret from createSrp, then a and A. */
    private static class SrpLogin extends SRP6Client {
        byte[] secret;

        SrpLogin() {
            init(GROUP, new SHA256Digest(), RANDOM);
        }

        byte[] start() {
            a = selectPrivateValue();
            A = g.modPow(a, N);
            return BigIntegers.asUnsignedByteArray(GROUP_BYTES, A);
        }

        boolean started() {
            return A != null;
        }

        byte[] finish(byte[] b, byte[] salt, byte[] identity) throws CryptoException {
            x = SRP6Util.calculateX(digest, N, salt, identity, secret);
            calculateSecret(new BigInteger(1, b));
            return BigIntegers.asUnsignedByteArray(PROOF_BYTES, calculateClientEvidenceMessage());
        }
    }

    @Implementation
    protected int initN() {
        synchronized (instances) {
            instances.put(++lastHandle, null);
            return lastHandle;
        }
    }

    @Implementation
    protected boolean shutdownN(int instanceHandle) {
        synchronized (instances) {
            if (!instances.containsKey(instanceHandle)) {
                return false;
            }
            instances.remove(instanceHandle);
            return true;
        }
    }

    @Implementation
    protected boolean SRPCreateN(int instanceHandle, String userName) {
        synchronized (instances) {
            if (!instances.containsKey(instanceHandle) || userName == null) {
                return false;
            }
            SrpLogin login = new SrpLogin();
            login.secret = userName.getBytes(StandardCharsets.UTF_8);
            instances.put(instanceHandle, login);
            return true;
        }
    }

    @Implementation
    protected byte[] SRPStartLoginN(int instanceHandle) {
        SrpLogin login = login(instanceHandle);
        return login == null ? null : login.start();
    }

    @Implementation
    protected byte[] SRPFinishLoginN(int instanceHandle, byte[] b, byte[] s, String hashKey) {
        SrpLogin login = login(instanceHandle);
        if (login == null || !login.started() || b == null || s == null || hashKey == null) {
            return null;
        }
        try {
            return login.finish(b, s, hashKey.getBytes(StandardCharsets.UTF_8));
        } catch (CryptoException e) {
            return null;
        }
    }

    @Implementation
    protected String SRPCreateRandomTokenN(int instanceHandle, int tokenLength) {
        if (!isInstance(instanceHandle) || tokenLength <= 0) {
            return null;
        }
        StringBuilder token = new StringBuilder(tokenLength);
        for (int i = 0; i < tokenLength; i++) {
            token.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    @Implementation
    protected byte[] SRPCreateSaltN(int instanceHandle) {
        return isInstance(instanceHandle) ? randomBytes(32) : null;
    }

    @Implementation
    protected byte[] SRPCreatePasswordVerifierN(int instanceHandle, byte[] salt, String userName, String password) {
        if (!isInstance(instanceHandle) || salt == null || userName == null || password == null) {
            return null;
        }
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(GROUP, new SHA256Digest());
        BigInteger v = generator.generateVerifier(salt, userName.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        return BigIntegers.asUnsignedByteArray(GROUP_BYTES, v);
    }

    @Implementation
    protected byte[] SRPCreateChallengeAndSecretN(byte[] salt, byte[] userName, byte[] aMultipleN, byte[] bMultipleN, int byteSize) {
        // Called as (client's A, verifier, out: B, out: expected M1).
        if (salt == null || userName == null || aMultipleN == null || bMultipleN == null) {
            return null;
        }
        Digest digest = new SHA256Digest();
        SRP6Server server = new SRP6Server();
        server.init(GROUP, new BigInteger(1, userName), digest, RANDOM);
        BigInteger a = new BigInteger(1, salt);
        BigInteger b = server.generateServerCredentials();
        try {
            BigInteger secret = server.calculateSecret(a);
            BigInteger proof = SRP6Util.calculateM1(digest, GROUP.getN(), a, b, secret);
            byte[] challenge = BigIntegers.asUnsignedByteArray(GROUP_BYTES, b);
            System.arraycopy(challenge, 0, aMultipleN, 0, Math.min(challenge.length, aMultipleN.length));
            byte[] expected = BigIntegers.asUnsignedByteArray(byteSize, proof);
            System.arraycopy(expected, 0, bMultipleN, 0, Math.min(expected.length, bMultipleN.length));
            return challenge;
        } catch (CryptoException e) {
            return null;
        }
    }

    @Implementation
    protected boolean addGroupKey(int instanceHandle, byte[] groupKey) {
        // Called with the group id in the first argument.
        synchronized (groupKeys) {
            byte[] key = accountKey == null || groupKey == null ? null : unwrap(groupKey, accountKey);
            if (key == null) {
                return false;
            }
            groupKeys.put(instanceHandle, key);
            return true;
        }
    }

    @Implementation
    protected boolean addPublicKey(int instanceHandle, byte[] publicKey) {
        // Called with the account id in the first argument; nothing here uses the key afterwards.
        return publicKey != null && publicKey.length > 0;
    }

    @Implementation
    protected boolean createBuddyDataEncryption(String keyID, byte[] privateKey) {
        if (keyID == null || privateKey == null) {
            return false;
        }
        byte[] key = unwrap(privateKey, secretKey(keyID));
        if (key == null) {
            return false;
        }
        synchronized (groupKeys) {
            accountKey = key;
        }
        return true;
    }

    @Implementation
    protected byte[] exportAccountKey(String userName) {
        if (userName == null) {
            return null;
        }
        return wrap(ownAccountKey(), secretKey(userName));
    }

    @Implementation
    protected byte[] createGroupKeyFromID(int groupID) {
        byte[] key = randomBytes(32);
        byte[] wrapped = wrap(key, ownAccountKey());
        synchronized (groupKeys) {
            groupKeys.put(groupID, key);
        }
        return wrapped;
    }

    @Implementation
    protected String decryptGroupData(int groupID, byte[] data) {
        byte[] key;
        synchronized (groupKeys) {
            key = groupKeys.get(groupID);
        }
        byte[] text = key == null || data == null ? null : unwrap(data, key);
        return text == null ? null : new String(text, StandardCharsets.UTF_16LE);
    }

    private static SrpLogin login(int instanceHandle) {
        synchronized (instances) {
            return instances.get(instanceHandle);
        }
    }

    private static boolean isInstance(int instanceHandle) {
        synchronized (instances) {
            return instances.containsKey(instanceHandle);
        }
    }

    /** The account key; made on first use when the server sent none. */
    private static byte[] ownAccountKey() {
        synchronized (groupKeys) {
            if (accountKey == null) {
                accountKey = randomBytes(32);
            }
            return accountKey;
        }
    }

    private static byte[] secretKey(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] wrap(byte[] data, byte[] key) {
        try {
            byte[] iv = randomBytes(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unwrap(byte[] data, byte[] key) {
        if (data.length < 32 || data.length % 16 != 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
