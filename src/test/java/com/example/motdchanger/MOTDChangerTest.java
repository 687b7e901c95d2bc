/*
 * Runs the MOTDChanger plug-in end to end: each test writes a config.yml into its own temporary
 * server folder (or lets the plug-in copy its default), starts a Server on the compiled classes in
 * target/classes, and feeds it console lines such as "ping", "motd ..." and "complete ...".
 * Everything the server prints goes into one byte buffer, which run empties before each batch, so
 * each assertion sees only that batch's output. Messages from the "MOTDChanger" logger are
 * collected by a handler that is attached before each test and removed after it. Rotation messages
 * arrive some time later, so the tests poll for them with await. Every test must call start first,
 * because the cleanup sends "stop" to the server field.
 */
package com.example.motdchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run through the stand-in server, as from its console, on a server folder of its own.
 */
class MOTDChangerTest {
    /**
     * Three entries in ampersand form, so '&aFirst' is shown by ping and list as the section sign
     * followed by "aFirst". Tests append further keys to this text, which only works because it
     * ends in a newline.
     */
    private static final String MOTDS = "motds:\n- '&aFirst'\n- '&bSecond'\n- '&cThird'\n";

    /**
     * A fresh folder for each test, so server.properties and plugins/MOTDChanger start out absent
     * and the Server constructor writes a server.properties whose motd is "A Minecraft Server".
     */
    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * A copy-on-write list, so records added while rotations() streams over it cannot throw
     * ConcurrentModificationException.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Keeps only getMessage, the raw text without level or logger name, so assertions compare
     * whole messages such as "MOTD rotated to: Second".
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;

    @BeforeEach
    void listen() {
        // This is the same global named logger that the stubs' JavaPlugin.init gives a plug-in
        // named MOTDChanger, and it is attached before start so that the enable message is caught.
        Logger.getLogger("MOTDChanger").addHandler(handler);
    }

    @AfterEach
    void stop() {
        // Tests that already sent "stop" are unaffected by this second one, because the first
        // emptied the server's plug-in list and this one disables nothing.
        server.run("stop");
        // Loggers are global, so without removal later tests would keep adding to this instance's
        // list.
        Logger.getLogger("MOTDChanger").removeHandler(handler);
    }

