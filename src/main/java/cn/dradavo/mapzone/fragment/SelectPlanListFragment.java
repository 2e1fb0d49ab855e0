/*
 * Lists the map projects found under the configured data folder and lets the user narrow, sort and
 * open them. A background scan builds MapProjectBean objects, tags each with a scheme id read by
 * ProjectUtils, and stores them in the shared projects field. A UI-thread step then shows either
 * the whole list or only projects whose scheme id equals the selected scheme's name. The sort
 * popup reorders projects in place before the same filtering is reapplied. The load and upload
 * buttons open PlanZQListFragment for the selected scheme, and the host's refreshMenu() value
 * decides which bottom controls show.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.upload.model.AttachmentItem;
import app.upload.model.UploadBatch;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.MapProjectAdapter;
import cn.dradavo.mapzone.activity.SelectPlanActivity;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProjectConfig;
import cn.dradavo.mapzone.dialog.DownloadTipDialog;
import cn.dradavo.mapzone.util.ProjectUtils;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.view.zhengqu.PlanZQListFragment;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Must be hosted by SelectPlanActivity: createView casts the activity, and most view updates
 * consult its refreshMenu() value.
 */
public class SelectPlanListFragment extends BaseFragment {

    private View rootView;
    private LinearLayout noDataLayout;
    private TextView schemeNameView;
    private LinearLayout listLayout;
    private TextView projectNameView;
    private TextView appIdView;
    private TextView createTimeView;
    private TextView workAreaView;
    private View uploadView;
    private ListView planListView;
    private MapProjectAdapter planAdapter;
    private TextView lastOpenView;
    private TextView loadDataView;
    /**
     * Path of the last opened project file from MapSettings; it is matched case-insensitively
     * against each project's mzmap path.
     */
    private String lastOpenPath;

    private ImageButton sortBtn;
    private View lastOpenProjectView;
    private View menuBarDataListFragment;

    /**
     * Full, unfiltered scan result. The background scan replaces the whole list object and sorting
     * reorders it in place; filtered views are built as new lists from it.
     */
    private List<MapProjectBean> projects = new ArrayList<>();

    /**
     * When true the scheme filter is bypassed; setScheme resets it to false and showAllProjects
     * sets it to true.
     */
    private boolean showAll = false;

    private CheckBox timeAsc;
    private CheckBox timeDesc;
    private CheckBox nameAsc;
    private CheckBox nameDesc;

    /**
     * Set in createView; the background scan stores its result but skips the UI update while this
     * is false.
     */
    private boolean viewCreated = false;


    private SelectPlanActivity planActivity;

