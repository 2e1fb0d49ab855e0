/*
 * Process-wide singleton holding the step reached while opening a project, so a failed open can
 * resume from it. ProjectResetHelper sets it back to 0, and access is not synchronized.
 */
package cn.dradavo.mapzone.helper2;

/**
 * 打开工程的进度(步骤号)，打开失败后可从失败的步骤继续
 */
public class ProjectState {
    private static ProjectState instance = new ProjectState();
    private int step = 0;

    private ProjectState() {
    }

    public static ProjectState getInstance() {
        return instance;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
