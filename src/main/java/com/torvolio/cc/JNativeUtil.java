/*
 * Calls functions in native DLLs at fixed paths through JNative: a QR-mark function, an init and
 * PDF-to-image pair in one library, and add, detect and extract functions of a watermark library.
 * Each method opens a new JNative handle for one export, declares an int return, binds its
 * arguments by position, invokes it and converts the returned text to an int. Any exception is
 * mapped to -1, or to false for the detection check, so a native result of -1 and a Java-side
 * failure reach callers the same way.
 */
package com.torvolio.cc;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;

public class JNativeUtil {
	
    protected int getQrMark(String sContent, String QrPath, int schem_flag) {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\GTAddV1015.dll", "AddwatermarkGT");
    		jNative.setRetVal(Type.INT);
    		jNative.setParameter(0, Type.STRING, sContent);
    		jNative.setParameter(1, Type.STRING, QrPath);
    		// Unlike the string arguments, schem_flag goes through the int overload, so it is
    		// passed as a number.
    		jNative.setParameter(2, schem_flag);
    		jNative.invoke();
    		// JNative hands the return value back as text, which is parsed here; text that is not
    		// a number throws, and the catch turns that into -1.
    		return Integer.valueOf(jNative.getRetVal()).intValue();
    	} catch(Exception e) {
    		return -1;
    	}
    	
    }
    
    /** *************************************************************************
     * @Description :   初始化dll库文件
     *************************************************************************** */
    protected int InitFx() {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\gtpdf2img.dll", "InitFx");
    		jNative.setRetVal(Type.INT);
    		jNative.invoke();
    		return Integer.valueOf(jNative.getRetVal()).intValue();
    	} catch(Exception e) {
    		return -1;
    	}
    }
    
    /** *************************************************************************
     * @Description :   PDF转TIFF
     *************************************************************************** */
    protected int partpdftoimageall72DPI(String sz_pdffile, String sz_foldername) {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\gtpdf2img.dll", "partpdftoimageall72DPI");
    		jNative.setRetVal(Type.INT);
    		jNative.setParameter(0, Type.STRING, sz_pdffile);
    		jNative.setParameter(1, Type.STRING, sz_foldername);
    		jNative.invoke();
    		return Integer.valueOf(jNative.getRetVal()).intValue();
    	} catch(Exception e) {
    		return -1;
    	}
    }
    
    protected int file_add_water(String sz_carriefile, String sz_zipfile) {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\gtaddwatermark.dll", "file_add_water");
    		jNative.setRetVal(Type.INT);
    		jNative.setParameter(0, Type.STRING, sz_carriefile);
    		jNative.setParameter(1, Type.STRING, sz_zipfile);
    		jNative.invoke();
    		return Integer.valueOf(jNative.getRetVal()).intValue();
    	} catch(Exception e) {
    		return -1;
    	}
    }
    
    protected boolean file_have_watered(String sz_carriefile) {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\gtaddwatermark.dll", "file_have_watered");
    		jNative.setRetVal(Type.INT);
    		jNative.setParameter(0, Type.STRING, sz_carriefile);
    		jNative.invoke();
    		// Any nonzero result, such as 1 or -2, counts as watermarked; only 0 means not.
    		if(Integer.valueOf(jNative.getRetVal()).intValue() == 0) {
    			return false;
    		} else {
    			return true;
    		}
    		
    	} catch(Exception e) {
    		// A failure to load or call the function reads the same as not watermarked.
    		return false;
    	}
    }
    
    protected int file_extract_water(String sz_carriefile, String sz_zipfile) {
    	try {
    		JNative jNative = new JNative("C:\\yftemp\\dlls\\gtaddwatermark.dll", "file_extract_water");
    		jNative.setRetVal(Type.INT);
    		jNative.setParameter(0, Type.STRING, sz_carriefile);
    		jNative.setParameter(1, Type.STRING, sz_zipfile);
    		jNative.invoke();
    		return Integer.valueOf(jNative.getRetVal()).intValue();
    	} catch(Exception e) {
    		return -1;
    	}
    }
}
