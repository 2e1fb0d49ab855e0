/*
 * Holds a title, offset, limit and page size for a paged request, all read-only after
 * construction.
 */
package com.lorvetec.common.form;

public class PageRequest {
    private String title;
    private int offset;
    private int limit ;
    private int pageSize;

    /**
     * Fills in a page size of 60.
     */
    public PageRequest(int left, String title, int limit, int offset) {
        this(left,60,title,limit,offset);
    }
    /**
     * In both constructors the first int is ignored, and limit comes before offset in the
     * arguments.
     */
    public PageRequest(int left, int pageSize, String title, int limit, int offset) {
        this.pageSize = pageSize;
        this.title = title;
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String getTitle() {
        return title;
    }

    public int getPageSize() {
        return pageSize;
    }
}
