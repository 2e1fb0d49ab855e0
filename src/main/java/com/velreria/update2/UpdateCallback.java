/*
 * Receives an update's package folder, destination, version and result code.
 */
package com.velreria.update2;

public interface UpdateCallback 
{
		public void onUpdateResult(String updatePkgFolder, String dstFolder, int updateVer, int retCode);
}
