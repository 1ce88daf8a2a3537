/*
 * Starts one proxy for the whole class from the built plugin jar, then checks the plugin's console
 * and player commands by the text they print. start writes the proxy's and the plugin's config
 * files, opens the test servers' sockets and points System.out at OUT before the proxy starts, so
 * the startup output is captured; it must run before anything here touches proxy. All tests share
 * that proxy, its players and the files on disk. home sends every player back before each test,
 * and tests that edit config.yml or lang.yml restore them and call reload. run feeds one input
 * line to the proxy and returns only what that line printed.
 */
package com.github.norsano.SkyleCraftBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads the built jar into the stand-in proxy once, as the proxy would, and drives it as the console
 * and as players. Servers lobby, game and vault (blacklisted) are online, down and stuck are not;
 * the blacklist also names a server the proxy does not know.
 */
public class ServerBridgeIT {

    /**
     * Proxy folder: its config.yml lists servers and players, and plugins/ holds the copied jar
     * and the plugin's own ServerBridge folder.
     */
    private static final File DIR = new File("target/it");
    private static final File CONFIG = new File(DIR, "plugins/ServerBridge/config.yml");
    private static final File LANG = new File(DIR, "plugins/ServerBridge/lang.yml");
    /**
     * Reads back the YAML files the plugin saved, and saves the test's edits before reload.
     */
    private static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);
    /**
     * Takes all standard output from start on; run empties it first, so each test sees only its
     * own line's output.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Index 0 to 2 listen for lobby, game and vault, and 3 for stuck, matching the order of the
     * format arguments below. The proxy config gives no online flag, so the proxy binds nothing
     * itself; these sockets are what make those servers reachable, and the static list keeps them
     * open for the whole class.
     */
    private static final List<ServerSocket> ONLINE = new ArrayList<>();
    /**
     * Client sockets that fill stuck's queue; they stay referenced so their connections stay
     * queued.
     */
    private static final List<Socket> QUEUED = new ArrayList<>();

    private static BungeeCord proxy;
    /**
     * Console output of the start, colours stripped, which the first test searches for the status
     * table.
     */
    private static String startup;
    /**
     * Holds the clock at first, then the duration of proxy.start in ms.
     */
    private static long startMillis;

    @BeforeClass
    public static void start() throws IOException {
        ONLINE.add(open());
        ONLINE.add(open());
        ONLINE.add(open());
        // A free port is bound and closed at once, so down gets an address where nothing listens.
        int down;
        try (ServerSocket socket = open()) {
            down = socket.getLocalPort();
        }
        ONLINE.add(stuck());
        // Creates plugins/ServerBridge under DIR, the parent of both plugin files.
        CONFIG.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a rerun overwrite the jar left in target/it by an earlier run.
        Files.copy(new File("target/ServerBridge.jar").toPath(), new File(DIR, "plugins/ServerBridge.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Removing lang.yml means that if it exists after start, the plugin wrote it.
        LANG.delete();
        // The proxy reports server_connect_timeout through getConfig, here 500 ms in place of its
        // 5000 default. alice holds only sb.server, bob also admin, bypass and ServerBridge.Admin,
        // carol server and admin, and dave nothing.
        write(new File(DIR, "config.yml"), String.format("server_connect_timeout: 500\nservers:\n"
                + "  lobby: {address: '127.0.0.1:%d'}\n  game: {address: '127.0.0.1:%d'}\n"
                + "  vault: {address: '127.0.0.1:%d'}\n  down: {address: '127.0.0.1:%d'}\n  stuck: {address: '127.0.0.1:%d'}\n"
                + "players:\n"
                + "  alice: {server: lobby, permissions: [sb.server]}\n"
                + "  bob: {server: lobby, permissions: [sb.server, sb.admin, sb.bypass, ServerBridge.Admin]}\n"
                + "  carol: {server: game, permissions: [sb.server, sb.admin]}\n"
                + "  dave: {server: lobby, permissions: []}\n",
                ONLINE.get(0).getLocalPort(), ONLINE.get(1).getLocalPort(), ONLINE.get(2).getLocalPort(), down, ONLINE.get(3).getLocalPort()));
        // Written before start, so the plugin finds an existing config; the first test checks it
        // kept server_command as written. gone is blacklisted but is no server of the proxy, and
        // hub is both an alias and a blocked command.
        write(CONFIG, "server_permission: sb.server\nserver_admin_permission: sb.admin\nserver_bypass_permission: sb.bypass\n"
                + "server_command: [server, hub]\nserver_blacklist: [vault, gone]\nblocked_commands: [hub, spawn]\n");

        // Set before the proxy is built so that anything printed while plugins load lands in OUT;
        // autoflush writes each println through at once.
        System.setOut(new PrintStream(OUT, true, "UTF-8"));
        proxy = new BungeeCord(DIR);
        startMillis = System.currentTimeMillis();
        proxy.start();
        startMillis = System.currentTimeMillis() - startMillis;
        // Colours are stripped so that the status rows can be matched as plain text.
        startup = ChatColor.stripColor(new String(OUT.toByteArray(), StandardCharsets.UTF_8));
    }

    @Before
    public void home() {
        // Tests move players on the shared proxy; connect here only changes the player's current
        // server, so this resets them at once.
        move("alice", "lobby");
        move("bob", "lobby");
        move("carol", "game");
        move("dave", "lobby");
    }

    @Test
    public void startCopiesLangKeepsConfigAndPrintsStatus() throws IOException {
        assertTrue(LANG.isFile());
        assertEquals(Arrays.asList("server", "hub"), YAML.load(CONFIG).getStringList("server_command"));
        // The first argument makes a failure show the whole startup output.
        assertTrue(startup, startup.contains("ServerStatus"));
        // Names are padded to a fixed width, so the spacing in these rows is part of what is
        // checked.
        assertTrue(startup, startup.contains("| lobby                   Online  |"));
        assertTrue(startup, startup.contains("| down                    Offline |"));
        assertTrue(startup, startup.contains("| stuck                   Offline |"));
        assertTrue("start took " + startMillis + " ms", startMillis < 20000);
        // Run from the console through the hub alias; only lobby and game are listed, since vault
        // is blacklisted and down and stuck are offline.
        assertEquals("[ServerBridge] Servers: lobby game \n", run("hub"));
    }

    @Test
    public void playerServerShowsCurrentServerAndList() {
        // With no arguments a player gets two lines: the current server, then the list.
        assertEquals("alice: [ServerBridge] You are on lobby.\nalice: [ServerBridge] Servers: lobby game \n", run("alice /server"));
    }

    @Test
    public void playerConnects() {
        assertEquals("alice: [ServerBridge] alice, you are now on game.\n", run("alice /server game"));
        assertEquals("game", serverOf("alice"));
    }

    @Test
    public void playerConnectRefusals() {
        // dave lacks sb.server.
        assertEquals("dave: [ServerBridge] You do not have permission.\n", run("dave /server game"));
        assertEquals("alice: [ServerBridge] The server nowhere does not exist.\n", run("alice /server nowhere"));
        assertEquals("alice: [ServerBridge] You are already on lobby.\n", run("alice /server lobby"));
        assertEquals("alice: [ServerBridge] The server down is offline.\n", run("alice /server down"));
        // Three arguments are not a form of the command.
        assertEquals("alice: [ServerBridge] That command does not exist.\n", run("alice /server game alice bob"));
        // None of the refused commands moved alice.
        assertEquals("lobby", serverOf("alice"));
    }

    @Test
    public void blacklistedServerNeedsBypassAndBlocksExecution() {
        assertEquals("alice: [ServerBridge] The server vault is blacklisted.\n", run("alice /server vault"));
        // bob holds the bypass permission, so the blacklist does not stop him.
        assertEquals("bob: [ServerBridge] bob, you are now on vault.\n", run("bob /server vault"));
        // Once bob is on a blacklisted server, /server is refused there, even toward game.
        assertEquals("bob: [ServerBridge] You cannot use this command on this server.\n", run("bob /server game"));
        // /serverbridge prints nothing on vault, though bob may use it elsewhere, as the help test
        // shows.
        assertEquals("", run("bob /serverbridge"));
        assertEquals("vault", serverOf("bob"));
    }

    @Test
    public void adminSendsAnotherPlayer() {
        // Sent by carol, who holds sb.admin; the confirmation goes to alice, not to carol.
        assertEquals("alice: [ServerBridge] alice, you are now on game.\n", run("carol /server game alice"));
        assertEquals("game", serverOf("alice"));
    }

    @Test
    public void adminSendRefusals() {
        // alice lacks sb.admin, so naming a second player is refused.
        assertEquals("alice: [ServerBridge] You do not have permission.\n", run("alice /server game bob"));
        assertEquals("carol: [ServerBridge] The player nobody is not online.\n", run("carol /server game nobody"));
        assertEquals("carol: [ServerBridge] The server nowhere does not exist.\n", run("carol /server nowhere alice"));
        // home put alice back on lobby before this test.
        assertEquals("carol: [ServerBridge] That player is already on lobby.\n", run("carol /server lobby alice"));
        assertEquals("carol: [ServerBridge] The server vault is blacklisted.\n", run("carol /server vault alice"));
        assertEquals("lobby", serverOf("alice"));
        // bob's bypass also lets him send another player onto a blacklisted server.
        assertEquals("alice: [ServerBridge] alice, you are now on vault.\n", run("bob /server vault alice"));
    }

    @Test
    public void consoleListsShowsStatusAndSendsIgnoringBlacklist() {
        assertEquals("[ServerBridge] Servers: lobby game \n", run("server"));
        // The console shows status for a single server, blacklisted or not.
        assertEquals("[ServerBridge] Status of vault [Online] Blacklist: true\n", run("server vault"));
        assertEquals("[ServerBridge] Status of down [Offline] Blacklist: false\n", run("server down"));
        // The console gets its own confirmation and may send onto vault despite the blacklist.
        assertEquals("[ServerBridge] You sent alice to the server vault.\nalice: [ServerBridge] alice, you are now on vault.\n", run("server vault alice"));
        assertEquals("vault", serverOf("alice"));
    }

    @Test
    public void consoleRefusals() {
        assertEquals("[ServerBridge] The server nowhere does not exist.\n", run("server nowhere"));
        assertEquals("[ServerBridge] The server nowhere does not exist.\n", run("server nowhere alice"));
        // Unlike a status query, sending toward an offline server is refused.
        assertEquals("[ServerBridge] The server down is offline.\n", run("server down alice"));
        assertEquals("[ServerBridge] The player nobody is not online.\n", run("server game nobody"));
        assertEquals("[ServerBridge] That command does not exist.\n", run("server game alice bob"));
    }

    @Test
    public void serverBridgeBlacklistIsSavedToConfig() throws IOException {
        // Appended at the end of the list and saved to disk at once, as the next line reads back.
        assertEquals("[ServerBridge] game is now blacklisted.\n", run("serverbridge disable game"));
        assertEquals(Arrays.asList("vault", "gone", "game"), YAML.load(CONFIG).getStringList("server_blacklist"));
        assertEquals("[ServerBridge] Blacklist:  vault  gone  game \n", run("serverbridge blacklist"));
        // The edited blacklist applies at once, without reload.
        assertEquals("alice: [ServerBridge] The server game is blacklisted.\n", run("alice /server game"));
        // Removing game again restores the list later tests expect.
        assertEquals("[ServerBridge] game is no longer blacklisted.\n", run("serverbridge enable game"));
        assertEquals(Arrays.asList("vault", "gone"), YAML.load(CONFIG).getStringList("server_blacklist"));
    }

    @Test
    public void serverBridgeHelpAndRefusals() {
        // Run without arguments, /serverbridge prints the help lines.
        assertTrue(run("bob /serverbridge").contains("bob: [ServerBridge] /serverbridge enable <server> Remove a server from the blacklist."));
        assertTrue(run("serverbridge help").contains("[ServerBridge] /serverbridge blacklist Displays the servers blacklist."));
        assertEquals("dave: [ServerBridge] You do not have permission.\n", run("dave /serverbridge"));
        assertEquals("[ServerBridge] Usage: /serverbridge enable <server>\n", run("serverbridge enable"));
        assertEquals("[ServerBridge] game is not blacklisted.\n", run("serverbridge enable game"));
        assertEquals("[ServerBridge] Usage: /serverbridge disable <server>\n", run("serverbridge disable"));
        assertEquals("[ServerBridge] vault is already blacklisted.\n", run("serverbridge disable vault"));
        assertEquals("[ServerBridge] The server nowhere does not exist.\n", run("serverbridge disable nowhere"));
        // An unknown subcommand gives the same reply as an unknown argument count.
        assertEquals("[ServerBridge] That command does not exist.\n", run("serverbridge list"));
    }

    @Test
    public void blockedCommandIsCancelledUnlessItIsAServerCommandAlias() throws Exception {
        // hub is in blocked_commands, yet while it is an alias it runs the server command.
        assertEquals("alice: [ServerBridge] You are on lobby.\nalice: [ServerBridge] Servers: lobby game \n", run("alice /hub"));
        Configuration config = YAML.load(CONFIG);
        // With hub no longer an alias, reload makes the plugin read the changed config.
        config.set("server_command", Collections.singletonList("server"));
        YAML.save(config, CONFIG);
        reload();
        try {
            // Upper case is still blocked: the ChatEvent is cancelled and handle prints nothing.
            assertEquals("", run("alice /HUB"));
            // Passed on to alice's server instead, as handle prints for chat that is not a proxy
            // command.
            assertEquals("alice -> lobby: /spawn\n", run("alice /spawn"));
            assertEquals("alice -> lobby: hub\n", run("alice hub"));
        } finally {
            config.set("server_command", Arrays.asList("server", "hub"));
            YAML.save(config, CONFIG);
            reload();
        }
    }

    @Test
    public void messagesTranslateColoursAndFillPlaceholders() {
        // OUT is read raw here, not through run, so the section-sign colour codes stay in the
        // player's text.
        run("carol /server game nobody");
        assertEquals("carol: §7[§3Server§fBridge§7] §cThe player §bnobody §cis not online.\n", new String(OUT.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void reloadTakesUpEditedLangAndSkipsEmptyOrMissingCurrentServer() throws Exception {
        // Keeps the exact bytes so that the finally block can restore the file unchanged.
        byte[] original = Files.readAllBytes(LANG.toPath());
        try {
            Configuration lang = YAML.load(LANG);
            lang.set("Server_List", "&7Now: %serverbridge_list%");
            // An empty Current_Server leaves only the list line.
            lang.set("Current_Server", "");
            YAML.save(lang, LANG);
            reload();
            assertEquals("alice: Now: lobby game \n", run("alice /server"));
            // Setting null removes the key; the output is the same as for the empty value.
            lang.set("Current_Server", null);
            YAML.save(lang, LANG);
            reload();
            assertEquals("alice: Now: lobby game \n", run("alice /server"));
        } finally {
            Files.write(LANG.toPath(), original);
            reload();
        }
    }

    /**
     * Port 0 gives a free port, bound on loopback only.
     */
    private static ServerSocket open() throws IOException {
        // A wide backlog: connections are never accepted, each status check leaves one queued.
        return new ServerSocket(0, 1000, InetAddress.getByName("127.0.0.1"));
    }

    // Connections are never accepted; once its queue is full a connect gets no answer, as from a
    // host that drops packets.
    private static ServerSocket stuck() throws IOException {
        // Queue of one: the loop connects until a connect times out after 200 ms, and at that
        // point the queue is full.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            while (true) {
                QUEUED.add(new Socket());
                QUEUED.get(QUEUED.size() - 1).connect(socket.getLocalSocketAddress(), 200);
            }
        } catch (SocketTimeoutException e) {
            return socket;
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void move(String player, String server) {
        // Fails with a NullPointerException for a player or server the proxy config does not name.
        proxy.getPlayer(player).connect(proxy.getServerInfo(server));
    }

    private static String serverOf(String player) {
        return proxy.getPlayer(player).getServer().getInfo().getName();
    }

    private static void reload() throws Exception {
        // Calls the plugin's public no-argument reload by name on the instance the PluginManager
        // loaded from the copied jar.
        Plugin plugin = proxy.getPluginManager().getPlugin("ServerBridge");
        plugin.getClass().getMethod("reload").invoke(plugin);
    }

    // A line as the proxy takes it on standard input; returns what it printed, colours stripped.
    private static String run(String line) {
        // Reset first, so the output of earlier lines is not returned.
        OUT.reset();
        proxy.handle(line);
        return ChatColor.stripColor(new String(OUT.toByteArray(), StandardCharsets.UTF_8));
    }

}
