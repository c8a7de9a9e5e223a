/*
 * Hides a watermark payload inside an Office Open XML package, which is a zip. Adding unzips the
 * carrier into a temp folder, zips the given txt and pdf, MIME-Base64 encodes that zip and appends
 * it as an XML comment after the root element of the part named by officePath, then rezips the
 * folder over the carrier. Checking counts the top-level nodes of that part. Extracting takes the
 * last comment in the part's raw text, decodes it back into the zip and copies its two entries to
 * the requested paths. All three methods build the temp folder and zip name from TEMPPATH and the
 * carrier name before its first dot, so calls on carriers sharing that prefix use the same files.
 */
package com.torvolio.cc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import java.util.Base64;

public class Office2007Util {
	
	/**
	 * Paths are built by appending to this value, so it must end with a slash.
	 */
	private String TEMPPATH = "C:/yftemp/temp/";
	
	/*******************************************************************************  
	 * @Description : 读文件到byte数组
	 ****************************************************************************** */
	private byte[] getContent(String filePath) throws IOException {
		// The whole file is read into one array sized by its length; for a file over
		// Integer.MAX_VALUE bytes the int cast wraps and the read fails.
		File file = new File(filePath);
		long fileSize = file.length();
		FileInputStream fi = new FileInputStream(file);
	    	byte[] buffer = new byte[(int) fileSize];
	    	int offset = 0;
	    	int numRead = 0;
	    	// read may return fewer bytes than asked, so the loop continues until the buffer is
	    	// full or read returns -1 at end of file.
	    	while (offset < buffer.length
	    	&& (numRead=fi.read(buffer, offset, buffer.length-offset)) >= 0) {
	    		offset += numRead;
	    	}
	    	fi.close();
	
	    	// 确保所有数据均被读取
	    	if (offset != buffer.length) {
	    		throw new IOException("Could not completely read file "+file.getName());
	    	}
	    	
	    	return buffer;
	}
	
	/*******************************************************************************  
	 * @Description : 将txt和pdf压缩后以Base64注释写入Office文件的xml中
	 ****************************************************************************** */
	protected int addToOffice07WaterFile(String sz_filecarries,
										 String sz_txtfile,
										 String sz_pdffile,		
										 String officePath) throws IOException, JDOMException {
		//得到载体文件名称
		File file_temp = new File(sz_filecarries);
		String file_name = file_temp.getName();
		// The temp folder is the name up to its first dot, plus "_". For example, "a.b.docx" gives
		// C:/yftemp/temp/a_/, so carriers with the same prefix share a folder.
		String savedir_temp = TEMPPATH + file_name.split("\\.")[0].trim() + "_/";
		//解压文件
		ZipFileUtil.unZipFiles(sz_filecarries, savedir_temp);
		
		//生成水印zip文件
		String sz_wmfile_zip = TEMPPATH + file_name.split("\\.")[0].trim() + ".zip";
		File zip_wmfile = new File(sz_wmfile_zip);
		
		File txtfile = new File(sz_txtfile);
		File pdffile = new File(sz_pdffile);
		File[] zipfiles = {txtfile, pdffile};
		
		//压缩水印信息txt文件和pdf文件
		ZipFileUtil.ZipFiles(zip_wmfile, "", zipfiles);
		
		//读取文件数据，转成Base64编码
		byte[] byte_wmfile = getContent(sz_wmfile_zip);
		// Base64 uses only letters, digits, +, / and =, so the text can never contain the -- that
		// would end an XML comment; the MIME encoder also breaks it into lines, which the MIME
		// decoder in extraction skips.
		String str_wmfile = Base64.getMimeEncoder().encodeToString(byte_wmfile);
		
		//document.xml的路径
		String sz_document_xml = savedir_temp + officePath;
				
		//解析document.xml
		SAXBuilder builder = new SAXBuilder();
		// External entities are turned off so that parsing the part does not load other resources
		// named in it.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream is = new FileInputStream(sz_document_xml);
		Document document = builder.build(is);
		
		//set the watermark string to the document.xml
		Comment mycomment = new Comment(str_wmfile);
		// Adding to the Document rather than to its root places the comment after the root
		// element, where the check counts it and extraction finds it as the last comment.
		document.addContent(mycomment);
		//保存修改后的xml文件
		XMLOutputter out = new XMLOutputter();
		FileOutputStream fos = new FileOutputStream(sz_document_xml);
		out.output(document, fos);
		
		//删除载体文件，将修改后的文件重新压缩回载体文件名字
		if(file_temp.isFile() && file_temp.exists()) {
			// The carrier is removed so the rezip below can write a new file under the same path.
			file_temp.delete();
		}
		
		File final_docx = new File(sz_filecarries);
		File final_dir = new File(savedir_temp);
		File[] files;
		// Only the folder's top-level entries are passed; the carrier is rebuilt from them with an
		// empty base path.
		if(final_dir.isDirectory()) {
			files = final_dir.listFiles();
			ZipFileUtil.ZipFiles(final_docx, "", files);
		}
		
		//删除压缩文件
		if(zip_wmfile.isFile() && zip_wmfile.exists()) {
			zip_wmfile.delete();
		}
		
		//删除临时文件夹
		is.close();
		fos.close();
		FileUtils.deleteDirectory(savedir_temp);
		return 0;
	}
	
