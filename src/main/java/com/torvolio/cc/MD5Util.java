package com.torvolio.cc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 of a page image, as the watermark records it.
 */
public class MD5Util {

	/** 32 lower-case hex digits. */
	public String getFileMD5String(File file) throws IOException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
