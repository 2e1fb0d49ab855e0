/*
 * Generates a 2048-bit RSA key and a self-signed certificate valid from one day before start to
 * one day after, then serves HTTPS on loopback. For each request, the bucket is the Host header up
 * to ".obs.", and the key is the URL-decoded path without its leading slash. Answers are built
 * from the files under folder.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the object storage (Huawei OBS, https://obs.cn-north-4.myhuaweicloud.com, fixed in CrashLogUploader) that
 * crash reports and feedback are uploaded to, on 127.0.0.1:443 with a self-signed certificate (the OBS client does not
 * validate certificates); the JVM maps the host and its bucket host names to loopback through
 * -Djdk.net.hosts.file=stubs/hosts. A PUT stores the object under folder/bucket/key; HEAD and GET give it back.
 */
public class ObsStandIn {
    public static final int PORT = 443;

    private final HttpsServer server;
    private final File folder;

    public ObsStandIn(File folder) throws Exception {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=obs.cn-north-4.myhuaweicloud.com");
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "standin".toCharArray();
        store.setKeyEntry("obs", keys.getPrivate(), password, new Certificate[]{certificate.generate(keys.getPrivate())});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        UpdateServerStandIn.bind(server, PORT);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stored object, or null: bucket "mapzonelog", key as the client names it. */
    public File getObject(String bucket, String key) {
        File file = new File(new File(folder, bucket), key);
        return file.isFile() ? file : null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String bucket = host.contains(".obs.") ? host.substring(0, host.indexOf(".obs.")) : "";
        String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        File file = new File(new File(folder, bucket), key);
        byte[] body = LoopbackServer.readBody(exchange);
        try {
            // No request signature is checked here, unlike the real object storage, which refuses
            // unsigned requests to private buckets. Also, every method other than PUT reads the
            // object, so a DELETE gives the object back instead of removing it.
            if (bucket.isEmpty() || key.isEmpty() || key.contains("..")) {
                exchange.getResponseHeaders().set("x-obs-api", "3.0");
                LoopbackServer.send(exchange, 200, "application/xml", new byte[0]);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                LoopbackServer.send(exchange, 200, "application/xml", new byte[0]);
            } else if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                LoopbackServer.send(exchange, 200, "application/octet-stream",
                        "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : data);
            } else {
                LoopbackServer.send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            LoopbackServer.sendText(exchange, 500, String.valueOf(e));
        }
    }

    private static String md5(byte[] data) throws java.security.NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
