/*
 * Shows administrative divisions as a lazily loaded, indented tree and acts as its own
 * AdministrativeDivisionView. The constructor reads a mode value from AppConfig and uses it to set
 * the adapter's minimum and maximum levels. Every tapped item goes through the interceptor to
 * expand, which loads children only for nodes that have none yet. For the same mode value,
 * loadChildren picks one of three sources: an OperationTask around DivisionService, a
 * DistrictService callback, or the repository, which answers through showDivisions. Each path ends
 * in applyChildren, which attaches the list, expands the node and refreshes the tree.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.dataset.geometry.SpatialGeometry;
import app.upload.RegionTreeCallback;
import cn.dradavo.mapzone.district.DistrictService;
import cn.dradavo.mapzone.wiget.offline.repository.DivisionRepository;
import cn.dradavo.mapzone.wiget.offline.view.AdministrativeDivisionView;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DivisionListPresenter extends DivisionTreeAdapter implements AdministrativeDivisionView {

    private AdministrativeDivisionView view;
    private DivisionRepository repository;
    /**
     * Node whose children the repository is loading; showDivisions attaches its answer here, so it
     * must be set before the request goes out.
     */
    private DivisionNode current;
    // 选中下载的政区
    private DivisionNode selectedNode;
    /**
     * Used only for the level bounds; loadChildren reads the config again on each call, so a later
     * change switches the data source but not the bounds.
     */
    private final int mode;

    private OnItemInterceptor interceptor = new OnItemInterceptor() {
        @Override
        public boolean intercept(int position, DivisionTreeNode t) {

            DivisionNode node = (DivisionNode) t;
            expand(node);
            return false;
        }
    };

    public DivisionListPresenter(Context context, DivisionRepository repository, AdministrativeDivisionView view) {
        super(context);
        this.repository = repository;
        this.view = view;

        // Mode 1 fixes levels 2 to 5, mode 2 takes them from DistrictService's static fields, mode
        // 3 from the repository; any other value sets no bounds here.
        mode = AppConfig.getInstance().getMaxRetries();

        if (mode == 1) {
            setMinLevel(2);
            setMaxLevel(5);
        } else if (mode == 2) {
            setMinLevel(DistrictService.sequenceNumber);
            setMaxLevel(DistrictService.retryCount);
        } else if (mode == 3) {
            setMinLevel(repository.getStartLevel());
            setMaxLevel(repository.getRetryLimit());
        }

        setInterceptor(interceptor);
    }

    @Override
    protected int getIndent(DivisionTreeNode node) {
        // Indent grows linearly with depth: a node with 3 ancestors and an indentStep of 16 gets
        // dpToPx(48).
        return dpToPx(node.getAncestorCount() * indentStep);
    }

    protected void expand(DivisionNode node) {

        // A node is fetched only while it has no sub-nodes; one that already has them is not
        // reloaded and only gets a notice when it lies beyond the maximum level.
        if (!node.hasSubNodes()) {
            loadChildren(node);
        } else {
            if (isBeyondMaxLevel(node)) {
                Toast.makeText(context, "当前项已是最小级别", Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void loadChildren(final DivisionNode node) {

        int mode = AppConfig.getInstance().getMaxRetries();

        if (mode == 1) {
            loadFromService(node);
        } else if (mode == 2) {
            loadFromDistrictService(node);
        } else if (mode == 3) {
            loadFromRepository(node);
        }
    }

    private void loadFromService(final DivisionNode node) {

        OperationTask task = new OperationTask(context, "获取政区中……", new OperationCallback() {

            @Override
            public Object doingOperate() {
                return DivisionService.getInstance().loadChildren(node);
            }

            @Override
            public boolean resultOperate(Context context, Object result) {

                // A code of -1 marks failure; an empty message falls back to a generic one before
                // it is shown in a dialog.
                OperationResult<ArrayList<DivisionNode>> r = (OperationResult<ArrayList<DivisionNode>>) result;
                if (r.getCode() == -1) {
                    String message = r.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = "获取政区失败";
                    }
                    showMessage(message);
                } else {
                    ArrayList<DivisionNode> nodes = r.getData();
                    // Copied because an ArrayList<DivisionNode> cannot be passed where a
                    // List<DivisionTreeNode> is expected.
                    List<DivisionTreeNode> list = new ArrayList<>(nodes.size());
                    list.addAll(nodes);
                    applyChildren(node, list);
                }

                return false;
            }

            @Override
            public void resultCancel(Context context) {


            }
        });
        task.execute();
    }

    private void loadFromDistrictService(final DivisionNode node) {

        RegionTreeCallback callback = new RegionTreeCallback() {

            @Override
            public void onChildrenLoaded(List<TreeNode> result) {

                List<DivisionTreeNode> list = new ArrayList<>();
                for (TreeNode entity : result) {
                    DivisionNode subNode = toNode(entity);
                    list.add(subNode);
                }

                // An empty result still goes through applyChildren, which sets the empty list as
                // children and does not mark the node expanded.
                if (list.isEmpty()) {
                    Toast.makeText(context, "当前项没有子级政区", Toast.LENGTH_LONG).show();
                }

                applyChildren(node, list);
            }

            @Override
            public void onFailure(String message) {
                showMessage(message);
            }

            private DivisionNode toNode(TreeNode entity) {
                return new DivisionNode(
                        entity.get_id(),
                        entity.getpId(),
                        entity.getName(),
                        entity.getDesc(),
                        entity.getLevel());
            }
        };

        DistrictService.getInstance().loadChildren(context, node.getCode(), node.getName(), callback);
    }

    protected void loadFromRepository(final DivisionNode node) {
        // The repository reports back through showDivisions on this object, which attaches to
        // current; a second expand before the answer arrives would redirect that answer.
        this.current = node;
        repository.loadDivisions(this, node.getCode());
    }

    private void applyChildren(DivisionNode node, List<DivisionTreeNode> list) {

        node.setChildren(list);

        if (list != null && list.size() > 0) {
            node.setExpanded(true);
            if (node.isRoot() && list != null && list.size() > 0) {
                // A root takes its level from its children: if the first child's depth is 3, the
                // root's level becomes 2.
                node.setLevel(list.get(0).getDepth() - 1);
            }
        }

        refresh();
    }

	public DivisionNode getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(DivisionNode selectedNode) {
		this.selectedNode = selectedNode;
	}

	public DivisionNode getCurrent() {
		return current;
	}

	public void setCurrent(DivisionNode root) {
		this.current = root;
	}

    // AdministrativeDivisionView

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void showProgress() {
        view.showProgress();
    }

    @Override
    public void hideProgress() {
        view.hideProgress();
    }

    @Override
    public void showMessage(String message) {
        // Messages bypass the wrapped view and open a dialog on this adapter's context.
        DialogUtils.showDefaultMessageDialog(context, message);
    }

    @Override
    public void showDivisions(List<DivisionTreeNode> list) {

        // The list must be non-null; an empty one shows a notice and still replaces current's
        // children.
        if (list.isEmpty()) {
            Toast.makeText(context, "当前项没有子级政区", Toast.LENGTH_LONG).show();
        }

        applyChildren(current, list);
    }

    @Override
    public void showDivisionDetail(SpatialGeometry result) {

    }

    @Override
    public void postTask(Runnable r) {
        // The runnable runs on the UI thread only when the context is an Activity; with any other
        // context it is dropped.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(r);
        }
    }
}
