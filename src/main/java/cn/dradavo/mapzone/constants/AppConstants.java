package cn.dradavo.mapzone.constants;

/**
 * 界面常量
 */
public class AppConstants {
    // 提示对话框标题
    public static final String DIALOG_TITLE = "提示";
}
