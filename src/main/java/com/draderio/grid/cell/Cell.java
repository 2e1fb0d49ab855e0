/*
 * Base grid cell holding position, size, a view, style and border, a name, an untyped value and
 * three per-cell flags. Both constructors store the resolver and copy the name into the key.
 * applyStyle hands formatting to CellStyle and border features to CellBorder. Subclasses fill in
 * the position and size fields themselves.
 */
package com.draderio.grid.cell;

import android.view.View;

import jxl.CellFeatures;
import jxl.format.CellFormat;

public abstract class Cell {
    public int column;
    public int height;
    public int row;
    public View view;
    public int width;
    protected CellSource resolver;
    protected String name;
    /**
     * IndexedCell and LayoutCell replace this with the style their constructor receives.
     */
    public CellStyle style = new CellStyle();
    public CellBorder border = new CellBorder();
    protected Object value;
    /**
     * Starts equal to name; setKey can change it while getName keeps returning the original name.
     */
    private String key;
    protected boolean hidden;
    /**
     * CellTable.setState clears the stored value of a cell that enters any of the four states
     * ending in C.
     */
    public enum StateFlag
    {
        CellYNStateA,
        CellYNStateY,
        CellYNStateN,
        CellYNStateR,
        CellYNStateAC,
        CellYNStateYC,
        CellYNStateNC,
        CellYNStateRC
    };
    public enum CalcFlag
    {
        CellCalcY,
        CellCalcN
    };
    public enum  ErrorFlag
    {
        CellErrorY,
        CellErrorN
    };
    public StateFlag stateFlag=  StateFlag.CellYNStateA;
    public CalcFlag calcFlag = CalcFlag.CellCalcN;
    public ErrorFlag errorFlag = ErrorFlag.CellErrorN;
    /**
     * CellTable implements CellSource, so this overload stores exactly what the next one does.
     */
    public Cell(CellTable resolver, String name)
    {
        this.resolver = resolver;
        this.name = name;
        key = name;
    }

    public Cell(CellSource resolver, String name)
    {
        this.resolver = resolver;
        this.name = name;
        key = name;
    }
    /**
     * Updates style and border in place; a null format leaves the style untouched, and the scales
     * feed height and padding in CellStyle.applyFrom.
     */
    public void applyStyle(CellFormat attrs, CellFeatures border, float textScale, float heightScale)
    {
        style.applyFrom(attrs, textScale, heightScale);
        this.border.apply(border);
    }
    public String getName()
    {
        return  name;

    }
    public Object getValue()
    {
        return value;
    }
    public String getKey()
    {
        return key;
    }
    public void setKey(String key)
    {
        this.key = key;
    }

    public void setValue(Object val) {
        value = val;
    }

}
