/*
 * Keeps a most-recent-first list of strings in one text file, whose first line is a header
 * "count,max,display,2" followed by one entry per line. The constructor reads only the header,
 * restoring maxSize and displayCount from it and creating the parent directory. The entries are
 * loaded lazily on the first getHistory call. addEntry moves a repeated entry to the front, drops
 * the oldest entries beyond maxSize and rewrites the whole file. Reads return a copy of at most
 * displayCount entries.
 */
package com.draderio.popup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputHistory implements InputHistoryManager.HistoryStore
{
	private int maxSize = 30;
	private int displayCount = 20;
	private ArrayList<String> history = new ArrayList<String> ();
	private boolean loaded = false;
	private String filePath;

	public InputHistory(final String name, final String path, int max,
			int display)
	{
		filePath = path;
		maxSize = max;
		displayCount = display;
		if (displayCount > maxSize)
			maxSize = displayCount;
		loadFromFile(false);
	}

	/**
	 * Always returns a new list; for 25 entries and a limit of 20 it keeps the first 20, the most
	 * recent ones.
	 */
	private ArrayList<String> limitList(final ArrayList<String> list, int limit)
	{
		if(list.size() == 0){
			return new ArrayList<String>();
		}else if (list.size() <= limit)
		{
			return (ArrayList<String>) list.clone();
		} else
		{
			String[] tmp = new String[list.size()];
			list.toArray(tmp);
			String[] newTmp = new String[limit];

			System.arraycopy(tmp, 0, newTmp, 0, Math.min(tmp.length, limit));
			List<String> lists = Arrays.asList(newTmp);
			return new ArrayList<String>(lists);
		}

	}

	private void saveToFile()
	{

		// An empty history deletes the file instead of writing a header-only file.
		if (size() <= 0)
		{
			clear();
			return;
		}
		StringBuilder s = new StringBuilder();
		s.append("");
		// The count written is size(), which is capped at displayCount by getHistory, not the full
		// stored list length.
		s.append(Integer.toString(size()) + "," + Integer.toString(maxSize)
				+ "," + Integer.toString(displayCount) + ","
				+ Integer.toString(2));
		for (String item : history)
		{
			s.append(System.getProperty("line.separator"));
			s.append(item);
		}
		File file = new File(filePath);
		PrintWriter pw = null;
		try
		{
			if (!file.exists())
			{
				file.createNewFile();
			}
			// Passing false truncates the file, so each save replaces all previous content.
			pw = new PrintWriter(new FileOutputStream(file, false));
			pw.write(s.toString().toCharArray());
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	}

	public int size()
	{
		return getHistory().size();
	}

	@Override
	public boolean clear()
	{
		history.clear();

		File file = new File(filePath);
		if (file.isFile() && file.exists())
		{
			return file.delete();
		}
		return false;
	}

	private void loadFromFile(boolean needUpdate)
	{
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (!parent.exists())
		{
			parent.mkdirs();
		}
		if (!file.exists())
		{
			return;
		}
		BufferedReader reader = null;
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			if ((tempString = reader.readLine()) != null)
			{
				String[] tmp = tempString.split(",");
				// Header numbers are parsed through Double, so "30" and "30.0" both work; a header
				// with fewer than three fields throws an exception that the IOException handler
				// does not catch.
				maxSize = Double.valueOf(tmp[1]).intValue();
				displayCount = Double.valueOf(tmp[2]).intValue();
				if(tmp.length > 3)
				{
					int version = Integer.valueOf(tmp[3]);
				}
			}
			while ((tempString = reader.readLine()) != null)
			{
				list.add(tempString);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		// Only the lazy load from getHistory replaces the in-memory list; the constructor's call
		// passes false and keeps just the header values.
		if (needUpdate)
		{
			history = list;
			loaded = true;
		}
	}

	@Override
	public ArrayList<String> getHistory()
	{
		if (!loaded)
			loadFromFile(true);
		return limitList(history, displayCount);
	}

	@Override
	public boolean addEntry(String path)
	{
		// Calling getHistory first also triggers the lazy load, so the list below holds the file's
		// entries before it is modified.
		if (getHistory().contains(path))
		{
			history.remove(path);
		}
		// Removes from the end, the oldest entries, until one slot is free; with maxSize 30 and 30
		// entries, one is dropped.
		while (history.size() >= maxSize)
		{
			history.remove(history.size() - 1);
		}
		history.add(0, path);
		saveToFile();
		return true;
	}
}
