/*
 * A stand-in for the BungeeCord proxy's console, which no registry serves: it holds every permission
 * and prints what it is sent, without colour codes.
 */
package net.md_5.bungee.command;

import java.util.Collection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

public final class ConsoleCommandSender implements CommandSender {

    private static final ConsoleCommandSender INSTANCE = new ConsoleCommandSender();

    public static ConsoleCommandSender getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        // Prints to standard output with colours stripped; the proxy's console logs through its
        // logger instead.
        System.out.println(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toLegacyText(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    // Nothing calls these on the stand-in.
    @Override
    public void sendMessages(String... messages) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendMessage(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getGroups() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getPermissions() {
        throw new UnsupportedOperationException();
    }

}
