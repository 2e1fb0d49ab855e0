/*
 * Copies Excel templates from the assets folder excxls/ into a target directory when the bundled
 * version number is higher than the one stored beside the templates, then initialises DataManager
 * with the held Context. prepareExcelTemplates checks its inputs and creates the directory before
 * copyExcelTemplates compares the two version files. The version file is replaced only after every
 * template copies, so after a failed run the old number is compared next time and the copy runs
 * again.
 */
package cn.dradavo.mapzone.template;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MzLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateCopier {
	private Context context;
	private static TemplateCopier instance;
	private TemplateCopier(Context context){
		this.context = context;
	}
	/**
	 * Keeps the Context of the first call; later calls get the same instance whatever Context they
	 * pass.
	 */
	public synchronized static TemplateCopier getInstance(Context context){
		if(instance == null){
			instance = new TemplateCopier(context);
		}
		return instance;
	}
	/**
	 * 把所有的Excel模板进行复制
	 * @param targetPath 目标目录
	 * @param excelArray excel名称
	 */
	public void copyExcelTemplates(String targetPath,String[] excelArray){
		// A missing local version file reads as -1, so the templates are copied; e.g. local 3 and
		// bundled 4 copy, while equal numbers skip.
		int localVersionNo = readLocalVersion(targetPath, "excxlsNo.dav");
		int assetVersionNo = readAssetVersion("excxls/", "excxlsNo.dav");
		if(localVersionNo < assetVersionNo){
			copyFormAssets("excxls/", targetPath, "excxlsNo.dav", excelArray);
		}

		// Runs whether or not anything was copied.
		DataManager.getInstance().initContext(context);
	}

	/**
	 * 把所有的Excel模板进行复制--模块化拆分
	 * @param targetPath 目标目录
	 * @param excelArray excel名称
	 */
	public void prepareExcelTemplates(String targetPath,String[] excelArray){
		// An empty path or template list returns before DataManager is initialised.
		if(!TextUtils.isEmpty(targetPath)){
			if(excelArray != null && excelArray.length != 0){
				ensureDirectory(targetPath);
				copyExcelTemplates(targetPath, excelArray);
			}
		}
	}

	/**
	 * 读取本地版本号，取第一行非空内容
	 */
	private int readLocalVersion(String path,String name){
		BufferedReader bReader = null;
		FileInputStream inputStream = null;
		int noNumber = -1;
		File noFile = new File(path + ServiceConfig.SEPARATOR + name);
		if(!noFile.exists()){
			return noNumber;
		}
		try {
			inputStream = new FileInputStream(noFile);
			bReader = new BufferedReader(new InputStreamReader(inputStream));
			String no;
			// Takes the first non-blank line, so lines "", "5", "6" read as 5.
			while((no = bReader.readLine()) != null){
				if(TextUtils.isEmpty(no)){
					continue;
				}
				noNumber = Integer.parseInt(no);
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}  finally{
			// Each close has its own try so a failing close does not skip the other.
			try {
				if(inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(bReader != null){
					bReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return noNumber;
	}

	/**
	 * 复制之前看一下，工程目录是否存在
	 * @param filePath
	 */
	private void ensureDirectory(String filePath){
		File fileDir = new File(filePath);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
	}

	/**
	 * 读取asset目录中的版本号，取最后一行非空内容
	 */
	private int readAssetVersion(String path, String name){
		BufferedReader bReader = null;
		InputStream inputStream = null;
		int nonumber = -1;

		try {
			inputStream = context.getAssets().open(path + name);
			bReader = new BufferedReader(new InputStreamReader(inputStream));
			String no;
			while((no = bReader.readLine()) != null){
				if(TextUtils.isEmpty(no)){
					continue;
				}
				nonumber = Integer.parseInt(no);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
				bReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nonumber;
	}

	/**
	 * 复制表单模板到工程目录下
	 * @param assetPath asset下模板目录
	 * @param targetPath 目标目录
	 * @param noName 版本号文件名
	 * @param excelArray 模板名称
	 */
	private void copyFormAssets(String assetPath, String targetPath, String noName, String[] excelArray){
		MzLog.logDebug("FormBussinessInit，执行复制assets路径表单到工程目录");
		boolean allCopied = true;
		// Each old template is deleted before copying; a failure shows a toast and clears
		// allCopied, but the loop still tries the rest.
		for(int index = 0; index < excelArray.length; index ++){
			String excelNamePath = targetPath + File.separator + excelArray[index];
			File excName = new File(excelNamePath);
			if(excName.exists()){
				excName.delete();
			}
			if (!FileUtils.copyAsset(context, assetPath + excelArray[index],excelNamePath)) {
				MzLog.logDebug("FormBussinessInit，从assets目录复制" + excelArray[index] + "表单失败");
				Toast.makeText(context, "Excel复制失败", Toast.LENGTH_LONG).show();
				allCopied = false;
			}

		}
		if(!allCopied){
			return;
		}
		String excelNoPath = targetPath + File.separator + noName;
		File excNo = new File(excelNoPath);
		if(excNo.exists()){
			excNo.delete();
		}
		FileUtils.copyAsset(context, assetPath + noName,excelNoPath);
	}
}
