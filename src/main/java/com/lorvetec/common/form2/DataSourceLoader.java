/*
 * Turns a dictionary declaration (a name, a format and a path) into a DictSource. The format picks
 * the loader: a remote cache for "zq_web", an entry from the shared memory cache for "zq_zdb", or
 * a CSV asset parsed into code trees for "csv". An unknown or empty format yields null.
 */
package com.lorvetec.common.form2;

import android.content.Context;
import android.text.TextUtils;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.cache.DictMemoryCache;
import com.lorvetec.common.dictionary.DefaultDictCache;
import com.lorvetec.common.dictionary.DictCache;
import com.lorvetec.common.dictionary.DictSource;
import com.lorvetec.common.dictionary.RemoteDictCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSourceLoader {

    public static DictSource createSource(Context context, String name, String format, String path) {
        DictSource dictSource = null;
        if (TextUtils.isEmpty(format)) return dictSource;

        // Format matching ignores case, so "CSV" and "csv" both read a file.
        switch (format.toLowerCase()) {
            case "zq_web":
                dictSource = createRemoteSource(name, path);
                break;
            case "zq_zdb":
                dictSource = DictMemoryCache.getInstance().loadEntry(name, path);
                break;
            case "csv":
                dictSource = createCsvSource(context, name, path);
                break;
            default:
                break;
        }
        return dictSource;
    }

    private static DictSource createRemoteSource(String tag, String urlPattern) {
        return new RemoteDictCache(tag, urlPattern);
    }

    private static DictSource createCsvSource(Context context, String tag, String locator) {
        List<String> lines = new ArrayList<>();
        // Only asset locators are read; for example "$ASSETS/dict/area.csv" opens the asset
        // "dict/area.csv". Any other locator leaves the list empty and yields a cache with no
        // trees.
        if (locator.startsWith("$ASSETS/")) {
            String entry = locator.replace("$ASSETS/", "");
            lines = readAssetLines(context, entry);

        }
        return parseLines(tag, lines);
    }

    /**
     * Each "#Name" line starts a new tree, and the lines after it add nodes until the next header.
     * Trees are keyed by their upper-cased name, so a later header with the same name in any case
     * replaces the earlier tree.
     */
    private static DictSource parseLines(String tag, List<String> lines) {
        DictCache cache = new DefaultDictCache(tag);
        HashMap<String, CodeTree> treeMap = new HashMap<>();
        CodeTree currentTree = null;
        for (String line : lines) {
            line = line.trim();
            if (TextUtils.isEmpty(line)) continue;
            // String.split drops trailing empty fields, so "01,," gives one part and becomes a
            // node whose two values are both "01". Lines with more than four fields add no node.
            String[] parts = line.split(",");
            String head = parts[0];

            // 标题
            if (head.startsWith("#")) {
                // The tree being filled is only stored when the next header or the end of input is
                // reached.
                if (currentTree != null) treeMap.put(currentTree.getName().toUpperCase(), currentTree);
                currentTree = new CodeTree(head.substring(1));
                continue;
            }

            // 节点
            if (parts.length <= 1) {
                currentTree.addNode(new CodeNode(parts[0], parts[0]));
            } else if (parts.length == 2) {
                currentTree.addNode(new CodeNode(parts[0], parts[1]));
            } else if (parts.length == 3) {
                currentTree.addNode(new CodeNode(parts[0], parts[1], parts[2]));
            } else if (parts.length == 4) {
                currentTree.addNode(new CodeNode(parts[0], parts[1], parts[2], parts[3]));
            }
        }
        // Stores the final tree, because no following header flushes it.
        if (currentTree != null) treeMap.put(currentTree.getName().toUpperCase(), currentTree);
        cache.setCache(treeMap);
        return cache;
    }

    private static List<String> readAssetLines(Context context, String path) {
        List<String> lines = new ArrayList<>();
        try {
            InputStream in = context.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            // Lines are collected until the end of the stream. An IOException prints its trace and
            // returns whatever was read so far, which may be nothing.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
}
