/*
 * Encrypts app files and preference strings with AES-GCM under one 32-byte data key. setKey stores
 * that key in the vault preferences, encrypted by an AndroidKeyStore key, and key reads it back
 * once and caches it in static fields. sealWith writes MAGIC, a 12-byte IV and the ciphertext with
 * its tag, while open spots the tag, decrypts, and passes anything else through unchanged. The
 * text methods add Base64 and the "v1." prefix on top. convert rewrites the media folder and four
 * named preference values in one direction, and erase drops the key before deleting the data.
 */
package app.fentatix.routines;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the stored data under one data key.
 * <p>
 * The data key is kept in preferences, wrapped by a key in the phone's own
 * keystore, so it opens only on this phone.
 * <p>
 * The day the key is lost, the data sealed under it is gone.
 */
final class Vault {
    private static final String PREFS = "vault";
    private static final String ALIAS = "tot-routines-vault";
    /**
     * Marks a sealed preference string; openText hands back any value without it unchanged.
     */
    private static final String TEXT = "v1.";
    private static final String TAG = "RoutinesVault";

    /** The tag at the start of everything sealed. */
    private static final byte[] MAGIC = {'T', 'R', 'V', '1'};
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Filled by key on its first call and by setKey. keyRead tells "not read yet" apart from "read
     * and absent", so a missing key is not looked up again until setKey changes it.
     */
    private static byte[] key;
    private static boolean keyRead;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore keystore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * The data key, or null. A key the keystore has forgotten, or one that
     * will not open, reads as null.
     */
    static synchronized byte[] key(Context context) {
        if (keyRead) return key;
        // Set before the attempt, so a failed read is also cached as null and is not retried.
        keyRead = true;
        String blob = prefs(context).getString("key", null);
        if (blob == null) { key = null; return null; }
        try {
            SecretKey wrap = (SecretKey) keystore().getKey(ALIAS, null);
            if (wrap == null) {
                Log.i(TAG, "the data key was sealed on another phone");
                key = null;
                return null;
            }
            // The blob is the 12-byte IV followed by the ciphertext and its 16-byte tag, as setKey
            // writes it; a 32-byte key gives 12 + 48 = 60 bytes.
            byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, wrap, new GCMParameterSpec(128, raw, 0, 12));
            key = cipher.doFinal(raw, 12, raw.length - 12);
            return key;
        } catch (GeneralSecurityException | IOException e) {
            Log.w(TAG, "the data key wouldn't open: " + e);
            key = null;
            return null;
        }
    }

    /**
     * Wraps the data key with the keystore key and keeps it; fails if it
     * cannot be kept.
     *
     * @param value the 32 bytes of key, or null to delete it, at which point
     *              everything sealed under it is gone for good.
     */
    static synchronized void setKey(Context context, byte[] value) {
        try {
            if (value == null) {
                // The preference entry goes first; if that commit fails, the keystore entry and
                // the cache are left untouched.
                if (!prefs(context).edit().remove("key").commit()) {
                    throw new IllegalStateException("could not forget the data key");
                }
                KeyStore store = keystore();
                // With the wrapping key deleted, no copy of the stored blob can be opened again.
                if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
                key = null;
                keyRead = true;
                return;
            }

            if (value.length != 32) {
                throw new IllegalArgumentException("a data key is 32 bytes, not " + value.length);
            }

            KeyStore store = keystore();
            // An existing wrapping key is reused, and a new one is made only when none exists. It
            // is made for GCM without padding to match the cipher used here and in key.
            SecretKey wrap = store.containsAlias(ALIAS)
                    ? (SecretKey) store.getKey(ALIAS, null) : null;
            if (wrap == null) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                wrap = generator.generateKey();
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore picks one, and getIV reads it back to be stored in
            // front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrap);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value);
            byte[] both = new byte[iv.length + sealed.length];
            if (iv.length != 12) throw new IllegalStateException("the keystore gave a " + iv.length + "-byte IV");
            System.arraycopy(iv, 0, both, 0, 12);
            System.arraycopy(sealed, 0, both, 12, sealed.length);
            if (!prefs(context).edit()
                    .putString("key", Base64.encodeToString(both, Base64.NO_WRAP))
                    .commit()) {
                throw new IllegalStateException("could not keep the data key");
            }
            // The cache holds its own copy, so later changes to the caller's array do not reach
            // it.
            key = value.clone();
            keyRead = true;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("the keystore wouldn't keep the data key: " + e, e);
        }
    }

    /**
     * @throws IllegalStateException if sealing or opening fails, as it does
     *         with the wrong key.
     */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int from, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decrypting checks the 128-bit tag, so a wrong key or changed bytes fail here and not
            // with garbage output.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, from, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("couldn't " + (mode == Cipher.ENCRYPT_MODE ? "seal" : "open")
                    + " it: " + e, e);
        }
    }

    /** A new iv into every seal, so the same text sealed twice is not the same. Unsealed where there is no key. */
    static byte[] seal(Context context, byte[] data) {
        byte[] key = key(context);
        // With no key the very same array comes back unsealed; it lacks the tag, so open later
        // passes it through.
        if (key == null) return data;
        return sealWith(key, data);
    }

    private static byte[] sealWith(byte[] key, byte[] data) {
        // A fresh random IV for every call. For 10 bytes of data the result is 4 + 12 + 26 = 42
        // bytes, since GCM adds a 16-byte tag.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] tagged = aes(Cipher.ENCRYPT_MODE, key, iv, data, 0, data.length);
        byte[] sealed = new byte[MAGIC.length + iv.length + tagged.length];
        System.arraycopy(MAGIC, 0, sealed, 0, MAGIC.length);
        System.arraycopy(iv, 0, sealed, MAGIC.length, iv.length);
        System.arraycopy(tagged, 0, sealed, MAGIC.length + iv.length, tagged.length);
        return sealed;
    }

    /** Whether the bytes start with the seal's tag. */
    static boolean sealed(byte[] file) {
        // The bytes must hold at least the tag and an IV (16 bytes); shorter arrays read as
        // unsealed even if they begin with the tag.
        return file.length >= MAGIC.length + 12
                && java.util.Arrays.equals(java.util.Arrays.copyOf(file, MAGIC.length), MAGIC);
    }

    /** Opens sealed bytes; anything unsealed comes back as it is. */
    static byte[] open(Context context, byte[] file) {
        if (!sealed(file)) return file;
        byte[] key = key(context);
        // Unlike openText, sealed bytes with no key throw rather than coming back raw.
        if (key == null) throw new IllegalStateException("this phone's copy is locked");
        return aes(Cipher.DECRYPT_MODE, key,
                Arrays.copyOfRange(file, MAGIC.length, MAGIC.length + 12),
                file, MAGIC.length + 12, file.length - MAGIC.length - 12);
    }

    /** Wraps a preference value, which must be text. Unsealed where there is no key. */
    static String sealText(Context context, String text) {
        // With no key the text is kept as it is, without the prefix, so openText later returns it
        // unchanged.
        if (key(context) == null) return text;
        // Example: "hi" is 2 bytes, sealed to 4 + 12 + 18 = 34 bytes, which is 48 Base64
        // characters, or 51 with the prefix.
        return TEXT + Base64.encodeToString(seal(context, text.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    /**
     * Opens a sealed preference value; unsealed ones come back as they are.
     *
     * @return null for a sealed one while there is no key.
     */
    static String openText(Context context, String value) {
        if (value == null || !value.startsWith(TEXT)) return value;
        // A sealed value with no key gives null, which callers must handle as "unreadable" and not
        // as "absent".
        if (key(context) == null) return null;
        return new String(open(context, Base64.decode(value.substring(TEXT.length()),
                Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Seals or opens everything there already is.
     * <p>
     * It {@link #open}s first, which is what lets it run over what has never
     * been sealed.
     */
    static void convert(Context context, boolean encrypt) {
        // listFiles gives null when the folder does not exist, and then no files are converted.
        File[] files = new File(context.getFilesDir(), "media").listFiles();
        if (files != null) for (File file : files) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // Only files not yet in the wanted state are rewritten; when encrypting, a file
                // that is already sealed is left alone.
                if (sealed(bytes) != encrypt) {
                    byte[] plain = open(context, bytes);
                    File temp = new File(file.getPath() + ".tmp");
                    // The new content goes fully into a .tmp file first, and only then is it
                    // renamed over the original.
                    Files.write(temp.toPath(), encrypt ? sealWith(key(context), plain) : plain);
                    if (!temp.renameTo(file)) throw new IOException("could not replace " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("could not convert " + file + ": " + e, e);
            }
        }

        // Each pair is a preference file name and a key within it.
        String[][] prefs = {
                {"watch", "info"}, {"watch", "lines"}, {"watch", "bys"}, {"reminders", "list"}
        };
        for (String[] pref : prefs) {
            SharedPreferences p = context.getSharedPreferences(pref[0], Context.MODE_PRIVATE);
            // Missing entries, and sealed ones while there is no key, come back null and are
            // skipped.
            String value = openText(context, p.getString(pref[1], null));
            if (value != null) {
                // When decrypting, the opened text is written back plain; when encrypting, it is
                // resealed with a new IV.
                if (encrypt) {
                    value = TEXT + Base64.encodeToString(
                            sealWith(key(context), value.getBytes(StandardCharsets.UTF_8)),
                            Base64.NO_WRAP);
                }
                // Every value that is present is rewritten, even one already in the wanted state.
                if (!p.edit().putString(pref[1], value).commit()) {
                    throw new IllegalStateException("could not convert " + pref[0]);
                }
            }
        }
    }

    /**
     * Deletes the key first, then the media files and the stored news check
     * and reminders.
     */
    static void erase(Context context) {
        // The key goes first, so sealed data that a failure further down leaves behind can no
        // longer be opened.
        setKey(context, null);
        File[] files = new File(context.getFilesDir(), "media").listFiles();
        if (files != null) for (File file : files) {
            if (!file.delete()) throw new IllegalStateException("could not delete " + file);
        }
        Watch.set(context, "");
        // The whole watch preference file is cleared after Watch.set, including the entries that
        // convert handles.
        if (!context.getSharedPreferences("watch", Context.MODE_PRIVATE).edit().clear().commit()) {
            throw new IllegalStateException("could not clear the news check");
        }
        Reminders.save(context, "[]");
    }
}
