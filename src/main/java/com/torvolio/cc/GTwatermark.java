/*
 * Adds, detects, extracts and prints an anti-counterfeit watermark for pdf, doc, docx, xls and
 * xlsx files, always working on copies in a fixed temp folder. GTaddWatermark converts a copy to
 * PDF and renders its pages to images with an external tool. It writes a text file of
 * fileID/MD5/page records, zips that with the PDF, embeds the result through a per-format helper
 * and copies the marked file over the original. GTisWatermarked and GTextractWatermark pick the
 * matching helper by suffix, and extraction leaves the record text and PDF in basePath under the
 * input's file name. GTprintWatermark depends on that: it checks, extracts, then stamps a
 * background and a per-page QR code onto that PDF, with int results of 0 on success and negative
 * codes grouped by stage (-2 to -15 adding, -21 to -26 extracting, -31 to -34 printing).
 */
package com.torvolio.cc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.JDOMException;

/**
 * Instances hold no fields; all shared state is the files in the folders named by the constants,
 * so any instance behaves like any other.
 */
public class GTwatermark {
	        /**
	         * Working folder for every temporary copy, converted PDF, record text, zip and QR
	         * image; names come from a per-call timestamp or from the input's file name.
	         */
	        private static final String basePath="C:/yftemp/temp/";    
			/**
			 * Folder the external renderer writes page images into; GTaddWatermark hashes the
			 * files here and empties the folder once it succeeds.
			 */
			private static final String imgPath="C:/yftemp/image/";
			/**
			 * Path of the main document part inside a .docx package, handed to Office2007Util to
			 * say which part to work on.
			 */
			private static final String docxPath="word/document.xml";
		    /**
		     * Path of the workbook part inside an .xlsx package, used the same way as docxPath.
		     */
		    private static final String xlsxPath="xl/workbook.xml";