    /** Starts the server with this config.yml, or with the jar's copy when it is null. */
    private void start(String config) throws IOException {
        // With null, nothing is written: the plug-in's enable copies the jar's config.yml, or,
        // when a file is already there (the second start in
        // setWritesServerPropertiesOrWarnsWhenMissing), that file is kept.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // The constructor writes server.properties only when it is missing, so a second start in
        // the same test reads the file the first server left.
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        // A classes folder works like a jar here: plugin.yml and config.yml are read from it, so
        // the build must have compiled and copied resources first. Load failures are logged rather
        // than thrown, so they surface only as later failed assertions.
        server.load(new File("target/classes"));
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Cleared first so that the returned text holds only the output of these lines, joined in
        // order.
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path configFile() {
        return folder.resolve("plugins/MOTDChanger/config.yml");
    }

    private String properties() throws IOException {
        return Files.readString(folder.resolve("server.properties"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 50 ms sleep, so a condition that is already true
        // returns at once; once 15000 ms have passed, assertTrue fails the test with "timed out".
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    private List<String> rotations() {
        // Only rotation messages, in the order they were logged; the enable and disable messages
        // are filtered out.
        return logs.stream().filter(log -> log.startsWith("MOTD rotated to: ")).toList();
    }

    @Test
    void enableWritesDefaultConfigAndStopEndsRotation() throws Exception {
        start(null);
        // Compares with config.yml as read from the class path, which must match the copy that
        // saveDefaultConfig wrote byte for byte.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8),
                Files.readString(configFile()));
        assertTrue(logs.contains("MOTDChanger has been enabled successfully!"));
        // Interval 1 plus a reload starts rotation. After stop, the count taken at once must not
        // grow during the 2.5 s wait, which shows rotation ended with the disable.
        Files.writeString(configFile(), MOTDS + "rotation-interval: 1\n");
        run("motd reload");
        await(() -> !rotations().isEmpty());
        run("stop");
        assertTrue(logs.contains("MOTDChanger has been disabled."));
        int rotated = rotations().size();
        Thread.sleep(2500);
        assertEquals(rotated, rotations().size());
    }

    @Test
    void pingShowsCurrentMotdWithColours() throws Exception {
        start(MOTDS);
        assertEquals("\u00A7aFirst\n", run("ping"));
    }

    @Test
    void emptyListGivesDefaultMotd() throws Exception {
        start("motds: []\n");
        // An empty list makes the plug-in fall back to a fixed MOTD: gold "A Minecraft Server",
        // gray " | ", then green "Custom MOTD!".
        assertEquals("\u00A76A Minecraft Server\u00A77 | \u00A7aCustom MOTD!\n", run("ping"));
        assertTrue(logs.contains("No MOTDs found in configuration. Using default MOTD."));
    }

    @Test
    void rotationMovesInOrderAndWritesServerProperties() throws Exception {
        // The path is single-quoted in YAML, so backslashes and colons in a temp path are taken
        // literally.
        start(MOTDS + "rotation-interval: 1\nupdate-server-properties: true\nserver-properties-path: '"
                + folder.resolve("server.properties") + "'\n");
        // The first rotation moves from entry 0 to entry 1, so ping shows Second in its colour.
        await(() -> run("ping").equals("\u00A7bSecond\n"));
        await(() -> !rotations().isEmpty());
        assertEquals("MOTD rotated to: Second", rotations().get(0));
        // The value written has no formatting codes: "Second", not "&bSecond".
        assertTrue(properties().contains("motd=Second\n"));
    }

    @Test
    void randomRotationChangesEntryEachTick() throws Exception {
        start(MOTDS + "rotation-interval: 1\nrandom-mode: true\n");
        // In random mode the tests require each rotation to differ from the one before it, and
        // three rotations give two such pairs to check.
        await(() -> rotations().size() >= 3);
        List<String> rotated = rotations();
        assertNotEquals(rotated.get(0), rotated.get(1));
        assertNotEquals(rotated.get(1), rotated.get(2));
    }

    @Test
    void setWritesServerPropertiesOrWarnsWhenMissing() throws Exception {
        start(MOTDS + "update-server-properties: true\nserver-properties-path: '"
                + folder.resolve("server.properties") + "'\n");
        // set writes server.properties at once, without waiting for a rotation; index 2 is Third.
        run("motd set 2");
        assertTrue(properties().contains("motd=Third\n"));
        run("stop");
        // The config is rewritten while no server is running, and start(null) keeps it. Its path
        // names a file that does not exist, so the plug-in must log the warning, turn updates off,
        // and still change the MOTD without creating that file.
        Files.writeString(configFile(), MOTDS + "update-server-properties: true\nserver-properties-path: '"
                + folder.resolve("missing.properties") + "'\n");
        start(null);
        assertTrue(logs.contains("Cannot access server.properties file. Disabling server.properties updates."));
        assertEquals("\u00A7aMOTD set to: \u00A7bSecond\n", run("motd set 1"));
        assertFalse(Files.exists(folder.resolve("missing.properties")));
    }

    @Test
    void helpForNoOrUnknownSubcommand() throws Exception {
        start(MOTDS);
        assertTrue(run("motd").startsWith("\u00A76===== MOTDChanger Commands =====\n"));
        // An unknown subcommand must print exactly the same help as no subcommand.
        assertEquals(run("motd"), run("motd foo"));
    }

    @Test
    void listShowsIndicesUntilEmpty() throws Exception {
        start(MOTDS);
        // Indices start at 0, and each line is a yellow index followed by the entry in its own
        // colours.
        assertTrue(run("motd list").contains("\u00A7e0: \u00A7aFirst\n\u00A7e1: \u00A7bSecond\n"));
        // Three removals of index 0 empty the three-entry list, because each removal shifts the
        // rest down by one.
        run("motd remove 0", "motd remove 0", "motd remove 0");
        assertEquals("\u00A7cNo MOTDs configured.\n", run("motd list"));
    }

    @Test
    void currentShowsCurrentMotd() throws Exception {
        start(MOTDS);
        assertEquals("\u00A76Current MOTD: \u00A7aFirst\n", run("motd current"));
        run("motd remove 0", "motd remove 0", "motd remove 0");
        assertEquals("\u00A7cNo MOTDs configured.\n", run("motd current"));
    }

    @Test
    void setChangesPingAndRejectsBadIndex() throws Exception {
        start(MOTDS);
        // Both outputs land in one string because run concatenates them: the set reply, then the
        // ping showing Second.
        assertEquals("\u00A7aMOTD set to: \u00A7bSecond\n\u00A7bSecond\n", run("motd set 1", "ping"));
        // Three distinct refusals: no argument gives the usage line, a non-number gives the parse
        // message, and 99 (out of range for three entries) points to the list.
        assertEquals("\u00A7cUsage: /motd set <index>\n", run("motd set"));
        assertEquals("\u00A7cInvalid index. Please provide a number.\n", run("motd set x"));
        assertEquals("\u00A7cInvalid index. Use /motd list to see available MOTDs.\n", run("motd set 99"));
    }

    @Test
    void addSavesAmpersandForm() throws Exception {
        start(MOTDS);
        // The words after "add" become one entry, "&bHello world". The reply shows it in colour,
        // while the file keeps the ampersand form.
        assertEquals("\u00A7aNew MOTD added: \u00A7bHello world\n", run("motd add &bHello world"));
        // The saved list is expected in block style, with the entry single-quoted because it
        // begins with '&'.
        assertTrue(Files.readString(configFile()).contains("- '&bHello world'"));
        assertEquals("\u00A7cUsage: /motd add <motd text>\n", run("motd add"));
    }

    @Test
    void removeSavesAndRejectsBadIndex() throws Exception {
        start(MOTDS);
        assertEquals("\u00A7aMOTD removed successfully.\n", run("motd remove 0"));
        assertFalse(Files.readString(configFile()).contains("&aFirst"));
        assertEquals("\u00A7cInvalid index. Use /motd list to see available MOTDs.\n", run("motd remove 99"));
        assertEquals("\u00A7cInvalid index. Please provide a number.\n", run("motd remove x"));
        assertEquals("\u00A7cUsage: /motd remove <index>\n", run("motd remove"));
    }

    @Test
    void randomSavesModeAndRejectsInvalidValue() throws Exception {
        start(MOTDS);
        // "on" counts as true, "false" as false, and anything else is refused; each accepted value
        // is saved to config.yml.
        assertEquals("\u00A7aRandom mode enabled.\n", run("motd random on"));
        assertTrue(Files.readString(configFile()).contains("random-mode: true"));
        assertEquals("\u00A7aRandom mode disabled.\n", run("motd random false"));
        assertTrue(Files.readString(configFile()).contains("random-mode: false"));
        assertEquals("\u00A7cInvalid value. Use 'true' or 'false'.\n", run("motd random maybe"));
    }

    @Test
    void reloadReadsEditedConfigAndResetsIndex() throws Exception {
        start(MOTDS);
        // Index 2 is selected before the reload. Ping then showing the single entry "Only" proves
        // the reload reset the index to 0, which is the only valid index for one entry.
        run("motd set 2");
        Files.writeString(configFile(), "motds:\n- '&dOnly'\nrotation-interval: 1\n");
        assertEquals("\u00A7aConfiguration reloaded successfully.\n", run("motd reload"));
        assertTrue(run("motd list").endsWith("\u00A7e0: \u00A7dOnly\n"));
        assertEquals("\u00A7dOnly\n", run("ping"));
        // The edited file's rotation-interval also takes effect at reload.
        await(() -> !rotations().isEmpty());
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        start(MOTDS);
        // The "player " prefix selects a sender whose hasPermission is always false; the plug-in
        // must refuse the command and also offer no completions, so the output is empty.
        assertEquals("\u00A7cYou don't have permission to use this command.\n", run("player motd list"));
        assertEquals("", run("player complete motd r"));
    }

    @Test
    void tabCompletionOffersSubcommandsValuesAndIndices() throws Exception {
        start(MOTDS);
        // Only the subcommands that start with "r" are offered, in this order.
        assertEquals("remove\nrandom\nreload\n", run("complete motd r"));
        assertEquals("true\n", run("complete motd random t"));
        // The trailing space leaves an empty last word (the split keeps it), so every index of the
        // three entries is offered.
        assertEquals("0\n1\n2\n", run("complete motd set "));
    }
}
