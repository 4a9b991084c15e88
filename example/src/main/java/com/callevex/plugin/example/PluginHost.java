package com.callevex.plugin.example;

import com.callevex.plugin.api.IPlugin;
import com.callevex.plugin.api.message.WriteLogMessageBox;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;
import org.pf4j.PluginWrapper;

/**
 * Loads and starts the plugin jars of a folder with pf4j, and creates their extensions.
 */
public class PluginHost {

    private final PluginManager pluginManager;

    public PluginHost(Path pluginsDir) {
        // The class path's JDBC drivers register first, in class-path order (the stand-ins of
        // stubs/ before the real drivers), not after a driver a plugin loads by name.
        DriverManager.getDrivers();
        pluginManager = new DefaultPluginManager(pluginsDir);
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
    }

    /**
     * The plugins folder: the system property plugins.dir, else "plugins" beside the host's jar
     * (or its classes folder).
     */
    public static Path defaultPluginsDir() {
        String dir = System.getProperty("plugins.dir");
        if (dir != null) {
            return Paths.get(dir);
        }
        try {
            return Paths.get(PluginHost.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParent().resolve("plugins");
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new instance of the plugin's extension, with a message box that writes to the log.
     */
    public IPlugin create(String pluginId) {
        List<Class<? extends IPlugin>> classes = pluginManager.getExtensionClasses(IPlugin.class, pluginId);
        if (classes.isEmpty()) {
            throw new IllegalArgumentException("没有插件: " + pluginId);
        }
        IPlugin plugin = pluginManager.getExtensionFactory().create(classes.get(0));
        plugin.registerMessageBox(new WriteLogMessageBox());
        return plugin;
    }

    /**
     * One new extension instance of every started plugin.
     */
    public List<IPlugin> createAll() {
        List<IPlugin> plugins = new ArrayList<>();
        for (PluginWrapper wrapper : pluginManager.getStartedPlugins()) {
            plugins.add(create(wrapper.getPluginId()));
        }
        return plugins;
    }
}
