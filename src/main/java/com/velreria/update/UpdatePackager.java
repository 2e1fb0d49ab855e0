/*
 * Builds an upgrade archive from the files around a database and records each archive name it has
 * made. createPackage first checks the record kept in ExportDataVersion.xml, then buildPackage
 * fills a temporary folder, zips it and deletes the folder. The folder can hold a nested
 * DbUpdate.mzz (the copied database plus an SQL script), map and custom files, a form folder and a
 * config XML. Order matters: the config XML checks for DbUpdate.mzz and .mzmap files, so it is
 * written after those are in place. Finally the archive name is appended to the record.
 */
package com.velreria.update;

import android.text.TextUtils;

import com.velreria.update2.FileUtils;
import com.velreria.update2.VersionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * 制作升级包，生成 ExportDataVersion.xml（版本号文件，记录生成的升级包的版本号）
 */
public class UpdatePackager implements VersionSource {

	/** 创建升级包  
	 * @save 保存路径
	 * @oldDbPath 数据库文件路径，其所在目录为地图文档等文件的来源
	 * @newDbPath 升级包名称（也作为临时文件夹名）
	 * @newVersion 最新版本号
	 * @updateItems 选中的更新项
	 */
	private int buildPackage(String save,String oldDbPath,String newDbPath,
			String newVersion,List<String> updateItems) {
		// Archive base name, e.g. newDbPath "city" and newVersion "2" give "city_2". It names the
		// final .mzz file and is the line appended to the version record.
		String sourceFolder = newDbPath + "_" + newVersion;
		
		// The temporary folder is save/newDbPath/. It ends with "/" so the helpers below can join
		// names straight onto it.
		String exportFolderPath = save+"/"+newDbPath+"/";		
		FileUtils.createDir(exportFolderPath);

		// 数据库更新
		if(updateItems.contains("字典")||updateItems.contains("质检")){
			// 创建下载更新文件夹
			String updateDstPath = exportFolderPath
					+ "DbUpdate/";
			FileUtils.createDir(updateDstPath);
			// 拷贝update.zdb
			this.copyDatabase(updateDstPath,oldDbPath);
			// 构建更新config
			writeDbUpdateConfig(updateDstPath,updateItems);
			// 生成DbUpdate.mzz
		    compressDbUpdate(updateDstPath);
		    // 删除更新文件夹
		    FileUtils.deleteRecursively(updateDstPath);
		}
		// 拷贝mzmap等文件
		if(updateItems.contains("地图文档")||updateItems.contains("高级设置")||updateItems.contains("表单")){
			// The map, custom and form files are taken from the folder that holds the database
			// file.
			String sourcePath = new File(oldDbPath).getParent();
			// 拷贝地图文档
			if(updateItems.contains("地图文档")){
				// The helper copies only when exactly one .mzmap file is found; with none or
				// several, nothing is copied.
				this.copyMatchingFile(sourcePath, exportFolderPath,
						".mzmap");
			}
			// 拷贝高级用户自定义
			if(updateItems.contains("高级设置")){
				this.copyMatchingFile(sourcePath, exportFolderPath, 
						".cus");
			}
			// 表单
			if(updateItems.contains("表单")){
				// Copies the whole "表单" subfolder, not a single file.
				this.copyFile(sourcePath, exportFolderPath, "表单");
			}
			
		}
		// 创建更新配置相关xml
		this.writeUpdateConfigXml(
				exportFolderPath,updateItems,sourceFolder, newVersion);
		// 生成升级zip文件
		this.compressPackage(exportFolderPath, sourceFolder);
		// 删除临时文件夹
		FileUtils.deleteRecursively(exportFolderPath);
		// 记录为已制作
		this.writeVersionFile(save, sourceFolder);
		
		// 0 means built. createPackage adds -1 and -2 on top of this.
		return 0;
	}

	/**判断版本号是否存在 存在则已经制作更新包*/
	private boolean isVersionListed(String saveFile,
			String oldDbPath, String version) {
		// The record file path is taken from the parent of saveFile, so check and write use the
		// same file.
		List<String> builtVersions = readVersionList(saveFile,
				oldDbPath);// 先读取已有的版本号列表
		if (builtVersions == null || builtVersions.size() == 0) {
			return false;
		}

		int s = builtVersions.size();
		for (int i = 0; i < s; i++) {
			String buildVersion = builtVersions.get(i);
			if (buildVersion.equals(version)) {
				return true;
			}
		}
		return false;
	}

