/*
 * Loads a fixed list of native shared libraries into the process with System.loadLibrary, one call
 * each, in the order written.
 */
package com.lorvetec.api;

public class NativeLibraries {
	public static void loadLibraries() {
		// System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found, and the
		// libraries after it in this list are then not loaded.
		System.loadLibrary("mzsqlite3");
		System.loadLibrary("mzfoundation");
		System.loadLibrary("mzmathlib");
		System.loadLibrary("topolib");
		System.loadLibrary("mzLayerCmps");
		System.loadLibrary("uchardet");
		System.loadLibrary("mzspatialreference");
		System.loadLibrary("mzgeometry");
		System.loadLibrary("mzspatialrelation");
		System.loadLibrary("mzspatialdatabase");
		System.loadLibrary("mzreplica");
		System.loadLibrary("mzsuperauthority");
		System.loadLibrary("mzcoordinate");
		System.loadLibrary("mapzone_api");
	}
}
