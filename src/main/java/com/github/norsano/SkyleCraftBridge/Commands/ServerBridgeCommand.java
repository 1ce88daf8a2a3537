/*
 * Handles the admin command that edits which servers players may switch to. Every call first needs
 * the ServerBridge.Admin permission, and a player standing on a server in the execute blacklist
 * gets no reply at all. The first argument picks a subcommand. Help, or no argument, prints usage.
 * Enable and disable remove or add a name in the live destination blacklist held by CommonUse and
 * write it to config.yml under server_blacklist. Blacklist prints the current entries, and any
 * other first argument gets Command_No_Exists.
 */
package com.github.norsano.SkyleCraftBridge.Commands;

import com.github.norsano.SkyleCraftBridge.MClass;
import com.github.norsano.SkyleCraftBridge.CommonUse;

import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ServerBridgeCommand extends Command {

    private final MClass plugin;
    private final CommonUse commonUse;

    public ServerBridgeCommand(String name, MClass plugin) {
        super(name);
        this.plugin = plugin;
        this.commonUse = plugin.getCommonUse();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // The permission check comes first and applies to every sender type, including the
        // console.
        if(!sender.hasPermission("ServerBridge.Admin")) {
            sender.sendMessage(commonUse.replace(sender.getName(), null, commonUse.getLangMSG("No_Permission"), true));
            return;
        }

        if(sender instanceof ProxiedPlayer) {

            // Only players are checked here; the console has no current server and skips this
            // silent return.
            if(commonUse.getExecuteBlacklistServers().contains(((ProxiedPlayer) sender).getServer().getInfo().getName())) {
                return;
            }

        }

        // Subcommand names match case-insensitively, and with zero arguments args[0] is never
        // read.
        if(args.length == 0 || args[0].equalsIgnoreCase("help")) {

            sender.sendMessage(commonUse.color(""));
            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&7Developed by &bexampledev&7."));
            sender.sendMessage(commonUse.color(""));
            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&b/serverbridge help &7Displays the command list&7."));
            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&b/serverbridge enable <server> &7Remove a server from the blacklist&7."));
            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&b/serverbridge disable <server> &7Add a server from the blacklist&7."));
            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&b/serverbridge blacklist &7Displays the servers blacklist&7."));
            sender.sendMessage(commonUse.color(""));

            return;

        }

        if(args[0].equalsIgnoreCase("enable")) {

            if(args.length == 2) {

                // This is the live collection CommonUse holds, so the removal below takes effect
                // at once for ServerCommand and the list placeholder, before anything reaches
                // disk.
                Collection<String> blackList = commonUse.getBlacklistServers();

                // Matching is by exact string equality, so enable Lobby will not remove an entry
                // stored as lobby.
                if(blackList.contains(args[1])) {

                    blackList.remove(args[1]);

                    // saveList rewrites the whole list, but only when server_blacklist already
                    // exists in config.yml; otherwise the change stays in memory.
                    commonUse.saveList(blackList, plugin.getConfig(), "server_blacklist");

                    sender.sendMessage(commonUse.replace(sender.getName(), args[1], commonUse.getLangMSG("Commands.ServerBridge.Enable.Success"), true));

                } else {
                    sender.sendMessage(commonUse.replace(sender.getName(), args[1], commonUse.getLangMSG("Commands.ServerBridge.Enable.No_Contains"), true));
                }

            } else {
                sender.sendMessage(commonUse.replace(sender.getName(), null, commonUse.getLangMSG("Commands.ServerBridge.Enable.Syntax_Error"), true));
            }

           return;

        }

        if(args[0].equalsIgnoreCase("disable")) {

            if(args.length == 2) {

                Collection<String> blackList = commonUse.getBlacklistServers();

                // The typed name must resolve to a server the proxy knows; it is then stored
                // exactly as typed.
                if(CommonUse.getServers().contains(plugin.getProxy().getServerInfo(args[1]))) {

                    if(!blackList.contains(args[1])) {

                        blackList.add(args[1]);
                        commonUse.saveList(blackList, plugin.getConfig(), "server_blacklist");

                        sender.sendMessage(commonUse.replace(sender.getName(), args[1], commonUse.getLangMSG("Commands.ServerBridge.Disable.Success"), true));

                    } else {

                        sender.sendMessage(commonUse.replace(sender.getName(), args[1], commonUse.getLangMSG("Commands.ServerBridge.Disable.Already_Contains"), true));

                    }

                } else {
                    sender.sendMessage(commonUse.replace(sender.getName(), args[1], commonUse.getLangMSG("Server_Not_Exists"), true));
                }

            } else {
                sender.sendMessage(commonUse.replace(sender.getName(), null, commonUse.getLangMSG("Commands.ServerBridge.Disable.Syntax_Error"), true));
            }

            return;

        }

        if(args[0].equalsIgnoreCase("blacklist")) {

            StringBuilder blacklist = new StringBuilder();

            for(String server : commonUse.getBlacklistServers()) {
                // Each name is padded with a space on both sides, so [a, b] prints " a  b " with
                // two spaces between names; an empty list prints only the label.
                blacklist.append(" ").append(server).append(" ");
            }

            sender.sendMessage(commonUse.color(commonUse.getPluginPrefix() + "&7Blacklist: &b" + blacklist.toString()));

        } else {
            // Extra words after blacklist are ignored; any other first argument lands here.
            sender.sendMessage(commonUse.replace(sender.getName(), null, commonUse.getLangMSG("Command_No_Exists"), true));
        }

    }

}
