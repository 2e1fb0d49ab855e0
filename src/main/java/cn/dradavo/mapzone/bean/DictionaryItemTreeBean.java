/*
 * Adapts dictionary nodes into tree nodes for a tree view. Each bean wraps one DictNode and copies
 * its name, parent id, numeric id and depth into the TreeNode fields. transform builds one bean
 * per node of a DictTree, in getAllNodes order.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.screen.view.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class DictionaryItemTreeBean extends TreeNode {

    private DictNode dictionaryItem;

    public int itemIndex;

    public DictionaryItemTreeBean() {
        // Leaves dictionaryItem null, so setDictionaryItem must run before any setDictionaryItem*
        // setter.
        super(0, 0, null, null, 0);
    }

    public DictionaryItemTreeBean(int id, int tId, String name, String shortName, int level, String code) {
        super(id, tId, name, shortName, level);
        dictionaryItem = new DictNode(name, code, shortName);
        dictionaryItem.name = name;
        dictionaryItem.tag = shortName;
        dictionaryItem.code = code;
    }

    public DictNode getDictionaryItem() {
        return dictionaryItem;
    }

    public void setDictionaryItem(DictNode dictionaryItem) {
        this.name = dictionaryItem.name;
        pId = dictionaryItem.parentId;
        this.dictionaryItem = dictionaryItem;
        // The id is replaced only when the text is all digits; for example, "12" sets id 12, while
        // "A1" or empty keeps the previous id. A digit string beyond int range throws
        // NumberFormatException.
        if (!TextUtils.isEmpty(dictionaryItem.getIdText()) && TextUtils.isDigitsOnly(dictionaryItem.getIdText())) {
            this.id = Integer.valueOf(dictionaryItem.getIdText());
        }
        setLevel(dictionaryItem.baseDepth);
    }


    public void setDictionaryItemCode(String code) {
        dictionaryItem.code = code;
    }

    public void setDictionaryItemName(String name) {
        dictionaryItem.name = name;
    }

    public void setDictionaryItemShortName(String shortName) {
        dictionaryItem.tag = shortName;
    }


    /**
     * 转化为 TreeBean 对应的 dictionaryItem
     */
    public List<DictionaryItemTreeBean> transform(DictTree dictTree) {

        // Builds the list without using this bean's own state; the receiver only serves as the
        // call target.
        List<DictNode> dictNodes = dictTree.getAllNodes();
        List<DictionaryItemTreeBean> dictionaryItemTreeBeans = new ArrayList<>();


        int size = dictNodes.size();
        for (int i = 0; i < size; i++) {
            DictNode dictNode = dictNodes.get(i);
            DictionaryItemTreeBean dictionaryItemTreeBean = new DictionaryItemTreeBean();
            dictionaryItemTreeBean.setDictionaryItem(dictNode);
            dictionaryItemTreeBeans.add(dictionaryItemTreeBean);

        }

        for (int i = 0; i < size; i++) {
        }
        return dictionaryItemTreeBeans;
    }

}
