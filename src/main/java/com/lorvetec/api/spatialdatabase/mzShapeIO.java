package com.lorvetec.api.spatialdatabase;

/**
 * Shape 文件与数据库图层之间的导入导出。db 为数据源的原生数据库指针（mzDataSource.getInnerPointer()）。
 * 导入返回码：0 成功，1 路径错误，2 shp 错误，3 dbf 错误，4 对象错误，5 SQL 错误，6 数据库错误，
 * 9 类型不符，12 完成但有记录被跳过（条数见 getLastError()）。
 */
public class mzShapeIO
{
	public static int shapeToZdbPointer(String shapeFile, long db, String layerName, String aliasName, int srid, int dim, String encoding)
	{
		return mzShapeIO_ShapeToZdb(shapeFile, db, layerName, aliasName, srid, dim, encoding);
	}

	/**
	 * 导出图层表 tableName 到 outDir/name.shp；filter 为空或 "where ..."。返回 0 表示成功。
	 */
	public static int zdbPointerToShape(long db, String tableName, String outDir, String name, String filter, boolean overwrite)
	{
		return mzShapeIO_ZdbToShape(db, tableName, outDir, name, filter, overwrite ? 1 : 0);
	}

	public static String getLastError()
	{
		return mzShapeIO_GetLastError();
	}

	public static String getProgressInfo()
	{
		return mzShapeIO_GetProgressInfo();
	}

	private static native int mzShapeIO_ShapeToZdb(String shapeFile, long db, String layerName, String aliasName, int srid, int dim, String encoding);

	private static native int mzShapeIO_ZdbToShape(long db, String tableName, String outDir, String name, String filter, int overwrite);

	private static native String mzShapeIO_GetLastError();

	private static native String mzShapeIO_GetProgressInfo();
}
