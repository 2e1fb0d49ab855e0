/*
 * Holds a flat list of dictionary nodes plus an index by code, and derives tree structure from
 * each node's parent code on demand. findRoots links nodes by code and returns those without a
 * parent in the list, and getLeaves walks down from those roots. copyRootTree and
 * filterByParentCode build new trees that share the same node objects. Because getNodes clears
 * every parent and child link before returning, each findRoots call rebuilds the links from
 * scratch instead of appending duplicate children. filterNodes is a standalone search over any
 * node list.
 */
package com.lorvetec.common.cache;

import android.text.TextUtils;

import com.lorvetec.common.form2.OperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 带树型结果的字典树。它可以用于描述带级联关系的字典数据。
 * 它内置按编码的索引。
 */
public class CodeTree {
    /** 这两个表达式用于判断字符串是纯字母还是纯数字 */
    private static final Pattern digitPattern = Pattern.compile("[0-9]*"),
            letterPattern = Pattern.compile("[a-zA-Z]*");
    /** 树名称 */
    private String name;
    /** 树编码 */
    private String code;
    /** 所有叶子节点一维集合 */
    private List<CodeNode> nodes;
    /** 叶子节点编码索引，key=code,value= node */
    private HashMap<String, CodeNode> nodesByCode;
    /**
     * 此树是否只读。若只读，则不应该修改它的内容，通常用于缓存数据。
     */
    private boolean readOnly = false;

    public CodeTree(String name) {
        this(name, name, new ArrayList<CodeNode>());
    }

    public String getName() {
        return name;
    }

