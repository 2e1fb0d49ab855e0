/*
 * Contract to check a row's rule state and resolve field names.
 */
package cn.dradavo.mapzone.ui;

import com.draderio.layer.config.DataRow;

public interface TextResolver {
    boolean checkRuleState(DataRow minFeatureRow, boolean isSoftRule);
    String resolveFieldName(String value);
}
