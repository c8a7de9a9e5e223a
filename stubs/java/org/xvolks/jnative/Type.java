/*
 * Stand-in for JNative's org.xvolks.jnative.Type (JNative is served by no registry): the parameter
 * and return types that JNativeUtil names.
 */
package org.xvolks.jnative;

public enum Type {
	INT, STRING
}
