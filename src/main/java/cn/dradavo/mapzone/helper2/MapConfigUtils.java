/*
 * Reads map display and track settings from an XML stream into a list of strings ordered by index.
 * Separately, writes the mzmap text stored in a project's SQLite database out to a file; the two
 * methods share no state.
 */
package cn.dradavo.mapzone.helper2;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import com.calvira.dradavo.util.MzLog;
import com.tornelor.utils.SqliteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class MapConfigUtils {
	
	/**
	 * Returns null if the parser never reports START_DOCUMENT, because the list is created only
	 * then.
	 */
	public ArrayList<String> parseConfig(InputStream inputStream) throws Exception {
		ArrayList<String> items = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(inputStream, "UTF-8");
		int event = pullParser.getEventType();
		while(event != pullParser.END_DOCUMENT){
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				items = new ArrayList<>();
				break;
			case XmlPullParser.START_TAG:
				// map and config are container tags: the parser advances and continues, skipping
				// the next() at the loop end, which has been done here instead.
				if("map".equals(pullParser.getName())){
					event = pullParser.next();
					continue;
				}else if("config".equals(pullParser.getName())){
					event = pullParser.next();
					continue;
				}else if("showStatus".equals(pullParser.getName())){
					// Each known tag advances once to its text and inserts it at a fixed index
					// from 0 to 12. add(index, …) needs the list to already hold index entries, so
					// the tags must arrive in exactly this order.
					pullParser.next();
					items.add(0, pullParser.getText());
				}else if("CompassColor".equals(pullParser.getName())){
					pullParser.next();
					items.add(1, pullParser.getText());
				}else if("CompassBackGroundColor".equals(pullParser.getName())){
					pullParser.next();
					items.add(2, pullParser.getText());
				}
				else if("transparentStatus".equals(pullParser.getName())){
					pullParser.next();
					items.add(3, pullParser.getText());
				}
				else if("debugshowStatus".equals(pullParser.getName())){
					pullParser.next();
					items.add(4, pullParser.getText());
				}
				else if("trackFrequency".equals(pullParser.getName())){
					pullParser.next();
					items.add(5, pullParser.getText());
				}
				else if("trackStepDistance".equals(pullParser.getName())){
					pullParser.next();
					items.add(6, pullParser.getText());
				}
				else if("TrackLineWidth".equals(pullParser.getName())){
					pullParser.next();
					items.add(7, pullParser.getText());
				}
				else if("TrackCurrentColor".equals(pullParser.getName())){
					pullParser.next();
					items.add(8, pullParser.getText());
				}
				else if("TrackHistoryColor".equals(pullParser.getName())){
					pullParser.next();
					items.add(9, pullParser.getText());
				}
				else if("OnLineTileIsUseCache".equals(pullParser.getName())){
					pullParser.next();
					items.add(10, pullParser.getText());
				}
				else if("OnLineTileUploadIsOnlyWIFI".equals(pullParser.getName())){
					pullParser.next();
					items.add(11, pullParser.getText());
				}
				else if("APPONLINEAUTOMATIONUPDATE".equals(pullParser.getName())){
					pullParser.next();
					items.add(12, pullParser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if("config".equals(pullParser.getName())){
				}
				break;
			}
			event = pullParser.next();
		}
		return items;
	}

	/*
	 * zmpPath 项目工程路径 mzPath 工程中的.xml里的mzmap需要导出的路径
	 */
	public static boolean exportMzmap(String zmpPath, String mzPath) {
		MzLog.logDebug("zmpPath = " + zmpPath + " , mzPath = "
				+ mzPath);

		// Opens the project database at zmpPath, and returns false without writing when
		// TB_SYS_MZMAP is missing.
		SqliteHelper dbHelper = new SqliteHelper(zmpPath);
		if (!dbHelper.tableExists("TB_SYS_MZMAP")) {
			dbHelper.close();
			return false;
		}

		String sql = "SELECT [mzmap] FROM [TB_SYS_MZMAP];";
		Cursor c = dbHelper.query(sql);
		boolean isSuccess = false;
		// Only the first row's mzmap is read. The result stays false when there is no row or the
		// value is null or empty.
		if (c.moveToNext()) {// TB_SYS_MZMAP表只有1行，所以不判断列
			String mzmap = c.getString(0);
			if (!TextUtils.isEmpty(mzmap)) {
				FileOutputStream fis = null;
				try {
					File file = new File(mzPath);
					if(!file.exists()){
						file.createNewFile();
					}
					fis = new FileOutputStream(mzPath);
					// The file is overwritten from the start, with the string encoded in the
					// platform default charset, which is UTF-8 on Android.
					fis.write(mzmap.getBytes());
					fis.flush();
					isSuccess = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

		}
		// Cursor and helper are closed on every path that reaches here, including when nothing was
		// written.
		c.close();
		dbHelper.close();
		return isSuccess;
	}
	
	
	
	

}
