/*
 * Holds process-wide keys and symmetric encryption for stored secrets. init loads a DSA public key
 * plus DES and AES keys from the application's keys directory into static fields. encryptString
 * then produces Base64 AES/CBC text, and decryptString reverses it, falling back to DES/ECB for
 * values the AES key cannot decrypt. The keys are static, so init must run before either string
 * method, and createAESKey only writes a key file that takes effect at the next init.
 */
package com.adobe.connectpro.telephony.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class is for encryption and decryption.
 */
public class EncryptUtil
{
	private static final Logger logger = Logger.getLogger(EncryptUtil.class);
	/**
	 * Marker prefixes that decryptString strips; encryptString does not add either one.
	 */
	public static final String SETTINGS_PASSWORD_PREFIX = "#E&P!W#D%";
	public static final String FIELDS_PASSWORD_PREFIX = "#C$F%P@E!";

	/**
	 * Static and public, set by initKey; null until it has run.
	 */
	public static SecretKey DESKey = null;
	public static SecretKey AESKey = null;

	public static PublicKey m_publicKey = null;	

	static byte[] iv = {'@', 'd', '0', 'b', '3', 'c', '0', 'n',
	                		'n', '3', 'c', 't', '\t', '\3', '\0', '\0'
	                	};
	
	/**
	 * The same IV is used by encryptString and decryptString, so AES text is only readable with
	 * this exact IV.
	 */
	static IvParameterSpec ivspec = new IvParameterSpec(iv);
	/**
	 * decrypt an encrypted string. The string should starts with either SETTINGS_PASSWORD_PREFIX or FIELDS_PASSWORD_PREFIX
	 * @param encryptedString Encrypted string.
	 * @return decrypted string.
	 * @throws Exception
	 */
	public static String decryptString(String encryptedString) throws Exception
	{
		if (encryptedString == null)
			return null;

		// At most one prefix is stripped. For example, SETTINGS_PASSWORD_PREFIX followed by Base64
		// text leaves only the Base64 text, and text with neither prefix is decoded as is.
		if (encryptedString.startsWith(SETTINGS_PASSWORD_PREFIX))
		{
			encryptedString = encryptedString.substring(SETTINGS_PASSWORD_PREFIX.length());
		}
		else if (encryptedString.startsWith(FIELDS_PASSWORD_PREFIX))
		{
			encryptedString = encryptedString.substring(FIELDS_PASSWORD_PREFIX.length());
		}
		byte[] cipherText = TextUtil.base64decode(encryptedString);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
		byte[] newPlainText;
		try
		{
			// Any failure here, such as a padding error from the wrong key, switches to DES; if
			// DES also fails, its exception leaves the method.
			cipher.init(Cipher.DECRYPT_MODE, AESKey, ivspec); 
        	newPlainText = cipher.doFinal(cipherText);
		} catch (Exception e) {
			//try to decrypt using DES key
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, DESKey);
			newPlainText = cipher.doFinal(cipherText);
		}
		// Plaintext bytes are read as UTF-8, matching the encoding encryptString uses.
		return new String(newPlainText, "UTF8");
	}

	public static void createAESKey(String applicationRoot) throws Exception
	{
		// Overwrites any existing key file; the keys directory must already exist.
		File AESKeyFile = new File(applicationRoot + "/keys/AESKey256");
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// 256 bits gives a 32-byte key file, which initKey reads back into AESKey.
		kgen.init(256);
		SecretKey key = kgen.generateKey();
		byte[] encoded = key.getEncoded();
		FileOutputStream outStream= new FileOutputStream(AESKeyFile);
		try
		{
			IOUtils.write(encoded, outStream);
		}
		finally
		{
			outStream.close();
		}
	}

	/**
	 * encrypt a visible string to encrypted string.
	 * @param visibleString Visible string.
	 * @return encrypted string.
	 * @throws Exception
	 */
	public static String encryptString(String visibleString) throws Exception
	{
		
		if (visibleString == null)
			return null;
		
		byte[] plainText = visibleString.getBytes("UTF8");
		byte[] cipherText;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
		// New values are always encrypted with AES; the DES path exists only in decryptString.
		cipher.init(Cipher.ENCRYPT_MODE, AESKey, ivspec); 
		cipherText = cipher.doFinal(plainText);

		return TextUtil.base64encode(cipherText);
	}

	public static void init(String applicationRoot) throws Exception
	{
		initKey(applicationRoot);
	}

	public static void initKey(String applicationRoot) throws Exception
	{
		// The public key is loaded first and has no fallback, so a missing publickey file stops
		// initialization before the DES and AES keys are read.
		initPublicKey(applicationRoot);
		String keysPath = applicationRoot + "/keys";
		InputStream inputStreamDES;
		File DESKeyFile = new File(keysPath + "/DESKey");
		logger.info("Loading DES key from " + keysPath + "/DESKey");
		// A key file under the application root takes precedence over a keys/DESKey resource on
		// the system class path.
		if (DESKeyFile.exists())
			inputStreamDES = new FileInputStream(DESKeyFile);
		else
			inputStreamDES = ClassLoader.getSystemResourceAsStream("keys/DESKey");
		if (inputStreamDES == null)
			logger.error("ConfigProperty.initKey(), could not find DESKey in " + keysPath);
		// The buffer size comes from available(), which for a file stream is the remaining file
		// length; readStream then fills the buffer and closes the stream.
		byte[] encKeyDES = new byte[inputStreamDES.available()];
		readStream(inputStreamDES, encKeyDES);
		DESKey = new SecretKeySpec(encKeyDES, "DES");

		InputStream inputStreamAES;
			File AESKeyFile = new File(keysPath + "/AESKey256");
			logger.info("Loading AES key from " + keysPath + "/AESKey256");
			// The same file-then-class-path lookup as for DES, using keys/AESKey256, the file
			// createAESKey writes.
			if (AESKeyFile.exists())
				inputStreamAES = new FileInputStream(AESKeyFile);
			else
				inputStreamAES = ClassLoader.getSystemResourceAsStream("keys/AESKey256");
		if (inputStreamAES == null)
			logger.error("ConfigProperty.initKey(), could not find AESKey in " + keysPath);
		byte[] encKeyAES = new byte[inputStreamAES.available()];
		readStream(inputStreamAES, encKeyAES);
		AESKey = new SecretKeySpec(encKeyAES, "AES");
	}
	
	private static void initPublicKey(String applicationRoot) throws Exception
	{
		InputStream inputStream = new FileInputStream(new File(applicationRoot + "/keys/publickey"));
		byte[] encKey = new byte[inputStream.available()];
		readStream(inputStream, encKey);
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
		KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		m_publicKey = keyFactory.generatePublic(pubKeySpec);
	}

	private static void readStream(InputStream stream, byte[] data) throws Exception
	{
		// Reads until the buffer is full or the stream ends. For example, with a 32-byte buffer,
		// reads of 20 and 12 bytes fill it, and the next read asks for 0 bytes and returns 0,
		// ending the loop; any unfilled bytes stay zero.
		int sz = data.length;
		int n = 0;
		int p = 0;
		while ((n = stream.read(data, p, sz - p)) > 0)
			p += n;
		stream.close();
	}
}
