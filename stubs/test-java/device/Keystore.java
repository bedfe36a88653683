// Stand-in for the device's keystore under Robolectric (see the class comment).
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's keystore, which Robolectric lacks: the provider "AndroidKeyStore"
 * with its KeyStore (the keys by alias, kept in memory) and its AES KeyGenerator (a random key
 * stored under the alias of the KeyGenParameterSpec it is given). install() before the app
 * saves a key.
 */
public class Keystore extends Provider {
    /**
     * Keys live only in this JVM's memory and are gone when it ends, unlike Android's keystore,
     * which keeps them on the device.
     */
    private static final Map<String, SecretKey> keys = new HashMap<>();

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Keystore());
    }

    private Keystore() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("the keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The stub always makes 32 random bytes and takes only the alias from the spec, unlike
            // Android's keystore, which uses the spec's key size and enforces its purposes and
            // modes.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // This is a plain SecretKeySpec whose getEncoded gives the raw bytes, unlike Android's
            // keystore keys, which cannot be extracted.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            synchronized (keys) { keys.put(alias, key); }
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { synchronized (keys) { return keys.get(alias); } }
        @Override public boolean engineContainsAlias(String alias) { synchronized (keys) { return keys.containsKey(alias); } }
        @Override public void engineDeleteEntry(String alias) { synchronized (keys) { keys.remove(alias); } }
        @Override public Enumeration<String> engineAliases() { synchronized (keys) { return Collections.enumeration(keys.keySet()); } }
        @Override public int engineSize() { synchronized (keys) { return keys.size(); } }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
