/*
 * Holds the state and helpers that the commands and the placeholder hook share. That state is two
 * server blacklists and a blocked-command list read from config.yml, a static permission map, and
 * a static table of placeholder hooks. It turns lang.yml entries into chat components by filling
 * %identifier_key% placeholders through those hooks and translating & color codes. It also probes
 * servers with a plain TCP connect, writes edited lists back through the plugin, and prints a
 * boxed status table to the console. registerHooks must be called after construction before any
 * placeholder can be filled.
 */
package com.github.norsano.SkyleCraftBridge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.config.Configuration;

public class CommonUse {

    private final MClass plugin;

    /**
     * Servers on which players may not use the commands, beside blacklistServerList for
     * destinations they may not switch to; both start from the same server_blacklist entries as
     * separate lists, and ServerBridgeCommand edits only blacklistServerList.
     */
    private final Collection<String> executeBlacklist;
    private final Collection<String> blacklistServerList;
    private final Collection<String> blockedCommands;

    /**
     * Static, so all instances and ServerCommand share one map; each construction overwrites its
     * three entries from config.yml.
     */
    private static final Map<String, String> permissions;

    private final Pattern pattern;
    /**
     * Keyed by the placeholder text before the first underscore, such as serverbridge.
     */
    private static final Map<String, ReplacementHook> hookMap;

    static {

        permissions = Maps.newHashMap();
        hookMap = new HashMap<>();

    }

    public CommonUse(MClass plugin) {

        this.executeBlacklist = Lists.newArrayList();
        this.blacklistServerList = Lists.newArrayList();

        // Group 1 is the text between two percent signs with no percent inside, e.g.
        // serverbridge_prefix from %serverbridge_prefix%.
        this.pattern = Pattern.compile("[%]([^%]+)[%]");

        this.plugin = plugin;

        permissions.put("Server", plugin.getConfig().getString("server_permission"));
        permissions.put("Server_Admin", plugin.getConfig().getString("server_admin_permission"));
        permissions.put("Server_Bypass", plugin.getConfig().getString("server_bypass_permission"));

        // getServerInfo returns null for a name the proxy does not know; such an entry is kept as
        // written.
        for (String srv : getStrList(plugin.getConfig(), "server_blacklist")) {
            ServerInfo info = plugin.getProxy().getServerInfo(srv);
            this.executeBlacklist.add(info != null ? info.getName() : srv);
        }

        for (String srv : getStrList(plugin.getConfig(), "server_blacklist")) {
            ServerInfo info = plugin.getProxy().getServerInfo(srv);
            this.blacklistServerList.add(info != null ? info.getName() : srv);
        }

        this.blockedCommands = getStrList(plugin.getConfig(), "blocked_commands");

    }

    public String getPluginPrefix() {
        return "&7[&3Server&fBridge&7] ";
    }

    public void logMessage(MClass plugin) {

        // Rows pad names to a 24-character column: "| " (2) + 24 + "Online  |" (9) gives 35
        // visible characters, hence the length + 11 dashes in both borders.
        int length = 24;

        int cycle = 0;

        StringBuilder dashes = new StringBuilder();

        for (int j = 0; j < length + 11; j++) {
            dashes.append("-");
        }

        sendConsoleMSG(plugin, dashes.toString());

        String title = "ServerStatus";

        StringBuilder headerLine = new StringBuilder();

        // Two passes build the header: the first writes | and 12 spaces before the title, the
        // second 9 spaces, |, and 3 more spaces.
        while (cycle != 2) {

            for (int i = 0; i < length - title.length(); i++) {

                if ((i == 0 && cycle == 0) || (i == length - title.length() - 3 && cycle == 1)) {
                    headerLine.append("|");
                }

                headerLine.append(" ");

            }

            if (cycle == 0) {
                headerLine.append(title);
            }

            cycle += 1;

        }

        sendConsoleMSG(plugin, headerLine.toString());

        for (ServerInfo server : plugin.getProxy().getServers().values()) {

            if (server != null) {

                StringBuilder msg = new StringBuilder();

                msg.append("&7| &b").append(server.getName());

                // A name longer than 24 characters gets no padding and pushes its status further
                // right.
                for (int l = 0; l < length - server.getName().length(); l++) {
                    msg.append(" ");
                }

                if (isOnline(server)) {
                    msg.append("&aOnline&7  |");
                } else {
                    msg.append("&cOffline&7 |");
                }

                sendConsoleMSG(plugin, msg.toString());

            }

        }

        StringBuilder bottomLine = new StringBuilder();

        for (int y = 0; y < length + 11; y++) {
            bottomLine.append("-");
        }

        sendConsoleMSG(plugin, bottomLine.toString());

    }

