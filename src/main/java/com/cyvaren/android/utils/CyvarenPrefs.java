/*
 * Keeps login settings (a username, two boolean flags and a password) in one private
 * SharedPreferences file, with the password AES-encrypted and Base64-encoded before it is stored.
 * Every getter and setter opens that same file, and the setters commit synchronously. The two
 * static ciphers are built lazily by initCiphers on the first encrypt or decrypt and are then
 * shared by all later calls. Both ciphers use one key, the SHA-256 hash of the secret, and one IV,
 * which is how getPassword can read back what setPassword wrote.
 */
package com.cyvaren.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CyvarenPrefs {
	/**
	 * Shared encrypting cipher, null until initCiphers runs; each doFinal returns it to its
	 * initialized state, so it can be reused for the next password.
	 */
	private static Cipher mCipherWriter;
	private static Cipher mCipherReader;
	private static final String SECRET = "REPLACE_WITH_SECRET";

	private static final String FILE_NAME = "PreevioPrefs";
	
	public static final String KEY_STAY_SIGNED_IN = "signed_in";
	public static final String KEY_USERNAME = "username";
	/**
	 * The value under this key is Base64 ciphertext produced by encrypt, never the plain password.
	 */
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SAVE_USERNAME = "save_username";
	
	private static final String CHARSET = "UTF-8";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    
	/**
	 * Returns null when no username has been stored.
	 */
	public static String getUserName(Context context){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(KEY_USERNAME, null);
	}
	
	public static boolean getSaveUsername(Context context){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SAVE_USERNAME, false);
	}
	
	/**
	 * Defaults to true when the flag was never written, whereas the save-username flag defaults to
	 * false.
	 */
	public static boolean getStaySignedIn(Context context){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_STAY_SIGNED_IN, true);
	}
	
	public static void setStaySignedIn(Context context, boolean state){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_STAY_SIGNED_IN, state);
		// commit writes before returning, so a getter called right after sees the new value.
		editor.commit();
	}
	
	public static void setSaveUsername(Context context, boolean state){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SAVE_USERNAME, state);
		editor.commit();
	}
	
	public static void setUsername(Context context, String user){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_USERNAME, user);
		editor.commit();
	}
	
	public static void setPassword(Context context, String password){
		// A null password encrypts to null, and putString with null removes the key, so
		// getPassword then returns null.
		String encryptedPass = encrypt(password);
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_PASSWORD, encryptedPass);
		editor.commit();
	}
	
	public static String getPassword(Context context){
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		String encryptedPassword = prefs.getString(KEY_PASSWORD, null);
		// Nothing stored means nothing to decrypt, so null is returned without touching the
		// ciphers.
		if(encryptedPassword != null)
			return decrypt(encryptedPassword);
		else
			return null;
	}
	
	
	/**
	 * Calling this again replaces both ciphers; checked exceptions are printed and not rethrown to
	 * the caller.
	 */
	public static void initCiphers(){
		try {
			mCipherWriter = Cipher.getInstance(CIPHER_TRANSFORMATION);
			mCipherReader = Cipher.getInstance(CIPHER_TRANSFORMATION);

			// The IV is one block long (16 bytes for AES) and is filled from the first block of
			// the fixed string, so every encryption uses the same IV and that string must be at
			// least one block long.
			byte[] iv = new byte[mCipherWriter.getBlockSize()];
			System.arraycopy(new String("fldsjfodasjifudslfjdsaofshaufihadsf").getBytes(), 0, iv, 0, mCipherWriter.getBlockSize());
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			// The key is the SHA-256 hash of the secret
			MessageDigest digester = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
			digester.reset();
			// SHA-256 yields 32 bytes, so the cipher runs AES with a 256-bit key.
			byte[] keyBytes = digester.digest(SECRET.getBytes(CHARSET));

			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, CIPHER_TRANSFORMATION);
			mCipherWriter.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			// The reader gets the same key and IV as the writer, so decrypt exactly inverts
			// encrypt.
			mCipherReader.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the UTF-8 bytes into padded ciphertext and then into Base64. For example, "hello" (5
	 * bytes) pads to one 16-byte block, which encodes to 24 characters. Null input gives null, and
	 * a security failure returns the input unchanged.
	 */
	private static String encrypt(final String msg) {
		if (msg != null) {
			try {
				if (mCipherWriter == null) initCiphers();
				byte[] secureValue = null;
				try {
					secureValue = mCipherWriter.doFinal(msg.getBytes(CHARSET));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// NO_WRAP keeps the result on one line, and decrypt must decode with the same
				// flag.
				String secureValueEncoded = Base64.encodeToString(secureValue, Base64.NO_WRAP);
				return secureValueEncoded;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			return msg;
		}
		return null;
	}

	/**
	 * msg starts as the input, so if decryption fails the stored ciphertext itself is returned.
	 */
	private static String decrypt(final String encryptedMsg) {
		String msg = encryptedMsg;
		try {
			if (mCipherReader == null) initCiphers();
			byte[] securedValue = Base64.decode(msg, Base64.NO_WRAP);
			// A wrong key or altered data raises a padding error, which is a
			// GeneralSecurityException and is caught below.
			byte[] value = mCipherReader.doFinal(securedValue);
			msg = new String(value, CHARSET);

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return msg;
	}
}
