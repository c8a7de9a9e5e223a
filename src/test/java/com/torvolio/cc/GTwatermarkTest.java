/*
 * Drives GTwatermark's public methods end to end on real office files. makeDocuments builds a
 * two-page pdf and, through soffice, a docx, doc, xlsx and xls from a text and a csv file, then
 * puts an XML comment into the docx body by unzipping, editing word/document.xml and zipping
 * again. Each test works on copies named after itself, made by copy or, already watermarked, by
 * marked, so no test changes another test's input. The soffice, pdftoppm and pdftotext programs
 * must be on the PATH, and results also land under C:/yftemp.
 */
package com.torvolio.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The public methods as a caller runs them, from the project root where stubs/setup made C:/yftemp.
 * The pdf has two pages, landscape then portrait A4, the other documents one. The docx body holds a
 * comment of its own, as some editors leave one.
 */
public class GTwatermarkTest {

	/**
	 * pages() expects two pages for pdf and one for every other suffix here.
	 */
	private static final String[] SUFFIXES = {"pdf", "docx", "xlsx", "doc", "xls"};
	private static final File DIR = new File("target/docs");
	/**
	 * GTextractWatermark leaves extract_<suffix>.txt and extract_<suffix>.pdf in this folder, as
	 * the extract test reads them.
	 */
	private static final String TEMP = "C:/yftemp/temp/";

	private final GTwatermark gt = new GTwatermark();

	@BeforeClass
	public static void makeDocuments() throws Exception {
		// Clears what an earlier run left. deleteDirectory does nothing harmful when the folder is
		// absent, because listFiles then gives null.
		FileUtils.deleteDirectory(DIR.getPath());
		DIR.mkdirs();
		// writePdf makes the first page landscape and the second A4 portrait, so later tests can
		// check that per-page sizes survive.
		writePdf(new File(DIR, "plain.pdf"), "first page", "second page");
		Files.writeString(new File(DIR, "plain.txt").toPath(), "A plain document\nto watermark\n");
		Files.writeString(new File(DIR, "plain.csv").toPath(), "a,b\n1,2\n");
		soffice("docx", "plain.txt");
		Path xml = Path.of(DIR.getPath(), "docx", "word", "document.xml");
		// The docx is unzipped into DIR/docx and zipped back with an empty prefix, so entry names
		// stay relative to that folder, such as word/document.xml.
		ZipFileUtil.unZipFiles(DIR + "/plain.docx", DIR + "/docx");
		// Inserts the comment right after the opening body tag.
		Files.writeString(xml, Files.readString(xml).replace("<w:body>", "<w:body><!-- own -->"));
		ZipFileUtil.ZipFiles(new File(DIR, "plain.docx"), "", new File(DIR, "docx").listFiles());
		soffice("doc", "plain.txt");
		soffice("xlsx", "plain.csv");
		soffice("xls", "plain.csv");
	}

	@Test
	public void addWatermarkRewritesTheDocumentThatStillOpens() throws Exception {
		for (String suffix : SUFFIXES) {
			// The byte comparison below shows that the file was rewritten in place and not left as
			// it was.
			String path = copy("add", suffix);
			byte[] before = Files.readAllBytes(new File(path).toPath());
			assertEquals(suffix, 0, gt.GTaddWatermark(path, "ID-" + suffix));
			assertFalse(suffix, Arrays.equals(before, Files.readAllBytes(new File(path).toPath())));
			// Other formats go back through soffice to pdf, which proves the watermarked file
			// still opens and keeps its page count.
			String pdf = suffix.equals("pdf") ? path : soffice("pdf", new File(path).getName());
			PdfReader reader = new PdfReader(pdf);
			assertEquals(suffix, pages(suffix), reader.getNumberOfPages());
			if (suffix.equals("pdf")) {
				// Page 2 must stay A4 portrait width, within one point, after watermarking.
				assertEquals(PageSize.A4.getWidth(), reader.getPageSize(2).getWidth(), 1);
			}
		}
		// Adding must leave C:/yftemp/image empty for every suffix.
		assertEquals(0, new File("C:/yftemp/image").list().length);
	}

	@Test
	public void isWatermarkedOnlyAfterAdd() throws Exception {
		for (String suffix : SUFFIXES) {
			String path = copy("check", suffix);
			assertFalse(suffix, gt.GTisWatermarked(path));
			assertEquals(suffix, 0, gt.GTaddWatermark(path, "ID-" + suffix));
			assertTrue(suffix, gt.GTisWatermarked(path));
		}
	}

