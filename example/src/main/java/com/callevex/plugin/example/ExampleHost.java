/*
 * Parses the command line and either runs one flow file through a FlowRunner or starts a Spring
 * Boot web app that serves each plugin's REST controller. Both modes build a PluginHost over the
 * default plugins folder. In run mode the flow's output goes to standard output, and any exception
 * prints its stack trace and exits with status 1. A command that matches neither mode exits with
 * status 2. In serve mode an initializer registers one bean per extension whose apiClass is not
 * null; each bean is built by reflection and bound to that extension instance.
 */
package com.callevex.plugin.example;

import com.alibaba.fastjson2.JSON;
import com.callevex.plugin.api.IPlugin;
import com.callevex.plugin.api.PluginApiController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The example host: {@code run FLOW.json} runs a flow file, {@code serve [port]} serves every
 * plugin's REST controller.
 */
@Configuration
@EnableAutoConfiguration
public class ExampleHost {

    public static void main(String[] args) {
        // run needs the flow path as its second argument; any further arguments are ignored.
        if (args.length >= 2 && "run".equals(args[0])) {
            try {
                String flow = Files.readString(Paths.get(args[1]), StandardCharsets.UTF_8);
                new FlowRunner(new PluginHost(PluginHost.defaultPluginsDir()), System.out).run(JSON.parseObject(flow));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        } else if (args.length >= 1 && "serve".equals(args[0])) {
            // The optional port goes through parseInt, so a port that is not a number ends main
            // with a NumberFormatException.
            serve(new PluginHost(PluginHost.defaultPluginsDir()), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        } else {
            System.err.println("usage: run FLOW.json | serve [port]");
            System.exit(2);
        }
    }

    /**
     * Starts the web app with one controller per extension that has an apiClass; port 0 takes a
     * free port.
     */
    public static ConfigurableApplicationContext serve(PluginHost host, int port) {
        SpringApplication app = new SpringApplication(ExampleHost.class);
        // An endpoint that throws answers with its message, as the platform shows it.
        app.setDefaultProperties(Map.of("server.port", port, "server.error.include-message", "always"));
        // The initializer runs before the context refreshes, so the controller beans exist when
        // the web layer maps endpoints; it casts the context to GenericApplicationContext to
        // register them.
        app.addInitializers(context -> {
            for (IPlugin plugin : host.createAll()) {
                Class<?> apiClass = plugin.apiClass();
                if (apiClass != null) {
                    @SuppressWarnings("unchecked")
                    Class<Object> type = (Class<Object>) apiClass;
                    ((GenericApplicationContext) context).registerBean(type.getName(), type, () -> controller(apiClass, plugin));
                }
            }
        });
        return app.run();
    }

    private static PluginApiController controller(Class<?> apiClass, IPlugin plugin) {
        try {
            // apiClass needs a public no-argument constructor and must be a PluginApiController;
            // otherwise getConstructor or the cast throws.
            PluginApiController controller = (PluginApiController) apiClass.getConstructor().newInstance();
            controller.setPluginInstance(plugin);
            return controller;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
