/*
 * Locates, parses and unpacks update packages. findUpdateConfig picks the newest
 * mzupdateconfig*.xml in a folder, and parseUpdateConfig turns a version-3 config into an
 * UpdateConfig. unpackUpdate extracts a package into a temp folder, unpacks its DB package into
 * mz_update_db_folder, then moves the result to mz_update_folder, the layout that applyUpdate in
 * UpdateManager expects. All methods are static and share no state.
 */
package com.velreria.update2;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdatePackageHelper implements VersionSource           
{
	
	/**
	 * Returns null for any Version other than 3. The first Version element's text must parse as an
	 * integer, and a version-3 file must contain an UpdatePackageRelate with a FileKey; otherwise
	 * the call throws an unchecked exception.
	 */
	public static UpdateConfig parseUpdateConfig(InputStream updateConfigString) throws ParserConfigurationException, SAXException, IOException
	{
		   UpdateConfig config = null;
			DocumentBuilder documentBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			Document document = documentBuilder.parse(updateConfigString);
			Element rootElement = document.getDocumentElement();

			NodeList versionList = rootElement.getElementsByTagName("Version");
			Element versionElement = (Element) versionList.item(0);
			int ver = Integer.parseInt(versionElement.getFirstChild()
					.getNodeValue());

			if (ver == 3)// 移动端第一版Xml升级文件格式
			{
				config = new UpdateConfig();

				NodeList updatePackageRelateList = rootElement
						.getElementsByTagName("UpdatePackageRelate");
				Element updatePackageRelateElement = (Element) updatePackageRelateList
						.item(0);

				NodeList fileKeyList = updatePackageRelateElement
						.getElementsByTagName("FileKey");
				String updateFile = fileKeyList.item(0).getFirstChild()
						.getNodeValue();
				if (!TextUtils.isEmpty(updateFile)) {
					config.setUpdateFile(updateFile);
				}

				// Each ExcludePath becomes an ignore entry that applyUpdate passes to
				// copyDirectory.
				NodeList excludeFileInfoList = updatePackageRelateElement
						.getElementsByTagName("ExcludeFileInfo");
				for (int i = 0; i < excludeFileInfoList.getLength(); ++i) {
					Element excludeFileInfoElement = (Element) excludeFileInfoList
							.item(i);
					String excludePath = excludeFileInfoElement
							.getAttribute("ExcludePath");
					config.addIgnoreFile(excludePath);
				}

				// 忽略更新包文件夹下的数据更新文件夹
				String strDbUpdateFileKey = "";
				NodeList updateDbFileInfoList = updatePackageRelateElement
						.getElementsByTagName("UpdateDbFileInfo");
				if (updateDbFileInfoList != null
						&& updateDbFileInfoList.getLength() > 0) {
					Element updateDbFileInfoElement = (Element) updateDbFileInfoList
							.item(0);
					strDbUpdateFileKey = updateDbFileInfoElement
							.getAttribute("DbFilePath");
					// The DB package path is both recorded and ignored, so applyUpdate's overlay
					// skips the archive itself.
					if (!TextUtils.isEmpty(strDbUpdateFileKey)) {
						config.setDbUpdateFile(strDbUpdateFileKey);
						config.addIgnoreFile(strDbUpdateFileKey);
					}
				}
				// Added for every version-3 config, even one without a DB package, because
				// unpackUpdate puts extracted DB files in this folder.
				config.addIgnoreFile("mz_update_db_folder");

				NodeList updateDocumentInfoList = updatePackageRelateElement
						.getElementsByTagName("UpdateDocumentInfo");
				if (updateDocumentInfoList != null
						&& updateDocumentInfoList.getLength() > 0) {
					Element updateDocumentInfoElement = (Element) updateDocumentInfoList
							.item(0);
					String documentFile = updateDocumentInfoElement
							.getAttribute("DocumentFilePath");
					if (!TextUtils.isEmpty(documentFile)) {
						config.setDocumentFile(documentFile);
					}
				} 
			 }
		return config;
	}
	
	// 查找最新的更新配置文件
	public static Pair<String, Integer> findUpdateConfig(String updatePackageDir)
	{
		Pair<String, Integer> configFile = null;
		FilenameFilter prefixfilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().startsWith("mzupdateconfig") && filename.toLowerCase().endsWith(".xml");
			}
		};

		// Matching ignores case on the mzupdateconfig prefix and the .xml suffix; when nothing
		// matches, the method returns null.
		String []ds = new File(updatePackageDir).list(prefixfilter);
		if (ds.length == 0)
			return configFile;
		
		// The choice among several matches is left to LatestXmlSelector; the returned pair holds
		// the full path and the version it reports.
		LatestXmlSelector latestXmlFileSelector = new LatestXmlSelector(ds);
		latestXmlFileSelector.selectLatest();
		String strLatestXmlFile = latestXmlFileSelector.getLatestName();
		int curVer = latestXmlFileSelector.getLatestVersion();
		configFile = new Pair<String, Integer>(updatePackageDir + "/" + strLatestXmlFile, curVer);
		return configFile;
	}
	
	// 拆包
	public static int unpackUpdate(String newVersionPath, String strPkgFile, boolean verCheck)
	{
		// Extraction goes to a temp subfolder first, so an invalid package never replaces an
		// existing mz_update_folder.
		String tempDir = newVersionPath + "/temp";
		int retCode = -3;//更新包无效
		
		File localupdatefileFile = new File(strPkgFile);
		try 
		{
			// Example: pkg.ZIP gives the extension ZIP, lowercased to zip, so extractZip gets
			// GB18030; pkg.dat gets UTF-8, and a path with no dot yields the whole path as the
			// extension and also gets UTF-8.
			String strExt = strPkgFile.substring(strPkgFile.lastIndexOf(".") + 1);
			if (strExt.toLowerCase().equals("zip"))
				FileUtils.extractZip(localupdatefileFile, tempDir, "GB18030");
			else
				FileUtils.extractZip(localupdatefileFile, tempDir, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		}
		
		Pair<String, Integer> updatePkgConfig = findUpdateConfig(tempDir);
		if (updatePkgConfig == null) {
			return -3;//更新包无效
		}
		
		String updateInfoFilePath = updatePkgConfig.first;

		UpdateConfig updateConfig = null;
		try {
			// An unreadable config, a version other than 3 and a missing config all map to -3.
			updateConfig = parseUpdateConfig(new FileInputStream(new File(updateInfoFilePath)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return -3;
		} catch (SAXException e) {
			e.printStackTrace();
			return -3;
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		}
	
		if (updateConfig == null) {
			return -3;//更新包无效
		}

		// 解压DB更新包并删除原始DB包
		if (!TextUtils.isEmpty(updateConfig.getDbUpdateFile())) {
			// The DB package path is relative to the extracted package root; a failed extraction
			// returns -12, and the archive is deleted only after extraction succeeds.
			File mzUpdateDBzipFile = new File(tempDir + "/"	+ updateConfig.getDbUpdateFile());
			
			String strMzUpdateDBzipFolder = tempDir + "/mz_update_db_folder";
			// 第一步：解压缩DB压缩包
			try {
				String updateDBPkgfilePath = mzUpdateDBzipFile.getPath();
				String strExt = updateDBPkgfilePath.substring(updateDBPkgfilePath.lastIndexOf(".") + 1);
				if (strExt.toLowerCase().equals("zip"))
					FileUtils.extractZip(mzUpdateDBzipFile,	strMzUpdateDBzipFolder, "GB18030");
				else
					FileUtils.extractZip(mzUpdateDBzipFile,	strMzUpdateDBzipFolder, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return -12;//更新包中缺少DB更新包
			}
					
			// 第二步：删除DB压缩包
			mzUpdateDBzipFile.delete();				
		}
		
		String strMzUpdateFolder = newVersionPath + "/mz_update_folder";
		// Any earlier mz_update_folder is deleted before the move; the result is 0 only when
		// moveFile returns true and -13 otherwise.
		FileUtils.deleteRecursively(strMzUpdateFolder);
		retCode = -13;
		
		try 
		{
			boolean boolRet = FileUtils.moveFile(tempDir, strMzUpdateFolder);
			retCode = boolRet == true ? 0 : -13;
		} catch (IOException e) {
			e.printStackTrace();
			retCode = -13;//写备份文件目录失败
		}

		return retCode;
	}
}