	@Test
	public void extractLeavesThePageTriplesAndThePdf() throws Exception {
		for (String suffix : SUFFIXES) {
			String path = marked("extract", suffix);
			assertEquals(suffix, 0, gt.GTextractWatermark(path));
			List<String> lines = Files.readAllLines(new File(TEMP + "extract_" + suffix + ".txt").toPath());
			List<String> pageNos = new ArrayList<>();
			// The text comes in triples: the ID, a 32-digit MD5 in lower-case hex, then a page
			// number. The loop stops when fewer than three lines remain, and the size check below
			// catches any leftover lines.
			for (int i = 0; i + 2 < lines.size(); i += 3) {
				assertEquals(suffix, "ID-" + suffix, lines.get(i));
				assertTrue(suffix, lines.get(i + 1).matches("[0-9a-f]{32}"));
				pageNos.add(lines.get(i + 2));
			}
			assertEquals(suffix, 3 * pages(suffix), lines.size());
			// Sorting makes the check ignore page order. Page numbers start at 0, so the two-page
			// pdf gives "0" and "1".
			pageNos.sort(null);
			assertEquals(suffix, pages(suffix) == 2 ? List.of("0", "1") : List.of("0"), pageNos);
			assertEquals(suffix, pages(suffix), new PdfReader(TEMP + "extract_" + suffix + ".pdf").getNumberOfPages());
		}
	}

