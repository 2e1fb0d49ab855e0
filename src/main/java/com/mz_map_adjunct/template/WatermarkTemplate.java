package main.java.com.mz_map_adjunct.template;

/**
 * 照片水印模板：文字内容（[字段]取字段值，[#标签]取拍摄信息）、位置、字号、颜色、透明度、行距、背景色
 */
public class WatermarkTemplate {
    private boolean enabled;
    private String text;
    private String position;
    private String textSize;
    private String textColor;
    private String alpha;
    private String lineSpace;
    private String bgColor;

    public WatermarkTemplate(boolean enabled, String text, String position, String textSize, String textColor,
                             String alpha, String lineSpace, String bgColor) {
        this.enabled = enabled;
        this.text = text;
        this.position = position;
        this.textSize = textSize;
        this.textColor = textColor;
        this.alpha = alpha;
        this.lineSpace = lineSpace;
        this.bgColor = bgColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }

    public String getPosition() {
        return position;
    }

    public String getTextSize() {
        return textSize;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getAlpha() {
        return alpha;
    }

    public String getLineSpace() {
        return lineSpace;
    }

    public String getBgColor() {
        return bgColor;
    }
}
