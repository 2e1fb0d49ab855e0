/*
 * A process-wide singleton that hands out one InputHistory per lowercase key, each stored in its
 * own file "<historyDir><key>_input_history.cfg". Stores are cached, so one created before
 * setHistoryDir, setMaxSize or setDisplayCount keeps the path and limits it was built with.
 * setSourceDir and setHistoryDir both attempt a migration. The migration does nothing until both
 * directories are known, and after that it copies source files only into an empty history
 * directory.
 */
package com.draderio.popup;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class InputHistoryManager
{
	private String sourceDir;
	private String historyDir;
	private int maxSize = 30;
	private int displayCount = 20;
	/**
	 * Keys are lowercased before lookup, so "Search" and "search" share one store and one file.
	 */
	private HashMap<String, HistoryStore> histories = new HashMap<String, HistoryStore>();
	
	private static final InputHistoryManager instance = new InputHistoryManager();
	
	public interface HistoryStore {
        public ArrayList<String> getHistory();
        public boolean addEntry(String entry);
        public boolean clear();
    }
	
	private InputHistoryManager()
	{
	}

	public static InputHistoryManager getInstance()
	{
		return instance;
	}

	private HistoryStore getOrCreateHistory(final String key)
	{
		String name = key.toLowerCase();
		HistoryStore h = null;
		if (histories.containsKey(name))
		{
			h = histories.get(name);
		}
		if (h == null)
		{
			String path = historyFilePath(name);
			h = new InputHistory(name, path, maxSize, displayCount);
			histories.put(name, h);
		}
		return h;
	}
	
	private String historyFilePath(String historyName)
	{
		// With historyDir "/data/h/" and name "search" this gives
		// "/data/h/search_input_history.cfg"; historyDir must already end with a separator.
		return historyDir + historyName + "_input_history.cfg";
	}
	
	public int getDisplayCount() {
		return displayCount;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setHistoryDir(final String dir)
	{
		File destDir = new File(dir);
		if (!destDir.exists())
		{
			destDir.mkdirs();
		}

		// A trailing separator is appended so historyFilePath and copyFile can join names by plain
		// concatenation.
		historyDir = destDir.getAbsolutePath() + File.separator;
		
		migrateSourceFiles();
	}

	public void setDisplayCount(int displayCount) {
		this.displayCount = displayCount;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setSourceDir(final String dir)
	{
		String tmp = dir;
		// Appends a separator unless the path ends with a backslash or is exactly "/";
		// "/sdcard/old" becomes "/sdcard/old/".
		if (!dir.endsWith("\\") && !dir.equals("/"))
			tmp = tmp + File.separator;

		sourceDir = tmp;
		
		migrateSourceFiles();
	}

	public boolean copyFile(File src, String newDir)
	{
		if (src == null || newDir == null)
			return false;
		// newDir is joined directly to the file name, so it must end with a separator.
		File dstFile = new File(newDir + src.getName());
		if (dstFile.exists())
			dstFile.delete();
		try
		{
			dstFile.createNewFile();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		FileChannel inChannel = null, outChannel = null;
		try
		{
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dstFile).getChannel();
			// Copies the whole source from position zero into the freshly created destination.
			inChannel.transferTo(0, inChannel.size(), outChannel);

		} catch (FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
			return false;
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			return false;
		}
		try
		{
			inChannel.close();
			outChannel.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return true;

	}

	public ArrayList<String> getHistory(final String key)
	{
		return getOrCreateHistory(key).getHistory();
	}
	
	// Copies files from the source directory only when the history directory is still empty
	private void migrateSourceFiles() {
		// Does nothing until both directories have been set, whichever setter runs second.
		if(TextUtils.isEmpty(sourceDir) || TextUtils.isEmpty(historyDir)){
			return;
		}
		File destDir = new File(historyDir);
		if(destDir.exists()) {
			if ( destDir.list().length > 0) {
				return;
			}
		}
		
		File dir = new File(sourceDir);
		if (!dir.exists())
		{
			return;
		}
		File[] files = dir.listFiles();
		for (File file : files)
		{
			String name = file.getName();
			// Names already present in the history directory are skipped rather than overwritten.
			if(new File(historyDir, name).exists()) {
				continue;
			}
			copyFile(file, historyDir);
		}
	}

	public boolean addHistory(String name, String entry)
	{
		// Null or empty entries are rejected before any store is created or any file is touched.
		if(TextUtils.isEmpty(entry)) return false;
		return getOrCreateHistory(name).addEntry(entry);
	}
	
	public boolean clearHistory(final String key)
	{
		return getOrCreateHistory(key).clear();
	}
}
