/*
 * Represents one dictionary entry that can also be linked into a tree: each node keeps its own
 * code, its parent's code and, once linked, references to its parent and children. Equality and
 * hashing use the id, which falls back to the code. Sorting uses the lowercase pinyin of the name,
 * computed on first use. clearLinks drops both link references so a tree can be rebuilt from
 * scratch.
 */
package com.lorvetec.common.cache;

import android.text.TextUtils;

import com.lorvetec.common.form2.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于描述字典的节点。
 * 字典作为树是为了方便查询与遍历。无子节点的树算是字典表。
 */
public class CodeNode implements Comparable<CodeNode> {
    /** 节点ID，用于判断是否是同一个Node */
    private String id;
    /** 字典编码 */
    private String code;
    /** 字典编码的名字 */
    private String name;
    /** 父结点的引用 */
    private CodeNode parent;
    /** 层级 */
    private int level;
    /** 父节点编码 */
    private String parentCode;
    /** 用于构造树型结构。延时创建，若从未访问，则为null */
    private List<CodeNode> children;
    /** 拼音用做检索 */
    private String pinyin;
    /** 结点展开状态 */
    private boolean expanded = false;

    public CodeNode(String code, String name) {
        this(code, code, name, "");
    }

    /**
     * Sets the back reference before adding, so getLevel and root detection see the link; adding
     * the same node twice lists it twice.
     */
    public void addChild(CodeNode node) {
        node.setParent(this);
        getChildren().add(node);
    }

    /**
     * Orders by the first pinyin letter only; on a tie the other node's name is compared against
     * this one, so nodes with equal initials sort by name in reverse. Example: "beijing" against
     * "shanghai" gives 'b' - 's' < 0; if either pinyin is empty, the full strings are compared
     * instead.
     */
    @Override
    public int compareTo(CodeNode codeNode) {
        String thisPinyin = this.getPinyin();
        String otherPinyin = codeNode.getPinyin();
        if (TextUtils.isEmpty(thisPinyin) || TextUtils.isEmpty(otherPinyin)) {
            return thisPinyin.compareTo(otherPinyin);
        }
        int result = thisPinyin.charAt(0) - otherPinyin.charAt(0);
        if (result == 0) {
            return codeNode.name.compareTo(this.name);
        }
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getPinyin() {
        if (pinyin == null) {
            this.pinyin = PinyinHelper.toPinyin(name).toLowerCase();
        }
        return pinyin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CodeNode)) {
            return false;
        }

        CodeNode codeNode = (CodeNode) o;
        return this.id.equals(codeNode.id);
    }

    /**
     * Walks up the parent references: a root returns its stored level and each link adds one, so a
     * grandchild of a level-0 root reports 2.
     */
    public int getLevel() {
        if (parent == null) {
            return level;
        }
        return parent.getLevel() + 1;
    }

    public String getName() {
        return name;
    }

    public CodeNode getParent() {
        return parent;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(name) ? code : name;
    }

    public CodeNode(String code, String name, String parentCode) {
        this(code, code, name, parentCode);
    }

    public void setParent(CodeNode parent) {
        this.parent = parent;
    }

    /** id与name为空时取code；code为空时依次由name、id补上 */
    public CodeNode(String id, String code, String name, String parentCode) {
        this.id = TextUtils.isEmpty(id) ? code : id;
        this.code = code;
        this.name = TextUtils.isEmpty(name) ? code : name;
        this.parentCode = parentCode;
        // The code fallback runs after id has already defaulted to code, so when both name and id
        // are set the id wins. Example: code "", name "Beijing", id "11" gives code "11".
        if (TextUtils.isEmpty(this.code)) {
            if (!TextUtils.isEmpty(this.name)) {
                this.code = this.name;
            }
            if (!TextUtils.isEmpty(this.id)) {
                this.code = this.id;
            }
        }
    }

    /**
     * Collapsing cascades to every descendant so no hidden subtree stays open; expanding changes
     * only this node.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!expanded && children != null) {
            for (CodeNode node : children) {
                node.setExpanded(expanded);
            }
        }
    }

    /** 清空链接关系 */
    public void clearLinks() {
        parent = null;
        children = null;
    }

    /**
     * The list is created on first access, but hasChildren still reports false while it is empty.
     */
    public List<CodeNode> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }
}
