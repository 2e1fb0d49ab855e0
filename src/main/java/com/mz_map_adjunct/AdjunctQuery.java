/*
 * Builds the where clause for FS_DOCUMENT queries in a growing StringBuilder, adding conditions
 * joined by and through the nested builder. The clause stays null until the first condition is
 * added, and AdjunctManager reads null as no filter. String conditions are escaped by doubling
 * single quotes, while appendRaw text goes in untouched.
 */
package main.java.com.mz_map_adjunct;

import java.util.ArrayList;
import java.util.List;

public class AdjunctQuery {

    /**
     * Null until the first builder call; getWhereClause returns this live builder, not a copy.
     */
    private StringBuilder whereClause;

    /** 与之有关查询值 */
    private List<String> values = new ArrayList<String>();

    public AdjunctQuery() {
    }

    private StringBuilder resetWhere() {
        this.whereClause = new StringBuilder();
        return this.whereClause;
    }

    public StringBuilder getWhereClause() {
        return whereClause;
    }

    /**
     * 照片信息查询构造器
     */
    public static class AdjunctQueryBuilder {

        private AdjunctQuery query = new AdjunctQuery();

        /** 转义SQL字符串中的单引号 */
        private static String escape(String value) {
            // Example: O'Neil becomes O''Neil, which SQLite reads back as O'Neil inside a quoted
            // literal.
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * 设置Type
         * 
         * @param type
         * @return
         */
        public AdjunctQueryBuilder withType(int type) {
            StringBuilder clause = prepareClause();

            // An int cannot contain a quote, so this value goes in unquoted and unescaped.
            clause.append("ADJUNCT_TYPE=" + type);
            this.query.values.add(type + "");
            return this;
        }

        /**
         * 设置BodyGuid
         * 
         * @param bodyGuid
         * @return
         */
        public AdjunctQueryBuilder withBodyGuid(String bodyGuid) {
            StringBuilder clause = prepareClause();

            clause.append("MAIN_BODY_GUID='" + escape(bodyGuid) + "'");
            this.query.values.add(bodyGuid);
            return this;
        }

        /**
         * The raw text must already be valid SQL, because it is neither quoted nor escaped.
         */
        public AdjunctQueryBuilder appendRaw(String raw) {
            StringBuilder clause = prepareClause();
            clause.append(raw);

            return this;
        }

        private StringBuilder prepareClause() {
            StringBuilder clause = this.query.getWhereClause();
            // The first condition starts the clause and each later one is preceded by and.
            // Example: withType(1) then withName("a") gives ADJUNCT_TYPE=1 and ADJUNCT_NAME='a'.
            if (clause == null) {
                clause = this.query.resetWhere();
            } else {
                clause.append(" and ");
            }

            return clause;
        }

        /**
         * 设置围成的范围
         * @param lon1 最小x轴
         * @param lat1 最小Y轴
         * @param lon2 最大x轴
         * @param lat2 最大Y轴
         * @return AdjunctQueryBuilder
         */
        public AdjunctQueryBuilder withBounds(double lon1, double lat1, double lon2, double lat2) {
            StringBuilder clause = prepareClause();
            
            // between is inclusive and needs lon1 not greater than lon2; when the two differ by
            // more than 180 the two-sided branch is taken instead. Example: 100 and 110 give
            // ADJUNCT_LON between 100.0 and 110.0.
            if (Math.abs(lon1 - lon2) > 180) {
                clause.append("((ADJUNCT_LON >" + lon2 + " and ADJUNCT_LON<180) or (ADJUNCT_LON<" + lon1
                        + " and  ADJUNCT_LON>-180)) and ");
            } else {
                clause.append("ADJUNCT_LON between " + lon1 + " and " + lon2 + " and ");
            }
           
            if (Math.abs(lat1 - lat2) > 180) {
                clause.append("((ADJUNCT_LAT >" + lat2 + " and ADJUNCT_LAT<180) or (ADJUNCT_LAT<" + lat1
                        + " and  ADJUNCT_LAT>-180))");
            } else {
                clause.append("ADJUNCT_LAT between " + lat1 + " and " + lat2);
            }
            return this;
        }

        /**
         * 更具照片名称查询
         * @param name 照片名称
         * @return AdjunctQueryBuilder
         */
        public AdjunctQueryBuilder withName(String name) {
            StringBuilder clause = prepareClause();

            clause.append("ADJUNCT_NAME=" + "'" + escape(name) + "'");
            this.query.values.add(name);
            return this;
        }
        /**
         * 获得查询器
         * @return AdjunctQuery
         */
        public AdjunctQuery build() {
            // Returns the builder's own instance, so later builder calls still change a query that
            // was already built.
            return this.query;
        }

    }

}
