/*
 * Reads rule definitions from an Excel sheet through jxl and turns them into ExpressionRule
 * objects. loadRules opens the workbook and picks a sheet, then parseSheet reads each rule's alias
 * tokens, SQL condition and flag cells. The condition's raw alias tokens are rewritten to #
 * placeholders, which ExpressionRule and ExpressionDatabase later fill with record values. Each
 * rule's flags become SetValueRules wrapped in one SetValuesRule.
 */
package com.lorvetec.common.expression;

import android.text.TextUtils;

import com.lorvetec.common.rule.Rule;
import com.lorvetec.common.rule.SetValueRule;
import com.lorvetec.common.rule.SetValuesRule;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExpressionParser {

    /**
     * Pairs a raw token such as #3-Age with its lowercased name age. The token is the text
     * replaced in the condition, and the name is what the rule matches columns against.
     */
    private static class ColumnAlias {
        public String name;
        public String token;

        public ColumnAlias(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    /**
     * A sheetIndex of -1 picks the second sheet when the workbook has exactly two, and otherwise
     * the first. The result is null when the file is missing or unreadable, or when the sheet has
     * fewer than two rows or columns. It is an empty list when the index is past the last sheet.
     */
    public static List<ExpressionRule> loadRules(String file, int sheetIndex) {
        List<ExpressionRule> nullResult = new ArrayList<>();
        Workbook wb = openWorkbook(file);
        if (wb == null) {
            return null;
        }
        if (sheetIndex == -1) {
            if (wb.getSheets().length == 2) {
                sheetIndex = 1;
            } else {
                sheetIndex = 0;
            }
        }
        List<ExpressionRule> rules = nullResult;
        if (wb.getSheets().length > sheetIndex) {
            rules = parseSheet(wb.getSheet(sheetIndex));
        }
        wb.close();
        return rules;
    }

    private static Workbook openWorkbook(String file) {
        Workbook wb = null;
        try {
            File f = new File(file);
            if (f.exists()) {
                wb = Workbook.getWorkbook(f);
            }
        } catch (BiffException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return wb;
    }

    private static ArrayList<ExpressionRule> parseSheet(Sheet ws) {
        ArrayList<ExpressionRule> nullResult = new ArrayList<>();
        int colCount = ws.getRows();
        int rowCount = ws.getColumns();
        if (colCount < 2 || rowCount < 2) {
            return null;
        }
        ArrayList<ExpressionRule> result = nullResult;
        List<String> headers = extractHeaders(ws);
        // jxl's getCell takes (column, row), so each rule occupies one sheet column from index 2.
        // Row 0 gives its alias tokens, row 1 its condition, and rows 2 onward its flag codes,
        // whose target fields come from column 1 of the same rows.
        for (int row = 2; row < rowCount; row++) {
            List<ColumnAlias> columnAliases = parseAliases(ws.getCell(row, 0).getContents().trim());
            String sqlCondition = replaceAliases(ws.getCell(row, 1).getContents().trim(), columnAliases);
            // A column is skipped unless row 0 yields at least one alias and the condition is
            // non-empty.
            if (!columnAliases.isEmpty() && !TextUtils.isEmpty(sqlCondition)) {
                List<SetValueRule> rules = new ArrayList<>();
                for (int col = 2; col < colCount; col++) {
                    String cellValue = ws.getCell(row, col).getContents().trim();
                    if (!TextUtils.isEmpty(cellValue)) {
                        int value = parseFlagCode(cellValue);
                        // headers was built over the same range, 2 to getRows(), so col - 2
                        // indexes it directly. A header without an alias gives an empty name, and
                        // that flag is dropped.
                        String colName = headers.get(col - 2);
                        if (!TextUtils.isEmpty(colName)) {
                            SetValueRule rule = new SetValueRule(colName, value);
                            rules.add(rule);
                        }
                    }
                }
                List<Rule> valueRules = new ArrayList<>();
                valueRules.add(new SetValuesRule(rules));
                result.add(new ExpressionRule(extractNames(columnAliases), sqlCondition, valueRules));
            }
        }
        return result;
    }

    private static List<ColumnAlias> parseAliases(String raw) {
        List<ColumnAlias> aliases = new ArrayList<>();
        if (!TextUtils.isEmpty(raw)) {
            for (String str : raw.split(",")) {
                String token = str.trim();
                String alias = extractAlias(token);
                if (!TextUtils.isEmpty(alias)) {
                    aliases.add(new ColumnAlias(token, alias.toLowerCase()));
                }
            }
        }
        return aliases;
    }

    /**
     * Returns the text between the first and second dash of a #-prefixed token, so #3-Age gives
     * Age and #1-a-b gives a. A token without a leading # and a dash gives an empty string.
     */
    private static String extractAlias(String token) {
        if (token.startsWith("#") && token.contains("-")) {
            String[] alias = token.split("-");
            if (alias.length > 1) {
                return alias[1].trim();
            }
        }
        return "";
    }

    private static List<String> extractHeaders(Sheet ws) {
        List<String> headers = new ArrayList<>();
        int colCount = ws.getRows();
        for (int col = 2; col < colCount; col++) {
            String header = ws.getCell(1, col).getContents().trim();
            headers.add(extractAlias(header));
        }
        return headers;
    }

    private static List<String> extractNames(List<ColumnAlias> aliases) {
        List<String> names = new ArrayList<>();
        for (ColumnAlias alias : aliases) {
            names.add(alias.name);
        }
        return names;
    }

    /**
     * Rewrites each raw token to # plus its lowercased name, e.g. #3-Age to #age. This matches
     * ExpressionRule's # prefix and column list, so buildSql can later substitute values.
     */
    private static String replaceAliases(String sqlCondition, List<ColumnAlias> columnAliases) {
        if (columnAliases != null) {
            for (ColumnAlias alias : columnAliases) {
                String token = alias.token;
                sqlCondition = sqlCondition.replace(token, "#" + alias.name);
            }
        }
        return sqlCondition;
    }

    /**
     * Matching ignores case. a maps to 0, y to 1, r to 2 and n to 3, and any other text also gives
     * 0.
     */
    private static int parseFlagCode(String cellValue) {
        String lowerCase = cellValue.trim().toLowerCase();
        switch (lowerCase) {
            case "a":
                return 0;
            case "y":
                return 1;
            case "n":
                return 3;
            case "r":
                return 2;
            default:
                return 0;
        }
    }
}
