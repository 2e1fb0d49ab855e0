/*
 * Holds a report's title, code, status, owner, count, time and attachment list, and decides
 * whether the report counts as empty.
 */
package com.lorvetec.common.form;

import com.lorvetec.common.cache.CodeNode;

import java.util.Date;
import java.util.List;

public class ReportRecord {

    private String title;
    private String code;

    private int status;

    private BinaryChoice owner;
    private int count;

    private Date time;
    private List<CodeNode> attachments;


    public void setAttachments(List<CodeNode> items) {
        this.attachments = items;
    }

    public ReportRecord() {
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public BinaryChoice getOwner() {
        return owner;
    }


    public int getStatus() {
        return status;
    }

    public List<CodeNode> getAttachments() {
        return attachments;
    }

    public int getCount() {
        return count;
    }


    /**
     * With status 2, the record is empty when no time is set. With any other status, it is empty
     * when the attachment list is null or has no items.
     */
    public boolean isEmpty(){
        if(status==2){
            return time==null;
        }else{
            return attachments==null||attachments.isEmpty();
        }
    }
    public void setTime(Date time, Date deadline) {
        this.time = time;
    }

    public void setOwner(BinaryChoice owner) {
        this.owner = owner;
    }

    /**
     * Clears both the attachments and the time, so isEmpty returns true afterwards whatever the
     * status.
     */
    public void clearAttachments() {
        this.attachments = null;
        this.time = null;
    }
}
