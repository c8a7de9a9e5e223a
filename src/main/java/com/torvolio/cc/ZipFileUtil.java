package com.torvolio.cc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip, and unpacks a zip into a folder.
 */
public class ZipFileUtil {

	/** Writes each file as entry path + name, and a folder's content under path + name + "/". */
	public static void ZipFiles(File zip, String path, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			zipFiles(out, path, files);
		}
	}

	private static void zipFiles(ZipOutputStream out, String path, File[] files) throws IOException {
		for (File file : files) {
			if (file.isDirectory()) {
				zipFiles(out, path + file.getName() + "/", file.listFiles());
				continue;
			}
			out.putNextEntry(new ZipEntry(path + file.getName()));
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(out);
			}
			out.closeEntry();
		}
	}

	/** Writes each entry to dir + entry name, making the folders. */
	public static void unZipFiles(String zipPath, String dirPath) throws IOException {
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dirPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				}
			}
		}
	}
}
