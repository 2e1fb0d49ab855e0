/*
 * Describes one attachment classification: a list of AdjunctItem entries, a ClassifyConfig with
 * display and limit settings, and an enabled flag that starts true. findItem resolves a string to
 * an item by case-insensitive name, and each nested AdjunctItem tracks done and total counts that
 * begin at zero.
 */
package com.calvira.dradavo.base.model;

import java.util.List;

public class AdjunctGroup {
    /**
     * Public, static and not final, so any code can replace this shared value.
     */
    public static String defaultClassifyId="DEFAULT_ADJUNCT_CLASSIFY_ID";
    private List<AdjunctItem> items;
    private ClassifyConfig config;
    private boolean enabled = true;

    public AdjunctGroup() {
    }

    public List<AdjunctItem> getItems() {
        return items;
    }

    public ClassifyConfig getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setItems(List<AdjunctItem> items) {
        this.items = items;
    }

    public AdjunctGroup(String classifyId, String classifyName, List<AdjunctItem> items, ClassifyConfig config, boolean enabled) {
        this.items = items;
        this.config = config;
        this.enabled = enabled;
    }

    /**
     * Compares the upper-cased argument with each item's upper-cased name, not its code, and
     * returns the first match: "photo" finds an item named "Photo". A null argument is treated as
     * "", a null item list gives null, and an item whose name is null throws.
     */
    public AdjunctItem findItem(String code){
        if(code ==null)code="";
        code=code.toUpperCase();
        if(items !=null)
        for (AdjunctItem item:
             items) {
            if(item.getName().toUpperCase().equals(code)){
                return item;
            }
        }
        return null;
    }

    /**
     * Immutable settings for a classification; every value is fixed by the constructor.
     */
    public static class ClassifyConfig {
        private boolean required;
        private String title;
        private int maxCount;
        private String hint;
        private String label;
        private String description;

        public ClassifyConfig(boolean required, String title, int maxCount, String hint, String label, String description) {
            this.required = required;
            this.title = title;
            this.maxCount = maxCount;
            this.hint = hint;
            this.label = label;
            this.description = description;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public String getHint() {
            return hint;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * Only done has a setter; total stays 0 under either constructor.
     */
    public static class AdjunctItem {

        private String name;
        private String code;
        private int total;
        private int done;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public int getDone() {
            return done;
        }

        public int getTotal() {
            return total;
        }

        public AdjunctItem() {
        }

        public AdjunctItem(String name,String code) {
            
            this.name = name;
            this.code = code;
            this.total = 0;
            this.done = 0;
        }

        public void setDone(int done) {
            this.done = done;
        }


    }


}
