/*
 * Checks CodeTree.filterNodes on three nodes: digits match codes, letters match the pinyin of
 * names, Chinese text matches names, and an empty filter keeps every node.
 */
package com.lorvetec.common.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Dictionary lookup: digits match codes, letters match the pinyin of names, other text the name. */
@RunWith(RobolectricTestRunner.class)
public class CodeTreeTest {

    @Test
    public void filtersByCodePinyinAndName() {
        List<CodeNode> nodes = Arrays.asList(new CodeNode("110", "马尾松"), new CodeNode("120", "杉木"),
                new CodeNode("210", "马褂木"));
        // 210 also contains a 1 yet is left out, so digits match only at the start of a code.
        assertEquals(Arrays.asList(nodes.get(0), nodes.get(1)), CodeTree.filterNodes(nodes, "1"));
        assertEquals(Arrays.asList(nodes.get(0), nodes.get(2)), CodeTree.filterNodes(nodes, "Ma"));
        assertEquals(Arrays.asList(nodes.get(1)), CodeTree.filterNodes(nodes, "shanmu"));
        assertEquals(Arrays.asList(nodes.get(2)), CodeTree.filterNodes(nodes, "马褂"));
        // The empty filter returns all three nodes in their input order.
        assertEquals(nodes, CodeTree.filterNodes(nodes, ""));
    }
}
