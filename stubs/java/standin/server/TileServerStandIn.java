package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tile servers (online basemaps, offline imagery download) on loopback: any path that ends
 * in .../{z}/{x}/{y} (an extension such as .png is allowed) gets a 256x256 PNG made for that tile: its colour
 * follows z, x and y, with a border and a diagonal so neighbouring tiles can be told apart. A tile outside the
 * 2^z grid gets 404. Point a layer's URL template at getUrl() + "/tiles/{z}/{x}/{y}.png".
 */
public class TileServerStandIn extends LoopbackServer {
    private final AtomicInteger served = new AtomicInteger();

    public TileServerStandIn() throws IOException {
        server.createContext("/tiles/", this::handle);
    }

    public String getTemplate() {
        return getUrl() + "/tiles/{z}/{x}/{y}.png";
    }

    /** Number of tiles served so far. */
    public int getServed() {
        return served.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        int z, x, y;
        try {
            String last = segments[segments.length - 1];
            int dot = last.indexOf('.');
            y = Integer.parseInt(dot < 0 ? last : last.substring(0, dot));
            x = Integer.parseInt(segments[segments.length - 2]);
            z = Integer.parseInt(segments[segments.length - 3]);
        } catch (RuntimeException e) {
            sendText(exchange, 400, "tile path must end in /z/x/y");
            return;
        }
        long size = 1L << Math.min(z, 30);
        if (z < 0 || x < 0 || y < 0 || x >= size || y >= size) {
            sendText(exchange, 404, "Can not find tile " + z + "/" + x + "/" + y);
            return;
        }
        send(exchange, 200, "image/png", render(z, x, y));
        served.incrementAndGet();
    }

    public static byte[] render(int z, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((40 + z * 10) % 256, (x * 37) % 256, (y * 59) % 256));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 255, 255);
        g.drawLine(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
