package com.selladex.dlc_manager;

import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A fresh game dir for a test, with the default config, and files written into it. */
public final class TestGame {
    private TestGame() {
    }

    /**
     * Points the gameDir system property at a new temp dir before both loads, so each load runs
     * against that dir. The property stays set for the rest of the JVM.
     */
    public static Path create() throws IOException {
        Path gameDir = Files.createTempDirectory("dlc-game");
        System.setProperty("gameDir", gameDir.toString());
        DlcPathConfig.load();
        DlcConfig.load();
        return gameDir;
    }

    public static Path write(Path file, String content) throws IOException {
        // Creates missing parents, so nested names such as info/core.jar.json can be written in
        // one call.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /** Writes a zip of the given name/content pairs. */
    public static Path zip(Path file, String... namesAndContents) throws IOException {
        // The arguments alternate name, content, so their count must be even. An odd count throws
        // ArrayIndexOutOfBoundsException when the last name is written.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Returned only after the try block, because the zip's central directory is written when
        // the stream closes.
        return file;
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * A DLC root "dlc" with: mods core (needs hidden lib), addon (needs core, conflicts with rival),
     * rival, lib (hidden) and secret (not listed); a resource pack folder, a data pack zip, a zip with
     * both, a config file with a target, a file without one, a two-file entry, a zip typed as a mod,
     * a remote entry, a TACZ root with two packs, and files in the folders a scan skips.
     */
    public static Path sampleDlcRoot(Path game) throws IOException {
        // Each item's settings sit in info/ under the item's full file name, so core.jar is
        // described by info/core.jar.json.
        Path dlc = game.resolve("dlc");
        write(dlc.resolve("core.jar"), "core");
        write(dlc.resolve("info/core.jar.json"), "{identifier: 'core', DisplayName: {en_us: 'Core', 'zh-CN': 'Kern'},"
                + " tip: {en_us: 'The core'}, dependencies: ['lib']}");
        write(dlc.resolve("addon.jar"), "addon");
        write(dlc.resolve("info/addon.jar.json"), "{identifier: 'addon', dependencies: ['core'], conflicts: ['rival']}");
        write(dlc.resolve("rival.jar"), "rival");
        write(dlc.resolve("info/rival.jar.json"), "{identifier: 'rival'}");
        write(dlc.resolve("lib.jar"), "lib");
        write(dlc.resolve("info/lib.jar.json"), "{identifier: 'lib', hidden: true}");
        write(dlc.resolve("secret.jar"), "secret");
        write(dlc.resolve("info/secret.jar.json"), "{in_list: false}");
        write(dlc.resolve("packs/look/pack.mcmeta"), "{}");
        write(dlc.resolve("packs/look/assets/a.txt"), "look");
        zip(dlc.resolve("rules.zip"), "pack.mcmeta", "{}", "data/r.json", "{}");
        zip(dlc.resolve("both.zip"), "pack.mcmeta", "{}", "assets/a.txt", "a", "data/d.json", "{}");
        write(dlc.resolve("options.cfg"), "new options");
        write(dlc.resolve("info/options.cfg.json"), "{applied_target: 'config/options.cfg', config_type: true}");
        write(dlc.resolve("extra.cfg"), "extra");
        write(dlc.resolve("info/extra.cfg.json"), "{applied_target: 'config/extra/', config_type: true}");
        write(dlc.resolve("orphan.cfg"), "no target");
        write(dlc.resolve("info/orphan.cfg.json"), "{identifier: 'orphan'}");
        zip(dlc.resolve("shaders.zip"), "s.txt", "s");
        write(dlc.resolve("shaders.txt"), "settings");
        // shaders.txt is the second file of the two-file entry; it has no info file of its own.
        write(dlc.resolve("info/shaders.zip.json"), "{type: 'unknown', files: ['shaders.txt'], applied_target: 'shaderpacks/'}");
        zip(dlc.resolve("typed.zip"), "x.txt", "x");
        write(dlc.resolve("info/typed.zip.json"), "{type: 'mod'}");
        write(dlc.resolve("far.jar"), "far");
        // Remote entries are described under remote/ and name their file, far.jar, with "file".
        write(dlc.resolve("remote/far.json"), "{file: 'far.jar', identifier: 'far', DisplayName: {en_us: 'Far'}}");
        write(dlc.resolve("tacz/guns.zip"), "guns");
        write(dlc.resolve("tacz/ammo/a.json"), "{}");
        write(dlc.resolve("update/u.jar"), "u");
        write(dlc.resolve("tmp/t.jar"), "t");
        write(dlc.resolve("readme.txt"), "not an item");
        return dlc;
    }

    /** Puts a mod with the id into mods/, so that the loader lists it. */
    public static void installMod(Path game, String id) throws IOException {
        // The -mod suffix keeps this jar's name apart from the mods/<name>.jar files that the
        // tests expect Apply to write.
        zip(game.resolve("mods/" + id + "-mod.jar"), "fabric.mod.json", "{\"id\": \"" + id + "\", \"version\": \"1.0\"}");
    }

    @FunctionalInterface
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the client's queued tasks until the condition holds, for work that a screen starts on a thread. */
    public static void await(Condition condition) throws Exception {
        // The condition is checked before the first tick, so one that already holds returns at
        // once. Otherwise the loop gives up after 10 s, ticking every 20 ms so that tasks queued
        // from other threads run here.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            net.fabricmc.host.HostMain.tick();
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick the port, which is released when the socket closes. Another
        // process may take it before the caller binds it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Takes the settings, as sections of config.json, for the next load. */
    public static void configure(String sectionsJson) {
        // Gson's parseString is lenient, so the single quotes and unquoted keys used in the tests
        // are accepted. Anything but a JSON object throws.
        DlcPathConfig.update(com.google.gson.JsonParser.parseString(sectionsJson).getAsJsonObject());
    }

    /**
     * A game dir for the host example's server, apart from the test's own: the sample DLC root, the
     * DLC link on linkPort with password "pw", RCON on rconPort with password "rpw", and the extra
     * sections of config.json given.
     */
    public static Path serverGame(int linkPort, int rconPort, String extraSections) throws IOException {
        Path dir = Files.createTempDirectory("dlc-server");
        sampleDlcRoot(dir);
        // extraSections goes after the server object, so it must be empty or start with a comma,
        // e.g. ", api: {apiEnabled: true}".
        write(dir.resolve("config/dlc_manager/config.json"), "{server: {serverSupport: true, serverPort: " + linkPort
                + ", serverPassword: 'pw'}" + extraSections + "}");
        write(dir.resolve("server.properties"), "enable-rcon=true\nrcon.port=" + rconPort + "\nrcon.password=rpw\n");
        return dir;
    }

    /** A package from 1.0.0+from to 1.0.0+to with a changelog, and the given extra name/content pairs. */
    public static Path updatePackage(Path dir, String name, String from, String to, String extraManifest, String... files) throws Exception {
        // For from "1.0.0" and to "1.1.0", this gives dlcOld '1.0.0', dlcNew '1.1.0' and changelog
        // "To 1.1.0". baseOld is always '1.0.0', and extraManifest must be empty or start with a
        // comma.
        String manifest = "{version: {baseOld: '1.0.0', dlcOld: '" + from + "', dlcNew: '" + to + "'},"
                + " changelog: {en_us: 'To " + to + "', zh_cn: 'Zh " + to + "'}" + extraManifest + "}";
        // manifest.json goes first, and the given pairs follow unchanged, so files must also have
        // an even count.
        String[] entries = new String[files.length + 2];
        entries[0] = "manifest.json";
        entries[1] = manifest;
        System.arraycopy(files, 0, entries, 2, files.length);
        return zip(dir.resolve(name), entries);
    }

    /** Clicks at x on the row whose drawn text starts with the prefix (at its text's height). */
    public static void clickRow(String prefix, int x) {
        // Each drawn line is read as "<y>: <text>". Only the first matching row is clicked, 4
        // pixels below its y, and a prefix before ": " that is not a number throws.
        for (String line : net.fabricmc.host.ClientInput.render().split("\n")) {
            int colon = line.indexOf(": ");
            if (colon > 0 && line.substring(colon + 2).startsWith(prefix)) {
                net.fabricmc.host.ClientInput.clickAt(x, Integer.parseInt(line.substring(0, colon)) + 4);
                return;
            }
        }
        throw new AssertionError("No row " + prefix);
    }

    /** A saved-server entry for the DLC link of the server game on 127.0.0.1. */
    public static com.selladex.dlc_manager.client.server.DlcServerEntry linkEntry(int port, String password) {
        com.selladex.dlc_manager.client.server.DlcServerEntry entry = new com.selladex.dlc_manager.client.server.DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = port;
        entry.password = password;
        return entry;
    }
}