    /**
     * One listener serves the bottom buttons, the sort button and the rows of the sort popup.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.tv_loadData) {
                // The load and upload buttons share one flow: if the stored setting
                // isClickCheckBox is true the area dialog opens at once. Otherwise
                // DownloadTipDialog is shown first and only its confirm callback opens the area
                // dialog; cancel does nothing.
                if (MapSettings.getInstance().getBooleanSetting("isClickCheckBox")) {
                    showPlanZQDialog();
                } else {
                    DownloadTipDialog tipDialog = new DownloadTipDialog();
                    tipDialog.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                        @Override
                        public void onConfirm() {
                            showPlanZQDialog();
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                    tipDialog.show(planActivity.getSupportFragmentManager(), "DataTransmissionTipDialog");
                }
            } else if (id == R.id.project_manager_sort) {
                showSortPopup();
            } else if (id == R.id.tv_last_open_project) {
                openLastProject(lastOpenPath);
            } else if (id == R.id.tv_upload) {
                //若已勾选 则直接显示
                if (MapSettings.getInstance().getBooleanSetting("isClickCheckBox")) {
                    showPlanZQDialog();
                } else {
                    DownloadTipDialog tipDialog = new DownloadTipDialog();
                    tipDialog.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                        @Override
                        public void onConfirm() {
                            showPlanZQDialog();
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                    tipDialog.show(planActivity.getSupportFragmentManager(), "DataTransmissionTipDialog");
                }
            } else if (id == R.id.above_for_time) {
                // Each sort option first moves the tick to its own checkbox, then reorders the
                // shared list.
                updateSortChecks(id);
                // 根据修改时间  正序
                sortByTimeAsc();
            } else if (id == R.id.behind_for_time) {
                updateSortChecks(id);
                //根据修改时间  倒序
                sortByTimeDesc();
            } else if (id == R.id.above_for_name) {
                updateSortChecks(id);
                //根据名称  正序
                Collections.sort(projects, new Comparator<MapProjectBean>() {
                    @Override
                    public int compare(MapProjectBean o1, MapProjectBean o2) {
                        // Compares the last folder name of each parent path with a Chinese-locale
                        // Collator, so a parent path ending in /beta sorts by beta; ties return 0
                        // and keep their order because Collections.sort is stable.
                        Collator collator = Collator.getInstance(Locale.CHINA);
                        File t1 = new File(o1.getParentPath());
                        File t2 = new File(o2.getParentPath());
                        String n1 = t1.getName();
                        String n2 = t2.getName();
                        if (collator.compare(n1, n2) < 0)
                            return -1;
                        else if (collator.compare(n1, n2) > 0)
                            return 1;
                        else
                            return 0;
                    }
                });
                // Sorts the full list in place and shows it, filtered again by the selected scheme
                // unless all projects are shown.
                refreshSorted();
            } else if (id == R.id.behind_for_name) {
                updateSortChecks(id);
                //根据名称  倒序
                Collections.sort(projects, new Comparator<MapProjectBean>() {
                    @Override
                    public int compare(MapProjectBean o1, MapProjectBean o2) {
                        Collator collator = Collator.getInstance(Locale.CHINA);
                        File t1 = new File(o1.getParentPath());
                        File t2 = new File(o2.getParentPath());
                        String n1 = t1.getName();
                        String n2 = t2.getName();
                        // The signs are swapped from the ascending comparator, giving reverse
                        // collation order.
                        if (collator.compare(n1, n2) < 0)
                            return 1;
                        else if (collator.compare(n1, n2) > 0)
                            return -1;
                        else
                            return 0;
                    }
                });
                refreshSorted();
            }
        }

    };

    /**
     * 时间排序 正序
     */
    private void sortByTimeAsc() {
        // 根据修改时间 正序排列
        Collections.sort(projects, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean a, MapProjectBean b) {
                File aFile = new File(a.getParentPath());
                File bFile = new File(b.getParentPath());

                // File.lastModified returns 0 for a missing folder, so such projects sort as
                // oldest. Example: times 1000 and 2000 give -1, placing the 1000 folder first.
                long t1 = aFile.lastModified();
                long t2 = bFile.lastModified();

                if (t1 > t2) {
                    return 1;
                } else if (t1 < t2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        refreshSorted();
    }

    /**
     * 时间排序 倒序
     */
    private void sortByTimeDesc() {
        // 根据修改时间  重新排列
        Collections.sort(projects, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean a, MapProjectBean b) {
                File aFile = new File(a.getParentPath());
                File bFile = new File(b.getParentPath());

                long t1 = aFile.lastModified();
                long t2 = bFile.lastModified();

                // Reversed signs: a folder modified at 2000 comes before one at 1000.
                if (t1 > t2) {
                    return -1;
                } else if (t1 < t2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        refreshSorted();
    }

    /**
     * filterBySchemeId walks projects in order, so the filtered list keeps the order just applied.
     */
    private void refreshSorted() {
        if (!showAll && schemeInfo != null) {
            filterByScheme();
        } else {
            refreshList(projects);
        }
    }

    /**
     * The selected download scheme; its name is the value projects are filtered by, and null
     * leaves the full list shown.
     */
    private UploadBatch schemeInfo;

    /**
     * Installs an empty adapter, then scans in the background; the scan result arrives later
     * through loadProjects(Activity).
     */
    private void loadProjects() {
        // Header fields are filled first; both calls rely on initViews having run.
        updateSchemeInfo();
        updateTitle();

        // Replaced with an empty list, so until the scan finishes, opening the last project finds
        // nothing. The scan starts only after this, so its result is kept.
        projects = new ArrayList<>();
        // sortByModifiedDesc sorts in place and returns its argument, so the adapter starts with
        // the same empty list object.
        planAdapter = new MapProjectAdapter(getActivity(), sortByModifiedDesc(projects));
        planListView.setAdapter(planAdapter);

        planListView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("打开工程");
                // Row taps go to the adapter, which switches project using the tapped row view and
                // its position.
                planAdapter.switchProject(view, position);
            }
        });

        lastOpenPath = MapSettings.getInstance().getXmlPath();
        updateLastOpenView();
        // refreshList needs planAdapter, so it can run only after the adapter was installed above.
        refreshList(projects);

        loadProjects(getActivity());
    }

    private void initViews() {
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.linear_no_data);
        schemeNameView = (TextView) rootView.findViewById(R.id.tv_icon_scheme_name);

        LinearLayout linear_head_detail = (LinearLayout) rootView.findViewById(R.id.linear_head_detail);

        listLayout = (LinearLayout) rootView.findViewById(R.id.linear_list);

        projectNameView = (TextView) rootView.findViewById(R.id.tv_project_name);

        appIdView = (TextView) rootView.findViewById(R.id.tv_app_id);
        createTimeView = (TextView) rootView.findViewById(R.id.tv_create_time);
        workAreaView = (TextView) rootView.findViewById(R.id.tv_work_area);
        uploadView = rootView.findViewById(R.id.tv_upload);

        planListView = (ListView) rootView.findViewById(R.id.listview_plan_list);
        lastOpenView = (TextView) rootView.findViewById(R.id.tv_last_open_project);

        sortBtn = (ImageButton) rootView.findViewById(R.id.project_manager_sort);
        loadDataView = (TextView) rootView.findViewById(R.id.tv_loadData);
        lastOpenProjectView = rootView.findViewById(R.id.layout_last_open_project);
        menuBarDataListFragment = rootView.findViewById(R.id.layout_bottom_menu_bar_data_list_fragment);

        // The four click targets all share clickListener.
        sortBtn.setOnClickListener(clickListener);
        uploadView.setOnClickListener(clickListener);
        loadDataView.setOnClickListener(clickListener);
        lastOpenView.setOnClickListener(clickListener);

    }

