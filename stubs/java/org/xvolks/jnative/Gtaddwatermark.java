/*
 * Stand-in for gtaddwatermark.dll, which JNative's stand-in calls: the watermark zip is kept as a
 * stream of the doc/xls compound file, written and read with Apache POI's POIFS.
 */
package org.xvolks.jnative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

class Gtaddwatermark {

	private static final String STREAM = "GTWatermark";

	/** Stores the zip's bytes in the carrier; 0 when done. */
	static int file_add_water(String carrier, String zip) {
		try (InputStream in = new FileInputStream(zip); POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(carrier))) {
			fs.getRoot().createOrUpdateDocument(STREAM, in);
			try (OutputStream out = new FileOutputStream(carrier)) {
				fs.writeFilesystem(out);
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** 1 when the carrier holds the stream, else 0. */
	static int file_have_watered(String carrier) {
		try (POIFSFileSystem fs = new POIFSFileSystem(new File(carrier), true)) {
			return fs.getRoot().hasEntry(STREAM) ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/** Writes the stream back to zip; 0 when done. */
	static int file_extract_water(String carrier, String zip) {
		try (POIFSFileSystem fs = new POIFSFileSystem(new File(carrier), true);
				InputStream in = fs.createDocumentInputStream(STREAM);
				OutputStream out = new FileOutputStream(zip)) {
			in.transferTo(out);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
