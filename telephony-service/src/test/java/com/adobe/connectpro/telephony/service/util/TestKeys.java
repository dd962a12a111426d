/*
 * Writes a fresh key set into a new temporary folder: a DSA public key, a random 8-byte DES key
 * and an AES key from EncryptUtil.createAESKey, all under keys, then points EncryptUtil.init at
 * that folder. The AES key is made before init so all three files exist when init reads them.
 */
package com.adobe.connectpro.telephony.service.util;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Makes the keys that EncryptUtil.init reads under <root>/keys and loads them.
 */
public class TestKeys {

	/**
	 * Each call makes a new temporary root and returns it; the keys loaded last are the ones
	 * EncryptUtil uses.
	 */
	public static File initKeys() throws Exception {
		File root = Files.createTempDirectory("telephony-keys").toFile();
		File keys = new File(root, "keys");
		keys.mkdirs();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		Files.write(new File(keys, "publickey").toPath(), generator.generateKeyPair().getPublic().getEncoded());
		byte[] desKey = new byte[8];
		new SecureRandom().nextBytes(desKey);
		Files.write(new File(keys, "DESKey").toPath(), desKey);
		EncryptUtil.createAESKey(root.getPath());
		EncryptUtil.init(root.getPath());
		return root;
	}
}
