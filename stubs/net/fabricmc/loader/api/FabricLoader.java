// Stand-in for Fabric's loader: mods are the fabric.mod.json files on the context class loader; runs entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<ClassLoader, Map<String, JsonObject>> mods = new WeakHashMap<>();
    private boolean initialized;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Every fabric.mod.json visible to the current context class loader, by mod id (cached per loader). */
    private synchronized Map<String, JsonObject> mods() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = FabricLoader.class.getClassLoader();
        return mods.computeIfAbsent(cl, FabricLoader::scan);
    }

    private static Map<String, JsonObject> scan(ClassLoader cl) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    found.putIfAbsent(json.get("id").getAsString(), json);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = mods().get(id);
        if (json == null) return Optional.empty();
        return Optional.of(new ModContainer(new ModMetadata(text(json, "name", id), text(json, "version", "0"))));
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("nortefen.gameDir", "run"));
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Host op: once per JVM, runs every "main" entrypoint, then (client) every "client" one. */
    public synchronized void initialize(boolean client) {
        if (initialized) return;
        initialized = true;
        Collection<JsonObject> all = mods().values();
        for (Object o : entrypoints(all, "main")) ((ModInitializer) o).onInitialize();
        if (client) for (Object o : entrypoints(all, "client")) ((ClientModInitializer) o).onInitializeClient();
    }

    private static List<Object> entrypoints(Collection<JsonObject> mods, String kind) {
        List<Object> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject eps = mod.getAsJsonObject("entrypoints");
            JsonArray list = eps == null ? null : eps.getAsJsonArray(kind);
            if (list == null) continue;
            for (JsonElement e : list) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    out.add(Class.forName(name, true, cl != null ? cl : FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("cannot create entrypoint " + name, ex);
                }
            }
        }
        return out;
    }
}
