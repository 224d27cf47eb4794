package app.fentatix.routines;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Keys derived from a family's 32-byte shared secret: one given to the
	server, one for opening sealed documents, and one for naming things.
 */
public final class Sealed {

	/**
	 * URL-safe without padding. The decoder also accepts input without padding.
	 */
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder UNB64 = Base64.getUrlDecoder();

	/** The key sent to the server, URL-safe base64. */
	public final String serverKey;
	/** The AES key sealed documents are opened with. */
	private final byte[] seal;
	/** The HMAC key names are made with. */
	private final byte[] namer;

	public Sealed(String secret) {
		byte[] s = UNB64.decode(secret);
		// 32 bytes are 43 base64 characters without padding.
		if (s.length != 32) throw new IllegalArgumentException(
			"a family's secret is 32 bytes, not " + s.length);
		// The three keys differ only in their purpose label. Changing a label changes that key for
		// every family.
		this.serverKey = B64.encodeToString(hkdf(s, "server"));
		this.seal = hkdf(s, "seal");
		this.namer = hkdf(s, "name");
	}

	private static byte[] hmac(byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] part : parts) mac.update(part);
			return mac.doFinal();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException("HMAC-SHA256 unavailable", e);
		}
	}

	/** HKDF-SHA256 with an all-zero salt, giving one 32-byte block for the
		given purpose. */
	private static byte[] hkdf(byte[] secret, String purpose) {
		// Extract, then one expand block with counter 1. One block is the 32-byte HMAC output.
		byte[] prk = hmac(new byte[32], secret);
		return hmac(prk, ("tot-routines " + purpose).getBytes(StandardCharsets.UTF_8), new byte[] {1});
	}

	/** A 16-byte keyed name for the given key, URL-safe base64. */
	public String name(String key) {
		// The first 16 of 32 HMAC bytes, 22 base64 characters.
		return B64.encodeToString(Arrays.copyOf(
			hmac(namer, key.getBytes(StandardCharsets.UTF_8)), 16));
		}

	/** Open an "e1." document: AES-GCM with a 12-byte nonce in front, and
		aad as the associated data it was sealed with. */
	public String open(String aad, String sealed) throws java.security.GeneralSecurityException {
		if (!sealed.startsWith("e1.")) throw new java.security.GeneralSecurityException(
			"not a sealed document");
		// After "e1.": a 12-byte nonce, then the ciphertext with its 16-byte GCM tag at the end.
		byte[] blob = UNB64.decode(sealed.substring(3));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seal, "AES"),
			new javax.crypto.spec.GCMParameterSpec(128, blob, 0, 12));
		// The aad must match the sealing exactly, or doFinal() throws AEADBadTagException.
		cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
		return new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
	}

}
