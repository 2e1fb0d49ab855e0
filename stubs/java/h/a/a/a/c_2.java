package h.a.a.a;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.util.ArrayList;

import h.a.a.c.a_2;
import h.a.a.e.l;

/**
 * Stand-in for the zip4j class that the code names by its obfuscated name: net.lingala.zip4j.core.ZipFile (zip4j 1.3.3). Forwards to the real library.
 */
public class c_2 {
    private final ZipFile zipFile;

    public c_2(File file) throws a_2 {
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    public c_2(String path) throws a_2 {
        try {
            zipFile = new ZipFile(path);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFile(File, ZipParameters) */
    public void a(File file, l parameters) throws a_2 {
        try {
            zipFile.addFile(file, parameters.getParameters());
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFolder(File, ZipParameters) */
    public void b(File folder, l parameters) throws a_2 {
        try {
            zipFile.addFolder(folder, parameters.getParameters());
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFiles(ArrayList, ZipParameters) */
    public void a(ArrayList<File> files, l parameters) throws a_2 {
        try {
            zipFile.addFiles(files, parameters.getParameters());
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }
}