    public List<CodeNode> getNodes() {
        for (CodeNode node : nodes) {
            node.clearLinks();
        }
        return nodes;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 返回只包含根节点的树拷贝，返回的树为只读。若本树已是只读，则返回本树。
     */
    public CodeTree copyRootTree() {
        if (isReadOnly()) {
            return this;
        }
        final CodeTree newTree = new CodeTree(name, code);
        final HashMap<String, CodeNode> codeNodeHashMap = new HashMap<>();
        // Codes index the nodes, and every node whose parent code is present in this tree is then
        // removed, so only root nodes remain. Example: A, B with parent A, C with parent B keeps
        // only A.
        for (CodeNode node : nodes) {
            codeNodeHashMap.put(node.getCode(), node);
        }
        for (CodeNode node : nodes) {
            if (nodesByCode.containsKey(node.getParentCode())) {
                codeNodeHashMap.remove(node.getCode());
            }
        }
        // The copy holds the same node objects, not clones; when codes repeat, only the last node
        // with each code survives in the map.
        for (CodeNode node : codeNodeHashMap.values()) {
            newTree.addNode(node);
        }
        newTree.setReadOnly(true);
        return newTree;
    }

    /**
     * 根据现有数据关系，返回根结点。
     */
    public List<CodeNode> findRoots() {
        List<CodeNode> roots = new ArrayList<>();
        // getNodes clears the old links first, so repeated calls do not append the same child
        // again.
        List<CodeNode> nodes = getNodes();
        Map<String, CodeNode> maps = indexByCode(nodes);
        for (CodeNode node : nodes) {
            String parentCode = node.getParentCode();
            // Nodes whose parent code is not in the list stay unlinked and become roots. Example:
            // A, B with parent A, and C with parent X give roots A and C.
            if (!maps.containsKey(parentCode)) continue;
            CodeNode parentNode = maps.get(parentCode);
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        for (CodeNode node : nodes) {
            if (node.getParent() == null) {
                roots.add(node);
            }
        }
        return roots;
    }

    public boolean isEmpty() {
        return nodes == null || nodes.isEmpty();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void sortNodes() {
        Collections.sort(nodes);
    }

    public CodeTree(String name, String code) {
        this(name, code, new ArrayList<CodeNode>());
    }

    /**
     * The list keeps every added node, but the index keeps only the last node per code, so a
     * duplicate code is still listed yet looked up as the later node.
     */
    public void addNode(CodeNode node) {
        nodes.add(node);
        this.nodesByCode.put(node.getCode(), node);
    }

    /**
     * 获取树型结构中的叶子节点集合。如果它自己就是叶子，它自己放到列表中。
     */
    public List<CodeNode> getLeaves() {
        List<CodeNode> leaves = new ArrayList<>();
        // Example: A with child B, B with child C, plus a lone D, yields C and D; a root without
        // children counts as its own leaf.
        for (CodeNode root : findRoots()) {
            if (root.hasChildren()) {
                leaves.addAll(collectLeaves(root));
            } else {
                leaves.add(root);
            }
        }
        return leaves;
    }

    public CodeTree(String name, String code, List<CodeNode> nodes) {
        // Both collections must exist before addNodes runs, since addNode writes to the list and
        // to the index.
        this.nodes = new ArrayList<>();
        this.nodesByCode = new HashMap<>();
        this.name = name;
        this.code = code;
        addNodes(nodes);
    }

    public void addNodes(List<CodeNode> nodes) {
        if (nodes != null) {
            for (CodeNode node : nodes) {
                addNode(node);
            }
        }
    }

    /**
     * 根据传入的code，在本树中寻找节点
     */
    public CodeNode getNodeByCode(String code) {
        return this.nodesByCode.get(code);
    }

    private List<CodeNode> collectLeaves(CodeNode parent) {
        List<CodeNode> leaves = new ArrayList<>();
        for (CodeNode node : parent.getChildren()) {
            if (node.hasChildren()) {
                leaves.addAll(collectLeaves(node));
            } else {
                leaves.add(node);
            }
        }
        return leaves;
    }

    /**
     * 根据查询串过滤节点：纯数字按编码匹配，纯字母按拼音匹配，其余按名称匹配。
     */
    public static List<CodeNode> filterNodes(List<CodeNode> nodes, String query) {
        // An empty query returns the given list itself rather than a copy.
        if (TextUtils.isEmpty(query)) {
            return nodes;
        }
        // Only the query is lowercased; pinyin is already lowercase, while codes and names are
        // compared as stored. Example: "110" searches codes, "BJ" becomes "bj" and searches
        // pinyin, and "a1" searches node text.
        query = query.toLowerCase();
        List<CodeNode> matched = new ArrayList<>();
        char[] prefix = query.toCharArray();
        final int prefixLength = prefix.length;
        if (digitPattern.matcher(query).matches()) { // 纯数字
            for (CodeNode node : nodes) {
                String nodeCode = node.getCode();
                // Candidates shorter than the query are skipped before the prefix check by
                // OperationResult.matches.
                if (nodeCode.length() >= prefixLength && OperationResult.matches(prefix,nodeCode)) {
                    matched.add(node);
                }
            }
        } else if (letterPattern.matcher(query).matches()) { // 全是字母
            for (CodeNode node : nodes) {
                String pinyin = node.getPinyin();
                if (pinyin.length() >= prefixLength && OperationResult.matches(prefix, pinyin)) {
                    matched.add(node);
                }
            }
        } else {
            for (CodeNode node : nodes) {
                // toString gives the name, or the code when the name is empty.
                String nodeWord = node.toString();
                if (nodeWord.length() >= prefixLength && OperationResult.matches(prefix, nodeWord)) {
                    matched.add(node);
                }
            }
        }
        return matched;
    }

    private Map<String, CodeNode> indexByCode(List<CodeNode> nodes) {
        Map<String, CodeNode> maps = new HashMap<>();
        for (CodeNode node : nodes) {
            maps.put(node.getCode(), node);
        }
        return maps;
    }

    /**
     * 根据parentCode生成新的树。
     */
    public CodeTree filterByParentCode(String parentCode) {
        // An empty parent code returns this tree unchanged, not a filtered copy. Otherwise the
        // result keeps only the direct children of that code and shares node objects with this
        // tree.
        if (TextUtils.isEmpty(parentCode)) {
            return this;
        }
        CodeTree currentTree = new CodeTree(name, code);
        for (CodeNode node : nodes) {
            if (node.getParentCode().equals(parentCode)) {
                currentTree.addNode(node);
            }
        }
        return currentTree;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
