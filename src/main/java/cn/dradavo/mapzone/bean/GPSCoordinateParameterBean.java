/*
 * Holds one coordinate transformation setting: source and target SRIDs and names, the method type,
 * a parameter array, a setting name, and where the parameters came from. toString joins these with
 * colons, and the String constructor reads that form back, so the two must keep the same field
 * order. The dx, dy and dz getters read the parameter array, not the dx, dy and dz fields that the
 * setters write.
 */
package cn.dradavo.mapzone.bean;

public class GPSCoordinateParameterBean {
    //源坐标系的描述
    private String sourceSrid;
    //目标坐标系的描述
    private String targetSrid;
    //源坐标系名称
    private String sourceCoordinateName;
    // 目标坐标系名
    private String targetCoordinateName;

    // 坐标转换类型
    private String type;

    // 坐标转换参数
    private double dx;
    private double dy;
    private double dz;

    private double paramA;
    private double paramB;
    private double paramC;
    private double paramD;
    /**
     * Separator for both toString and the parsing constructor; a name that contains ':' would
     * shift every later field when read back.
     */
    private String splite = ":";
    /**
     * Parameter values in order. The array is null until set, and getDx, getDy and getDz read
     * indexes 0 to 2, so they throw while it is null or shorter than 3.
     */
    private double[] canshu = null;
    //转换设置名字
    private String gpsSettingName;
    //坐标转换的参数的来源类型
    private ParameterSourceType sourceType;

    public GPSCoordinateParameterBean() {
        sourceType = ParameterSourceType.ParameterFromUser;
    }

    public GPSCoordinateParameterBean(ParameterSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public GPSCoordinateParameterBean(String parameterInfoString) {
        //源坐标系的SRID；目标坐标系SRID；  源坐标系名称；目标坐标系名称；坐标转换方法；参数A；参数B；参数C；转换关系描述；参数类型
        String[] values = parameterInfoString.split(splite);
        sourceSrid = values[0];
        targetSrid = values[1];
        sourceCoordinateName = values[2];
        targetCoordinateName = values[3];
        type = values[4];
        // Only this exact type reads values 5 to 8; for any other type, canshu and gpsSettingName
        // stay null. For example, "a:b:c:d:五参数:1.0:2.0:3.0:n:0" gives canshu {1.0, 2.0, 3.0}, name
        // n, and source type ParameterFromUser.
        if (type.equals("五参数")) {
            this.canshu = new double[3];
            canshu[0] = Double.parseDouble(values[5]);
            canshu[1] = Double.parseDouble(values[6]);
            canshu[2] = Double.parseDouble(values[7]);
            gpsSettingName = values[8];
        }
        // The tenth value is the source type code. Strings without it get ParameterFromOldData,
        // and a non-numeric code throws NumberFormatException.
        if (values.length > 9) {
            sourceType = ParameterSourceType.valueOf(Integer.valueOf(values[9]).intValue());
        } else {
            sourceType = ParameterSourceType.ParameterFromOldData;
        }
    }

    //设置三参数的数据
    public void setData(String sourceSrid, String targetSrid, String sourceCoordinateName, String targetCoordinateName,
            String type, double dx, double dy, double dz, String gpsSettingName) {
        this.sourceSrid = sourceSrid;
        this.targetSrid = targetSrid;
        this.sourceCoordinateName = sourceCoordinateName;
        this.type = type;
        this.dz = dz;
        this.dy = dy;
        this.dx = dx;
        // The three shifts also go into a new canshu array, which is what getDx and toString read.
        // sourceType is left as the constructor set it.
        this.canshu = new double[]{dx, dy, dz};
        this.targetCoordinateName = targetCoordinateName;
        this.gpsSettingName = gpsSettingName;
    }

    // 设置五参数的数据
    public void setData(String sourceSrid, String targetSrid, String sourceCoordinateName, String targetCoordinateName,
            String type, double[] canshu, String gpsSettingName) {
        this.sourceSrid = sourceSrid;
        this.targetSrid = targetSrid;
        this.sourceCoordinateName = sourceCoordinateName;
        this.type = type;
        // Keeps the caller's array reference, so later changes to that array show through getDx
        // and toString.
        this.canshu = canshu;
        this.targetCoordinateName = targetCoordinateName;
        this.gpsSettingName = gpsSettingName;
    }

    //格式转换成字符串
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        //源坐标系的SRID；目标坐标系SRID；  源坐标系名称；目标坐标系名称；坐标转换方法；参数A；参数B；参数C；转换关系描述；参数类型
        stringBuilder.append(sourceSrid);
        stringBuilder.append(splite);
        stringBuilder.append(targetSrid);
        stringBuilder.append(splite);
        stringBuilder.append(sourceCoordinateName);
        stringBuilder.append(splite);
        stringBuilder.append(targetCoordinateName);
        stringBuilder.append(splite);
        stringBuilder.append(type);
        stringBuilder.append(splite);
        // A null canshu writes no parameter slots, so the setting name directly follows the type.
        if (canshu != null) {
            for (double can : canshu) {
                stringBuilder.append(Double.toString(can));
                stringBuilder.append(splite);
            }
        }
        stringBuilder.append(gpsSettingName);
        stringBuilder.append(splite);
        //添加来源
        stringBuilder.append(sourceType.getVaule());
        return stringBuilder.toString();
    }

