/*
 * Cancels proxy commands whose first word is on the blocked-command list, unless that word is also
 * listed under the "server_command" config key; the listener reads both lists through the
 * CommonUse taken from the plugin at construction.
 */
package com.github.norsano.SkyleCraftBridge.Listeners;

import com.github.norsano.SkyleCraftBridge.CommonUse;
import com.github.norsano.SkyleCraftBridge.MClass;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class PreCommandProcess implements Listener {

    private final MClass plugin;
    private final CommonUse commonUse;

    public PreCommandProcess(MClass plugin) {
        this.plugin = plugin;
        this.commonUse = plugin.getCommonUse();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSend(ChatEvent event) {
        if (!event.isProxyCommand()) return;

        // Every slash is removed and the text lowercased, so "/Foo bar" becomes ["foo", "bar"] and
        // msg[0] is the command name.
        String[] msg = event.getMessage().toLowerCase().replace("/", "").split(" ");
        if (!commonUse.getBlockedCommands().contains(msg[0])) return;

        // A blocked command that is also one of the "server_command" aliases passes through.
        if (commonUse.getStrList(plugin.getConfig(), "server_command").contains(msg[0])) return;

        // Cancelling stops the proxy from running the command.
        event.setCancelled(true);
    }

}
