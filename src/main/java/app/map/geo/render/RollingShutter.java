/*
 * Erases one side of the top map buffer so the layers beneath show through there; mode and ratio
 * are plain fields that are read on each clip call.
 */
package app.map.geo.render;

import android.graphics.PorterDuff;
import android.graphics.Rect;

/**
 * 卷帘：最上面的底图只在卷帘的一侧显示。模式0关闭；模式1显示在左侧，宽度为ratio；
 * 模式2显示在右侧，宽度为ratio。
 */
public class RollingShutter {

    private int mode;
    private double ratio = 0.5;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * 擦去顶层缓冲中卷帘另一侧的部分，露出下面的图层
     */
    public void clip(RenderBuffer top) {
        if (mode == 0 || top.getCanvas() == null) {
            return;
        }
        int width = top.getBitmap().getWidth();
        int height = top.getBitmap().getHeight();
        Rect hidden;
        if (mode == 1) {
            // Mode 1 keeps the left share given by ratio: with width 1000 and ratio 0.3 it clears
            // x from 300 to 1000.
            hidden = new Rect((int) (width * ratio), 0, width, height);
        } else {
            // Any other nonzero mode clears from the left edge up to width*(1-ratio), so ratio 0.3
            // on 1000 pixels clears 0 to 700 and keeps the right 300.
            hidden = new Rect(0, 0, (int) (width * (1 - ratio)), height);
        }
        // save and restore limit the clip to this erase, so later drawing on the same canvas is
        // not confined to the rectangle.
        top.getCanvas().save();
        top.getCanvas().clipRect(hidden);
        top.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        top.getCanvas().restore();
    }
}