		    protected static final Log log = LogFactory
					.getLog(GTwatermark.class);
	
	
	/**
	 * Marks filePath in place with fileID. Returns 0, or -2 null/unsupported path, -3 copy, -4
	 * conversion, -5 or -7 interrupted, -6 renderer launch, -8 no images, -9 text file, -10 zip,
	 * -11 to -14 per-format embedding, -15 final copy.
	 */
	public int GTaddWatermark(final String filePath,final String fileID)
	{
		String str_nowtime;
		int dayofyear;
		int hour;
		int minute;
		int second;
        int mini_second;
        String suffix;
        String handle_path_temp;  //经过传递过来的文件处理之后的临时文件
        String pdfPath;           //经过转换后的PDF文件地址
        String txtPath;           //存储txt临时文件路径
        String zipPath;           //存储压缩包临时文件路径
        String pdfPath1;
        String txtPath1;
        int ret = -1;
        
        Calendar nowtime = Calendar.getInstance();
        dayofyear = nowtime.get(nowtime.DAY_OF_YEAR);
        hour = nowtime.get(nowtime.HOUR_OF_DAY);
        minute = nowtime.get(nowtime.MINUTE);
        second = nowtime.get(nowtime.SECOND);
        mini_second = nowtime.get(nowtime.MILLISECOND);
        
        // Parts are joined without padding: day 45 at 09:05:07.003 gives "45"+"9"+"5"+"7"+"3" =
        // "459573", used as the base name of this call's temp files.
        str_nowtime = String.valueOf(dayofyear)+String.valueOf(hour)+String.valueOf(minute)+String.valueOf(second)+String.valueOf(mini_second);
        
        boolean flag = false;
        
        flag = this.chackFile(filePath);
        if(!flag)
        {
        	log.error("载体文件:"+filePath+"不存在或格式不支持。");
        	return(-2);
        }
        
        suffix = FileUtils.getFileSuffix(filePath);
        
        // The working copy keeps the input's suffix so the embedding branches can still tell its
        // format; e.g. report.docx becomes basePath/459573.docx.
        handle_path_temp = basePath + str_nowtime + "." +suffix;
        pdfPath = basePath + str_nowtime + ".pdf";
        txtPath = basePath + str_nowtime + ".txt";
        zipPath = basePath + str_nowtime + ".zip";
        
        String fileName = FileUtils.getFileName(filePath);
        
        // These names depend only on the input's file name, not the timestamp; they match the
        // pdfPath and txtPath that GTextractWatermark fills later.
        pdfPath1 = basePath + fileName + ".pdf";
        txtPath1 = basePath + fileName + ".txt";
        
        
        try
        {
        	FileUtils.copyFile(filePath, handle_path_temp);
        }
        catch (FileNotFoundException e3)
        {
			log.error(e3.toString());
			e3.printStackTrace();
			return(-3);
		}
                
        FileToPdf fileToPdf = new FileToPdf();
        
        // For PDF input the working copy is already basePath/459573.pdf, the default pdfPath, so
        // the converted output becomes 459573.pdf.pdf to keep the two apart.
        if(suffix.equals("pdf"))
        {
        	pdfPath = handle_path_temp+".pdf";
        }
        
        //流程：先转换为pdf文档
        flag = fileToPdf.convert2PDF(handle_path_temp,pdfPath);
    	
    	// On failure pdfPath is deleted so no partial output stays in basePath.
    	if(!flag)
    	{
    		log.error("文件转换PDF错误。");
    		FileUtils.deleteFile(pdfPath);
    		return(-4);
    	}
    	
    	//利用gtpdf2img将PDF文档转换为图
    	
    	File f_temp = new File(pdfPath);
		// Polls every 100 ms until the converted PDF appears; apart from that, only an interrupt
		// ends the wait.
		while(true)
		{
			if(f_temp.exists())
			{
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				log.error("载体文件转化PDF文件线程被阻断");
				return(-5);
			}
			
		}

        
	    // exec(String) splits this command on whitespace; the paths built here from basePath and
	    // the timestamp contain none.
	    String str_cmd = "C:/yftemp/dlls/gtpdf2img.exe "+ pdfPath + " " + imgPath + " /c";
		
		try
		{
			Process process = Runtime.getRuntime().exec(str_cmd);
			// The tool's exit code is not read; a run that produced nothing is caught by the
			// empty-folder check below.
			process.waitFor();
		}
		catch (IOException e3)
		{
			log.error("PDF文件转换图片失败。");
			e3.printStackTrace();
			return(-6);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			log.error("PDF文件转换图像线程被阻断。");
			return(-7);
		}
		
		//去图文件路径中找尋所有图文件并生成txt文件
		
		//转换图之后，计算每页PDF的MD5码，存储为txt文件，并与图的文件名相对应，并压缩
		//此时的文件名称为经过转换之后的PDF文档，逻辑是首先将PDF转回图片时便有了转换的pdf文档的页码信息，之后在每页的图片中算出MD5码，即保证取出的MD5码是按照页码排序，综上便会生成txt文件，得到PDF文档的页码与MD5码对应关系。
		
		f_temp = new File(imgPath);
		// The whole folder is checked here; which images belong to this call is decided per file
		// in the loop.
		if(f_temp.listFiles().length==0)
		{
			log.error("路径:"+imgPath+"为空");
			return (-8);
		}
		
		File txtFile = new File(txtPath);
		try {
			flag = FileUtils.createFile(txtFile);
		} catch (IOException e2) {
			e2.printStackTrace();
			log.error("创建txt文件失败。");
			return(-9);
		}
		
	    File dirFile = new File(imgPath);
	    File[] files = dirFile.listFiles();
	    MD5Util md5Util = new MD5Util();
	    // One slot per file in the folder; slots for images from other names stay null.
	    String[] MD5Text = new String[files.length];
	    
	    
	    for (int j = 0; j < files.length; j++) {
	    	String filesname = files[j].getName();//获取图片名
	        // For an image named A.B.C.png, name is A and pageNo[2] is C; only images whose A
	        // equals this call's timestamp are hashed, and C is the page number, counted from 0
	        // since GTprintWatermark adds 1.
	        String name = filesname.substring(0,filesname.indexOf("."));
	        String[] pageNo = filesname.split("\\.");
	        if(str_nowtime.equals(name))
	        {
	        	try {
					MD5Text[j] = md5Util.getFileMD5String(files[j]);//计算当前页的图像MD5码
					// A record is three CRLF-separated lines, fileID, MD5, page, which is the
					// layout GTprintWatermark reads back in threes.
					String content = fileID+"\r\n"+MD5Text[j]+"\r\n"+pageNo[2]+"\r\n";
					FileUtils.writeFile(txtFile, content);
				} 
	        	catch (IOException e) {
	        		log.error(e.toString());
					e.printStackTrace();
					return(-9);
				}
	        }
	    }
	    
	    
	    try
	    {
		    // The zip gets copies under the input's own name rather than the timestamp names.
		    FileUtils.copyFile(txtPath, txtPath1);
		    FileUtils.copyFile(pdfPath, pdfPath1);
		    
		    File[] zipFiles = {new File(txtPath1),new File(pdfPath1)};
		    
		    ZipFileUtil.ZipFiles(new File(zipPath), "", zipFiles);
	    
	    } catch (IOException e)
		{
			log.error("压缩PDF文件与txt文件失败");
			e.printStackTrace();
			return(-10);
		}

		//调用相应插入电子防伪水印的办法
		
		if(suffix.equals("doc") || suffix.equals("xls"))
	    {
	    	// doc and xls go through the native helper, which embeds the zip into the working
	    	// copy; a nonzero result gives -11.
	    	JNativeUtil jnistatic = new JNativeUtil();
	    	ret = jnistatic.file_add_water(handle_path_temp, zipPath);
	    	if(ret!=0)
	    	{
	    		log.error(" doc或xls文件嵌入水印失败");
	    		return(-11);
	    	}
	    }
		
		// docx and xlsx embed the record text and PDF instead of the zip, picking the package part
		// by docxPath or xlsxPath; exceptions and nonzero results share one code per format, -12
		// and -13.
		Office2007Util office2007Util = new Office2007Util();
	    if(suffix.equals("docx"))
	    {
	    	try
	    	{
				ret = office2007Util.addToOffice07WaterFile(handle_path_temp, txtPath, pdfPath, docxPath);
				if (ret!=0)
				{
					log.error(" docx文件嵌入水印失败 ");
					return(-12);
				}
				
			} catch (IOException e)
			{
				log.error(e.toString());
				e.printStackTrace();
				return(-12);
			} catch (JDOMException e)
			{
				log.error(e.toString());
				e.printStackTrace();
				return(-12);
			}
	    	
	    }
	    
	    if(suffix.equals("xlsx"))
	    {
			try {
		    	try{
		    		ret = office2007Util.addToOffice07WaterFile(handle_path_temp, txtPath, pdfPath, xlsxPath);
		    	}
		    	catch (IOException e)
				{
					e.printStackTrace();
					return(-13);
				}
		    	if(ret!=0)
		    	{
		    		log.error(" xlsx文件嵌入水印失败!!! ");
		    		return(-13);
		    	}
			} catch (JDOMException e)
			{
				log.error(e.toString());
				e.printStackTrace();
				return(-13);
			}
			
	    	
	    }
	    
	    if(suffix.equals("pdf"))
	    {
	    	// PDF input: the converted PDF and fileID are used to mark the working copy; any
	    	// failure gives -14.
	    	PDFUtil pdfUtil = new PDFUtil();
     		try
			{
     			try
				{
					ret = pdfUtil.addToPDFFileWatermark(pdfPath, fileID, handle_path_temp);
				} catch (DocumentException e)
				{
					e.printStackTrace();
					return(-14);
				}
					if(ret!=0)
					{
						log.error(" PDF文件嵌入水印失败 ");
						return(-14);
					}
				
			} catch (IOException e)
			{
				log.error(e.toString());
				e.printStackTrace();
				return(-14);
			}
	    	
	    }
	    
	    
	    //将handle文件替换最原始载体，以此来表示对原始载体插入了电子防伪水印信息
	    
	    if(ret!=0)
	    {
	    	try
			{
				FileUtils.copyFile(handle_path_temp,filePath);
			}
			catch (IOException e)
			{
				log.error(e.toString());
				e.printStackTrace();
			}
			
			FileUtils.deleteFile(handle_path_temp);
	    	
	    }

	    try
	    {
	    	// The marked working copy overwrites the caller's file, so the input is changed in
	    	// place.
	    	FileUtils.copyFile(handle_path_temp,filePath);
		}
		catch (FileNotFoundException e)
		{
			log.error(e.toString());
			e.printStackTrace();
			return(-15);
		}
		
		FileUtils.deleteFile(txtPath);
		FileUtils.deleteFile(pdfPath);
		FileUtils.deleteFile(txtPath1);
		FileUtils.deleteFile(pdfPath1);
		FileUtils.deleteFile(zipPath);
		FileUtils.deleteFile(handle_path_temp);
		// Empties the image folder so the next call starts from no rendered pages.
		FileUtils.deleteAllFiles(imgPath);
		
		return(0);
	    
	}
	
