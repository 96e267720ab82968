/*
 * Exercises InputStreamFactory, a shared instance set up by getInstance(folder, key) and reset by
 * release(); tearDown calls release so one test's key does not carry into the next. With a key,
 * the test encrypts a file as AES/ECB/PKCS5Padding under the MD5 of that key and expects decrypted
 * streams, bytes and sizes back. With a null key, files are read as they are stored.
 */
package com.ralvavan.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InputStreamFactoryTest {

	@After
	public void tearDown() {
		InputStreamFactory.release();
	}

	@Test
	public void aDocumentWithAKeyIsReadDecrypted() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The 16-byte MD5 digest of the passphrase serves as an AES-128 key, the key the factory
		// is expected to derive from "k3y".
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("k3y".getBytes("UTF-8")), "AES"));
		File file = File.createTempFile("page", ".pdf");
		FileUtils.writeByteArrayToFile(file, cipher.doFinal("%PDF-1.4 page".getBytes("UTF-8")));

		InputStreamFactory factory = InputStreamFactory.getInstance(file.getParent(), "k3y");
		// The no-argument getInstance gives the instance set up just before.
		assertTrue(InputStreamFactory.getInstance().isZaveCrypted());
		assertEquals("%PDF-1.4 page", IOUtils.toString(factory.createImageInputStream(file.getPath()), "UTF-8"));
		assertEquals("%PDF-1.4 page", new String(factory.getPdfDecryptedData(file.getPath()), "UTF-8"));
		// "%PDF-1.4 page" is 13 bytes; PKCS5 padding makes the file 16, which getSizeCryptedOf
		// reports as the file's length.
		assertEquals(13, factory.getResultSizeDecryptedOf(file.getPath()));
		assertEquals(file.length(), factory.getSizeCryptedOf(file.getPath()));
	}

	@Test
	public void withoutKeyFilesAreReadAsTheyAre() throws Exception {
		File file = File.createTempFile("page", ".txt");
		FileUtils.writeStringToFile(file, "plain", "UTF-8");

		InputStreamFactory factory = InputStreamFactory.getInstance(file.getParent(), null);
		assertFalse(factory.isZaveCrypted());
		assertEquals("plain", IOUtils.toString(factory.createInputStream(file.getPath()), "UTF-8"));
		// Without a key there is no decrypted PDF data, and null comes back.
		assertNull(factory.getPdfDecryptedData(file.getPath()));
		InputStreamFactory.release();
		// After release, the default instance reports no encryption.
		assertFalse(InputStreamFactory.getInstance().isZaveCrypted());
	}
}
