/*
 * Models a form configuration for Gson serialization. The top level holds the form id, name, type,
 * photo flag and version, plus a views value. Views holds a tab id and name with a list of
 * Widgets. Widgets carries the display and data-binding attributes of one control, with nested
 * Groups for sub-items. Gson uses field names as JSON keys by default, so renaming any field here
 * changes the JSON these classes produce.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

import java.util.ArrayList;
import java.util.List;

public class DatabaseToJsonBean{

    /**
     * Used as the form key when the JSON is added in memory, and as the file name base when it is
     * saved to disk.
     */
    private String form_id;
    private String form_name;
    /**
     * Expected to hold one of the two form type constants below; the short constructor uses the
     * single page value.
     */
    private String form_type;

    //单表单 "single_page" 多表单 "multi_page"
    public final static String FORM_TYPE_SINGLE_PAGE = "single_page";
    public final static  String FORM_TYPE_MULTI_PAGE = "multi_page";

    /**
     * Kept as a string, so it serializes as "true" in quotes rather than as a JSON boolean.
     */
    private String take_photo;
    private String version;

    /**
     * Declared as Object, so Gson writes whatever runtime value is stored. It starts as an empty
     * list, so new beans serialize "views" as [] instead of leaving the key out.
     */
    private Object views;

    /**
     * Every constructor leaves views as an empty list that the caller can replace through
     * setViews.
     */
    public DatabaseToJsonBean(String form_id, String form_name, String form_type, String take_photo, String version) {
        this.form_id = form_id;
        this.form_name = form_name;
        this.form_type = form_type;
        this.take_photo = take_photo;
        this.version = version;
        views = new ArrayList<>();
    }

    /**
     * Defaults to a single page form with take_photo "true" and version "1".
     */
    public DatabaseToJsonBean(String form_id, String form_name){
        this(form_id, form_name, FORM_TYPE_SINGLE_PAGE, "true", "1");
    }


    public String getForm_id() {
        return form_id;
    }

    public String getForm_name() {
        return form_name;
    }

    public String getForm_type() {
        return form_type;
    }

    public String getTake_photo() {
        return take_photo;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns Object, so callers must cast to the type they stored.
     */
    public Object getViews() {
        return views;
    }

    public void setForm_id(String form_id) {
        this.form_id = form_id;
    }

    public void setForm_name(String form_name) {
        this.form_name = form_name;
    }

    public void setForm_type(String form_type) {
        this.form_type = form_type;
    }

    public void setTake_photo(String take_photo) {
        this.take_photo = take_photo;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Accepts any object, including null; Gson leaves null fields out by default.
     */
    public void setViews(Object views) {
        this.views = views;
    }

    /**
     * One tab of the form, identified by tab_id and labelled by tab_name.
     */
    public static class Views{
        private String tab_id;
        private String tab_name;
        /**
         * Null until set; Gson leaves it out of the JSON while it is null.
         */
        private List<Widgets> widgets;

        public String getTab_id() {
            return tab_id;
        }

        public String getTab_name() {
            return tab_name;
        }

        public List<Widgets> getWidgets() {
            return widgets;
        }

        public void setTab_id(String tab_id) {
            this.tab_id = tab_id;
        }

        public void setTab_name(String tab_name) {
            this.tab_name = tab_name;
        }

        public void setWidgets(List<Widgets> widgets) {
            this.widgets = widgets;
        }

        /**
         * One control within a tab. Most attributes are strings, even boolean-like or numeric-like
         * ones such as show_title, text_size and height, and unset strings are left out of the
         * JSON. The int fields count, decimal_digits and max_len default to 0 and are always
         * written.
         */
        public static class Widgets{
            private String type;
            private String style;
            private String show_title;
            private String title;
            private String content;
            /**
             * data_key2 and data_key3 below are additional keys of the same kind.
             */
            private String data_key;
            private String data_key2;
            private String data_key3;
            /**
             * Paired with off_value and init_state below.
             */
            private String on_value;
            private String off_value;
            private String init_state;
            private String text_color;
            private String bg_color;
            private String text_size;
            private String state;

            /**
             * Plain text shown in an empty control.
             */
            private String hint;

            /**
             * Kept separate from save_format, so the displayed text can differ from the stored
             * value.
             */
            private String show_format;
            private String save_format;


            /**
             * Nested sub-items, each with its own data key, title and dictionary key.
             */
            private List<Groups> group;
            private String dictionary_key;
            /**
             * Stored as a string, not a number.
             */
            private String srid;
            /**
             * A primitive, so it is written as 0 when never set.
             */
            private int count;
            private String build_suggestion;
            //高度定义
            private String height;
            /**
             * A single string; this class does not parse it.
             */
            private String range;
            // 单位
            private String unit;
            // 小数位数
            private int decimal_digits;
            // 最大输入长度
            private  int max_len;

            public String getBg_color() {
                return bg_color;
            }

            public String getBuild_suggestion() {
                return build_suggestion;
            }

            public String getContent() {
                return content;
            }

            public int getCount() {
                return count;
            }

            public String getData_key() {
                return data_key;
            }

            public String getData_key2() {
                return data_key2;
            }

            public String getData_key3() {
                return data_key3;
            }

            public int getDecimal_digits() {
                return decimal_digits;
            }

            public String getDictionary_key() {
                return dictionary_key;
            }

            public List<Groups> getGroup() {
                return group;
            }

            public String getHeight() {
                return height;
            }

            public String getHint() {
                return hint;
            }

            public String getInit_state() {
                return init_state;
            }

            public int getMax_len() {
                return max_len;
            }

            public String getOff_value() {
                return off_value;
            }

            public String getOn_value() {
                return on_value;
            }

            public String getRange() {
                return range;
            }

            public String getSave_format() {
                return save_format;
            }

            public String getShow_format() {
                return show_format;
            }

            public String getShow_title() {
                return show_title;
            }

            public String getSrid() {
                return srid;
            }

            public String getState() {
                return state;
            }

            public String getStyle() {
                return style;
            }

            public String getText_color() {
                return text_color;
            }

            public String getText_size() {
                return text_size;
            }

            public String getTitle() {
                return title;
            }

            public String getType() {
                return type;
            }

            public String getUnit() {
                return unit;
            }

            public void setBg_color(String bg_color) {
                this.bg_color = bg_color;
            }

            public void setBuild_suggestion(String build_suggestion) {
                this.build_suggestion = build_suggestion;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public void setData_key(String data_key) {
                this.data_key = data_key;
            }

            public void setData_key2(String data_key2) {
                this.data_key2 = data_key2;
            }

            public void setData_key3(String data_key3) {
                this.data_key3 = data_key3;
            }

            public void setDecimal_digits(int decimal_digits) {
                this.decimal_digits = decimal_digits;
            }

            public void setDictionary_key(String dictionary_key) {
                this.dictionary_key = dictionary_key;
            }

            public void setGroup(List<Groups> group) {
                this.group = group;
            }

            public void setHeight(String height) {
                this.height = height;
            }

            public void setHint(String hint) {
                this.hint = hint;
            }

            public void setInit_state(String init_state) {
                this.init_state = init_state;
            }

            public void setMax_len(int max_len) {
                this.max_len = max_len;
            }

            public void setOff_value(String off_value) {
                this.off_value = off_value;
            }

            public void setOn_value(String on_value) {
                this.on_value = on_value;
            }

            public void setRange(String range) {
                this.range = range;
            }

            public void setSave_format(String save_format) {
                this.save_format = save_format;
            }

            public void setShow_format(String show_format) {
                this.show_format = show_format;
            }

            public void setShow_title(String show_title) {
                this.show_title = show_title;
            }

            public void setSrid(String srid) {
                this.srid = srid;
            }

            public void setState(String state) {
                this.state = state;
            }

            public void setStyle(String style) {
                this.style = style;
            }

            public void setText_color(String text_color) {
                this.text_color = text_color;
            }

            public void setText_size(String text_size) {
                this.text_size = text_size;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }

            /**
             * One sub-item of a widget: a data key, a display title and a dictionary key, all
             * strings left out of the JSON when null.
             */
            public static class Groups{
                private String data_key;
                private String title;
                private String dictionary_key;

                public String getData_key() {
                    return data_key;
                }

                public String getDictionary_key() {
                    return dictionary_key;
                }

                public String getTitle() {
                    return title;
                }

                public void setData_key(String data_key) {
                    this.data_key = data_key;
                }

                public void setDictionary_key(String dictionary_key) {
                    this.dictionary_key = dictionary_key;
                }

                public void setTitle(String title) {
                    this.title = title;
                }
            }

        }


    }


}
