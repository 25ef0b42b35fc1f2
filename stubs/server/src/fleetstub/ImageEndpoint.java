// Stand-in for the app's back end: the pictures that the data names (cars' <image>, their report
// items' images, accessory images, floor plans), answered at the path the data gives them. Each is
// a small image of one solid colour taken from its name, in the format its extension names.
package fleetstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

public class ImageEndpoint {
    /** The size of every picture served, in pixels. */
    public static final int WIDTH = 32;
    public static final int HEIGHT = 24;

    private static final Map<String, String> TYPES = Map.of("jpg", "jpeg", "jpeg", "jpeg", "png", "png", "gif", "gif");

    /** Adds a route for each picture path that the state's data names; any other name stays 404. */
    public static void register(FleetStubServer stub) {
        for (String path : paths(stub.getState())) {
            stub.route(path, ImageEndpoint::image);
        }
    }

    /** The picture paths in the data: the image elements (cars', their report items') and image attributes. */
    private static Set<String> paths(FleetState state) {
        Set<String> paths = new LinkedHashSet<>();

        synchronized (state) {
            for (FleetState.Item car : state.cars) {
                addPaths(car, paths);
            }

            for (List<FleetState.Item> items : state.extras.values()) {
                for (FleetState.Item item : items) {
                    addPaths(item, paths);
                }
            }
        }

        return paths;
    }

    private static void addPaths(FleetState.Item item, Set<String> paths) {
        paths.addAll(item.images);

        if (!item.get("image").isEmpty()) {
            paths.add(item.get("image"));
        }

        for (FleetState.Item child : item.children) {
            addPaths(child, paths);
        }
    }

    /** The colour of the picture with this path: one from its name's hash, fully opaque. */
    public static int colour(String path) {
        int hash = path.hashCode();
        hash ^= hash >>> 16;
        hash *= 0x45d9f3b;
        hash ^= hash >>> 16;
        return 0xff000000 | (hash & 0xffffff);
    }

    private static void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String format = TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = colour(path);

        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                image.setRGB(x, y, rgb);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        exchange.getResponseHeaders().set("Content-Type", "image/" + format);
        exchange.sendResponseHeaders(200, bytes.size());

        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }
}
