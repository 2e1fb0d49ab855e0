package h.a.a.e;

import net.lingala.zip4j.model.ZipParameters;

/**
 * Stand-in for the zip4j class that the code names by its obfuscated name: net.lingala.zip4j.model.ZipParameters (zip4j 1.3.3). Forwards to the real library.
 */
public class l {
    private final ZipParameters parameters = new ZipParameters();

    /** setCompressionMethod(int) */
    public void c(int method) {
        parameters.setCompressionMethod(method);
    }

    /** setCompressionLevel(int) */
    public void b(int level) {
        parameters.setCompressionLevel(level);
    }

    /** setEncryptFiles(boolean) */
    public void a(boolean encrypt) {
        parameters.setEncryptFiles(encrypt);
    }

    /** setEncryptionMethod(int) */
    public void d(int method) {
        parameters.setEncryptionMethod(method);
    }

    /** setPassword(char[]) */
    public void a(char[] password) {
        parameters.setPassword(password);
    }

    public ZipParameters getParameters() {
        return parameters;
    }
}