    public List<String> getStrList(Configuration config, String path) {
        return config.getStringList(path);
    }

    void sendConsoleMSG(MClass plugin, String msg) {
        plugin.getProxy().getConsole().sendMessage(color(msg));
    }

    public BaseComponent[] color(String textToTranslate){
          return TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', textToTranslate));
    }

    //Returns null if the lang file has no entry at the path.
    public String getLangMSG(String path) {

        Configuration lang = plugin.getLang();

        if (lang.contains(path)) {
            return lang.getString(path);
        }

        return null;

    }

    public void saveList(Collection<?> list, Configuration yml, String path) {

        if (yml == null) {
            return;
        }

        // Only a key that already exists is overwritten, and save writes both config.yml and
        // lang.yml.
        if (yml.contains(path) && list != null) {
            yml.set(path, list);
            plugin.save();
        }

    }

    /**
     * Any IOException counts as offline. The connect waits at most the proxy's
     * server_connect_timeout.
     */
    public boolean isOnline(ServerInfo server) {

        try {

            Socket socket = new Socket();
            // The calling thread waits until the connect succeeds, fails, or reaches the proxy's
            // connect timeout in milliseconds.
            socket.connect(server.getSocketAddress(), plugin.getProxy().getConfig().getServerConnectTimeout());
            socket.close();

            return true;

        } catch (IOException ex) {
            return false;
        }

    }

    public void registerHooks() {
       // ReplacementHook reads plugin.getCommonUse() in its constructor, so this must run after
       // the plugin has stored this instance, not from the CommonUse constructor.
       hookMap.put("serverbridge", new ReplacementHook(plugin));
    }

    //Replaces %identifier_key% placeholders using the registered hooks.
    public BaseComponent[] replace(String playerName, String targetName, String text, boolean colorize) {

        if (text == null) {
            return null;
        }

        final Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            String placeholder = matcher.group(1);

            int index = placeholder.indexOf("_");

            // index > 0 rejects names with no underscore or a leading one; the split is at the
            // first underscore, so serverbridge_prefix gives identifier serverbridge and key
            // prefix.
            if (index > 0 && index < placeholder.length()) {

                String identifier = placeholder.substring(0, index);
                String next = placeholder.substring(index + 1);

                if (hookMap.containsKey(identifier)) {
                    String value = hookMap.get(identifier).replace(playerName, targetName, next);

                    if (value != null) {
                        // The matcher keeps scanning the original string while text is rewritten;
                        // replaceAll swaps every copy of this placeholder at once, and quoting
                        // keeps % and $ in the value literal. A null value leaves the placeholder
                        // as written.
                        text = text.replaceAll(Pattern.quote(matcher.group()), Matcher.quoteReplacement(value));
                    }

                }

            }

        }

        // With colorize false, & codes stay as plain text.
        return colorize ? color(text) : TextComponent.fromLegacyText(text);

    }

    /**
     * Returns the live list, so a caller's change is seen by every other user of this instance.
     */
    public Collection<String> getExecuteBlacklistServers() {
        return this.executeBlacklist;
    }

    public Collection<String> getBlacklistServers() {
        return this.blacklistServerList;
    }

    public Collection<String> getBlockedCommands() {
        return this.blockedCommands;
    }

    public static Collection<ServerInfo> getServers() {
        return ProxyServer.getInstance().getServers().values();
    }

    public static Map<String, String> getPermissions() {
        return permissions;
    }

}