	// 写入制作后的版本号
	private boolean writeVersionFile(String iamgePack,
			String newVersion) {
		// One archive name per line, which readVersionList splits again.
		String version = newVersion + "\n";
		String versionFilePath = this
				.getVersionFilePath(iamgePack);

		return FileUtils.appendToFile(version, new File(versionFilePath));
	}

	// 生成最终文件包
	private void compressPackage(String outputDirectory,
			String dbFileBaseName) {
		// File drops the trailing "/", so for "out/city/" the parent is "out" and the archive
		// becomes out/city_2.mzz, beside the temporary folder.
		String parentDir = new File(outputDirectory).getParent();
		String zipFilePath = parentDir + "/" + dbFileBaseName
				+ ".mzz";
		if (FileUtils.zipFiles(outputDirectory, zipFilePath, false, "") == null) {// 压缩升级文件
			throw new IllegalStateException("zip failed: " + zipFilePath);
		}
	}

	public int createPackage(String save, 
			String oldDbPath, String newDbPath, String newVersion,
			List<String> updateItems) {
		try {
			// Returns -1 without touching disk when this name and version are already recorded.
			if (isVersionListed(save, newDbPath, newVersion)) {
				return -1;
			}
			return this.buildPackage(save, oldDbPath, newDbPath,
					newVersion,updateItems);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, a failed zip included, returns -2, so callers do not take it for a
			// built package (0). The version line is written only when buildPackage reaches its
			// end.
			return -2;
		}
	}

