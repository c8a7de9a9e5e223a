package com.torvolio.cc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File helpers of GTwatermark and its utilities. Paths may use "/" or "\" as separator.
 */
public class FileUtils {

	protected static final Log log = LogFactory.getLog(FileUtils.class);

	/** The text after the last ".", as written, or "" when there is none. */
	public static String getFileSuffix(String filePath) {
		int index = filePath.lastIndexOf('.');
		return index < 0 ? "" : filePath.substring(index + 1);
	}

	/** The name without its folder and without its suffix. */
	public static String getFileName(String filePath) {
		String name = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(0, index);
	}

	/** Only a missing source or an unwritable target is thrown; other failures are logged. */
	public static void copyFile(String srcPath, String destPath) throws FileNotFoundException {
		try {
			copyFile(new File(srcPath), new File(destPath));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			log.error(e.toString());
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			in.transferTo(out);
		}
	}

	public static void deleteFile(String filePath) {
		new File(filePath).delete();
	}

	/** Makes the parent folders and a new empty file in place of any that is there. */
	public static boolean createFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		file.delete();
		return file.createNewFile();
	}

	/** Appends the text in the platform charset. */
	public static void writeFile(File file, String content) throws IOException {
		writeFile(file, content.getBytes());
	}

	/** Appends the bytes. */
	public static void writeFile(File file, byte[] content) throws IOException {
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(content);
		}
	}

	/** The lines of the file in the platform charset, without their line ends. */
	public static List<String> readFile(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	/** Deletes all that the folder holds and keeps the folder. */
	public static void deleteAllFiles(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file.getPath());
			}
		}
	}

	/** Deletes the folder with all it holds, or the file. */
	public static void deleteDirectory(String dirPath) {
		deleteAllFiles(dirPath);
		new File(dirPath).delete();
	}
}