    //字段名称:转换关系描述
    public String getFieldName() {
        // For example, source A, target B and setting S give "A到B,S".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sourceCoordinateName);
        stringBuilder.append("到");
        stringBuilder.append(targetCoordinateName);
        stringBuilder.append(",");
        stringBuilder.append(gpsSettingName);
        return stringBuilder.toString();
    }

    public String getSourceSrid() {
        return sourceSrid;
    }

    public void setSourceSrid(String sourceSrid) {
        this.sourceSrid = sourceSrid;
    }

    public String getTargetSrid() {
        return targetSrid;
    }

    public void setTargetSrid(String targetSrid) {
        this.targetSrid = targetSrid;
    }

    public String getSourceCoordinateName() {
        return sourceCoordinateName;
    }

    public void setSourceCoordinateName(String sourceCoordinateName) {
        this.sourceCoordinateName = sourceCoordinateName;
    }

    public String getTargetCoordinateName() {
        return targetCoordinateName;
    }

    public void setTargetCoordinateName(String targetCoordinateName) {
        this.targetCoordinateName = targetCoordinateName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getDx() {
        return canshu[0];//五参数
    }

    public void setDx(double dx) {
        this.dx = dx;
    }

    public double getDy() {
        return canshu[1];//五参数
    }

    public void setDy(double dy) {
        this.dy = dy;
    }

    public double getDz() {
        return canshu[2];//五参数
    }

    public void setDz(double dz) {
        this.dz = dz;
    }

    public String getGpsSettingName() {
        return gpsSettingName;
    }

    public void setGpsSettingName(String gpsSettingName) {
        this.gpsSettingName = gpsSettingName;
    }

    public void setCanshu(double[] canshu) {
        this.canshu = canshu;
    }

    public ParameterSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(ParameterSourceType sourceType) {
        this.sourceType = sourceType;
    }

    //判断参数是否可以公开
    public boolean isPublicable() {
        // Only user-entered and old-data parameters may be published; scanned and registered ones
        // may not.
        if (this.sourceType == ParameterSourceType.ParameterFromOldData || this.sourceType
                == ParameterSourceType.ParameterFromUser) {
            return true;
        }
        return false;
    }

    //参数来源的枚举
    public static enum ParameterSourceType {
        ParameterFromUser(0),//由用户输入或计算产生
        ParameterFromScanQRCode(1),//由二维码扫描得到
        ParameterFromRegistration(2),//由注册得到
        ParameterFromOldData(3);//由升级程序或部分缺省值

        private int vaule;

        ParameterSourceType(int _vaule) {
            vaule = _vaule;
        }

        public int getVaule() {
            return vaule;
        }

        /**
         * Maps 0 to 3 to their constants; any other number also yields ParameterFromOldData.
         */
        public static ParameterSourceType valueOf(int value) {
            switch (value) {
                case 0:
                    return ParameterFromUser;
                case 1:
                    return ParameterFromScanQRCode;
                case 2:
                    return ParameterFromRegistration;
                case 3:
                    return ParameterFromOldData;
                default:
                    return ParameterFromOldData;
            }
        }
    }
}
