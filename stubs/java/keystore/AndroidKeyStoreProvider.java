/* Stand-in for the device's Android Keystore, the "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * It serves what the app calls: the KeyStore (aliases, getKey, containsAlias, deleteEntry), KeyGenerator for AES and
 * HmacSHA256 taking a KeyGenParameterSpec, and SecretKeyFactory giving a key's KeyInfo. Keys are made in software
 * and kept in memory: KeyInfo says so (not inside secure hardware, security level software); there is no StrongBox
 * (asking for it throws StrongBoxUnavailableException, as on a device without one) and user authentication is not
 * enforced. install() puts it in place as the device has it: empty, as a newly installed app finds it. */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final SecretKey key; final KeyGenParameterSpec spec; final Date created = new Date();
        Entry(SecretKey key, KeyGenParameterSpec spec) { this.key = key; this.spec = spec; }
    }
    private static final Map<String, Entry> keys = new ConcurrentHashMap<>();

    /** Puts a fresh, empty provider in place of any earlier one. */
    public static synchronized void install() {
        keys.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in");
        serve("KeyStore", NAME, () -> new Store());
        for (String alg : new String[]{KeyProperties.KEY_ALGORITHM_AES, KeyProperties.KEY_ALGORITHM_HMAC_SHA256}) {
            serve("KeyGenerator", alg, () -> new Generator(alg));
            serve("SecretKeyFactory", alg, () -> new Factory());
        }
    }

    private interface Spi { Object make(); }

    private void serve(String type, String alg, Spi spi) {
        putService(new Service(this, type, alg, spi.getClass().getName(), null, null) {
            @Override public Object newInstance(Object param) { return spi.make(); }
        });
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = keys.get(alias); return e == null ? null : e.key; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(keys.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public Date engineGetCreationDate(String alias) { Entry e = keys.get(alias); return e == null ? null : e.created; }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("no certificates");
        }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    private static final class Generator extends KeyGeneratorSpi {
        private final String alg;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();
        Generator(String alg) { this.alg = alg; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : alg.equals(KeyProperties.KEY_ALGORITHM_AES) ? 128 : 256;
            if (alg.equals(KeyProperties.KEY_ALGORITHM_AES) ? bits != 128 && bits != 192 && bits != 256 : bits % 8 != 0 || bits < 64)
                throw new IllegalArgumentException("key size " + bits);
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            // The returned key is a SecretKeySpec, so getEncoded() gives the raw key bytes in this
            // stub, unlike the Android Keystore, whose keys give null there because their material
            // never leaves the keystore.
            SecretKey key = new SecretKeySpec(b, alg);
            keys.put(spec.getKeystoreAlias(), new Entry(key, spec));
            return key;
        }
    }

    private static final class Factory extends SecretKeyFactorySpi {
        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type) throws InvalidKeySpecException {
            if (type == null || !type.isAssignableFrom(KeyInfo.class)) throw new InvalidKeySpecException("only KeyInfo");
            for (Map.Entry<String, Entry> me : keys.entrySet()) {
                if (me.getValue().key != key) continue;
                KeyGenParameterSpec s = me.getValue().spec;
                return new KeyInfo(me.getKey(), false, KeyProperties.ORIGIN_GENERATED, key.getEncoded().length * 8,
                    s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                    s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                    s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                    s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                    s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                    s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                    s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, s.getMaxUsageCount());
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }
        @Override protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by KeyGenerator");
        }
        @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            // Every key is refused here, including this keystore's own keys, unlike the Android
            // Keystore, which hands back a key it made itself and refuses only others.
            throw new InvalidKeyException("keys are made by KeyGenerator");
        }
    }
}
