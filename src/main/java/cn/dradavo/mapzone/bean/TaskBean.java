/*
 * Holds a task's name, personnel and two dates, all as plain strings. The constructor sets them
 * and setters can change them, with no parsing or checking here.
 */
package cn.dradavo.mapzone.bean;

public class TaskBean {

    
    private String taskName ;
    private String taskPersonnel ;
    /**
     * Dates are kept as the text given, so their format and the order of task date and start date
     * are up to the caller.
     */
    private String taskDate ;
    private String taskStartDate ;
    
    
    public TaskBean( String taskName, String taskPersonnel, String taskDate, String taskStartDate) {
        super();
        this.taskName = taskName;
        this.taskPersonnel = taskPersonnel;
        this.taskDate = taskDate;
        this.taskStartDate = taskStartDate;
    }
    public String getTaskDate() {
        return taskDate;
    }
    public String getTaskName() {
        return taskName;
    }
    public String getTaskPersonnel() {
        return taskPersonnel;
    }
    public String getTaskStartDate() {
        return taskStartDate;
    }
    public void setTaskDate(String taskDate) {
        this.taskDate = taskDate;
    }
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    public void setTaskPersonnel(String taskPersonnel) {
        this.taskPersonnel = taskPersonnel;
    }
    public void setTaskStartDate(String taskStartDate) {
        this.taskStartDate = taskStartDate;
    }
    
    

  


}
