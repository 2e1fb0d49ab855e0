/*
 * Lists map projects by name, marking the currently open one with a visible checkbox, and handles
 * requests to switch to a project. switchProject takes a row position and passes the project to
 * openProject. openProject runs its checks in order before handing the project's parent path to
 * ProjectSwitcher.verifyProject. A project whose data file matches the path stored for a pending
 * delete is refused, and so is a project that is already open. When no project is set or no
 * database path is loaded, the switch happens at once; otherwise the user must confirm first.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.utils.DataConstants;

import java.io.File;
import java.util.List;

public class ProjectManagerAdapter extends BaseAdapter{
    private Context context;
    private List<MapProjectBean> projects;

    public ProjectManagerAdapter(Context context, List<MapProjectBean> projects){
        this.context = context;
        this.projects = projects;
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlist_item_container_new, parent, false);

            viewHolder = new ProjectViewHolder();
            ImageView imageView = convertView.findViewById(R.id.project_img_n);

            viewHolder.nameView = convertView.findViewById(R.id.project_name_n);

            viewHolder.checkBox = convertView.findViewById(R.id.cb_is_current_project);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ProjectViewHolder) convertView.getTag();
        }
        final MapProjectBean projectBean = projects.get(position);
        viewHolder.nameView.setText(projectBean.getProjectName());
        // Recomputed on each bind because a recycled view may have belonged to the current project
        // before.
        boolean flag = FileUtils.isCurrentProject(projectBean);
        if(flag){
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the checkbox's space, so names line up whether or not the row is
            // current.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ProjectViewHolder{
        TextView nameView;
        CheckBox checkBox;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller has to refresh
     * the view.
     */
    public void setProjects(List<MapProjectBean> projects) {
        this.projects = projects;
    }

    /**
     * 切换工程
     *
     * @param view
     * @param position
     */
    public void switchProject(View view, int position) {

        MzLog.logDebug("MapProgectsNewAdapter，执行切换工程");
        MapProjectBean project = projects.get(position);
        project.getProgrammeFileBean();

        MzLog.logDebug("project = " + project.getParentPath());
        openProject(project);
    }

    /**
     *  准备打开工程: 校验
     * @param project
     */
    private void openProject(final MapProjectBean project){
        // The stored path of a project being updated; a missing key yields the empty default.
        final String deleteProjectPath = MapSettings.getInstanceNoContext().getStringOrDefault(DataConstants.DELETE_PROJECT_PATH_KEY, "");
        String path = project.getProjectZdbPath();
        File file = new File(path);
        String projectName = file.getName();
        File deleteFile = new File(deleteProjectPath);
       final String  deleteProjectName = deleteFile.getName();
        String appName = MapSourceConfig.appName;
        // Only file names are compared, not full paths, so a project is blocked whenever its data
        // file has the same name as the one being updated.
        if(deleteProjectName.equals(projectName)){
            DialogUtils.getInstance().showMessageWithTitle(context, appName, "工程正在更新无法打开");
            return;
        }
        if (project.isOpen) {
            // 该工程已经被打开
            DialogUtils.getInstance().showMessageWithTitle(context, appName , "工程已经被打开");
            return;
        }
        // With no project set or no database loaded, there is nothing to leave, so no confirmation
        // is asked.
        if(TextUtils.isEmpty(MapSettings.getInstanceNoContext().getProject()) || !DataManager.getInstance().hasDbPath()){
            MzLog.logDebug("打开工程 ：project = " + project.getParentPath());
            ProjectSwitcher.verifyProject(context, project.getParentPath());
            return;
        }
        String title = "是否切换到工程: " + project.getProjectName();
        DialogUtils.getInstance().showMessageDialogOptional(context, appName, title,false,  new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                int viewId = v.getId();
                // Only the cancel button aborts; any other button in the dialog goes ahead with
                // the switch.
                if (viewId == R.id.dialog_cancel) {
                    return;
                }
                MzLog.logDebug("切换工程 ：project = " + project.getParentPath());
                ProjectSwitcher.verifyProject(context, project.getParentPath());
            }
        } );
    }
}