    /**
     * When refreshMenu() returns 1 the last-open area is hidden: the whole bottom bar in show-all
     * mode, only the last-project row otherwise. In other modes the button shows the last path
     * segment with .mzmap removed, e.g. /data/forest/plot.mzmap becomes plot, and is hidden for an
     * empty or null path.
     */
    private void updateLastOpenView() {
        if (planActivity.refreshMenu() == 1) {
            if (showAll) {
                menuBarDataListFragment.setVisibility(View.GONE);
            } else {
                lastOpenProjectView.setVisibility(View.GONE);
            }
        } else {
            if (TextUtils.isEmpty(lastOpenPath)) {
                lastOpenView.setVisibility(View.GONE);
            } else {
                String[] parts = lastOpenPath.split("/");
                String projectName = parts[parts.length - 1];
                projectName = projectName.replace(".mzmap", "");
                lastOpenView.setText(projectName);
            }
        }
    }

    /**
     * The null guard lets setScheme call this before the view exists. Title precedence: the
     * show-all text, then the scheme's path, then the generic list title.
     */
    private void updateTitle() {
        if (projectNameView == null) {
            return;
        }

        if (showAll) {
            projectNameView.setText("全部工程列表");
        } else if (schemeInfo != null) {
            projectNameView.setText(schemeInfo.getPath());
        } else {
            projectNameView.setText("工程列表");
        }
    }

