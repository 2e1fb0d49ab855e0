/*
 * Shows the project list screen: on every resume it scans the configured data folder for projects,
 * optionally narrows them to a scheme, orders them newest-modified first and binds them to a list.
 * The same setup also builds a toolbox grid whose taps go to ToolBoxItemClickListener. A sort
 * button opens a popup of four rows, and every row click goes through one shared listener that
 * ticks the matching checkbox, re-sorts projectList in place and hands it back to the adapter. The
 * popup's checkboxes are only assigned when the popup is shown, so the sort handlers rely on
 * showSortPopup having run first. reloadProjects repeats the loading without rebuilding the
 * toolbox or the click wiring.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ProjectManagerAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.activity.CreateMapActivity;
import cn.dradavo.mapzone.activity.SelectPlanActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProjectConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.SyncCallbackStub;
import cn.dradavo.mapzone.view.zhengqu.PlanZQListFragment;
import cn.dradavo.mapzone.wiget.ToolItem;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment holding the loaded projects and the sort UI; createView must run before onResumeTry,
 * because setupProjectList looks views up through rootView.
 */
public class ProjectManagerFragment extends BaseFragment {
    private LinearLayout rootView;
    /**
     * Checkboxes of the sort popup, assigned anew each time showSortPopup opens it and null before
     * the first opening.
     */
    private CheckBox sortTimeAscBox;
    private CheckBox sortTimeDescBox;
    private CheckBox sortNameAscBox;
    private CheckBox sortNameDescBox;

    /**
     * Replaced by a fresh adapter on every setupProjectList and reloadProjects call.
     */
    private ProjectManagerAdapter projectAdapter;
    /**
     * Current, possibly scheme-filtered project list; the sort handlers reorder this same list
     * object in place and pass it to the adapter again.
     */
    private List<MapProjectBean> projectList;
    /**
     * Taken from the application in createView; ToolBoxItemClickListener.startDownload falls back
     * to it when the application has no data store.
     */
    SyncCallbackStub dataSource;

