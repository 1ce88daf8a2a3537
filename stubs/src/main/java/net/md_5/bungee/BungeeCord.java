/*
 * A stand-in for the BungeeCord proxy, which no registry serves. In its folder it reads config.yml
 * (servers: name -> address and online; players: name -> server and permissions;
 * server_connect_timeout in ms, 5000 if unset), loads plugins/ through the API's own PluginManager,
 * and then takes lines from standard input: "<player> <text>" is that player chatting, "end" stops,
 * any other line is a console command. An online server is stood in for by listening on its
 * address. No player connections, scheduler or channels.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {

    private final File folder;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private PluginManager pluginManager;
    private int serverConnectTimeout;

    public BungeeCord(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        BungeeCord proxy = new BungeeCord(new File("."));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("end"); line = in.readLine()) {
            proxy.handle(line);
        }
        proxy.stop();
    }

    public void start() throws IOException {
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
        serverConnectTimeout = config.getInt("server_connect_timeout", 5000);
        Configuration section = config.getSection("servers");
        for (String name : section.getKeys()) {
            String[] address = section.getString(name + ".address").split(":");
            InetSocketAddress socketAddress = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
            servers.put(name, stand(ServerInfo.class, name, (self, method, args) -> {
                if (method.getName().equals("getSocketAddress") || method.getName().equals("getAddress")) {
                    return socketAddress;
                }
                throw new UnsupportedOperationException(method.getName());
            }));
            if (section.getBoolean(name + ".online")) {
                listen(socketAddress);
            }
        }
        section = config.getSection("players");
        for (String name : section.getKeys()) {
            players.put(name, player(name, servers.get(section.getString(name + ".server")), section.getStringList(name + ".permissions")));
        }

        setInstance(this);
        pluginManager = new PluginManager(this);
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * One line of input: a player's chat goes through ChatEvent, then runs as a proxy command or
     * goes on to the player's server; any other line is a console command.
     */
    public void handle(String line) {
        String[] split = line.split(" ", 2);
        ProxiedPlayer player = players.get(split[0]);
        if (player != null && split.length == 2) {
            ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), split[1]));
            if (event.isCancelled()) {
                return;
            }
            if (event.isProxyCommand()) {
                pluginManager.dispatchCommand(player, split[1].substring(1));
            } else {
                System.out.println(player.getName() + " -> " + player.getServer().getInfo().getName() + ": " + split[1]);
            }
        } else if (!pluginManager.dispatchCommand(getConsole(), line)) {
            System.out.println("Unknown command: " + line);
        }
    }

    // Accepts and closes connections, so the server counts as online.
    private void listen(InetSocketAddress address) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.bind(address);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    socket.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private ProxiedPlayer player(String name, ServerInfo home, List<String> permissions) {
        ServerInfo[] current = {home};
        Server connection = stand(Server.class, name, (self, method, args) -> {
            if (method.getName().equals("getInfo")) {
                return current[0];
            }
            throw new UnsupportedOperationException(method.getName());
        });
        return stand(ProxiedPlayer.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "hasPermission":
                    return permissions.contains(args[0]);
                case "getServer":
                    return connection;
                case "connect":
                    // Only swaps the current server; the real proxy connects in the background,
                    // fires its connect events and leaves the player where they are if the server
                    // cannot be reached.
                    current[0] = (ServerInfo) args[0];
                    return null;
                case "sendMessage":
                    Object message = args[args.length - 1];
                    if (message instanceof BaseComponent[]) {
                        message = BaseComponent.toLegacyText((BaseComponent[]) message);
                    } else if (message instanceof BaseComponent) {
                        message = ((BaseComponent) message).toLegacyText();
                    }
                    // Printed to standard output with the player's name, where the real proxy
                    // sends the message to the player's client.
                    System.out.println(name + ": " + message);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    // An interface of the API answered by name, identity and the given handler.
    private static <T> T stand(Class<T> type, String name, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return handler.invoke(self, method, args);
            }
        }));
    }

    @Override
    public void stop() {
        // Only calls onDisable for each plugin; the real stop also shuts down its listeners,
        // disconnects players and disables the plugins through its own shutdown.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, where the real proxy returns the commands disabled in its config.
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return stand(ProxyConfig.class, "config", (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                // Fixed to false here, where the real proxy reads the setting from its config.
                return false;
            }
            if (method.getName().equals("getServerConnectTimeout")) {
                return serverConnectTimeout;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    // Nothing calls these on the stand-in.
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

}
