package com.calvira.dradavo.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 文本文件读写、复制与删除(UTF-8)
 */
public class FileUtils {

    public static String readFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : readLinesOrThrow(file)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * 读取文件的全部行，文件不存在或读取失败时返回空列表
     */
    public static List<String> readLines(File file) {
        try {
            return readLinesOrThrow(file);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> readLinesOrThrow(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * 读取 JSON 数组文件，读取或解析失败时返回 null
     */
    public static JSONArray readJsonArray(File file) {
        try {
            return new JSONArray(readFile(file));
        } catch (IOException | JSONException e) {
            MzLog.logException(e);
            return null;
        }
    }

    /**
     * 把 content 写入 path(覆盖)，写入失败时返回 false
     */
    public static boolean writeFile(String content, String path) {
        try {
            write(content, path);
            return true;
        } catch (IOException e) {
            MzLog.logException(e);
            return false;
        }
    }

    private static void write(String content, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    public static void writeLines(String path, List<String> lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\n");
        }
        write(sb.toString(), path);
    }

    /**
     * 在目录 dir 下写入文件 fileName，目录不存在时先创建
     */
    public static boolean writeToDirectory(String content, File dir, String fileName) {
        return writeFile(content, new File(dir, fileName).getAbsolutePath());
    }

    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * 删除文件，或删除目录及其中全部内容
     */
    public static boolean deleteFile(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
