/*
 * Serves as the plugin's entry point. On enable it copies default config.yml and lang.yml into the
 * data folder if missing, builds the shared CommonUse and registers the placeholder hook, the
 * commands and a command listener. It then prints the server status table. Both YAML files are
 * loaded lazily and cached, and save writes both back.
 */
package com.github.norsano.SkyleCraftBridge;

import com.github.norsano.SkyleCraftBridge.Commands.ServerBridgeCommand;
import com.github.norsano.SkyleCraftBridge.Commands.ServerCommand;
import com.github.norsano.SkyleCraftBridge.Listeners.PreCommandProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MClass extends Plugin {

    private CommonUse commonUse;

    /**
     * Set only by createFiles, so getConfig, getLang and save depend on it having run first.
     */
    private File configFile;
    private File langFile;

    private Configuration config;
    private Configuration lang;

    /**
     * Order matters: createFiles sets the file paths getConfig needs, CommonUse reads config.yml
     * in its constructor, and registerHooks must follow the assignment because the hook fetches
     * commonUse through getCommonUse.
     */
    public void onEnable() {

        //Create files.
        createFiles(this);

        //Start common use
        commonUse = new CommonUse(this);

        //Register hooks
        commonUse.registerHooks();

        //Register server commands.
        if (!getConfig().getStringList("server_command").isEmpty()) {
            // Each name under server_command becomes its own ServerCommand; an empty list
            // registers none.
            getCommonUse().getStrList(getConfig(), "server_command").forEach(cmd -> getProxy().getPluginManager().registerCommand(this, new ServerCommand(cmd, this)));
        }

        //Register serverbridge command
        getProxy().getPluginManager().registerCommand(this, new ServerBridgeCommand("ServerBridge", this));

        //Register listener
        getProxy().getPluginManager().registerListener(this, new PreCommandProcess(this));

        //Log to console
        commonUse.logMessage(this);

    }

    public CommonUse getCommonUse() {
        return commonUse;
    }

    public void createFiles(MClass plugin) {

        File mainFolder = plugin.getDataFolder();

        if (!mainFolder.exists())
            mainFolder.mkdirs();

        //Copy default config file if missing.
        configFile = new File(mainFolder, "config.yml");
        // The bundled resource is copied only when the file is absent, so edits in the data folder
        // are not overwritten.
        try (InputStream in = plugin.getResourceAsStream(configFile.getName())) {
            if (!configFile.exists()) {
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Copy default lang file if missing.
        langFile = new File(mainFolder, "lang.yml");
        try (InputStream in = plugin.getResourceAsStream(langFile.getName())) {
            if (!langFile.exists()) {
                Files.copy(in, langFile.toPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes both cached files; one not loaded yet is skipped.
     */
    public void save() {
        if (config != null)
            try {
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (lang != null)
            try {
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(lang, langFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Drops the cached objects, so each getter reads its file from disk again.
     */
    public void reload() {
        config = null;
        lang = null;
        getConfig();
        getLang();
    }

    public Configuration getConfig() {
        // Loaded on first use and cached; changes made through set live only in this object until
        // save.
        if (config != null)
            return config;
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            // On a read failure the trace is printed, null is returned and the next call tries
            // again.
            e.printStackTrace();
        }
        return config;
    }

    public Configuration getLang() {
        if (lang != null)
            return lang;
        try {
            lang = ConfigurationProvider.getProvider(YamlConfiguration.class).load(langFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lang;
    }

}
