package com.ralvavan.utils.crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the files of the current document. A document whose metadata holds a key is crypted: each of its
 * files is AES (ECB, PKCS5 padding) encrypted as a whole, under the MD5 digest of the key. Without a key the
 * files are read as they are.
 */
public class InputStreamFactory {

	private static InputStreamFactory sInstance;

	private final String _documentPath;
	private final SecretKeySpec _key;

	private InputStreamFactory(String documentPath, String key) {
		_documentPath = documentPath;
		SecretKeySpec spec = null;
		if (key != null && key.length() > 0) {
			try {
				spec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		_key = spec;
	}

	/**
	 * @return the factory of the current document, or one that reads plain files when there is none
	 */
	public static synchronized InputStreamFactory getInstance() {
		if (sInstance == null) {
			sInstance = new InputStreamFactory(null, null);
		}
		return sInstance;
	}

	public static synchronized InputStreamFactory getInstance(String documentPath, String key) {
		if (sInstance == null || !String.valueOf(documentPath).equals(String.valueOf(sInstance._documentPath))) {
			sInstance = new InputStreamFactory(documentPath, key);
		}
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public boolean isZaveCrypted() {
		return _key != null;
	}

	public InputStream createInputStream(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		if (_key == null) {
			return is;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, _key);
			return new CipherInputStream(is, cipher);
		} catch (GeneralSecurityException e) {
			is.close();
			throw new IOException(e);
		}
	}

	public InputStream createImageInputStream(String path) throws IOException {
		return new BufferedInputStream(createInputStream(path));
	}

	/**
	 * @return the decrypted bytes of the crypted part of a PDF (the whole file), or null for a plain document or
	 *         one that can't be read
	 */
	public byte[] getPdfDecryptedData(String path) {
		if (_key == null) {
			return null;
		}
		try {
			InputStream is = createInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = is.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getResultSizeDecryptedOf(String path) {
		byte[] data = getPdfDecryptedData(path);
		return data == null ? 0 : data.length;
	}

	public int getSizeCryptedOf(String path) {
		return _key == null ? 0 : (int) new File(path).length();
	}

	public int getPdfOffsetCrypted(String path) {
		return 0;
	}
}