	/**
	 * Copies the file and asks the format's helper whether it carries a mark. A null or
	 * unsupported path, a failed copy or an exception in the check all give false. Because
	 * chackFile allows only five suffixes, the final else receives only doc and xls.
	 */
	public boolean GTisWatermarked(final String filePath)
	{
		String str_nowtime;
		int dayofyear;
		int hour;
		int minute;
		int second;
        int mini_second;
        String suffix;
        String handle_path_temp;  //经过传递过来的文件处理之后的临时文件
        
        Calendar nowtime = Calendar.getInstance();
        dayofyear = nowtime.get(nowtime.DAY_OF_YEAR);
        hour = nowtime.get(nowtime.HOUR_OF_DAY);
        minute = nowtime.get(nowtime.MINUTE);
        second = nowtime.get(nowtime.SECOND);
        mini_second = nowtime.get(nowtime.MILLISECOND);
        
        str_nowtime = String.valueOf(dayofyear)+String.valueOf(hour)+String.valueOf(minute)+String.valueOf(second)+String.valueOf(mini_second);
        
        suffix = FileUtils.getFileSuffix(filePath);
        
        handle_path_temp = basePath + str_nowtime + "." +suffix;
        
        boolean flag = false;
        
        flag = this.chackFile(filePath);
        
        if(!flag)
        {
        	log.error("文件不存在");
        	return(flag);
        }
        
        try
		{
			FileUtils.copyFile(filePath,handle_path_temp);
		} catch (FileNotFoundException e1)
		{
			log.error(e1.toString());
			e1.printStackTrace();
			return(false);
		}
		
		
		Office2007Util office2007Util = new Office2007Util();
		JNativeUtil jNativeUtil = new JNativeUtil();
		// A check that throws leaves the answer false.
		flag = false;
	    if (suffix.equals("docx"))
		{
			try {
				flag = office2007Util.isOffice07WateredFile(handle_path_temp, docxPath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			}
		}
	    else if(suffix.equals("xlsx"))
	    {
			try {
				flag = office2007Util.isOffice07WateredFile(handle_path_temp, xlsxPath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			}
		}
	    else if(suffix.equals("pdf"))
	    {
	    	PDFUtil pdfUtil = new PDFUtil();
	    	try 
	    	{
				flag= pdfUtil.isPDFWateredFile(handle_path_temp);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    else
	    {
	    	flag = jNativeUtil.file_have_watered(handle_path_temp);
		}
	    // The working copy is removed whatever the answer.
	    FileUtils.deleteFile(handle_path_temp);
	    return flag;
	    
	}
	
	/**
	 * Recovers the record text and PDF into basePath under the input's file name for
	 * GTprintWatermark. Returns the helper's result (0 on success), -21 unsupported path, -22 copy
	 * failure, -23 to -26 per format.
	 */
	public int GTextractWatermark(final String filePath)
	{
		String str_nowtime;
		int dayofyear;
		int hour;
		int minute;
		int second;
        int mini_second;
        String suffix;
        String handle_path_temp;  //经过传递过来的文件处理之后的临时文件
        String zipPath;           //存储压缩包临时文件路径
        String pdfPath;
        String txtPath;
        int ret = -1;
        
        boolean flag = this.chackFile(filePath);
        if(!flag)
        {
        	return(-21);
        }
        
        Calendar nowtime = Calendar.getInstance();
        dayofyear = nowtime.get(nowtime.DAY_OF_YEAR);
        hour = nowtime.get(nowtime.HOUR_OF_DAY);
        minute = nowtime.get(nowtime.MINUTE);
        second = nowtime.get(nowtime.SECOND);
        mini_second = nowtime.get(nowtime.MILLISECOND);
        
        str_nowtime = String.valueOf(dayofyear)+String.valueOf(hour)+String.valueOf(minute)+String.valueOf(second)+String.valueOf(mini_second);
        
        suffix = FileUtils.getFileSuffix(filePath);
        
        handle_path_temp = basePath + str_nowtime + "." + suffix;
        
        zipPath = basePath + str_nowtime + ".zip";
        
        String fileName = FileUtils.getFileName(filePath);
        // Same names GTaddWatermark zipped as pdfPath1 and txtPath1, and the ones GTprintWatermark
        // reads.
        pdfPath = basePath + fileName + ".pdf";
        txtPath = basePath + fileName + ".txt";
        
        try
		{
        	FileUtils.copyFile(filePath, handle_path_temp);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return(-22);
		}
        
        JNativeUtil jnUtil = new JNativeUtil();
        Office2007Util office2007Util = new Office2007Util();
        
        if(suffix.equals("docx"))
	    {
	    	try
	    	{
				ret = office2007Util.extractOffice07WateredFile(handle_path_temp, txtPath, pdfPath, docxPath);
				if(ret!=0)
				{
					log.error(" docx 文件提取电子水印失败 ");
					return(-23);
				}
				
			} catch (IOException e)
			{
				// An IOException is only printed; ret then keeps -1, which is what this method
				// returns.
				e.printStackTrace();
			}
	    	
	    }
        
        else if(suffix.equals("xlsx"))
	    {
	    	try
	    	{
				ret = office2007Util.extractOffice07WateredFile(handle_path_temp, txtPath, pdfPath, xlsxPath);
				if (ret!=0)
				{
					log.error(" xlsx 文件提取电子水印失败");
					return(-24);
				}
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
	    	
	    }
	    
        else if(suffix.equals("doc") || suffix.equals("xls"))
        {
			// The native helper writes the embedded zip out, which is unpacked into basePath to
			// bring back the text and PDF; unpacking runs before ret is checked, and either
			// failure gives -25.
			ret = jnUtil.file_extract_water(handle_path_temp, zipPath);
			try
			{
				ZipFileUtil.unZipFiles(zipPath, basePath);
			} catch (IOException e)
			{
				e.printStackTrace();
				return(-25);
			}
			if(ret!=0)
			{
				log.error(" doc 或 xls 文件提取电子水印失败。");
				return(-25);
			}
		}
        
        else if(suffix.equals("pdf"))
	    {
	    	PDFUtil pdfUtil = new PDFUtil();
	    	try
	    	{
	    		// The original PDF itself is copied to pdfPath, so printing stamps the document as
	    		// given; only the record text comes from the helper.
	    		FileUtils.copyFile(filePath,pdfPath);
				ret=pdfUtil.extractPDFWateredFile(handle_path_temp, txtPath);
				if (ret!=0)
				{
					log.error(" pdf 文件提取电子水印失败");
					return(-26);
				}
			} 
	    	catch (IOException e)
	    	{
				log.error(e.toString());
				e.printStackTrace();
			}
	    	
	    }
	    
        // Only the doc/xls branch creates the zip, hence the existence check.
        if((new File(zipPath)).exists())
        FileUtils.deleteFile(zipPath);
        FileUtils.deleteFile(handle_path_temp);
		return ret;
	}
	
	/**
	 * Writes a print copy to savePath: checks and extracts the mark, then stamps each recorded
	 * page of the extracted PDF with a full-page background and a QR code. schem_flag picks the
	 * background (0 gray, 1 color) and is passed to the QR tool. Returns 0, -31 not marked, -32
	 * extraction failed, -33 line count not a multiple of three, -34 PDF or image error.
	 */
	public int GTprintWatermark(final String filePath,final String savePath,final int schem_flag)
	{
		
		String QRpath ;    //二维码路径
        String str_nowtime;
		int dayofyear;
		int hour;
		int minute;
		int second;
        int mini_second;
        String pdfPath;              //经过转换后的PDF文件地址
        String txtPath; 
		boolean flag = false;
		int ret = -1;
		
		// A separate instance works the same as this one, since all state is in basePath.
		GTwatermark gt = new GTwatermark();
		flag = gt.GTisWatermarked(filePath);
		if(!flag)
		{
			log.error(" 文件不含有电子水印，无法添加打印水印  ");
			return(-31);
		}
		
		
		ret = gt.GTextractWatermark(filePath);
		
		if (ret != 0)
		{
			log.error(" 提取电子水印失败。 ");
			return(-32);
		}
	    
	    Calendar nowtime = Calendar.getInstance();
        dayofyear = nowtime.get(nowtime.DAY_OF_YEAR);
        hour = nowtime.get(nowtime.HOUR_OF_DAY);
        minute = nowtime.get(nowtime.MINUTE);
        second = nowtime.get(nowtime.SECOND);
        mini_second = nowtime.get(nowtime.MILLISECOND);
        
        str_nowtime = String.valueOf(dayofyear)+String.valueOf(hour)+String.valueOf(minute)+String.valueOf(second)+String.valueOf(mini_second);
       
        // The QR image name carries this call's timestamp, e.g. basePath/459573qr.png.
        QRpath = basePath + str_nowtime + "qr.png";
        String fileName = FileUtils.getFileName(filePath);
        // These are the files GTextractWatermark just left in basePath.
        pdfPath = basePath + fileName + ".pdf";
        txtPath = basePath + fileName + ".txt";
	    
        PdfStamper stamp;
        
        // The stamper output is AES-128 encrypted with null passwords passed and only
        // ALLOW_PRINTING granted among the permissions.
        try {
            //创建reader并绑定原始pdf
            PdfReader reader = new PdfReader(pdfPath);
            //创建stamper
            stamp = new PdfStamper(reader, new FileOutputStream(savePath));
            
            //设置权限
            stamp.setEncryption(null,null,PdfWriter.ALLOW_PRINTING,PdfWriter.ENCRYPTION_AES_128);

            //设置背景图片
            ResourceUtil resourceUtil = new ResourceUtil();
            Image backgrandImage = null ;
            
            // ISO-8859-1 maps each char 0 to 255 to one byte, turning the property string back
            // into image bytes one char per byte; only 0 and 1 assign an image.
            if(schem_flag==0)
            {
            	String gary = resourceUtil.readPropertiesFile("gray");
                backgrandImage = Image.getInstance(gary.getBytes("iso-8859-1"));
            }
            
            if(schem_flag==1)
            {
            	String color = resourceUtil.readPropertiesFile("color");
            	backgrandImage = Image.getInstance(color.getBytes("iso-8859-1"));
            }
            
            
            //读取txt文件
            File txtfile = new File(txtPath);
            List<String> list = FileUtils.readFile(txtfile);
            int pageNo;
            String fileID,MD5text,QrContent;
            String[] str_cmd;
            // Each record is three lines, so any other count means the text was not restored
            // intact.
            if (list.size()%3!=0)
            {
            	log.error(" 解压文件失败 ");
            	return(-33);
            }
            for (int i = 0; i < list.size(); i=i+3)
            {
            	// Record pages count from 0 and iText pages from 1, so record page 0 is stamped on
            	// page 1.
            	pageNo = Integer.parseInt(list.get(i+2));//页码号
            	fileID = list.get(i);
            	MD5text = list.get(i+1);
                // The under content is drawn beneath the existing page content, which stays visible.
                PdfContentByte under = stamp.getUnderContent(pageNo+1);// 内容添在水印之上
                
                //获取的是左下角的(0,0)坐标系 
                float width = reader.getCropBox(pageNo+1).getRight();
                //获取高度
                float height = reader.getCropBox(pageNo+1).getTop();
                
                // Crop box right and top serve as width and height, so at the origin the
                // background fills a crop box that starts at (0,0); the single Image object is
                // repositioned and rescaled before each page's add.
                backgrandImage.setAbsolutePosition(0,0);
                backgrandImage.scaleAbsolute(width,height);
                under.addImage(backgrandImage);
            	 
                //添加二维码
                
                QrContent = fileID+"|"+pageNo+"|"+MD5text.substring(0,8)+"|";
                
                // The array form of exec passes QrContent as one argument even if it contains
                // spaces. QRpath is deleted and written anew for every page, so a failed run
                // cannot leave the previous page's code behind.
                FileUtils.deleteFile(QRpath);
                // For fileID F, page 0 and an MD5 starting 0a1b2c3d, QrContent is F|0|0a1b2c3d|;
                // substring needs an MD5 of at least 8 chars.
                str_cmd = new String[] {"C:/yftemp/dlls/GTAddV1015.exe", QrContent, QRpath, String.valueOf(schem_flag), "/c"};
                
        		try
        		{
        			// Launch errors and interrupts are only logged; a missing QR file then shows
        			// up when the image is loaded below.
        			Process process = Runtime.getRuntime().exec(str_cmd);
        			process.waitFor();
        		}
        		catch (IOException e3)
        		{
        			log.error(e3.toString());
        			e3.printStackTrace();
        		}
        		catch (InterruptedException e)
        		{
        			log.error(e.toString());
        			e.printStackTrace();
        		}

                Image image = Image.getInstance(QRpath);
                // On a 595 by 842 page the code sits at (540, 787) and, scaled to 50 by 50, ends 5
                // points short of the right and top edges.
                image.setAbsolutePosition(width-55,height-55);//添加到右上角，距边缘留出空隙
                image.scaleAbsolute(50,50);
                under.addImage(image);
                
            }
            
            // Closing the stamper writes savePath; the reader is closed after it.
            stamp.close();
            reader.close();
            
            // The extracted text and PDF are removed once printing has used them.
            FileUtils.deleteFile(txtPath);
        	FileUtils.deleteFile(pdfPath);
        	FileUtils.deleteFile(QRpath);

        } catch (IOException e) {
            e. printStackTrace();
            return(-34);
        } catch (DocumentException e) {
            e. printStackTrace();
            return(-34);
        }
			return(0);
		
	}
	
	/**
	 * Checks only the path's suffix, not whether the file exists: null gives false, and the suffix
	 * must equal one of five lowercase values exactly, since equals is case-sensitive.
	 */
	private boolean chackFile(final String filePath)
	{
		boolean flag = false;
		if (filePath == null)
		{
			log.error(" the filePath is null!!! ");
			return flag;
		}
		
		String suffix = FileUtils.getFileSuffix(filePath);
		
		if ("pdf".equals(suffix) || "doc".equals(suffix) || "docx".equals(suffix) || "xlsx".equals(suffix) || "xls".equals(suffix))//目前支持的文件格式
		{
			flag = true;
		}else 
		{
			flag = false;
			log.error("  the file does not support the account, please select the appropriate file!!!  ");
		}
		
		return flag;
	}
	
	/**
	 * Copies page pageNum (1-based) into a new document of that page's size. Returns 0, or -1
	 * when the page cannot be copied.
	 */
	public int CreatePagePdf(int pageNum,String Filepath,String OutPath)
	{
		try {
			// 读取的pdf文件
			PdfReader reader = new PdfReader(Filepath);
			int pageNo = pageNum;// 要截取的页码

			// The new document takes the source page's size, so the imported page drawn at (0,0)
			// under the direct content covers it.
			Document document = new com.lowagie.text.Document(reader
					.getPageSize(pageNo));
			// 输出的文件位置
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(OutPath));
			document.open();
			PdfContentByte cb = writer.getDirectContentUnder();

			// 获取第N页
			PdfImportedPage page1 = writer.getImportedPage(reader, pageNo);
			cb.addTemplate(page1, 0, 0);

			document.close();
			reader.close();

		} catch (Exception e) {
			// Any exception, including an out-of-range page number, ends here without logging.
			return(-1);
		}
		return(0);
	}
	
	/**
	 * Demo run: marks a sample docx if it carries no mark yet, then builds a print copy of it with
	 * the gray scheme.
	 */
	public static void main(String[] args) {
		int ret = -1;
		String filePath = "F:/test11.docx";
		String savePath = "F:/test111.pdf"; 
		boolean flag = false;
		GTwatermark gt = new GTwatermark();
		flag = gt.GTisWatermarked(filePath);
		if(flag == false)
		{
			 // Runs only for an unmarked file; otherwise ret stays -1 and that is what gets
			 // printed.
			 ret = gt.GTaddWatermark(filePath,"YF511111111111111111111111111111");
		}
		System.out.println(ret);
		// Runs whether or not adding succeeded; GTprintWatermark returns -31 itself when no mark
		// is found.
		ret = gt.GTprintWatermark(filePath,savePath,0);
		System.out.println(ret);
		
	}
	
	
	

}
