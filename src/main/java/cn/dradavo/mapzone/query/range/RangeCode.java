/*
 * Parses a range tag into two name/value pairs and can rebuild it. The tag is split on the
 * full-width '！' into two halves, and each half on the full-width '～' into a name and a value. An
 * empty or null tag leaves all four fields null.
 */
package cn.dradavo.mapzone.query.range;

import android.text.TextUtils;

// 范围编码格式: first～firstValue！second～secondValue
public class RangeCode {

    public String first;
    public String firstValue;
    public String second;
    public String secondValue;

    public RangeCode(String rangeTag) {
        if (TextUtils.isEmpty(rangeTag)) {
            return;
        }
        // Only the first two halves are read, so any further '！' parts are dropped.
        String[] datas = rangeTag.split("！");

        // A half without '～', such as "a", gives first "a" and firstValue "".
        String[] value1 = datas[0].split("～");
        this.first = value1[0];
        if (value1.length >= 2) {
            this.firstValue = value1[1];
        } else {
            this.firstValue = "";
        }

        if (datas.length >= 2) {
            String[] value2 = datas[1].split("～");
            this.second = value2[0];
            if (value2.length >= 2) {
                this.secondValue = value2[1];
            } else {
                this.secondValue = "";
            }
        }
    }

    public String encode() {
        return first + "～" + firstValue + "！" + second + "～" + secondValue;
    }

    @Override
    public String toString() {
        // Shows only the first pair.
        return this.first + ":" + this.firstValue;
    }
}
