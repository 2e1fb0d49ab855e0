/*
 * Lists map projects with their names and last-modified times, marks the current project and opens
 * or switches projects. switchProject records the chosen row and hands it to the static
 * openProject. openProject refuses a project whose database file name matches the path stored in
 * settings under the delete-project key. It opens the project at once when no project is set or
 * the data manager has no database path, and otherwise asks for confirmation first.
 * ProjectSwitcher does the actual opening, using the project's parent path.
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
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.draderio.layer.config.DataManager;
import com.tornelor.utils.DataConstants;

import java.io.File;
import java.util.List;

public class MapProjectAdapter extends BaseAdapter {
    private Context context;
    private List<MapProjectBean> projects;
    private MapProjectBean selectedProject;

    class ProjectViewHolder {
        TextView nameText;
        CheckBox tglSelect;
        TextView updateTimeText;

        ProjectViewHolder() {
        }
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return 0L;
    }

    public MapProjectAdapter(Context context, List<MapProjectBean> projects) {
        this.context = context;
        this.projects = projects;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.projects.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return this.projects.get(position);
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectViewHolder projectViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.select_plan_list_item, parent, false);
            projectViewHolder = new ProjectViewHolder();
            convertView.findViewById(R.id.project_img_n);
            projectViewHolder.nameText = (TextView) convertView.findViewById(R.id.project_name_n);
            projectViewHolder.tglSelect = (CheckBox) convertView.findViewById(R.id.cb_is_current_project);
            projectViewHolder.updateTimeText = (TextView) convertView.findViewById(R.id.tv_update_time);
            convertView.setTag(projectViewHolder);
        } else {
            projectViewHolder = (ProjectViewHolder) convertView.getTag();
        }
        // The text and the marker are set again on every call because the holder may belong to a
        // recycled row.
        MapProjectBean mapProjectBean = this.projects.get(position);
        projectViewHolder.nameText.setText(mapProjectBean.getProjectName());
        projectViewHolder.updateTimeText.setText(mapProjectBean.getLastModified());
        // INVISIBLE keeps the space for the marker, so the rows stay aligned.
        if (FileUtils.isCurrentProject(mapProjectBean)) {
            projectViewHolder.tglSelect.setVisibility(View.VISIBLE);
        } else {
            projectViewHolder.tglSelect.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setProjects(List<MapProjectBean> projects) {
        this.projects = projects;
    }

    public static void openProject(final Context context, final MapProjectBean project) {
        final String Mp = MapSettings.getInstanceNoContext().getStringOrDefault(DataConstants.DELETE_PROJECT_PATH_KEY, "");
        // Only file names are compared, not full paths, so a project in another folder with the
        // same file name is also refused.
        String zdb = new File(project.getProjectZdbPath()).getName();
        String pro = new File(Mp).getName();
        final String appName = MapSourceConfig.appName;
        if (!pro.equals(zdb)) {
            // Opens without a prompt because there is no open project to switch away from.
            if (TextUtils.isEmpty(MapSettings.getInstanceNoContext().getProject()) || !DataManager.getInstance().hasDbPath()) {
                MzLog.logDebug("打开工程 ：project = " + project.getParentPath());
                openProject_try(context, project);
                return;
            } else {
                String msg = "是否切换到工程: " + project.getProjectName();
                DialogUtils.getInstance();
                DialogUtils.showMessageDialogOptional(context, appName, msg, false, new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        // Cancel leaves the current project open.
                        if (v.getId() == R.id.dialog_cancel)
                            return;
                        MzLog.logDebug("切换工程 ：project = " + project.getParentPath());
                        openProject_try(context, project);
                    }
                });
                return;
            }
        }
        // Reached only when the two file names are equal.
        DialogUtils.getInstance();
        DialogUtils.showMessageWithTitle(context, appName, "工程正在更新无法打开");
    }

    /**
     * Opens the project by its parent folder and not by its database file path.
     */
    private static void openProject_try(Context context, MapProjectBean project) {
        ProjectSwitcher.openProject(context, project.getParentPath());
    }

    public void switchProject(View view, int position) {
        MzLog.logDebug("MapProgectsNewAdapter，执行切换工程");
        // Kept in a field, so the last chosen project stays available after the call.
        this.selectedProject = this.projects.get(position);
        this.selectedProject.getProgrammeFileBean();
        MzLog.logDebug("project = " + this.selectedProject.getParentPath());
        openProject(this.context, this.selectedProject);
    }
}
