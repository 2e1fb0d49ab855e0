package e;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.Workbook (jxl 2.6.12). Forwards to the real library.
 */
public class x {
    private final jxl.Workbook workbook;

    private x(jxl.Workbook workbook) {
        this.workbook = workbook;
    }

    /** getWorkbook(File) */
    public static x a(File file) throws IOException, e.c0.a.c_2 {
        try {
            return new x(jxl.Workbook.getWorkbook(file));
        } catch (jxl.read.biff.BiffException ex) {
            throw new e.c0.a.c_2(ex);
        }
    }

    /** getSheets() */
    public u[] c() {
        jxl.Sheet[] sheets = workbook.getSheets();
        u[] result = new u[sheets.length];
        for (int i = 0; i < sheets.length; i++) {
            result[i] = new u(sheets[i]);
        }
        return result;
    }

    /** getSheet(int) */
    public u b(int index) {
        return new u(workbook.getSheet(index));
    }

    /** close() */
    public void b() {
        workbook.close();
    }
}