    /**
     * Shows the scheme's name, batch id, comma-joined item names and the first character of its
     * path; with no scheme the fields keep their current text.
     */
    private void updateSchemeInfo() {
        if (schemeInfo != null) {
            appIdView.setText(schemeInfo.getName());
            createTimeView.setText(schemeInfo.getBatchId());
            String scope = formatSchemeNames(schemeInfo);
            workAreaView.setText(scope);
            schemeNameView.setText(getSchemeInitial(schemeInfo));
        }
    }

    /**
     * 显示排序弹出框
     */
    private void showSortPopup() {
        // A new popup and new checkbox references are created on every open, so the tick state
        // comes from the layout each time rather than from the previous choice.
        View inflater = View.inflate(getActivity(), R.layout.project_manager_sort_pop, null);
        int windowWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.project_manager_sort_pop_w);
        // Width and height both use the same dimension, so the popup is square.
        PopupWindow pop = new PopupWindow(inflater, windowWidth, windowWidth);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setFocusable(true);
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // or the back key dismiss the popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        //根据时间排列
        LinearLayout timeasc = (LinearLayout) inflater.findViewById(R.id.above_for_time);
        timeAsc = (CheckBox) inflater.findViewById(R.id.above_for_time_cb);
        timeasc.setOnClickListener(clickListener);

        LinearLayout timeDesc = (LinearLayout) inflater.findViewById(R.id.behind_for_time);
        this.timeDesc = (CheckBox) inflater.findViewById(R.id.behind_for_time_cb);
        timeDesc.setOnClickListener(clickListener);

        //	根据名称排列
        LinearLayout nameasc = (LinearLayout) inflater.findViewById(R.id.above_for_name);
        nameAsc = (CheckBox) inflater.findViewById(R.id.above_for_name_cb);
        nameasc.setOnClickListener(clickListener);

