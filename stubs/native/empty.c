/*
 * Stand-in for one of the maker's native libraries that declare no JNI natives of their own
 * (libmzsqlite3, libmzfoundation, libmzmathlib, libtopolib, libmzLayerCmps, libuchardet,
 * libmzspatialreference, libmzgeometry, libmzspatialrelation, libmzspatialdatabase, libmzreplica,
 * libmzsuperauthority, libmzcoordinate): NativeLibraries loads each by name, and all the natives
 * live in libmapzone_api. Built once per name.
 */
int mz_stub_library;
