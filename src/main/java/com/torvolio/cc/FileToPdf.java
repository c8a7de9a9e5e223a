package com.torvolio.cc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts a doc, docx, xls or xlsx to PDF with LibreOffice (soffice on the PATH), or copies a pdf.
 */
public class FileToPdf {

	protected static final Log log = LogFactory.getLog(FileToPdf.class);

	/** True when pdfPath is there afterwards. */
	public boolean convert2PDF(String srcPath, String pdfPath) {
		String suffix = FileUtils.getFileSuffix(srcPath);
		File pdf = new File(pdfPath);
		try {
			if (suffix.equals("pdf")) {
				FileUtils.copyFile(srcPath, pdfPath);
			} else if (suffix.equals("doc") || suffix.equals("docx") || suffix.equals("xls") || suffix.equals("xlsx")) {
				String outDir = pdf.getAbsoluteFile().getParent();
				// Absolute, so that soffice does not read "C:/..." as a URL.
				String[] str_cmd = {"soffice", "--headless", "--convert-to", "pdf", "--outdir", outDir, new File(srcPath).getAbsolutePath()};
				Process process = Runtime.getRuntime().exec(str_cmd);
				process.waitFor();
				File converted = new File(outDir, FileUtils.getFileName(srcPath) + ".pdf");
				if (!converted.equals(pdf.getAbsoluteFile())) {
					converted.renameTo(pdf);
				}
			}
		} catch (IOException e) {
			log.error(e.toString());
		} catch (InterruptedException e) {
			log.error(e.toString());
		}
		return pdf.exists();
	}
}
