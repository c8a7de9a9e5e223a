/*
 * Stand-in for JNative's org.xvolks.jnative.JNative (JNative is served by no registry): only the
 * members that JNativeUtil calls. invoke() runs the Java stand-in of the named function of
 * gtaddwatermark.dll (Gtaddwatermark beside this file); any other library or function throws, as a
 * missing DLL or export does.
 */
package org.xvolks.jnative;

import java.util.HashMap;
import java.util.Map;

public class JNative {

	private final String dllName;
	private final String functionName;
	private final Map<Integer, String> parameters = new HashMap<>();
	private String retVal;

	public JNative(String dllName, String functionName) {
		this.dllName = dllName;
		this.functionName = functionName;
	}

	public void setRetVal(Type type) {
	}

	public void setParameter(int index, Type type, String value) {
		parameters.put(index, value);
	}

	public void setParameter(int index, int value) {
		parameters.put(index, String.valueOf(value));
	}

	public void invoke() {
		if (!dllName.replace('\\', '/').endsWith("/gtaddwatermark.dll")) {
			throw new IllegalStateException("no stand-in for " + dllName);
		}
		int ret;
		switch (functionName) {
		case "file_add_water":
			ret = Gtaddwatermark.file_add_water(parameters.get(0), parameters.get(1));
			break;
		case "file_have_watered":
			ret = Gtaddwatermark.file_have_watered(parameters.get(0));
			break;
		case "file_extract_water":
			ret = Gtaddwatermark.file_extract_water(parameters.get(0), parameters.get(1));
			break;
		default:
			throw new IllegalStateException(functionName + " is not exported by " + dllName);
		}
		retVal = String.valueOf(ret);
	}

	public String getRetVal() {
		return retVal;
	}
}