	/*******************************************************************************  
	 * @Description : 判断Office文件的xml中是否带有水印注释
	 ****************************************************************************** */
	protected boolean isOffice07WateredFile(String sz_filecarries,
										    String officePath) throws IOException, JDOMException {
		boolean ret_flag = false;
		
		//得到载体文件名称
		File file_temp = new File(sz_filecarries);
		String file_name = file_temp.getName();
		String savedir_temp = TEMPPATH + file_name.split("\\.")[0].trim() + "_/";
		//解压文件
		ZipFileUtil.unZipFiles(sz_filecarries, savedir_temp);
		
		//document.xml的路径
		String sz_document_xml = savedir_temp + officePath;
		
		//test file
		char[] temp = new char[1048576];
    	FileInputStream tempInput = new FileInputStream(sz_document_xml);
    	InputStreamReader tempReader = new InputStreamReader(tempInput);
    	tempReader.read(temp);
    	
    	tempReader.close();
    	tempInput.close();
		
		//解析document.xml
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream is = new FileInputStream(sz_document_xml);
		Document document = builder.build(is);
		is.close();
		//根元素之外还有其他内容（水印注释）即视为已加水印
		List list = document.getContent();

		// Any top-level node besides the root counts: the root plus the appended comment gives 2
		// and true, and a part that already had a comment or processing instruction before its
		// root also gives true.
		int i = list.size();
		if(i > 1) {
			ret_flag = true;
		}
		else {
			ret_flag = false;
		}

		//删除临时文件夹
		FileUtils.deleteDirectory(savedir_temp);
		return ret_flag;
	}
	
	/*******************************************************************************  
	 * @Description : 从Office文件中提取水印txt和pdf文件
	 ****************************************************************************** */
	protected int extractOffice07WateredFile(String sz_filecarries,
											 String sz_txtfile,
											 String sz_pdffile,
											 String officePath) throws IOException {
		//得到载体文件名称
		File file_temp = new File(sz_filecarries);
		String file_name = file_temp.getName();
		String savedir_temp = TEMPPATH + file_name.split("\\.")[0].trim() + "_/";
		//解压文件
		ZipFileUtil.unZipFiles(sz_filecarries, savedir_temp);
		
		//得到document.xml文件
		String sz_document_xml = savedir_temp + officePath;
		File file_xml = new File(sz_document_xml);
		//读取document.xml文件到str_document_xml_file
		List<String> lst_xml = FileUtils.readFile(file_xml);
		// Lines are joined with no separator, which the MIME decoder below does not need.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < lst_xml.size(); i++) {
			sb.append(lst_xml.get(i));
		}
		String str_document_xml_file = sb.toString();
		//获取水印zip的Base64编码
		// The watermark is the last comment, as it follows the root element. Without one there is
		// nothing to extract.
		int index_of_start = str_document_xml_file.lastIndexOf("<!--");
		int index_of_end = str_document_xml_file.lastIndexOf("-->");
		if(index_of_start < 0 || index_of_end < index_of_start) {
			FileUtils.deleteDirectory(savedir_temp);
			return -1;
		}
		String str_wmfileBase64 = "";
		// The 4 skips the <!-- marker; for <!--QUJD--> the start is 0 and the end 8, giving QUJD.
		str_wmfileBase64 = str_document_xml_file.substring(index_of_start+4, index_of_end);
		
		//水印zip文件路径
		String sz_wmfile_zip = TEMPPATH + file_name.split("\\.")[0].trim() + ".zip";
		//转水印zip文件的Base64编码为byte[]
		Base64.Decoder decoder = Base64.getMimeDecoder();
		// The MIME decoder skips the line breaks the encoder inserted.
		byte[] bytes_wmfile = decoder.decode(str_wmfileBase64);
		
		//删除临时文件夹，包括document.xml
		FileUtils.deleteDirectory(savedir_temp);
		
		//生成水印zip文件
		File zipwmfile = new File(sz_wmfile_zip);
		boolean flag = FileUtils.createFile(zipwmfile);
		if(!flag){
			// Returns -1 here when createFile reports false. Other failures throw.
			return -1;
		}
		FileUtils.writeFile(zipwmfile, bytes_wmfile);
		
		//unzip wmfile
		ZipFileUtil.unZipFiles(sz_wmfile_zip, savedir_temp);
		
		File file_savedir = new File(savedir_temp);
		File[] file_wmfiles = file_savedir.listFiles();
		//判断文件类型
		File file_txt = new File(sz_txtfile);
		File file_pdf = new File(sz_pdffile);
		
		// Two entries are expected, and listFiles gives no fixed order, so the extension of the
		// first entry decides: for mytest.txt the last dot segment is txt and it becomes the text
		// file; otherwise the first entry is taken as the pdf.
		String[] str_extes = file_wmfiles[0].getName().split("\\.");
		int str_extes_len = str_extes.length;
		if("txt".equals(str_extes[str_extes_len-1])) {
			FileUtils.copyFile(file_wmfiles[0], file_txt);
			FileUtils.copyFile(file_wmfiles[1], file_pdf);
		}
		else {
			FileUtils.copyFile(file_wmfiles[1], file_txt);
			FileUtils.copyFile(file_wmfiles[0], file_pdf);	
		}
		
		FileUtils.deleteDirectory(savedir_temp);
		//删除临时生成的zip文件
		File file_delete = new File(sz_wmfile_zip);
		if(file_delete.isFile() && file_delete.exists()) {
			file_delete.delete();
		}
		
		return 0;
	}
	
	/*******************************************************************************  
	 * @Description : test main 
	 ****************************************************************************** */
	public static void main(String[] args) throws Exception {
		String txt = "C:/yftemp/temp/mytest.txt";
		String pdf = "C:/yftemp/temp/mytest.pdf";
		String filePath = "D:/111.docx";
		// officePath is the part's path inside the zip: word/document.xml for a Word file or
		// xl/workbook.xml for an Excel one.
		String docPath = "word/document.xml";
		String excelPath = "xl/workbook.xml";
		Office2007Util ou = new Office2007Util();
		int ret = ou.addToOffice07WaterFile(filePath, txt, pdf, docPath);
		System.out.println(ret);
	}
}
