/*
 * Tree node for an administrative division that carries a code and tracks whether its children
 * have been loaded. Until children are set to a non-null list, the node reports itself as a leaf.
 * forceChildren lets it claim children before any are loaded.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.text.TextUtils;

import java.util.List;

public class DivisionNode extends DivisionTreeNode {
    private boolean 	loaded = false;
    private boolean 	forceChildren = false;
    private String code;

    public DivisionNode(long id, long key, String code, String name, int level) {
        super(id, key, name, level);
        // An empty name falls back to code, so the shown name is never empty when code is set.
        if (TextUtils.isEmpty(name)) {
            this.setName(code);
        }
        this.code = code;
    }

    @Override
    public void setChildren(List<DivisionTreeNode> children) {
        super.setChildren(children);

        // 子节点为空时不标记为已加载，下次展开时可重新获取数据
        if (children == null) {
            return;
        }
        setLoaded(true);
    }


    @Override
    public boolean isLeaf() {
        // An unloaded node counts as a leaf whatever its children list holds. Once the node is
        // loaded, the base check on the list applies.
        if (!loaded) {
            return true;
        }
        return super.isLeaf();
    }

    @Override
    public boolean hasChildren() {
        // True when children exist or forceChildren is set, so the tree adapter draws an expand
        // icon before any children are loaded.
        return super.hasChildren() || forceChildren;
    }

    public String getCode() {return code;}

    /**
     * Example: code "A" and name "B" give "A-B".
     */
    public String getFullName() {return code+"-"+getName();}

    public void setSummary(String ss) {
    }

    public boolean hasSubNodes() {
        // getChildren creates an empty list when none is set, so an unloaded node gives false here
        // rather than throwing.
        List<DivisionTreeNode> ch = getChildren();
        return !ch.isEmpty();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setForceChildren(boolean forceChildren) {
        this.forceChildren = forceChildren;
    }

};
