package app.measure;

/**
 * <p>
 * Description:测量类型
 * </p>
 */
public enum MeasureType {
	// 长度
	MeasureLength,
	// 面积
	MeasureArea,
	// 即面积也测量长度
	MeasureAreaAndLength;
}
