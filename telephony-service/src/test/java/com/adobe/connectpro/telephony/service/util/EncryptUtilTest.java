/*
 * Checks EncryptUtil's string encryption and TextUtil's base64 on keys made by TestKeys: a value
 * encrypted and given either password prefix decrypts back, a value encrypted with the DES key and
 * given no prefix still decrypts, and base64 text is wrapped and read back byte for byte.
 */
package com.adobe.connectpro.telephony.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptUtilTest {

	@BeforeClass
	public static void keys() throws Exception {
		TestKeys.initKeys();
	}

	@Test
	public void roundTripWithEitherPrefix() throws Exception {
		String encrypted = EncryptUtil.encryptString("s3cret-pässword");
		assertNotEquals("s3cret-pässword", encrypted);
		// encryptString returns the text without a prefix; decryptString takes it behind either
		// the settings or the fields prefix.
		assertEquals("s3cret-pässword", EncryptUtil.decryptString(EncryptUtil.SETTINGS_PASSWORD_PREFIX + encrypted));
		assertEquals("s3cret-pässword", EncryptUtil.decryptString(EncryptUtil.FIELDS_PASSWORD_PREFIX + encrypted));
	}

	@Test
	public void decryptFallsBackToDesKey() throws Exception {
		// Encrypts with the DES key directly, giving text with no prefix, which decryptString
		// still reads.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, EncryptUtil.DESKey);
		String encrypted = TextUtil.base64encode(cipher.doFinal("old-secret".getBytes("UTF8")));
		assertEquals("old-secret", EncryptUtil.decryptString(encrypted));
	}

	@Test
	public void base64ReadsItsOwnLineWrappedText() throws Exception {
		byte[] data = new byte[300];
		new Random(7).nextBytes(data);
		String encoded = TextUtil.base64encode(data);
		// 300 bytes encode to more than 76 characters, so the first CRLF comes right after
		// character 76.
		assertEquals(76, encoded.indexOf("\r\n"));
		// ISO-8859-1 maps each byte to one character, so comparing the strings compares the bytes.
		assertEquals(new String(data, "ISO-8859-1"), new String(TextUtil.base64decode(encoded), "ISO-8859-1"));
		assertEquals("aGVsbG8=", TextUtil.base64encode("hello".getBytes("UTF8")));
	}
}