	@Test
	public void printWritesAPrintOnlyPdfWithBackgroundAndQrCodeOnEveryPage() throws Exception {
		for (String suffix : SUFFIXES) {
			String path = marked("print", suffix);
			for (int scheme = 0; scheme <= 1; scheme++) {
				String out = new File(DIR, "print_" + suffix + scheme + ".pdf").getPath();
				assertEquals(suffix, 0, gt.GTprintWatermark(path, out, scheme));
				PdfReader reader = new PdfReader(out);
				assertTrue(suffix, reader.isEncrypted());
				// Only these bits and printing are checked: printing must be on and all three
				// forbidden bits off. Other permission bits are ignored.
				int forbidden = PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_MODIFY_CONTENTS | PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
				assertEquals(suffix, PdfWriter.ALLOW_PRINTING, reader.getPermissions() & (PdfWriter.ALLOW_PRINTING | forbidden));
				assertEquals(suffix, pages(suffix), reader.getNumberOfPages());
				for (int page = 1; page <= pages(suffix); page++) {
					BufferedImage image = render(out, page);
					// Each rendered page must carry a QR code reading ID|zero-based page|8 hex
					// digits|. Page 1 of the pdf gives, for example, ID-pdf|0|…|.
					String qr = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
							new BufferedImageLuminanceSource(image)))).getText();
					assertTrue(qr, qr.matches("ID-" + suffix + "\\|" + (page - 1) + "\\|[0-9a-f]{8}\\|"));
					// the background tints the page's corner: gray for scheme 0, blue for 1
					int rgb = image.getRGB(2, image.getHeight() - 3);
					int red = rgb >> 16 & 0xff, blue = rgb & 0xff;
					assertTrue(suffix + scheme, blue < 250 && (scheme == 0 ? blue == red : blue > red));
					// the background lies under the text, which stays black
					int darkest = 255;
					for (int x = 0; x < image.getWidth() / 2; x++) {
						for (int y = 0; y < image.getHeight(); y++) {
							darkest = Math.min(darkest, image.getRGB(x, y) & 0xff);
						}
					}
					assertTrue(suffix + scheme + " " + darkest, darkest < 3);
				}
			}
		}
	}

	@Test
	public void mistakesTheCodeChecksFor() throws Exception {
		String txt = new File(DIR, "plain.txt").getPath();
		// The test expects -2 for a .txt source in add and -21 in extract, and expects it never to
		// count as watermarked.
		assertEquals(-2, gt.GTaddWatermark(txt, "ID"));
		assertFalse(gt.GTisWatermarked(txt));
		assertEquals(-21, gt.GTextractWatermark(txt));
		String missing = new File(DIR, "missing.docx").getPath();
		assertEquals(-3, gt.GTaddWatermark(missing, "ID"));
		assertEquals(-22, gt.GTextractWatermark(missing));
		String pdf = copy("mistake", "pdf");
		// The pdf copy has no watermark yet, and printing it gives -31. After adding, an output
		// path in a missing folder gives -34.
		assertEquals(-31, gt.GTprintWatermark(pdf, new File(DIR, "mistake.out.pdf").getPath(), 0));
		assertEquals(0, gt.GTaddWatermark(pdf, "ID"));
		assertEquals(-34, gt.GTprintWatermark(pdf, new File(DIR, "missing/mistake.out.pdf").getPath(), 0));
		// An unwatermarked xlsx gives -24 from extract.
		assertEquals(-24, gt.GTextractWatermark(copy("mistake", "xlsx")));
		// text under a docx or pdf name is no zip and no pdf, though soffice still converts the docx
		for (String suffix : new String[] {"docx", "pdf"}) {
			File broken = new File(DIR, "broken." + suffix);
			FileUtils.copyFile(new File(txt), broken);
			assertFalse(suffix, gt.GTisWatermarked(broken.getPath()));
		}
		// Adding to the text file named docx gives -12.
		assertEquals(-12, gt.GTaddWatermark(new File(DIR, "broken.docx").getPath(), "ID"));
	}

	@Test
	public void createPagePdfCopiesOnePage() throws Exception {
		File in = new File(DIR, "two.pdf");
		File out = new File(DIR, "page2.pdf");
		writePdf(in, "text of page one", "text of page two");
		// Copies page 2 of the two-page pdf. Its A4 portrait width and its text, read by
		// pdftotext, show that the right page was taken.
		assertEquals(0, gt.CreatePagePdf(2, in.getPath(), out.getPath()));
		PdfReader reader = new PdfReader(out.getPath());
		assertEquals(1, reader.getNumberOfPages());
		assertEquals(PageSize.A4.getWidth(), reader.getPageSize(1).getWidth(), 1);
		Process pdftotext = new ProcessBuilder("pdftotext", out.getPath(), "-").start();
		assertEquals("text of page two", new String(pdftotext.getInputStream().readAllBytes()).trim());
		// Page 3 of a two-page pdf gives -1.
		assertEquals(-1, gt.CreatePagePdf(3, in.getPath(), out.getPath()));
	}

	@Test
	public void theCodesOwnMainsRunOnTheirFixedPaths() throws Exception {
		// Where F: and D: are not drives, mkdirs makes folders of those names in the working
		// directory, so the mains' fixed paths resolve.
		new File("F:").mkdirs();
		new File("D:").mkdirs();
		// Deleted first, so the page check below proves that this run wrote the file.
		new File("F:/test111.pdf").delete();
		FileUtils.copyFile(new File(DIR, "plain.docx"), new File("F:/test11.docx"));
		FileUtils.copyFile(new File(DIR, "plain.docx"), new File("D:/111.docx"));
		FileUtils.copyFile(new File(DIR, "plain.txt"), new File(TEMP + "mytest.txt"));
		FileUtils.copyFile(new File(DIR, "plain.pdf"), new File(TEMP + "mytest.pdf"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures everything both mains print. Together they must print exactly three lines, each
		// 0; \R splits on any line break.
		System.setOut(new PrintStream(printed, true));
		try {
			GTwatermark.main(new String[0]);
			Office2007Util.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertArrayEquals(new String[] {"0", "0", "0"}, printed.toString().trim().split("\\R"));
		assertEquals(1, new PdfReader("F:/test111.pdf").getNumberOfPages());
		// D:/111.docx must be watermarked once Office2007Util.main has run.
		assertTrue(new Office2007Util().isOffice07WateredFile("D:/111.docx", "word/document.xml"));
	}

	private static int pages(String suffix) {
		return suffix.equals("pdf") ? 2 : 1;
	}

	/** A copy of the plain document of that suffix, named prefix_suffix. */
	private static String copy(String prefix, String suffix) throws IOException {
		// For example, copy("add", "docx") gives target/docs/add_docx.docx.
		File copy = new File(DIR, prefix + "_" + suffix + "." + suffix);
		FileUtils.copyFile(new File(DIR, "plain." + suffix), copy);
		return copy.getPath();
	}

	private String marked(String prefix, String suffix) throws IOException {
		String path = copy(prefix, suffix);
		assertEquals(suffix, 0, gt.GTaddWatermark(path, "ID-" + suffix));
		return path;
	}

	private static void writePdf(File file, String... texts) throws Exception {
		// Height and width are swapped, so the first page is A4 landscape. setPageSize only
		// affects pages started later, which makes page 2 portrait.
		Document document = new Document(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (String text : texts) {
			document.newPage();
			document.add(new Paragraph(text));
			document.setPageSize(PageSize.A4);
		}
		document.close();
	}

	/** Converts a file of DIR into DIR, and returns the path of the result. */
	private static String soffice(String format, String name) throws Exception {
		// soffice output goes to soffice.log. waitFor lets the conversion finish before the result
		// is checked.
		new ProcessBuilder("soffice", "--headless", "--convert-to", format, "--outdir", DIR.getAbsolutePath(),
				new File(DIR, name).getAbsolutePath()).redirectErrorStream(true).redirectOutput(new File(DIR, "soffice.log")).start().waitFor();
		// The result keeps the base name with the new suffix, as plain.txt becomes plain.docx.
		File result = new File(DIR, FileUtils.getFileName(name) + "." + format);
		assertTrue(result.getPath(), result.exists());
		return result.getPath();
	}

	private static BufferedImage render(String pdf, int page) throws Exception {
		String prefix = pdf + ".page";
		// With -singlefile, pdftoppm writes prefix.png without a page number, at 100 dpi, which is
		// the file read next.
		new ProcessBuilder("pdftoppm", "-r", "100", "-png", "-singlefile", "-f", "" + page, "-l", "" + page, pdf, prefix)
				.inheritIO().start().waitFor();
		return ImageIO.read(new File(prefix + ".png"));
	}
}
