/*
 * Applies a data update to a destination folder, either from an already unpacked update folder or
 * from a package file that UpdatePackageHelper unpacks first. Both routes end in applyUpdate,
 * which backs up the destination, builds a working copy in tempDataPath, overlays the update
 * files, rewrites the map document's data source, runs any SQLite update script and finally moves
 * the working copy onto the destination. Results are integer codes: 0 for success, 1 or 2 when
 * there is nothing to apply, and a negative value for each failing stage. Most failure paths
 * delete the working copy before returning.
 */
package com.velreria.update2;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no fields; every call builds its paths from its arguments, so one instance can serve
 * repeated updates.
 */
public class UpdateManager implements VersionSource          
{
	public UpdateManager()
	{
		
	}
	
	// 通过更新目录更新
	public int updateFromFolder(String appPath, String dstFolder, String dataSource, UpdateCallback callback)
	{
		// applyUpdate later looks for the package files in this folder's mz_update_folder
		// subfolder and builds its working copy in the tempDataPath subfolder.
		String updatePkgFolder = appPath + "/数据更新";
		// Returns 1 when no mzupdateconfig*.xml lies directly in the update folder, and -2 when
		// the chosen file cannot be parsed or is not version 3; the parsed config is then
		// discarded, because applyUpdate reads its own config from mz_update_folder.
		Pair<String, Integer> updatePkgConfig = UpdatePackageHelper.findUpdateConfig(updatePkgFolder);
		if (updatePkgConfig == null)
		{
			return 1;
		}
		
		String updateConfigFile = updatePkgConfig.first;
		int updateVer = updatePkgConfig.second;
		UpdateConfig updateConfig = readUpdateConfig(updateConfigFile);
		if (updateConfig == null)
		{
			return -2;
		}
		
		return applyUpdate(updatePkgFolder, dstFolder, dataSource, callback);
	}
	
	// 通过更新包更新
	public int updateFromPackage(String filePath, String appPath, String dstFolder, String dataSource, UpdateCallback callback)
	{
		// Returns -3 without touching the disk when the package path is not a regular file.
		File file = new File(filePath);
		if (!file.isFile()) {
			return -3;//文件不存在
		}

		String updatePkgFolder = appPath + "/数据更新";
		// Unpacking leaves the package contents in 数据更新/mz_update_folder, where applyUpdate looks;
		// any non-zero unpack code (-3, -12, -13) is returned as is.
		int retCode = UpdatePackageHelper.unpackUpdate(updatePkgFolder, filePath, false);
		if (retCode != 0) {
			return retCode;
		}
		
		retCode = applyUpdate(updatePkgFolder, dstFolder, dataSource, callback);
		// The whole update folder, including mz_update_folder and any leftover tempDataPath, is
		// removed whatever applyUpdate returned.
		FileUtils.deleteRecursively(updatePkgFolder);
		return retCode;
	}
	
