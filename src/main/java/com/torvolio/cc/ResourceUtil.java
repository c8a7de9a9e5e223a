package com.torvolio.cc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the values that ship in watermark.properties on the class path.
 */
public class ResourceUtil {

	protected static final Log log = LogFactory.getLog(ResourceUtil.class);

	/** The value of key, or null when it can't be read. */
	public String readPropertiesFile(String key) {
		Properties properties = new Properties();
		try (InputStream in = ResourceUtil.class.getResourceAsStream("/watermark.properties")) {
			properties.load(in);
		} catch (IOException e) {
			log.error(e.toString());
		}
		return properties.getProperty(key);
	}
}