        LinearLayout namedesc = (LinearLayout) inflater.findViewById(R.id.behind_for_name);
        nameDesc = (CheckBox) inflater.findViewById(R.id.behind_for_name_cb);
        namedesc.setOnClickListener(clickListener);
    }

    /**
     * Filters against the scheme's name, so schemeInfo must be non-null here.
     */
    private void filterByScheme() {
        String schemeName = schemeInfo.getName();

        List<MapProjectBean> planList = filterBySchemeId(projects, schemeName);
        refreshList(planList);
    }

    /**
     * Only the flag, list and title change; the full list is shown in its current order without
     * re-sorting.
     */
    public void showAllProjects() {
        this.showAll = true;
        refreshList(projects);
        updateTitle();
    }

    /**
     * Without a scheme a toast asks the user to pick one first. The dialog gets the activity's
     * refreshMenu() value as its display mode and the scheme's name as its scope id.
     */
    public void showPlanZQDialog() {
        if (schemeInfo == null) {
            Toast.makeText(getContext(), "请先选择一个下载方案。", Toast.LENGTH_SHORT).show();
            return;
        }
        PlanZQListFragment planZQDialog = new PlanZQListFragment();
        planZQDialog.setDisplayMode(planActivity.refreshMenu());
        planZQDialog.setScopeId(schemeInfo.getName());
        planZQDialog.show(planActivity.getFragmentManager(), "SelectZQDialog");
    }

    /**
     * Bottom controls depend on refreshMenu() and showAll. In mode 1 the load button and menu bar
     * are hidden, and upload is made visible only for a non-empty filtered list. In other modes
     * upload is hidden in show-all and visible otherwise. The list and no-data panels then toggle
     * on emptiness, and the adapter receives the list object itself.
     */
    private void refreshList(List<MapProjectBean> beanList) {
        if (planActivity.refreshMenu() == 1) {
            if (showAll) {
                menuBarDataListFragment.setVisibility(View.GONE);
                loadDataView.setVisibility(View.GONE);
            } else {
                loadDataView.setVisibility(View.GONE);
                if (ListUtils.isEmpty(beanList)) {
                    menuBarDataListFragment.setVisibility(View.GONE);
                } else {
                    uploadView.setVisibility(View.VISIBLE);
                    menuBarDataListFragment.setVisibility(View.GONE);
                }
            }
        } else {
            if (showAll) {
                uploadView.setVisibility(View.GONE);
            } else {
                if (ListUtils.isEmpty(beanList)) {
                    uploadView.setVisibility(View.VISIBLE);
                } else {
                    uploadView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (ListUtils.isEmpty(beanList)) {
            listLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }

        planAdapter.setProjects(beanList);
        planAdapter.notifyDataSetChanged();

    }

    /**
     * Newest folder first; sorts the given list in place and returns it.
     */
    private List<MapProjectBean> sortByModifiedDesc(List<MapProjectBean> beanList) {
        Collections.sort(beanList, new Comparator<MapProjectBean>() {
            @Override
            public int compare(MapProjectBean a, MapProjectBean b) {
                File aFile = new File(a.getParentPath());
                File bFile = new File(b.getParentPath());

                long t1 = aFile.lastModified();
                long t2 = bFile.lastModified();

                if (t1 > t2) {
                    return -1;
                } else if (t1 < t2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return beanList;
    }

    /**
     * Scans the folder's direct children for a file named project.config in any letter case, reads
     * it as JSON and builds a ProjectConfig from its fields. Only the first match is read. Returns
     * null when the folder cannot be listed or no such file exists.
     */
    public static ProjectConfig readProjectConfig(String projectPath) {
        File listFile[] = new File(projectPath).listFiles();
        if (listFile != null) {
            for (File configFile : listFile) {
                if ("project.config".equals(configFile.getName().toLowerCase(Locale.ROOT))) {
                    String json = FileUtils.readFileToString(configFile);

                    SafeJsonObject jsonObj = new SafeJsonObject(json);

                    String id = jsonObj.optString("project_id");
                    String schemeId = jsonObj.optString("scheme_id");
                    String schemeName = jsonObj.optString("scheme_name");
                    String scopeMessage = jsonObj.optString("scope_message");
                    String scopeJson = jsonObj.optString("scope_json");
                    String name = jsonObj.optString("projcet_name");
                    String metaData = jsonObj.optString("mission_id");

                    return new ProjectConfig(id, schemeId, schemeName, scopeMessage, scopeJson, name, metaData);
                }
            }
        }
        return null;
    }

    public void openLastProject(String lastOpenPath) {
        MapProjectBean target = null;
        for (MapProjectBean projectBean : projects) {
            String mzmapPath = projectBean.getProjectMzmapPath();
            // Comparison ignores case and the loop keeps going after a match, so with duplicate
            // paths the last matching project is opened.
            if (mzmapPath.equalsIgnoreCase(lastOpenPath)) {
                target = projectBean;
            }
        }

        if (target == null) {
            DialogUtils.showDefaultMessageDialog(getActivity(), "上次打开的数据不存在。");
            return;
        }

        MapProjectAdapter.openProject(getActivity(), target);
    }

    /**
     * Joins item names with commas and no spaces, e.g. items A and B give A,B; a null item list
     * gives an empty string.
     */
    private String formatSchemeNames(UploadBatch scheme) {
        StringBuilder builder = new StringBuilder();

        List<AttachmentItem> members = scheme.getItems();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                AttachmentItem member = members.get(i);
                if (i != 0) {
                    builder.append(",");
                }
                String name = member.getName();
                builder.append(name);
            }
        }

        return builder.toString();
    }

    /**
     * Setting the scheme also clears show-all, so the filtered list is shown even if all projects
     * were displayed.
     */
    public void selectScheme(UploadBatch scheme) {
        updateScheme(scheme);
        filterByScheme();
    }

    /**
     * With updateView false the scheme is stored without touching any view, for use before the
     * view exists; updateSchemeInfo has no view null check of its own.
     */
    public void setScheme(UploadBatch schemeInfo, boolean updateView) {
        this.schemeInfo = schemeInfo;
        this.setShowAll(false);

        if (updateView) {
            updateTitle();
            updateSchemeInfo();
        }
    }

    /**
     * Starts another background scan whose UI update runs on the given activity.
     */
    public void bindActivity(Activity activity) {
        loadProjects(activity);
    }

    public void updateScheme(UploadBatch scheme) {
        setScheme(scheme, true);
    }

    private List<MapProjectBean> filterBySchemeId(List<MapProjectBean> projectList, String schemeId) {
        List<MapProjectBean> filteredList = new ArrayList<>();
        for (MapProjectBean project : projectList) {
            // Calls equals on schemeId, so it must not be null; projects with a null scheme id are
            // excluded.
            if (schemeId.equals(project.getSchemeID())) {
                filteredList.add(project);
            }
        }
        return filteredList;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the view is built. The scan's UI update is posted to the main thread, which
        // is busy running this method, so it runs only after the views exist.
        viewCreated = true;
        rootView = inflater.inflate(R.layout.fragment_select_plan_list, container, false);
        // The host must be a SelectPlanActivity. initViews must precede loadProjects, which uses
        // planListView and the other looked-up views.
        planActivity = (SelectPlanActivity) getActivity();
        initViews();
        loadProjects();
        return rootView;
    }

    public void loadProjects(final Activity activity) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only the data folder from MapSettings is scanned, and each bean's scheme id is
                // read on this pool thread before the list is published.
                List<String> parentDirs = new ArrayList<>();
                parentDirs.add(MapSettings.getInstance().getDataFolderPath());
                List<MapProjectBean> beanList = FileUtils.loadProjects(parentDirs);

                for (MapProjectBean bean : beanList) {
                    bean.setSchemeId(ProjectUtils.readSchemeId(bean));
                }

                // Stored even when no view exists yet, so openLastProject and sorting can use it;
                // only the UI update is skipped.
                projects = beanList;
                if (!viewCreated) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In mode 1 the result is shown in full for show-all, filtered for a
                        // selected scheme, and left as is when neither applies; no sort is applied
                        // on this path. Any other mode shows an empty list.
                        if (((SelectPlanActivity) activity).refreshMenu() == 1) {
                            if (showAll) {
                                refreshList(beanList);
                            } else if (schemeInfo != null) {
                                selectScheme(schemeInfo);
                            }
                        } else {
                            refreshList(new ArrayList<MapProjectBean>());
                        }
                    }
                });
            }
        });
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Clears all four popup checkboxes and ticks the one matching the clicked row; relies on
     * showSortPopup having bound them.
     */
    private void updateSortChecks(int targetId) {
        timeAsc.setChecked(false);
        timeDesc.setChecked(false);
        nameAsc.setChecked(false);
        nameDesc.setChecked(false);

        if (targetId == R.id.above_for_time) {
            timeAsc.setChecked(true);
        }

        if (targetId == R.id.behind_for_time) {
            timeDesc.setChecked(true);
        }

        if (targetId == R.id.above_for_name) {
            nameAsc.setChecked(true);
        }

        if (targetId == R.id.behind_for_name) {
            nameDesc.setChecked(true);
        }
    }

    /**
     * First character of the scheme's path, e.g. Forest gives F; an empty or null path gives an
     * empty string.
     */
    private String getSchemeInitial(UploadBatch scheme) {
        String name = scheme.getPath();
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return String.valueOf(name.charAt(0));
    }

}
