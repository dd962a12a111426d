package com.adobe.connectpro.telephony.service.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the service, handing on to commons-io.
 */
public class IOUtils {

	private IOUtils() {
	}

	/**
	 * Deletes the folder with everything in it.
	 */
	public static void deleteFolder(File folder) throws IOException {
		FileUtils.deleteDirectory(folder);
	}

	public static void copyFile(File source, File target) throws IOException {
		FileUtils.copyFile(source, target);
	}
}
