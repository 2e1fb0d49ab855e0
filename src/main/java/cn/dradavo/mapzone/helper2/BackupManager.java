/*
 * Makes manual backups of the open project to one of four places: the backup root from settings,
 * its 更新前备份 subfolder, an app folder on an external SD card, or a per-user folder on a USB OTG
 * drive. manualBackup picks the target, creates <target>/<project>, checks free space, and then
 * hands off to runBackup. runBackup copies the project folder's files into a timestamped folder,
 * zips it to a .back file and deletes the folder. Attachments are copied incrementally: each
 * target's 附件名称列表.list holds the last backup timestamp on its first line, then one GUID_name entry
 * per attachment already copied. getBackupSize reads that first line back from all three
 * locations, and every path relies on the constructor having run initDirs.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import cn.dradavo.mapzone.helper2.CheckError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupManager {
	
	/**
	 * Backup root read from MapSettings; initDirs creates it together with its 更新前备份 subfolder.
	 */
	private File rootDir;
	/** sdcard */
	private File sdCardDir;
	/** usb */
	private File otgDir;

	private Context context;
	/**
	 * Supplies the project name, project XML path and user id that every backup path is built
	 * from.
	 */
	private MapSettings prefs;

	/**
	 * context and prefs are assigned before initDirs because it reads the package name and the
	 * user id from them.
	 */
	public BackupManager(String sdCardDir, String usbPath, Context context) {
		this.context = context;
		this.prefs = MapSettings.getInstance(context);
		initDirs(sdCardDir, usbPath);
	}

	/**
	 * 读取一个列表文件，如果该列表文件不存在则返回只含首行header的列表
	 */
	private List<String> readListFile(File file, String header) {
		// Every line keeps a trailing \n so writeList can write the list back unchanged. A
		// non-empty header replaces the stored first line, while a null or empty header keeps it.
		// A missing, empty or unreadable file yields only the header line, and a null header then
		// becomes the text "null".
		try {
			List<String> list = new ArrayList<String>();
			if (file.exists()) {
				InputStream instream = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);

				String line = "";
				while ((line = buffreader.readLine()) != null) {
					list.add(line + "\n");
				}
				instream.close();

				if (list.isEmpty()) {
					list.add(header + "\n");
				} else if (!TextUtils.isEmpty(header)) {
					list.set(0, header + "\n");
				}

			} else {
				// 列表文件还不存在，则添加首行
				list.add(header + "\n");
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			List<String> list = new ArrayList<String>();
			list.add(header + "\n");
			return list;
		}
	}

	/**
	 * 当前时间的戳：年月日时分秒
	 */
	private String currentTimestamp() {
		// The 14-digit yyyyMMddHHmmss form fits in a long and orders numerically by time, which
		// getBackupSize relies on when it compares list headers.
		SimpleDateFormat dataFormat =new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dataFormat.format(new Date());
		return timestamp;
	}

	/**
	 * 手工备份
	 */
	public int manualBackup(String backup_to_updateBefore,
			List<CheckError> errorMessage) throws IOException {

		MzLog.logDebug("backUp手工备份开始");
		// Returns -1 when no project is open. Other failures return -3 (no SD card), -4 (no USB
		// folder) or -5 (too little space), and each one is also added to errorMessage.
		if (TextUtils.isEmpty(prefs.getProject())) {
			errorMessage.add(new CheckError("手工备份失败", "没有打开数据",
					-1));
			return -1;
		}
		int backupTo = -1;
		// An unrecognised code keeps backupTo at -1, so no case below matches and backupDir stays
		// empty.
		switch (backup_to_updateBefore) {
		case "BACKUP_TO_ROOTPATH":
			backupTo = 0;
			break;
		case "BACKUP_TO_UPDATABEFORE":
			backupTo = 1;
			break;
		case "BACKUP_TO_SDPATH":
			backupTo = 2;
			break;
		case "BACKUP_TO_OTSPATH":
			backupTo = 3;
			break;
		}

		// 选择备份到不同的目录
		String backupDir = "";
		switch (backupTo) {
		case 0:
			backupDir = rootDir.getAbsolutePath();
			break;
		case 1:
			backupDir = rootDir.getAbsolutePath() + "/更新前备份/";
			break;
		case 2:
			if (sdCardDir != null && sdCardDir.exists()) {
				backupDir = sdCardDir.getAbsolutePath();
			} else {
				errorMessage.add(new CheckError("手工备份失败",
						"没有找到外置sd卡", -3));
				return -3;
			}
			break;
		case 3:
            // otgDir is created on demand; if mkdirs cannot create it, the second exists() check
            // fails and -4 is returned.
            if (!otgDir.exists()) {
                otgDir.mkdirs();
            }
            if (otgDir.exists()) {
                backupDir = otgDir.getAbsolutePath();
            } else {
                errorMessage.add(new CheckError("手工备份失败", "没有找到usbotg", -4));
                return -4;
            }

            break;
		}
		// Backups go to <backupDir>/<project>, and the attachment list lives inside that folder.
		File backFile = ensureBackupDir(backupDir);

		MzLog.logDebug("手工备份备份目录：" + backFile);

		boolean hasSpace = false;
		File zmfFile = new File(backFile + "/" + "附件名称列表.list");
		// Free space is measured on backupDir, while the list used for the size estimate is the
		// one inside the project folder.
		hasSpace = hasEnoughSpace(backupDir, zmfFile);
		MzLog.logDebug("手工备份是否有足够的空间：" + !hasSpace);
		if (!hasSpace) {
			errorMessage.add(new CheckError("手工备份失败", "空间不够", -5));
			return -5;
		}

		return runBackup(backFile, zmfFile, errorMessage);

	}

	public File getOtgDir() {
		return otgDir;
	}

	public long getBackupSize() {
		// Returns the largest first-line value among the SD, USB and root attachment lists, which
		// is the most recent backup timestamp. A location without a list, or whose first line is
		// "null" or non-numeric, counts as 0.
		long sdsize = 0, usbsize = 0, rootsize = 0;
		if (sdCardDir != null && sdCardDir.exists()) {
			String backupDir = sdCardDir.getAbsolutePath();// 备份
			File zmfFile = new File(backupDir + "/" + prefs.getProject());// 项目备份目录
			File zmfFileAtchment = new File(zmfFile + "/" + "附件名称列表.list");// 之前的附件名称列表表

			List<String> attchs = readListFile(zmfFileAtchment, null);
			String head = attchs.get(0);
			head = head.replace("\n", "");
			try {
				sdsize = Long.parseLong(head);// 第一行存放最近一次备份的时间戳
			} catch (Exception e) {
				sdsize = 0;
			}
		}

		// Unlike sdCardDir, otgDir is not null-checked here; initDirs always assigns it.
		if (otgDir.exists()) {
			String backupDir = otgDir.getAbsolutePath();// 备份
			File zmfFile = new File(backupDir + "/" + prefs.getProject());// 项目备份目录
			File zmfFileAtchment = new File(zmfFile + "/" + "附件名称列表.list");// 之前的附件名称列表表

			List<String> attchs = readListFile(zmfFileAtchment, null);
			String head = attchs.get(0);
			head = head.replace("\n", "");
			try {
				usbsize = Long.parseLong(head);// 第一行存放最近一次备份的时间戳
			} catch (Exception e) {
				usbsize = 0;
			}
		}

		{
			String backupDir = rootDir.getAbsolutePath();// 备份
			File zmfFile = new File(backupDir + "/" + prefs.getProject());// 项目备份目录
			File zmfFileAtchment = new File(zmfFile + "/" + "附件名称列表.list");// 之前的附件名称列表表

			List<String> attchs = readListFile(zmfFileAtchment, null);
			String head = attchs.get(0);
			head = head.replace("\n", "");
			try {
				rootsize = Long.parseLong(head);// 第一行存放最近一次备份的时间戳
			} catch (Exception e) {
				rootsize = 0;
			}
		}
		// Keeps the maximum of the three values in sdsize.
		if (usbsize > sdsize) {
			sdsize = usbsize;
		}
		if (rootsize > sdsize) {
			sdsize = rootsize;
		}
		return sdsize;

	}

	/** 找到目录里的zdb */
	private File findZdbFile(File dir) {
		// Returns the first .zdb in listFiles order, which is not sorted, or null when there is
		// none or the directory cannot be listed.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File parent, String filename) {
				return filename.toLowerCase().endsWith(".zdb");
			}
		});
		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	public File getSdCardDir() {
		return sdCardDir;
	}

	/**
	 * 获得路径剩余空间
	 */
	private long getAvailableSpace(String path) {
		if (TextUtils.isEmpty(path))
			return 0;
		File file = new File(path);
		StatFs fs = new StatFs(file.getPath());
		long blockSize = fs.getBlockSize();
		long availableBlocks = fs.getAvailableBlocks();
		// Bytes = block size × blocks available to the app; for example 4096 × 1,000 = 4,096,000.
		long availableBytes = blockSize * availableBlocks;
		return availableBytes;
	}
	

	/**
	 * 创建备份目录，手工备份会创建子目录
	 */
	public File ensureBackupDir(String backupDir) {
		File dir = new File(backupDir + "/" + prefs.getProject());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 在相应目录里初始化备份文件夹
	 */
	public void initDirs(String sdcardDir, String usbotgDir) {

		// The root comes from the context-free MapSettings instance, while otgDir below uses
		// prefs.
		rootDir = new File(MapSettings.getInstanceNoContext().getBackupDir());
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}

		File updatebfore = new File(MapSettings.getInstanceNoContext()
				.getBackupDir() + "/更新前备份/");
		if (!updatebfore.exists()) {
			updatebfore.mkdirs();
		}

		if (!TextUtils.isEmpty(sdcardDir)) {
			context.getExternalFilesDir(null);
			// The SD target is the app-specific Android/data/<package>/files folder on that card,
			// created if absent.
			sdCardDir = new File(sdcardDir + "/" + "Android/data/"+context.getPackageName()+"/files");
			if (!sdCardDir.exists()) {
				sdCardDir.mkdirs();
			}

		}
		// otgDir is only built here, not created; manualBackup creates it when the USB target is
		// chosen.
		otgDir = new File(usbotgDir + "/" + prefs.getUserId());
	}

	/**
	 * 获取文件大小
	 */
	private long getFileSize(File f) {

		if (f.exists()) {
			long size = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// available() on a freshly opened stream is taken as the size. Any exception
				// yields 0, and the stream is closed in finally.
				size = fis.available();
				return size;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fis) {
					try {
						fis.close();
						fis = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Accumulator shared by the recursive calcUnlistedFileSize calls. getAttachmentSize resets it
	 * to 0 first; without that reset, totals would add up across calls.
	 */
	long backupShootFilesSize = 0L; // 备份照片的文件大小

	/**
	 * 计算未列表的文件大小
	 */
	private long calcUnlistedFileSize(File file, List<String> filenames) {
		// Recursively sums files that are not named in the list. A file counts as listed when any
		// line contains its name, e.g. photo.jpg matches GUID_photo.jpg\n. Recursive calls add
		// into the field and their return values are ignored.
		File[] files = file.listFiles();
		if (files == null) {
			return 0L;
		}
		if (files.length == 0) {
			return 0L;
		}
		for (File f : files) {
			if (!f.isDirectory()) {
				String filename = f.getName();
				boolean isExist = false;
				for (String str : filenames) {
					if (str.contains(filename)) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					backupShootFilesSize += getFileSize(f);
				}
			} else {
				calcUnlistedFileSize(f.getAbsoluteFile(), filenames);
			}
		}
		return backupShootFilesSize;
	}

	/**
	 * 复制附件
	 */
	private boolean copyAttachments(List<String> sysAttachments,
			String targetDir) {
		MzLog.logDebug("开始手工备份附件");
		
		File attachFile;
		// Attachment sources live under the folder that holds the .zdb next to the project XML.
		File zdbFile = findZdbFile((new File(prefs.getXmlPath()))
				.getParentFile());// 找到zdb

		String userAttachName  = "";
		DataProvider client = DataManager.getInstance().getMetaDb();
		// Returns false, with the list untouched, when the metadata database is absent, not
		// SQLite-backed, or lacks FS_DOCUMENT.
		if (client == null || !(client instanceof SQLiteDataProvider)) {
			return false;
		}
		SQLiteDataProvider provider = (SQLiteDataProvider) client;
		if (!provider.hasTable("FS_DOCUMENT")) {
			MzLog.logDebug("手工备份附件错误：FS_DOCUMENT不存在");
			return false;
		}
		DataRowSet fsRowSet = provider.queryTableInfo("SELECT * FROM "
				+ "FS_DOCUMENT");
		if (fsRowSet != null && fsRowSet.getRowCount() != 0) {
			StringBuilder strAttsFile = new StringBuilder();
			String parentFile = zdbFile.getParent();
			for (DataRow dataRow : fsRowSet.getRows()) {
				// The builder is reused for each row, so it is cleared first.
				strAttsFile.delete(0, strAttsFile.length());
				String adjunctPath = dataRow.getString("ADJUNCT_PATH");
				userAttachName = dataRow.getString("ADJUNCT_NAME");
				String uname = dataRow.getString("MAIN_BODY_GUID");				
				// Keys are MAIN_BODY_GUID_ADJUNCT_NAME plus \n, matching the lines readListFile
				// returns. Attachments already recorded are skipped, which makes the copy
				// incremental.
				if(sysAttachments.contains(uname+"_"+userAttachName+"\n")){
					continue;
				}
				
				// The key is recorded before the copy, even when the source file is missing, so
				// that row is not retried on the next backup.
				sysAttachments.add(uname+"_"+userAttachName+"\n");
				strAttsFile.append(parentFile);
				strAttsFile.append("/附件/");
				strAttsFile.append(adjunctPath);
				strAttsFile.append("/");
				strAttsFile.append(userAttachName);

				attachFile = new File(strAttsFile.toString());
				// The relative layout is kept: <zdb dir>/附件/<ADJUNCT_PATH>/<ADJUNCT_NAME> is
				// copied to the same path under targetDir, overwriting any existing file.
				File dstAttsFile = new File(targetDir + "/附件/"
						+ adjunctPath + "/"
						+ userAttachName);
				if (attachFile.exists()) {
					com.tornelor.utils.FileUtils.copyFileOverwrite(attachFile, dstAttsFile,true);
				}
			}
		}
		return true;
	}

	private void writeList(File file, List<String> list) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter without append truncates the file, so the whole list is rewritten with
			// the header first. Errors are only printed.
			FileWriter fw = new FileWriter(file);
			for (int i = 0; i < list.size(); i++) {
				String item = list.get(i);
				fw.write(item);
			}
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public File getRootDir() {
		return rootDir;
	}

	private int runBackup(File bifpath, File zmfFileAtchment,
			List<CheckError> errorMessage) throws IOException {

		MzLog.logDebug("开始手工备份数据工程和照片");
		// One timestamp both names the zip and becomes the list header, so the list's first line
		// matches the newest .back file.
		String currenttime = currentTimestamp();
		int rst = backupFiles(bifpath, currenttime, errorMessage);
		// Attachments are copied and the list updated only after the project files were zipped;
		// otherwise backupFiles' code is returned.
		if (rst == 0) {
			writeIncrementalList(bifpath.toString(), zmfFileAtchment,
					currenttime);
		} else {
			return rst;
		}
		return 0;
	}

	/**
	 * 备份文件，分离出来的备份文件部分
	 */
	private int backupFiles(File outDir, String strCurrTime,
			List<CheckError> errorMessage) {
		// xml的父目录
		File sfFile = new File(prefs.getXmlPath());
		// The project folder is the parent of the project XML, and its files, minus those
		// listBackupFiles excludes, are backed up.
		File sourceDir = sfFile.getParentFile();

		List<File> saveFiles = listBackupFiles(sourceDir);
		if (saveFiles.isEmpty()) {
			errorMessage.add(new CheckError("手工备份失败", "没有打开数据",
					-1));
			return -1;
		}
		String targetPath = buildBackupPath(outDir, strCurrTime);
		List<File> backFiles = new ArrayList<File>();
		File tf = new File(targetPath);
		if (!tf.exists()) {
			tf.mkdirs();// 创建备份文件夹
		}

		for (File f : saveFiles) {
			String fileName = f.getName();
			// .zdb files go through AutoBackupManager.copyDatabase rather than a plain file copy.
			if (fileName.toLowerCase().endsWith(".zdb")) {
				// zdb不能简单的COPY用专门的方法
				boolean isSuc = AutoBackupManager.copyDatabase(
						f.getAbsolutePath(),
						targetPath + File.separator + f.getName(),
						 errorMessage, false, false);
				if (!isSuc) {
					// On database copy failure the staging folder is removed and the grade of the
					// first entry in errorMessage is returned.
					FileUtils.deleteFolder(targetPath + File.separator);// 失败了把备份的目录清理掉
					return errorMessage.get(0).getGrade();
				} else {
					backFiles.add(new File(targetPath + File.separator
							+ f.getName()));
				}
			} else {
				// Subfolders are skipped, and a file whose copy fails is left out of the zip.
				if (f.isDirectory()) {
					continue; // 目录跳过
				}

				boolean isSuc2 = FileUtils.copyFile(f.getAbsolutePath(),
						targetPath + File.separator + f.getName());
				if (isSuc2) {
					backFiles
							.add(new File(targetPath + File.separator + f.getName()));
				}
			}
		}// end for

		// 上面单个文件备份完成，这里把它放到一个zip文件，然后删除目录
		File targetPathFile = new File(targetPath + ".back");
		// The staging folder is zipped to <folder>.back, e.g. 数据备份_<yyyyMMddHHmmss>.back, and then
		// deleted, leaving only the archive.
		ZipUtils.zipFiles(backFiles, targetPathFile);
		FileUtils.deleteFolder(targetPath);

		return 0;
	}


	private void writeIncrementalList(String backupAttchPath,
			File zmfFileAtchment, String currenttime) {
		
		// Passing currenttime overwrites the list's first line with this backup's timestamp before
		// copyAttachments appends new keys.
		List<String> attchs = readListFile(zmfFileAtchment, currenttime);
		boolean risCopy = copyAttachments(attchs, backupAttchPath);
		MzLog.logDebug( "增量备份附件执行结果：" + risCopy);
		// The list is written back even when copyAttachments returned false, so the new timestamp
		// is stored either way.
		writeList(zmfFileAtchment, attchs);

	}

	private String buildBackupPath(File outDir, String strCurrTime) {
		String targetPath = outDir.getAbsolutePath() + File.separator
				+ "数据备份_" + strCurrTime;
		return targetPath;
	}

	private List<File> listBackupFiles(File sourceDir) {
		// 放备份之前，所有文件列表
		File[] files = sourceDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Excludes the 附件 folder, names ending in .backup, _backup or dradavo.zmd.abandon,
				// and SQLite -journal, -wal and -shm files. A name without a dot is compared
				// whole, because lastIndexOf returns -1 and substring(0) keeps the full name.
				return !((filename.substring(filename.lastIndexOf(".") + 1)) // 附件目录不备份
						.equals("附件"))
						&& !(filename.toLowerCase().endsWith(".backup")) // 文件夹也不备份.backup
						&& !(filename.toLowerCase().endsWith("_backup")) // 文件夹也不备份_backup
						&& !(filename.toLowerCase().endsWith("dradavo.zmd.abandon"))
						&& !(filename.toLowerCase().endsWith("-journal"))
						&& !(filename.toLowerCase().endsWith("-wal"))
						&& !(filename.toLowerCase().endsWith("-shm"));

			}
		});

		// 放备份之前，所有文件列表
		List<File> saveFiles = new ArrayList<File>();
		for (File f : files) {
			saveFiles.add(f);
		}
		return saveFiles;
	}

	private boolean hasEnoughSpace(String backupDir, File zmfFileAtchment) {
		long availableSpace = getAvailableSpace(backupDir);
		// Header "0" replaces the timestamp line in memory only; this list is not written back.
		List<String> attchs = readListFile(zmfFileAtchment, "0");
		long attchBackupyd = getAttachmentSize(attchs);
		// Required space is a 20 MiB margin (20,971,520 bytes) plus the unlisted attachment bytes;
		// for example, 5 MiB of new photos needs 26,214,400 bytes free.
		long controlSpace = 20 * 1024 * 1024L;// 默认为20M
		long requiredSpace = controlSpace + attchBackupyd;
		MzLog.logDebug("设备剩余内存: " + availableSpace
				+ " 照片需占用内存: " + attchBackupyd + "手工备份需占用总内存: "
				+ requiredSpace);
		if (availableSpace >= requiredSpace) {
			return true;
		} else {
			return false;
		}
	}

	private long getAttachmentSize(List<String> attchs) {
		File sfFile = new File(prefs.getXmlPath());
		File attatchDir = new File(sfFile.getParentFile() + "/附件/");
		// Resets the shared accumulator, then sums the files under <project folder>/附件 that are
		// not in the list yet.
		backupShootFilesSize = 0;
		return calcUnlistedFileSize(attatchDir, attchs);
	}

}
