/*
 * Supplies values for the %serverbridge_key% placeholders that CommonUse.replace finds, given the
 * text after the first underscore. A null return tells the caller to leave the placeholder
 * untouched, which happens for unknown keys and for connection when the player is offline.
 */
package com.github.norsano.SkyleCraftBridge;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReplacementHook {

    private final MClass plugin;
    private final CommonUse commonUse;

    public ReplacementHook(MClass plugin) {
        this.plugin = plugin;
        this.commonUse = plugin.getCommonUse();
    }

    public String replace(String playerName, String targetName, String key) {
        
        switch (key) {
            
            case "prefix":
                return plugin.getLang().getString("Prefix");
                
            case "server":
                // The asserts run only with -ea; otherwise a null name goes through, and for
                // server a null return leaves the placeholder as written.
                assert targetName != null;
                return targetName;
                
            case "player":
                assert playerName != null;
                
                // An online player yields the proxy's stored spelling of the name; otherwise the
                // given text comes back unchanged.
                final ProxiedPlayer player = plugin.getProxy().getPlayer(playerName);
                
                if (player != null) {
                    return player.getName();
                }
                
                return playerName;
                
            case "target":
                assert targetName != null;
                
                final ProxiedPlayer target = plugin.getProxy().getPlayer(targetName);
                
                if (target != null) {
                    return target.getName();
                }
                
                return targetName;
                
            case "connection":
                assert playerName != null;
                
                final ProxiedPlayer proxiedPlayer = plugin.getProxy().getPlayer(playerName);
                return proxiedPlayer != null ? proxiedPlayer.getServer().getInfo().getName() : null;
                
            case "list":
                final StringBuilder stringBuilder = new StringBuilder();
                
                for (ServerInfo server : CommonUse.getServers()) {
                    // Lists servers that are online and not on the destination blacklist, each
                    // followed by a space. Every server is probed before the blacklist is
                    // consulted, so this case can wait up to one connect timeout per unreachable
                    // server.
                    if (commonUse.isOnline(server) && !commonUse.getBlacklistServers().contains(server.getName())) {
                        stringBuilder.append(server.getName()).append(" ");
                    }
                }
                
                return stringBuilder.toString();
            default:
                return null;
        }

    }

}
