/*
 * Hides plain-text watermark lines in a PDF by splicing them in just before its last
 * cross-reference section. Adding builds one record per .tif page image (serial, page MD5, page
 * index), rewrites the PDF through iText into a temp file, then inserts the records plus a final
 * line holding the temp file's startxref value. It also raises startxref by the inserted length so
 * readers still find the xref. Checking and extracting read the line just before the last xref: if
 * it parses as an integer it is that old offset, which marks where the inserted block begins.
 */
package com.torvolio.cc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PDFUtil {
	
	/**
	 * Page images named like name.N.tif are read from here; N becomes the page index in each
	 * record.
	 */
	private static final String imgPath = "C:/yftemp/image/";
	//temp目录
	private static final String basePath = "C:/yftemp/temp/";
	
	/**
	 * Accepts regular files whose names end in lower-case .tif; .TIF and .tiff are rejected.
	 */
	public class TIFFFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
	
			if(file.isDirectory())
				return false;
			String name = file.getName();
			if(name.endsWith(".tif")){
		
				return true;
			}
		
			return false;
		}
	}
	
	/*******************************************************************************  
	 * @Description :  给PDF文件增加水印,sz_fileserial是水印信息  
	 ****************************************************************************** */
	protected int addToPDFFileWatermark(String sz_pdffile, 
										String sz_fileserial,
										String sz_savefile) throws IOException, DocumentException {
		Calendar nowtime = Calendar.getInstance();
		int dayofyear = nowtime.get(Calendar.DAY_OF_YEAR);
		int hour = nowtime.get(Calendar.HOUR_OF_DAY);
		int minute = nowtime.get(Calendar.MINUTE);
		int second = nowtime.get(Calendar.SECOND);
		int mini_second = nowtime.get(Calendar.MILLISECOND);
		// Values are joined unpadded, so day 5 at 13:07:09.042 gives 5137942, and different
		// moments can give the same name.
		String str_nowtime = String.valueOf(dayofyear) +
							 String.valueOf(hour) +
							 String.valueOf(minute) +
							 String.valueOf(second) +
							 String.valueOf(mini_second);
		//临时pdf文件路径
		String pdfPath = basePath + str_nowtime + ".pdf";

		//获取图片目录下的tif文件
		File file_dir_temp = new File(imgPath);
		// If the folder does not exist, listFiles returns null and the loop below throws.
		File[] files_image = file_dir_temp.listFiles(new TIFFFileFilter());
		
		StringBuilder sb_1 = new StringBuilder();
		for(int i = 0; i < files_image.length; i++) {
			MD5Util md5file = new MD5Util();
			String page_md5 = md5file.getFileMD5String(files_image[i]);
			
			String file_name = files_image[i].getName();
	    	String[] ext_temp = file_name.split("\\.");
	    	// The page index is the second-to-last dot segment: scan.3.tif gives 3, while page.tif
	    	// gives page and parseInt throws.
	    	int page_index = Integer.parseInt(ext_temp[ext_temp.length-2]);
			
			// Each image adds three lines; their order follows listFiles, which is not sorted.
			sb_1.append(sz_fileserial);
			sb_1.append("\n");
			sb_1.append(page_md5);
			sb_1.append("\n");
			sb_1.append(String.valueOf(page_index));
			sb_1.append("\n");
		}
		
		PdfReader reader = new PdfReader(sz_pdffile);
		// Every page is added with its own size.
		Document document = new Document(reader.getPageSize(1));
		PdfWriter writer = PdfWriter.getInstance(document,
		              new FileOutputStream(pdfPath));
		document.open();
		PdfContentByte cb = writer.getDirectContentUnder();
		int pagenumber = reader.getNumberOfPages();
		for (int i = 0; i < pagenumber; ) {
			document.setPageSize(reader.getPageSize(i+1));
			document.newPage();	  
			PdfImportedPage page1 = writer.getImportedPage(reader, i+1);
			cb.addTemplate(page1, 0, 0);
			cb.stroke();
			i ++;
		}

		reader.close();
		document.close();
		// The temp file is reopened to get the byte offset of its last xref, the point where the
		// records go.
		reader = new PdfReader(pdfPath);
		int i_lastxref_offset = reader.getLastXref();
		reader.close();
		
		File file = new File(pdfPath);
		  
		long fileLength = file.length();
		
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
		byte[] b_pdffile = new byte[(int)fileLength];
		
		//read the infomation to b_pdffile
		while (fis.read(b_pdffile) != -1);
		fis.close();
		fis = null;
		
		//获取lastxref之后的数据
		byte[] b_after_xref = new byte[(int)(fileLength-i_lastxref_offset)];
		for(int i = 0; i < (int)(fileLength-i_lastxref_offset); i++) {
			b_after_xref[i] = b_pdffile[i_lastxref_offset+i];
		}
		
		//获取b_after_xref的每一行数据
		String[] strs_after_xref = this.get_per_line_data(b_after_xref);
		
		//获取startxref后的off_set
		int i_xref_offset = 0;
		String s_xref_offset = "";
		for(int i = 0; i < strs_after_xref.length; i++) {
			String str_temp = strs_after_xref[i];
			// The line after startxref holds the xref's byte offset; it is kept both as text and
			// as a number.
			if(str_temp.equals("startxref")){
				s_xref_offset = strs_after_xref[i+1];
				i_xref_offset = Integer.parseInt(s_xref_offset);
			}
		}
		
		// This final line stores where the records start, which is what the check and extraction
		// parse back.
		sb_1.append(s_xref_offset);
		sb_1.append("\n");
		
		//生成水印信息byte[]
		byte[] b_waterdata = sb_1.toString().getBytes();
		int i_waterdata_len = b_waterdata.length;

		//更新startxref后的off_set
		i_xref_offset += i_waterdata_len;
		// Each startxref line gets the moved offset: an xref at 1000 with 90 inserted bytes
		// becomes 1090.
		for(int i = 0; i < strs_after_xref.length; i++) {
			String str_temp = strs_after_xref[i];
			if(str_temp.equals("startxref")){
				strs_after_xref[i+1] = String.valueOf(i_xref_offset);
			}
		}
		
		//拼接新的文件尾部
		StringBuilder sb_2 = new StringBuilder();
		// Lines are rejoined with \n; a line that ended in \r\n keeps its \r because the split is
		// on \n only.
		for(int i = 0; i < strs_after_xref.length; i++) {
			sb_2.append(strs_after_xref[i]);
			sb_2.append("\n");
		}
		
		String str_temp = sb_2.toString();
		
		//将新的文件尾部转换成byte[]
		byte[] b_new_after_xref = str_temp.getBytes();
		
		//生成新的文件字节数组data
		byte[] b_newfile_data = new byte[i_lastxref_offset + i_waterdata_len + b_new_after_xref.length];
		// The new file is the bytes before the xref, then the records, then the rewritten tail.
		for(int i = 0; i < i_lastxref_offset; i++){
			b_newfile_data[i] = b_pdffile[i];
		}
		for(int i = 0; i < i_waterdata_len; i++) {
			b_newfile_data[i_lastxref_offset + i] = b_waterdata[i];
		}
		for(int i = 0; i < b_new_after_xref.length; i++) {
			b_newfile_data[i_lastxref_offset + i_waterdata_len + i] = b_new_after_xref[i];
		}
		//将数据存入文件
		DataOutputStream d = new DataOutputStream(new FileOutputStream(sz_savefile));
		d.write(b_newfile_data);
		d.flush();
		d.close();
		//删除临时产生文件
		FileUtils.deleteFile(pdfPath);
		
		return 0;
	}

	/*******************************************************************************  
	 * @Description :  提取水印得到txt文件 
	 ****************************************************************************** */
	public int extractPDFWateredFile(String sz_pdffile, String sz_savetxtfile) throws IOException {
		//获取lastxref的位置
		PdfReader reader = new PdfReader(sz_pdffile);
		int i_lastxref_offset = reader.getLastXref();
		reader.close();
		File file = new File(sz_pdffile);
		  
		long fileLength = file.length();
		
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
		byte[] b_pdffile = new byte[(int)fileLength];
		
		//读取整个文件
		while (fis.read(b_pdffile) != -1);
		fis.close();
		fis = null;

		//lastxref之前倒数第二个换行的位置
		int i_start = 0;
		int i_flag = 0;
		// Walks back from the xref: the first newline found ends the line before it, and the
		// second marks that line's start. For ...\n1000\nxref the second newline is the one before
		// 1000; with fewer than two newlines, i_start stays 0.
		for(int j = i_lastxref_offset; j >= 0; j--) {
			if(b_pdffile[j] == '\n' && i_flag == 1) {
				i_start = j;
				break;
			}
			if(b_pdffile[j] == '\n' && i_flag == 0) {
				i_flag = 1;
			}
		}
		
		//获取水印数据最后一行的原始off_set
		byte[] b_origin_offset = new byte[i_lastxref_offset - i_start];
		for(int i = 0; i < i_lastxref_offset - i_start; i++) {
			b_origin_offset[i] = b_pdffile[i_start+i];
		}
		// trim drops the newlines at both ends of the slice.
		String str_temp = new String(b_origin_offset).trim();
		int i_origin_offset;
		// A pdf without the watermark has no offset line before the xref.
		try {
			i_origin_offset = Integer.parseInt(str_temp);
		} catch(NumberFormatException e) {
			return -1;
		}
		// The offset must fall before the xref for the slice below to exist.
		if(i_origin_offset < 0 || i_origin_offset >= i_lastxref_offset || i_lastxref_offset > b_pdffile.length) {
			return -1;
		}
		//得到水印数据，并生成byte[]
		byte[] b_waterdata = new byte[i_lastxref_offset - i_origin_offset - 1];
		for(int i = 0; i < i_lastxref_offset - i_origin_offset - 1; i++) {
			b_waterdata[i] = b_pdffile[i_origin_offset+i];
		}
		str_temp = new String(b_waterdata);
		String[] strs_temp = str_temp.split("\\\n");
		
		File file_txt = new File(sz_savetxtfile);
		FileUtils.createFile(file_txt);
		for(int i = 0; i < strs_temp.length - 1; i++) {
			// Each record line is written with its newline restored.
			FileUtils.writeFile(file_txt, strs_temp[i] + "\n");
		}
		return 0;
	}
	
	/*******************************************************************************  
	 * @Description : 判断文件是否被添加水印
	 ****************************************************************************** */
	public boolean isPDFWateredFile(String sz_pdffile) throws IOException {

		boolean ret_flag = false;
		
		//获取lastxref的位置
		PdfReader reader = new PdfReader(sz_pdffile);
		int i_lastxref_offset = reader.getLastXref();
		reader.close();
		
		File file = new File(sz_pdffile);
		long fileLength = file.length();
		
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
		byte[] b_pdffile = new byte[(int)fileLength];
		
		//读取整个文件
		while (fis.read(b_pdffile) != -1);
		fis.close();
		fis = null;
		
		int i_start = 0;
		int i_flag = 0;
		for(int j = i_lastxref_offset; j >= 0; j--) {
			if(b_pdffile[j] == '\n' && i_flag == 1) {
				i_start = j;
				break;
			}
			if(b_pdffile[j] == '\n' && i_flag == 0) {
				i_flag = 1;
			}
		}
		
		//获取水印数据最后一行的原始off_set
		byte[] b_origin_offset = new byte[i_lastxref_offset - i_start];
		for(int i = 0; i < i_lastxref_offset - i_start; i++) {
			b_origin_offset[i] = b_pdffile[i_start+i];
		}
		String str_temp = new String(b_origin_offset).trim();
		
		// Only the form of that line is tested: any PDF whose line before the xref is an integer
		// reports true, while a typical endobj line reports false.
		try {
			Integer.parseInt(str_temp);
			ret_flag = true;
		} catch(NumberFormatException e) {
			ret_flag = false;
		}

		return ret_flag;
	}
	
	/*******************************************************************************  
	 * @Description : 获取每一行的数据
	 ****************************************************************************** */
	String[] get_per_line_data(byte[] file_data) {
		String str_file_temp = new String(file_data);
		// split drops trailing empty strings, so a tail ending in blank lines comes back with just
		// one \n after its last text line.
		String[] str_file_s = str_file_temp.split("\\\n");
		return str_file_s;
	}
}