    /**
     * Orders projects oldest first by the last-modified time of each project's parent folder.
     * File.lastModified returns 0 for a missing path, so such projects come first. For folders
     * stamped 2000 and 1000, the one stamped 1000 moves ahead.
     */
    private void sortByTimeAsc() {
        Collections.sort(projectList, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean object1, MapProjectBean object2) {
                File file1 = new File(object1.getParentPath());
                long time1 = file1.lastModified();
                File file2 = new File(object2.getParentPath());
                long time2 = file2.lastModified();
                if (time1 > time2) {
                    return 1;
                } else if (time1 < time2) {
                    return -1;
                }
                return 0;
            }
        });
        // The list was sorted in place, so the adapter is given it again and notified; without the
        // notify the ListView keeps showing the old row order.
        projectAdapter.setProjects(projectList);
        projectAdapter.notifyDataSetChanged();
    }

    /**
     * Newest first by parent-folder modification time, the same order sortByModifiedDesc gives the
     * list when it is first shown.
     */
    private void sortByTimeDesc() {
        Collections.sort(projectList, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean object1, MapProjectBean object2) {
                File file1 = new File(object1.getParentPath());
                long time1 = file1.lastModified();
                File file2 = new File(object2.getParentPath());
                long time2 = file2.lastModified();
                if (time1 > time2) {
                    return -1;
                } else if (time1 < time2) {
                    return 1;
                }
                return 0;
            }
        });
        projectAdapter.setProjects(projectList);
        projectAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by the sort button and the four popup rows, dispatching on the clicked view's id. A
     * row click does not dismiss the popup, so it stays open after a choice until the user touches
     * outside it.
     */
    ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.project_manager_sort) {
                showSortPopup();
            } else if (id == R.id.above_for_time) {
                // The ticks are updated before sorting; the checkbox fields are set here because
                // these rows can only be clicked inside the popup that assigned them.
                updateSortCheckBoxes(v.getId());
                sortByTimeAsc();
            } else if (id == R.id.behind_for_time) {
                updateSortCheckBoxes(v.getId());
                sortByTimeDesc();
            } else if (id == R.id.above_for_name) {
                updateSortCheckBoxes(v.getId());
                // Name ascending: compares the last path segment of each parent folder with a
                // Chinese-locale Collator, so Chinese names follow that locale's collation rather
                // than raw character codes.
                Collections.sort(projectList, new Comparator<MapProjectBean>() {
                    @Override
                    public int compare(MapProjectBean object1, MapProjectBean object2) {
                        Comparator cmp = Collator.getInstance(Locale.CHINA);
                        File file1 = new File(object1.getParentPath());
                        String projectName1 = file1.getName();
                        File file2 = new File(object2.getParentPath());
                        String projectName2 = file2.getName();
                        // The collator's result is reduced to -1, 0 or 1 by sign.
                        if (cmp.compare(projectName1, projectName2) < 0) {
                            return -1;
                        } else if (cmp.compare(projectName1, projectName2) > 0) {
                            return 1;
                        }
                        return 0;
                    }
                });
                projectAdapter.setProjects(projectList);
                projectAdapter.notifyDataSetChanged();
            } else if (id == R.id.behind_for_name) {
                updateSortCheckBoxes(v.getId());
                // Same key as the ascending branch with the signs swapped, which gives reverse
                // collation order.
                Collections.sort(projectList, new Comparator<MapProjectBean>() {
                    @Override
                    public int compare(MapProjectBean object1, MapProjectBean object2) {
                        Comparator cmp = Collator.getInstance(Locale.CHINA);
                        File file1 = new File(object1.getParentPath());
                        String projectName1 = file1.getName();
                        File file2 = new File(object2.getParentPath());
                        String projectName2 = file2.getName();
                        if (cmp.compare(projectName1, projectName2) < 0) {
                            return 1;
                        } else if (cmp.compare(projectName1, projectName2) > 0) {
                            return -1;
                        }
                        return 0;
                    }
                });
                projectAdapter.setProjects(projectList);
                projectAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Takes no arguments; the fragment reads everything it needs from settings and configuration
     * when its view is created and resumed.
     */
    public static ProjectManagerFragment newInstance() {
        ProjectManagerFragment fragment = new ProjectManagerFragment();
        return fragment;
    }

    /**
     * Called by ToolBoxItemClickListener when the "新建" item is tapped.
     */
    final void openCreateMap() {
        Intent intent = new Intent(getActivity(), CreateMapActivity.class);
        startActivity(intent);
    }

    /**
     * Adds the built-in items in a fixed order, each gated by its configuration flag, then appends
     * any extra items. The labels are also the keys ToolBoxItemClickListener switches on, so a
     * label changed here must change there too. With every flag off and no extra options, the grid
     * is empty.
     */
    private ArrayList<ToolItem> buildToolBoxItems() {
        ArrayList<ToolItem> toolboxItems = new ArrayList<ToolItem>();
        if (APPConfiguration.ProjectManagement.isShowCreate) {
            toolboxItems.add(new ToolItem(R.drawable.ic_shortcut_createlayer_pressed, "新建"));
        }
        if (APPConfiguration.ProjectManagement.isShowDownload) {
            toolboxItems.add(new ToolItem(R.drawable.ic_download_normal, "下载"));
        }
        if (APPConfiguration.ProjectManagement.isAnalyData) {
            // This one flag adds two items.
            toolboxItems.add(new ToolItem(R.drawable.ic_analydata_normal, "数据接收"));
            toolboxItems.add(new ToolItem(R.drawable.ic_import_data_normal, "导入数据"));
        }
        ExtraOptions extraOptions = APPConfiguration.ProjectManagement.toolBoxExtraOptions;
        if (extraOptions != null) {
            // Extra items come after the built-ins; an extra item whose name equals a built-in
            // label would be handled as that built-in by the click listener.
            List<ToolItem> list = extraOptions.getExtraOptions();
            for (ToolItem toolItem : list) {
                toolboxItems.add(toolItem);
            }
        }
        return toolboxItems;
    }

    /**
     * Fills the grid from buildToolBoxItems and routes item taps to a listener that holds this
     * fragment.
     */
    private void setupToolBox() {
        GridView gvToolBox = rootView.findViewById(R.id.gv_tool_box_project_manager_fragment);
        ArrayList<ToolItem> items = buildToolBoxItems();
        gvToolBox.setAdapter(new ToolBoxAdapter(getActivity(), items));

        ToolBoxItemClickListener listener = new ToolBoxItemClickListener(this);
        gvToolBox.setOnItemClickListener(listener);
    }

    /**
     * Runs on every resume: rebuilds the toolbox, reloads and filters projects and installs a new
     * adapter, so a sort chosen in the popup falls back to newest first whenever the fragment
     * resumes.
     */
    private void setupProjectList() {

        setupToolBox();
        List<String> projectFolders = new ArrayList<>();

        // Only one folder is scanned: the data folder path held by MapSettings.
        String projectDir = MapSettings.getInstanceNoContext().getDataFolderPath();
        projectFolders.add(projectDir);
        projectList = loadProjects(projectFolders);
        // In start mode 1 each project gets a scheme id read through FileUtils, and the list is
        // narrowed to the scheme stored under selectSchemeIdKey; an empty stored value keeps the
        // list exactly as loadProjects returned it.
        if (APPConfiguration.MainPager.startMode == 1) {
            for (MapProjectBean data1 : projectList) {
                data1.setSchemeId(FileUtils.readSchemeId(data1));
            }
            final String selectedSchemeI = MapSettings.getInstanceNoContext().getStoredString(SelectPlanActivity.selectSchemeIdKey);
            if (!TextUtils.isEmpty(selectedSchemeI)) {
                projectList = filterByScheme(projectList, selectedSchemeI);
            }
        }

        // The sort button; its clicks open the sort popup through clickListener.
        ImageButton btnCreate = (ImageButton) rootView.findViewById(R.id.project_manager_sort);
        btnCreate.setOnClickListener(clickListener);

        ListView listView = (ListView) rootView.findViewById(R.id.showlistd_main_lv);
        // sortByModifiedDesc sorts projectList in place and returns it, so the adapter and the
        // field share the newest-first list.
        projectAdapter = new ProjectManagerAdapter(getActivity(), sortByModifiedDesc(projectList));
        listView.setAdapter(projectAdapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View itemView, int position, long id) {
                setActionInfo("打开工程");
                // Opening is delegated to the adapter with the tapped row view and position.
                projectAdapter.switchProject(itemView, position);
            }
        });
    }

    /**
     * Builds a square popup, its height set equal to a dimension-defined width, and centres it on
     * the activity window. It then stores each row's checkbox and wires each row to clickListener.
     */
    private void showSortPopup() {

        View contentView = View.inflate(getActivity(), R.layout.project_manager_sort_pop, null);
        int w = getActivity().getResources().getDimensionPixelSize(R.dimen.project_manager_sort_pop_w);
        int h = w;
        final PopupWindow window = new PopupWindow(contentView, w, h);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFocusable(true);
        // With a background drawable set and outside touch enabled, a touch outside the popup
        // dismisses it.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(true);

        window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The checkboxes are looked up in this freshly inflated content view, so the fields always
        // point at the popup currently shown.
        LinearLayout rl_Project = contentView.findViewById(R.id.above_for_time);
        sortTimeAscBox = contentView.findViewById(R.id.above_for_time_cb);
        rl_Project.setOnClickListener(clickListener);


        LinearLayout rl_MapName = contentView.findViewById(R.id.behind_for_time);
        sortTimeDescBox = contentView.findViewById(R.id.behind_for_time_cb);
        rl_MapName.setOnClickListener(clickListener);

        LinearLayout rl_MapTileUrl = contentView.findViewById(R.id.above_for_name);
        sortNameAscBox = contentView.findViewById(R.id.above_for_name_cb);
        rl_MapTileUrl.setOnClickListener(clickListener);

        LinearLayout btnMapSetting = contentView.findViewById(R.id.behind_for_name);
        sortNameDescBox = contentView.findViewById(R.id.behind_for_name_cb);
        btnMapSetting.setOnClickListener(clickListener);
    }

    /**
     * Reloads the list on every resume so projects added or changed elsewhere appear.
     */
    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        setupProjectList();
    }

    /**
     * Repeats the loading, scheme filtering and newest-first ordering of setupProjectList, but
     * leaves the toolbox and sort button as they are. The item click listener set earlier stays on
     * the ListView and reads the projectAdapter field, so taps reach the new adapter.
     */
    public void reloadProjects() {

        List<String> projectFolders = new ArrayList<>();
        String projectDir = MapSettings.getInstanceNoContext().getDataFolderPath();
        projectFolders.add(projectDir);
        projectList = loadProjects(projectFolders);
        if (APPConfiguration.MainPager.startMode == 1) {
            for (MapProjectBean data1 : projectList) {
                data1.setSchemeId(FileUtils.readSchemeId(data1));
            }
            final String selectedSchemeI = MapSettings.getInstanceNoContext().getStoredString(SelectPlanActivity.selectSchemeIdKey);
            if (!TextUtils.isEmpty(selectedSchemeI)) {
                projectList = filterByScheme(projectList, selectedSchemeI);
            }
        }
        ListView listView = (ListView) rootView.findViewById(R.id.showlistd_main_lv);
        projectAdapter = new ProjectManagerAdapter(getActivity(), sortByModifiedDesc(projectList));
        listView.setAdapter(projectAdapter);
    }

    /**
     * Needs a scheme id stored under "schemeID"; without one it shows a toast and returns.
     * Otherwise it opens PlanZQListFragment for that scheme through the activity's fragment
     * manager, in display mode 1 in portrait and mode 2 in any other orientation.
     */
    public void showDownloadSchemeDialog() {
        String scheme = MapSettings.getInstanceNoContext().getStoredString("schemeID");
        if (TextUtils.isEmpty(scheme)) {
            Toast.makeText(getContext(), "请先选择一个下载方案。", Toast.LENGTH_SHORT).show();
            return;
        }
        int displayMode;
        PlanZQListFragment selectZQDialog = new PlanZQListFragment();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayMode = 1;
        } else {
            displayMode = 2;
        }
        selectZQDialog.setDisplayMode(displayMode);
        selectZQDialog.setScopeId(scheme);
        selectZQDialog.show(getActivity().getFragmentManager(), "SelectZQDialog");
    }

    /**
     * Loads projects from the given folders through FileUtils. In start mode 1 with a non-empty
     * "schemeID" setting, it keeps only projects whose project config has a matching scheme id,
     * ignoring case. For example, a setting of "A1" keeps a project whose config says "a1". In
     * every other case the loaded list is returned unchanged.
     */
    private List<MapProjectBean> loadProjects(List<String> projectFolders) {
        List<MapProjectBean> projectList = FileUtils.loadProjects(projectFolders);
        List<MapProjectBean> res = new ArrayList<>();
        if (APPConfiguration.MainPager.startMode == 1) {
            String schemeId = MapSettings.getInstanceNoContext().getStringOrDefault("schemeID", "");
            if (TextUtils.isEmpty(schemeId)) {
                return projectList;
            }

            for (MapProjectBean item : projectList) {
                ProjectConfig projectConfig = SelectPlanListFragment.readProjectConfig(item.getParentPath());
                // A project without a readable config is dropped from the filtered result.
                if (projectConfig == null) {
                    continue;
                }
                if (schemeId.equalsIgnoreCase(projectConfig.getScheme_id())) {
                    res.add(item);
                }
            }
            return res;
        } else {
            return projectList;
        }
    }

    /**
     * Sorts the given list in place, newest parent-folder modification time first, and returns
     * that same list object so it can go straight into the adapter.
     */
    private List<MapProjectBean> sortByModifiedDesc(List<MapProjectBean> data) {
        Collections.sort(data, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean object1, MapProjectBean object2) {
                File file1 = new File(object1.getParentPath());
                long time1 = file1.lastModified();
                File file2 = new File(object2.getParentPath());
                long time2 = file2.lastModified();
                if (time1 > time2) {
                    return -1;
                } else if (time1 < time2) {
                    return 1;
                }
                return 0;
            }
        });
        return data;
    }

    /**
     * Inflates the layout and sets the list title: a stored "列表TITLE" value is applied first, then
     * a non-empty configured listName overrides it; if both are empty, the layout's own text
     * stays. Project loading waits for onResumeTry.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_project_manager, container, false);
        setActionInfo2("工程列表");
        TextView filnish = rootView.findViewById(R.id.list_name);
        //列表标题
        String text = MapSettings.getInstanceNoContext().getStoredString("列表TITLE");
        if (!TextUtils.isEmpty(text)) {
            filnish.setText(text);
        }
        String name = APPConfiguration.ProjectManagement.listName;
        if (!TextUtils.isEmpty(name)) {
            filnish.setText(name);
        }

        // Captured here for the download fallback in ToolBoxItemClickListener.
        this.dataSource = MapzoneApplication.getInstance().getDataManager();

        MzLog.logDebug("ProjectManagerFragment，工程列表");
        return rootView;
    }

    /**
     * Works like a radio group: it clears all four boxes, then ticks only the one belonging to the
     * given row id, and an unknown id leaves all of them unticked. It needs showSortPopup to have
     * assigned the fields.
     */
    private void updateSortCheckBoxes(int id) {
        sortTimeAscBox.setChecked(false);
        sortTimeDescBox.setChecked(false);
        sortNameAscBox.setChecked(false);
        sortNameDescBox.setChecked(false);
        if (id == R.id.above_for_time) {
            sortTimeAscBox.setChecked(true);
        }
        if (id == R.id.behind_for_time) {
            sortTimeDescBox.setChecked(true);
        }
        if (id == R.id.above_for_name) {
            sortNameAscBox.setChecked(true);
        }
        if (id == R.id.behind_for_name) {
            sortNameDescBox.setChecked(true);
        }

    }

    /**
     * Returns a new list, in the same order, holding only projects whose scheme id equals the
     * selected one exactly, case included. A project with a null scheme id is dropped, because
     * equals on the non-null selected id returns false.
     */
    private List<MapProjectBean> filterByScheme(List<MapProjectBean> projectList, String selectedSchemeI) {
        List<MapProjectBean> list = new ArrayList<>();
        for (MapProjectBean item : projectList) {
            if (selectedSchemeI.equals(item.getSchemeID())) {
                list.add(item);
            }
        }
        return list;
    }
}