	/**
	 * The backup, the overlay and the map rewrite write into tempDataPath or the backup folder
	 * rather than dstFolder; dstFolder's files are replaced only by the move at the end.
	 */
	private int applyUpdate(String updatePkgFolder, String dstFolder, String dataSource, UpdateCallback callback)
	{
		String tempDir = updatePkgFolder + "/tempDataPath";
		String strMzUpdateFolder = updatePkgFolder + "/mz_update_folder";
		long curTime = System.currentTimeMillis();
		Date curDate = new Date(curTime);
		// Underscore-separated timestamp, giving backup names such as data-YYYY_MM_DD_HH_MM_SS.bak
		// for a destination folder named data.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		int curVer = 0;
		int retCode = 0;
		try 
		{
			// The backup folder is a sibling of the update folder, so both sit under the app path.
			String appPath = new File(updatePkgFolder).getParent();
			String strDataBackFolder = appPath + "/数据更新备份";
			File file = new File(strDataBackFolder);
			if(!file.exists()|| !file.isDirectory())
			{
				file.mkdirs();
			}
			String strOldLocalDataFilePath = dstFolder;
			File filesFile = new File(strOldLocalDataFilePath);
			String name = filesFile.getName();
			String strDataBackFile = strDataBackFolder + "/" + name + "-" + sdf.format(curDate)+".bak";
			// The destination is archived first and then copied whole into tempDataPath; that copy
			// is the working set the rest of the method modifies.
			FileUtils.zipFiles(strOldLocalDataFilePath,strDataBackFile,true,"");
			FileUtils.copyDirectory(dstFolder, tempDir, null);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtils.deleteRecursively(tempDir);
			return -8;//备份数据失败
		}
		
		// Returns -3 when the unpacked package carries no mzupdateconfig*.xml; curVer comes from
		// the selected config and is later handed to the callback.
		Pair<String, Integer> updatePkgConfig = UpdatePackageHelper.findUpdateConfig(strMzUpdateFolder);
		if (updatePkgConfig == null) {
			FileUtils.deleteRecursively(tempDir);
			return -3;//更新包无效
		}
		
		String updateInfoFilePath = updatePkgConfig.first;
		curVer = updatePkgConfig.second;
		File oldUpdateInfoFileFile = null;
		// The config found in the working copy belongs to the currently installed data. Example:
		// installed 4 and package 5 proceeds, while installed 5 and package 5 returns 2. With no
		// installed config the version check is skipped.
		Pair<String, Integer> oldUpdatePkgConfig = UpdatePackageHelper.findUpdateConfig(tempDir);
		if (oldUpdatePkgConfig != null) {
			oldUpdateInfoFileFile = new File(oldUpdatePkgConfig.first);
			int oldUpdateVer = oldUpdatePkgConfig.second;
			if (oldUpdateVer >= curVer) {
				FileUtils.deleteRecursively(tempDir);
				return 2;//当前版本大于或者等于更新版本
			}
		}
		
		// May be null when the file cannot be parsed or is not version 3; the steps below then
		// skip the ignore list, the map rewrite and the SQL stage.
		UpdateConfig updateConfig = readUpdateConfig(updateInfoFilePath);
		
		try 
		{
			// For a version-3 config the ignore list always holds mz_update_db_folder, plus the DB
			// package path when one is set, so database material is kept out of the data copy.
			List<String> ignoreFiles = updateConfig != null ? updateConfig.ignoreFiles : null;
			FileUtils.copyDirectory(strMzUpdateFolder, tempDir, ignoreFiles);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtils.deleteRecursively(tempDir);
			return -9;//更新文件失败
		}
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mzmap");
			}
		};
		// Only the first .mzmap name returned by File.list is used, and File.list guarantees no
		// order, so with several map files the choice is not fixed.
		String []ds = new File(tempDir).list(filter);
		if (ds.length > 0)
		{
			String mapFileName = ds[0];
			// The map file is rebuilt from the document file named in the config, not from its own
			// contents.
			if (updateConfig != null && !TextUtils.isEmpty(updateConfig.getDocumentFile())) 
			{
				File documentFile = new File(tempDir + "/" + updateConfig.getDocumentFile());
				File dstMapFile = new File(tempDir + "/" + mapFileName);
				
				try 
				{
					DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document document = documentBuilder.parse(documentFile);		
					Element  rootElement = document.getDocumentElement();
		
					NodeList layerList = rootElement.getElementsByTagName("Layer");
		
					// For each DataSource under each Layer, the first Parameter whose name
					// attribute is file (in any case) gets dataSource as its text; later matching
					// parameters in that DataSource stay as they are. The text node must already
					// exist, because getFirstChild is used directly.
					for(int i = 0;i < layerList.getLength();i++){
						Element layerNode = (Element)layerList.item(i);
						NodeList datasourceList = layerNode.getElementsByTagName("DataSource");
						for(int j = 0;j < datasourceList.getLength();j++){
							Element dataSourceNode = (Element)datasourceList.item(j);
							NodeList parameterList = dataSourceNode.getElementsByTagName("Parameter");
		
							for(int k = 0;k < parameterList.getLength();k++){
								Element parameterNode = (Element)parameterList.item(k);
								
								String nameValue=parameterNode.getAttribute("name").toLowerCase();
								if("file".equals(nameValue))
								{
									parameterNode.getFirstChild().setNodeValue(dataSource);
									break;
								}
							}
		
						}
		
					}
					
					// The edited DOM is serialized, indented and declared as UTF-8, over the
					// .mzmap file, replacing its content.
					Source source = new DOMSource(document);
					FileOutputStream fileoutput = new FileOutputStream(dstMapFile);
					PrintWriter pw = new PrintWriter(fileoutput);
					Result result = new StreamResult(pw);
					TransformerFactory transFactory = TransformerFactory.newInstance();
					Transformer transformer = transFactory.newTransformer();
				
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");	
					transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
					transformer.transform(source, result);
		
					fileoutput.close();
				} 
				catch (SAXException e) {
					e.printStackTrace();
					FileUtils.deleteRecursively(tempDir);
					return -10;//MapDocument更新失败
				} 
				catch (IOException e) {
					e.printStackTrace();
					FileUtils.deleteRecursively(tempDir);
					return -10;//MapDocument更新失败
				} 
				catch (ParserConfigurationException e) {
					e.printStackTrace();
					FileUtils.deleteRecursively(tempDir);
					return -10;//MapDocument更新失败
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
					FileUtils.deleteRecursively(tempDir);
					return -10;//MapDocument更新失败
				} catch (TransformerException e) {
					e.printStackTrace();
					System.out.print(e.getMessage());
					FileUtils.deleteRecursively(tempDir);
					return -10;//MapDocument更新失败
				}
				
				// Once its content lives in the .mzmap file the document file is removed from the
				// working copy, except when both share a name, where deleting would remove the map
				// just written.
				if (!updateConfig.getDocumentFile().equals(mapFileName))
				{
					documentFile.delete();
				}
			}
		}
			

		// 执行SQL
		if (updateConfig != null && !TextUtils.isEmpty(updateConfig.getDbUpdateFile())) 
		{
			// The DB files sit inside mz_update_folder because unpackUpdate extracts them into its
			// temp folder, which is then moved there.
			String strMzUpdateDBFolder = strMzUpdateFolder + "/mz_update_db_folder";
			
			File updateDbFolderFile = new File(strMzUpdateDBFolder);
			DbUpdateConfig dbUpdateConfig = null;
			FilenameFilter prefixFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().startsWith("mzdbupdate") && filename.toLowerCase().endsWith(".xml");
				}
			};
			// Returns -4 when the folder is missing or holds no mzdbupdate*.xml; only the first
			// listed match is read.
			File[] xmlFiles = updateDbFolderFile.listFiles(prefixFilter);
			if(xmlFiles == null || xmlFiles.length < 1){
				FileUtils.deleteRecursively(tempDir);
				return -4;
			}
			
			File dbUpdateFilePath = xmlFiles[0];
			try 
			{
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = documentBuilder.parse(dbUpdateFilePath);
				Element  rootElement = document.getDocumentElement();
				
				NodeList versionList = rootElement.getElementsByTagName("Version");
				Element versionElement = (Element)versionList.item(0);
				// Only Version 3 creates a dbUpdateConfig; any other version leaves it null, and
				// the method returns -6 below.
				int ver = Integer.parseInt(versionElement.getFirstChild().getNodeValue());
				
				if (ver == 3)//移动端第一版Xml升级文件格式
				{
					dbUpdateConfig = new DbUpdateConfig();
					
					NodeList targetDbInfoList = rootElement.getElementsByTagName("TargetDbInfo");
					if(targetDbInfoList == null || 1 <= targetDbInfoList.getLength()){
						Element targetDbInfoElement = (Element)targetDbInfoList.item(0);
						String targetDb = targetDbInfoElement.getAttribute("TargetDB");
						String dbType = targetDbInfoElement.getAttribute("DbType");
						String isUseTransaction = targetDbInfoElement.getAttribute("IsUseTransaction");
						
						dbUpdateConfig.setTargetDb(targetDb);
						dbUpdateConfig.setDbType(Integer.parseInt(dbType));
						dbUpdateConfig.setUseTransaction(Integer.parseInt(isUseTransaction));
					
						NodeList sqlList = targetDbInfoElement.getElementsByTagName("Sql");
						for(int i = 0;i < sqlList.getLength();i++){
							Element sqlElement = (Element)sqlList.item(i);
							// %SRCBIN% lets a script reference files shipped with the DB package:
							// %SRCBIN%/x.db becomes <update
							// folder>/mz_update_folder/mz_update_db_folder/x.db.
							String sqlString = sqlElement.getAttribute("SqlString");
							if (sqlString.indexOf("%SRCBIN%") != -1)
							{
								sqlString = sqlString.replace("%SRCBIN%", strMzUpdateDBFolder);
							}
							dbUpdateConfig.addSql(sqlString);
						}
						
						NodeList cmdList = targetDbInfoElement.getElementsByTagName("Cmd");
						for(int i = 0;i < cmdList.getLength();i++){
							Element cmdElement = (Element)cmdList.item(i);
							// Each Cmd maps its CmdString, a list of command names separated by
							// semicolons, to the CmdSrc database file it copies from.
							dbUpdateConfig.putCmd(cmdElement.getAttribute("CmdString"), cmdElement.getAttribute("CmdSrc"));
						}
					}
				}
			} 
			catch (SAXException e) {
				e.printStackTrace();
				FileUtils.deleteRecursively(tempDir);
				return -4;//指定更新的Sqlite文件或SQL脚本文件不存在
			} 
			catch (IOException e) {
				e.printStackTrace();
				FileUtils.deleteRecursively(tempDir);
				return -4;//指定更新的Sqlite文件或SQL脚本文件不存在
			} 
			catch (ParserConfigurationException e) {
				e.printStackTrace();
				FileUtils.deleteRecursively(tempDir);
				return -4;//指定更新的Sqlite文件或SQL脚本文件不存在
			}	
			
			// Only DbType 5 is handled; %DSTBIN% in the target path points at the working copy, so
			// a target under it is changed before the copy replaces dstFolder.
			if (dbUpdateConfig != null && dbUpdateConfig.getDbType() == 5)//SQLite
			{				
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbUpdateConfig.targetDb.replace("%DSTBIN%", tempDir).replace("%DATA_SOURCE%", dataSource), null);
				if (!db.isOpen())
				{
					FileUtils.deleteRecursively(tempDir);
					return -5;//目标DB不存在
				}
				
				Map<String, String> cmdMap = dbUpdateConfig.getCmdMap();
				// Each command entry attaches its source file, runs its table replacements in one
				// transaction and detaches the file. Example: UpdateDict;UpdateCheck yields
				// ATTACH, BEGIN, two DELETE/INSERT pairs, COMMIT and DETACH, eight statements in
				// all; unknown names add nothing and leave an empty transaction.
				for (String cmdStr : cmdMap.keySet())
				{
					String []cmdArr = cmdStr.split(";");
					String attachedDb = strMzUpdateDBFolder + "/" + cmdMap.get(cmdStr);
					
		            List<String> cmdList = new ArrayList<String>();
		            cmdList.add("ATTACH DATABASE '" + attachedDb + "' as ANDROIDUPDATEATTACHDB");
		            cmdList.add("BEGIN TRANSACTION");
					for (String cmd : cmdArr)
					{
						switch (cmd)
						{
						case "UpdateDict":
							cmdList.add("DELETE FROM FL_SYS_BACKUPDICTS;");
							cmdList.add("insert into FL_SYS_BACKUPDICTS SELECT * FROM ANDROIDUPDATEATTACHDB.FL_SYS_BACKUPDICTS;");
							break;
						case "UpdateCheck":
							cmdList.add("DELETE FROM FS_DATACHECK_ITEM;");
							cmdList.add("insert into FS_DATACHECK_ITEM SELECT * FROM ANDROIDUPDATEATTACHDB.FS_DATACHECK_ITEM;");
							break;
						}
					}
					
					cmdList.add("COMMIT");
		            cmdList.add("DETACH DATABASE ANDROIDUPDATEATTACHDB;");
		            
		            for (String sql : cmdList)
		            {
		            	db.execSQL(sql);
		            }
				}
				
				// useTransaction comes from the IsUseTransaction attribute; any non-zero value
				// wraps the whole SQL list in one transaction, while zero runs each statement on
				// its own.
				if (dbUpdateConfig.useTransaction != 0)
				{
					db.execSQL("BEGIN TRANSACTION");
				}
				for (String sql : dbUpdateConfig.getSqlList())
				{
					MzLog.logDebug(sql);
					db.execSQL(sql);
				}
				if (dbUpdateConfig.useTransaction != 0)
				{
					db.execSQL("COMMIT");
				}

				// VACUUM cannot run inside a transaction, which holds here because the COMMIT
				// above has already run.
				db.execSQL("VACUUM");
				db.releaseReference();
				db.close();
			}
			else 
			{
				FileUtils.deleteRecursively(tempDir);
				return -6;//暂不支持其它类型的DB
			}
		}
		
		// The path was found in the working copy before the overlay, so removing it means
		// findUpdateConfig on the result no longer finds the previous version's file.
		if (oldUpdateInfoFileFile != null) {
			if (oldUpdateInfoFileFile.isFile() && oldUpdateInfoFileFile.exists()) {
				oldUpdateInfoFileFile.delete();
			}
		}
		retCode = 0;
		try {
			// The working copy replaces dstFolder; the callback runs only after a successful move
			// and receives curVer and 0.
			FileUtils.moveFile(tempDir, dstFolder);
			if (callback != null)
				callback.onUpdateResult(strMzUpdateFolder, dstFolder, curVer, retCode);
		} catch (IOException e) {
			e.printStackTrace();
			return -8;
		}

		return retCode;
	}
	
	/**
	 * Returns null for any exception and for configs whose Version is not 3, so callers cannot
	 * tell parse errors from unsupported formats.
	 */
	private UpdateConfig readUpdateConfig(String filePath)
	{
		UpdateConfig config = null;
		try {
			config = UpdatePackageHelper.parseUpdateConfig(new FileInputStream(new File(filePath)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return config;
	}
}
