/*
 * Maps an integer control type to a newly built CellView subclass, so form cells can be created
 * from a numeric type code. Codes 0 through 8, 10 through 13, 15, 18 and 100 through 102 each
 * produce a view. Any other code, such as 9 or 14, matches no case and yields null, so callers
 * must check the result.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;

public class CellFactory {
    /**
     * 根据控件类型创建对应的单元格控件，未知类型返回null
     */
    public static CellView createCell(Context context, int viewType, int defaultTextSize,
                                      int defaultTextWidth) {
        CellView cellView = null;
        switch (viewType) {
            case 0:
                cellView = new EditTextCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 1:
                cellView = new MultiLineEditCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 2:
                cellView = new NumberCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 3: {
                NumberCellView numView = new NumberCellView(context, defaultTextSize,
                        defaultTextWidth);
                // Type 3 builds the same class as type 2 but also passes the code to
                // setNumberType. Type 2 keeps whatever number type NumberCellView starts with.
                numView.setNumberType(viewType);
                cellView = numView;
            }
            break;

            case 4:
                cellView = new SwitchCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 5:
                cellView = new DictCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 6:
                cellView = new DictionaryCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 7: {
                cellView = new GpsCellView(context, defaultTextSize, defaultTextWidth);
            }
            break;

            case 8:
                cellView = new DateCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 18:
                // AdjunctView, SplitLineCellView, FixedHeightTextCellView, CreateFieldCellView and
                // DynamicSplitBarCellView receive only defaultTextWidth; defaultTextSize is not
                // passed to them.
                cellView = new AdjunctView(context, defaultTextWidth);
                break;

            case 10:
                // Codes 8 and 10 build identical DateCellView instances. Only code 11 calls
                // setDateType, passing the value 11.
                cellView = new DateCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 11: {
                DateCellView dateView = new DateCellView(context, defaultTextSize, defaultTextWidth);
                dateView.setDateType(viewType);
                cellView = dateView;
            }
            break;

            case 15:
                cellView = new SubFormCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 12:
                cellView = new SplitLineCellView(context, defaultTextWidth);
                break;

            case 13:
                cellView = new FixedHeightTextCellView(context, defaultTextWidth);
                break;

            case 101:
                cellView = new CategoryCellView(context, defaultTextSize, defaultTextWidth);
                break;

            case 100:
                cellView = new CreateFieldCellView(context, defaultTextWidth);
                break;

            case 102: {
                cellView = new DynamicSplitBarCellView(context, defaultTextWidth);
            }
            break;
        }

        // This is still null when no case matched.
        return cellView;
    }
}
