/*
 * Lets players switch servers and lets admins or the console move another player, checking each
 * destination before connecting. For a player the path is: the Server permission, then zero
 * arguments show the current server and the server list, then a refusal if they stand on a server
 * in the execute blacklist. After that, one argument moves themselves and two arguments move the
 * named player under Server_Admin. A destination must be known to the proxy and answer
 * CommonUse.isOnline, and if it is on the destination blacklist it needs Server_Bypass. The
 * console skips every permission and blacklist check and gains a one-argument status report; other
 * sender types get no reply.
 */
package com.github.norsano.SkyleCraftBridge.Commands;

import com.github.norsano.SkyleCraftBridge.MClass;
import com.github.norsano.SkyleCraftBridge.CommonUse;

import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.command.ConsoleCommandSender;

public class ServerCommand extends Command {

    private final MClass plugin;
    private final CommonUse commonUse;

    /**
     * Holds the static map from CommonUse itself, so its strings follow whatever config values the
     * latest CommonUse construction stored; a key missing from config.yml maps to null.
     */
    private final Map<String, String> permissions;

    public ServerCommand(String name, MClass plugin) {

        super(name);

        this.plugin = plugin;
        this.commonUse = plugin.getCommonUse();
        this.permissions = CommonUse.getPermissions();

    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if(sender instanceof ProxiedPlayer) {

            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;

            // This gate covers all player use of the command, including the plain list.
            if(proxiedPlayer.hasPermission(permissions.get("Server"))) {

                if(args.length == 0) {

                    // Current_Server is optional: it is skipped when lang.yml lacks it or holds an
                    // empty string, while Server_List is sent either way.
                    if (commonUse.getLangMSG("Current_Server") != null && !commonUse.getLangMSG("Current_Server").isEmpty()) {
                        proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("Current_Server"), true));
                    }

                    proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("Server_List"), true));
                    return;

                }

                // Checked only after the zero-argument branch, so a player on an
                // execute-blacklisted server can still see the list but cannot switch or move
                // others.
                if (!commonUse.getExecuteBlacklistServers().contains(proxiedPlayer.getServer().getInfo().getName())) {

                    if (args.length == 1) {

                        // The comparison ignores case, so typing LOBBY while on lobby gives
                        // Already_Connected without probing anything.
                        if (!proxiedPlayer.getServer().getInfo().getName().equalsIgnoreCase(args[0])) {

                            if (!plugin.getProxy().getServers().containsKey(args[0])) {
                                // Unlike the other replies, this one passes null as the player
                                // name.
                                proxiedPlayer.sendMessage(commonUse.replace(null, args[0], commonUse.getLangMSG("Server_Not_Exists"), true));
                                return;
                            }

                            ServerInfo serverInfo = plugin.getProxy().getServerInfo(args[0]);

                            // isOnline opens a test socket and can hold this command for up to the
                            // proxy's connect timeout before answering.
                            if (commonUse.isOnline(serverInfo)) {

                                // Blacklisted destinations stay reachable only for players holding
                                // Server_Bypass; the rest get Blacklist_Server_Connection.
                                if (commonUse.getBlacklistServers().contains(serverInfo.getName())) {

                                    if (proxiedPlayer.hasPermission(permissions.get("Server_Bypass"))) {
                                        proxiedPlayer.connect(serverInfo);
                                        // connect returns nothing here, so Connected is sent
                                        // without any check that the switch went through.
                                        proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Connected"), true));
                                    } else {
                                        proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Blacklist_Server_Connection"), true));
                                    }

                                } else {
                                    proxiedPlayer.connect(serverInfo);
                                    proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Connected"), true));
                                }

                            } else {
                                proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Connection_Error"), true));
                            }


                        } else {
                            proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Already_Connected"), true));
                        }

                        return;

                    }

                    // Two arguments mean server then player, as in /server lobby <player>.
                    if (args.length == 2) {

                        if(proxiedPlayer.hasPermission(permissions.get("Server_Admin"))) {

                            // The player lookup runs before the server check, so a missing player
                            // is reported even when the server name is also wrong.
                            final ProxiedPlayer target = plugin.getProxy().getPlayer(args[1]);

                            if (target == null) {
                                proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[1], commonUse.getLangMSG("Player_Not_Connected"), true));
                                return;
                            }

                            if (!plugin.getProxy().getServers().containsKey(args[0])) {
                                proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Server_Not_Exists"), true));
                                return;
                            }

                            // The target's current server is compared, not the sender's.
                            if (!target.getServer().getInfo().getName().equalsIgnoreCase(args[0])) {

                                ServerInfo serverInfo = plugin.getProxy().getServerInfo(args[0]);

                                if (!commonUse.isOnline(serverInfo)) {
                                    proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Connection_Error"), true));
                                    return;
                                }

                                if (commonUse.getBlacklistServers().contains(serverInfo.getName())) {

                                    // Bypass is read from the sender, not the target, and on
                                    // success only the target is told; the sender gets no
                                    // confirmation.
                                    if (proxiedPlayer.hasPermission(permissions.get("Server_Bypass"))) {

                                        target.connect(serverInfo);
                                        target.sendMessage(commonUse.replace(target.getName(), args[0], commonUse.getLangMSG("Connected"), true));

                                    } else {
                                        proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Blacklist_Server_Connection"), true));
                                    }

                                } else {
                                    target.connect(serverInfo);
                                    target.sendMessage(commonUse.replace(target.getName(), args[0], commonUse.getLangMSG("Connected"), true));
                                }

                            } else {
                                proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), args[0], commonUse.getLangMSG("Already_Connected_Target"), true));
                            }

                        } else {
                            proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("No_Permission"), true));
                        }

                    } else {
                        // Three or more arguments end here.
                        proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("Command_No_Exists"), true));
                    }

                } else {
                    proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("Blacklist_Execute_Server"), true));
                }

            } else {
                proxiedPlayer.sendMessage(commonUse.replace(proxiedPlayer.getName(), null, commonUse.getLangMSG("No_Permission"), true));
            }

        } else if(sender instanceof ConsoleCommandSender){

            // The console needs no permission and ignores both blacklists.
            ConsoleCommandSender console = (ConsoleCommandSender) sender;

            if (args.length == 0) {
                console.sendMessage(commonUse.replace(null, null, commonUse.getLangMSG("Server_List"), true));
                return;
            }

            if (args.length == 2) {

                if(!plugin.getProxy().getServers().containsKey(args[0])) {
                    console.sendMessage(commonUse.replace(null, args[0], commonUse.getLangMSG("Server_Not_Exists"), true));
                    return;
                }

                ServerInfo serverInfo = plugin.getProxy().getServerInfo(args[0]);

                // The server is probed before the player is looked up, so an offline server hides
                // a wrong player name.
                if(commonUse.isOnline(serverInfo)) {

                    final ProxiedPlayer target = plugin.getProxy().getPlayer(args[1]);

                    if (target == null) {
                        console.sendMessage(commonUse.replace(null, args[1], commonUse.getLangMSG("Player_Not_Connected"), true));
                        return;
                    }

                    // Unlike the player path, the target's current server is not compared, so
                    // connect is called even when they are already there.
                    target.connect(serverInfo);

                    // This confirmation is fixed English text, not a lang.yml entry.
                    console.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&aYou sent &b" + target.getName() + " &ato the server &6" + serverInfo.getName() + "&7."));
                    target.sendMessage(commonUse.replace(target.getName(), args[0], commonUse.getLangMSG("Connected"), true));

                } else {
                    console.sendMessage(commonUse.replace(null, args[0], commonUse.getLangMSG("Connection_Error"), true));
                }

                return;
            }

            if (args.length == 1) {

                ServerInfo serverInfo = plugin.getProxy().getServerInfo(args[0]);

                // The name is resolved first and the result checked against the proxy's servers; a
                // name that resolves to nothing falls to Server_Not_Exists.
                if(plugin.getProxy().getServers().containsValue(serverInfo)) {

                    if(commonUse.isOnline(serverInfo)) {
                        // The flag reports the destination blacklist and prints as true or false
                        // beside the online state.
                        final boolean blacklist = commonUse.getBlacklistServers().contains(serverInfo.getName());

                        console.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&bStatus of &6" + serverInfo.getName() + " &7[&aOnline&7] &bBlacklist&7: " + blacklist));
                    } else {
                        final boolean blacklist = commonUse.getBlacklistServers().contains(serverInfo.getName());

                        console.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&bStatus of &6" + serverInfo.getName() + " &7[&cOffline&7] &bBlacklist&7: " + blacklist));
                    }

                } else {
                    console.sendMessage(commonUse.replace(null, args[0], commonUse.getLangMSG("Server_Not_Exists"), true));
                }

            } else {
                // Three or more console arguments end here.
                console.sendMessage(commonUse.replace(null, null, commonUse.getLangMSG("Command_No_Exists"), true));
            }

        }

    }

}