	private boolean copyMatchingFile(String sourceFolder, String save,
			String fileExtension) {
		File[] files = FileUtils.findFiles(sourceFolder,
				fileExtension, true);
		// A match count other than one is treated as "not found" and reported as false.
		if (files == null || files.length != 1) {
			return false;
		}
		File sourceFile = files[0];
		String dstPath = save + "/" + sourceFile.getName();
		try {
			FileUtils.copyFile(sourceFile.getAbsolutePath(), dstPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Cuts at the last occurrence only: "a_b_c" gives "a_b"; a string without sep comes back
	 * unchanged.
	 */
	private String stripSuffix(String str, String sep) {
		if (str.contains(sep)) {
			return str.substring(0, str.lastIndexOf(sep));
		} else {
			return str;
		}
	}
	
	// 拷压更新的数据文件，注意：此处未做校验
	private String copyDatabase(String updateFoleder,
			String newDb) {
		// The copy is always named update.zdb, the name the Cmd and ATTACH entries in the update
		// script refer to.
		String dstDbPath = updateFoleder
				+ "/update.zdb";
		try {
			FileUtils.copyFile(newDb, dstDbPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return updateFoleder;
	}
	
	// 创建更新xml文件
	// 详细描述哪些数据是更新的-逻辑以及命令顺序
	private boolean writeDbUpdateConfig(String updateFolder,
			List<String> updateItems) {
		if (TextUtils.isEmpty(updateFolder)
				|| null == updateItems || updateItems.size() == 0) {
			return false;
		}
		// updateFolder already ends with "/", so the name is joined directly.
		String xmlName = updateFolder + "mzdbupdate_1.xml";

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();// document对象

			/** 创建 Root元素 **/
			Element rootElement = doc.createElement("Root");
			// -- 添加子元素1
			rootElement.appendChild(appendTextElement(doc, "Version",
					"3"));
			// -- 添加子元素2
			Element targetDbInfoElement = doc
					.createElement("TargetDbInfo");
			// %DSTBIN% and %DATA_SOURCE% are written as literal text; nothing here replaces them.
			setAttributeIfNotNull(targetDbInfoElement, "TargetDB",
					"%DSTBIN%/%DATA_SOURCE%");
			setAttributeIfNotNull(targetDbInfoElement, "DbType",
					"5");
			setAttributeIfNotNull(targetDbInfoElement, "IsUseTransaction", "0");
			// ----- 添加子元素1
			String cmdString = "";
			// Both items give "UpdateCheck;UpdateDict", only 质检 gives "UpdateCheck;", only 字典
			// gives "UpdateDict".
			if(updateItems.contains("质检")){
				cmdString += "UpdateCheck;";
			}
			if(updateItems.contains("字典")){
				cmdString += "UpdateDict";
			}
			Element cmdElement = doc.createElement("Cmd");
			setAttributeIfNotNull(cmdElement,"CmdString",cmdString);
			setAttributeIfNotNull(cmdElement, "CmdSrc", "update.zdb");
			targetDbInfoElement.appendChild(cmdElement);
			// ----- 添加子元素2
			targetDbInfoElement.appendChild(createSqlElement(doc,
					"ATTACH DATABASE '%SRCBIN%/update.zdb' as MAINSRCDdb"));

			// ----- 添加子元素3
			if(updateItems.contains("质检")){
				// Each chosen table is emptied and then refilled from the attached copy. The
				// entries sit between ATTACH and DETACH so the MAINSRCDdb alias is valid for them.
				targetDbInfoElement.appendChild(createSqlElement(doc, "DELETE FROM FS_DATACHECK_ITEM;"));

				targetDbInfoElement.appendChild(createSqlElement(doc,
						"insert into FS_DATACHECK_ITEM SELECT * FROM MAINSRCDdb.FS_DATACHECK_ITEM;"));
			}
			
			// ----- 添加子元素4
			if(updateItems.contains("字典")){
				targetDbInfoElement.appendChild(createSqlElement(doc, "DELETE FROM FL_SYS_BACKUPDICTS;"));
	
				targetDbInfoElement.appendChild(createSqlElement(doc,
						"insert into FL_SYS_BACKUPDICTS SELECT * FROM MAINSRCDdb.FL_SYS_BACKUPDICTS;"));
			}
			// ----- 添加子元素5
			targetDbInfoElement.appendChild(createSqlElement(doc, "DETACH DATABASE MAINSRCDdb;"));
			
			// Child order in TargetDbInfo is Cmd, ATTACH, table rewrites, DETACH, matching the
			// order the statements must run.
			rootElement.appendChild(targetDbInfoElement);

			doc.appendChild(rootElement);

			// 输出内容到文件
			writeXml(xmlName, doc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	private void compressDbUpdate(
			String updateFolder) {
		// For ".../city/DbUpdate/" the parent is ".../city", so DbUpdate.mzz lands in the export
		// folder. The caller then deletes DbUpdate/ and later zips DbUpdate.mzz with the rest.
		String parentDir = new File(updateFolder).getParent();
		String zipFilePath = parentDir + "/DbUpdate.mzz";
		if (FileUtils.zipFiles(updateFolder, zipFilePath, false,
				"") == null) {// 压缩升级文件
			throw new IllegalStateException("zip failed: " + zipFilePath);
		}
	}
	
	/**
	 * Copies the named subfolder whole; the third argument of copyDirectory is passed as null.
	 */
	private boolean copyFile(String sourceFolder, String save,
			String name) {
		String sFile = sourceFolder + "/" + name;
		String tFile = save + "/" + name;
		try {
			FileUtils.copyDirectory(sFile, tFile, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	// 读取已制作的更新包版本
	private List<String> readVersionList(String saveFile,
			String oldDbPath) {
		// Returns null when the record is absent or empty, and a possibly empty list otherwise.
		// isVersionListed treats both as "not built".
		List<String> lines = new ArrayList<String>();
		try {
			String dstFilePath = getVersionFilePath(saveFile);
			File objFile = new File(dstFilePath);

			if (!objFile.exists()) {
				return null;
			}
			List<String> lineList = FileUtils.readLines(objFile);

			if (lineList == null || lineList.size() == 0) {
				return null;
			}

			// Base is the name minus its last "_" part: "city_a" gives "city", and "city" stays
			// "city".
			String suffix = stripSuffix(oldDbPath, "_");
			int nT = lineList.size();
			for (int i = 0; i < nT; i++) {
				String file = lineList.get(i);
				if (!TextUtils.isEmpty(file)) {

					// Example: line "city_a_2" loses two parts to become "city", which equals the
					// base for "city_a", so "2" is taken. For base "city" and line "city_2", the
					// second strip finds no "_" and leaves "city", which also matches.
					if (file.contains(suffix) && file.contains("_")) {
						// 去掉最后两段后与前缀比较，取最后一段为版本号
						String str = stripSuffix(file, "_");
						str = stripSuffix(str, "_");

						if (str.equals(suffix)) {
							String[] vers = file.split("_");
							String version = vers[vers.length - 1];
							lines.add(version);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}
	
	/**
	 * Builds an element that holds its value as text content, e.g. <Version>3</Version>.
	 */
	private Element appendTextElement(Document doc, String name,
			String value) {
		Element element = doc.createElement(name);
		element.setTextContent(value);
		return element;
	}
	
	/**
	 * The statement goes into a SqlString attribute, not the element text.
	 */
	private Element createSqlElement(Document doc, String sql) {
		Element element = doc.createElement("Sql");
		setAttributeIfNotNull(element, "SqlString", sql);// 将SQL设置为属性
		return element;
	}
	
	private boolean writeUpdateConfigXml(String save,
			List<String> updateItems,String sourceFolder,  String version) {
		/**
		 *  创建更新配置的xml
		 * */
		if (TextUtils.isEmpty(save) || null == updateItems
				|| updateItems.size() == 0) {// 不可写更新配置
			return false;
		}

		// FileKey is the final archive file name, e.g. "city_2.mzz".
		String fileKey = sourceFolder
				+ ".mzz";
		// The version is part of the file name, e.g. mzupdateconfig_0_2.xml.
		String savePath = save + "/mzupdateconfig_0_" + version + ".xml";

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();// document对象

			/** 创建 Root元素 **/
			Element rootElement = doc.createElement("Root");

			// 添加兼容标记 默认为3
			rootElement.appendChild(appendTextElement(doc, "Version", "3"));
			// 设置更新包类型
			rootElement.appendChild(appendTextElement(doc, "VersionType", "1"));

			// -- 添加子元素2
			rootElement.appendChild(appendTextElement(doc, "UpdateRequire", "0"));

			Element updatePackageRelateEle = doc
					.createElement("UpdatePackageRelate");
			// 文件标识
			updatePackageRelateEle.appendChild(appendTextElement(doc, "FileKey", fileKey));

			// ----- 添加子元素2
			Element excludeEle = doc.createElement("Exclude");

			// The excluded name is written as a fixed string.
			Element excludeFileEle = doc.createElement("ExcludeFileInfo");
			setAttributeIfNotNull(excludeFileEle, "ExcludePath",
					"dradavo.zdb");
			excludeEle.appendChild(excludeFileEle);

			updatePackageRelateEle.appendChild(excludeEle);

			// ------- 生成UpdateDbFileInfo标记节点
			Element updateDbFileInfoEle;
			// This only exists when the database items were chosen, because compressDbUpdate ran
			// earlier in buildPackage.
			String dbFilePathName = save + "/DbUpdate.mzz";
			// 文件存在时创建
			if (new File(dbFilePathName).exists()) {
				updateDbFileInfoEle = doc
						.createElement("UpdateDbFileInfo");
				setAttributeIfNotNull(updateDbFileInfoEle, "DbFilePath",
						"DbUpdate.mzz");
				updatePackageRelateEle.appendChild(updateDbFileInfoEle);
			}

			// 仅有一个地图文档时记录其文件名
			File[] files = FileUtils.findFiles(save,
					".mzmap", true);
			// DocumentFilePath is recorded only for a single map document, the same rule
			// copyMatchingFile uses.
			if (files != null && files.length == 1) {
				Element updateDocumentInfoEle = doc
						.createElement("UpdateDocumentInfo");
				setAttributeIfNotNull(updateDocumentInfoEle,
						"DocumentFilePath", files[0].getName());
				updatePackageRelateEle.appendChild(updateDocumentInfoEle);
			}

			rootElement.appendChild(updatePackageRelateEle);
			doc.appendChild(rootElement);

			// 输出内容到文件
			writeXml(savePath, doc);

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Serialises the DOM to savePath, overwriting any existing file.
	 */
	private void writeXml(String savePath, Document doc)
			throws TransformerException, IOException {
		DOMSource xmlSource = new DOMSource(doc);

		FileOutputStream output = new FileOutputStream(savePath);

		PrintWriter pw = new PrintWriter(output);

		StreamResult result = new StreamResult(pw);

		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		// Indented output with a utf-8 declaration in the XML header.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
				OutputKeys.ENCODING,
				"utf-8");
		transformer.transform(xmlSource, result);

		output.close();
	}
	
	// 获取版本文件路径
	private String getVersionFilePath(String save) {
		// The record sits beside the save folder, e.g. save "/data/out" gives
		// "/data/ExportDataVersion.xml".
		return new File(save).getParent() + "/ExportDataVersion.xml";
	}

	/**
	 * A null name or value is skipped, so no empty attribute is written.
	 */
	public void setAttributeIfNotNull(Element elment, String name,
			String value) {
		if (value != null && name != null) {
			elment.setAttribute(name, value);
		}
	}

}
