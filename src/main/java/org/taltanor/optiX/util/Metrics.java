/*
 * Sends a periodic usage report. A single-thread scheduler triggers sendData every 30 minutes.
 * Each run hands the work to a Bukkit async task, which reads or creates a persistent server UUID,
 * builds a small JSON body, gzips it and POSTs it over HTTPS. All failures are silently ignored.
 * shutdown stops future triggers.
 */
package org.taltanor.optiX.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    
    private final Plugin plugin;
    private final String serviceId;
    private final ScheduledExecutorService scheduler;
    
    public Metrics(JavaPlugin plugin, String serviceId) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        // sendData only hands off to a Bukkit async task, so this thread itself does no file or
        // network I/O.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        
        // Constructing the object starts reporting; there is no separate start call for callers.
        start();
    }
    
    private void start() {
        // The first report goes out 30 minutes after construction, and later ones every 30 minutes
        // after that.
        scheduler.scheduleAtFixedRate(this::sendData, 30, 30, TimeUnit.MINUTES);
    }
    
    private void sendData() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String serverUUID = getServerUUID();
                String json = buildJson(serverUUID);
                // The body is gzip-compressed to match the Content-Encoding header set below.
                byte[] compressed = compress(json);
                
                URL url = new URI("https://bstats.org/submitData/bukkit").toURL();
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Encoding", "gzip");
                conn.setRequestProperty("User-Agent", "OptiX-Metrics/1.0");
                // Connecting and reading each have a limit of 5 seconds, after which the exception
                // is swallowed.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                    out.write(compressed);
                }
                
                // Reading the response code completes the request; the response body is never
                // read.
                conn.getResponseCode();
                conn.disconnect();
                
            } catch (Exception ignored) {}
        });
    }
    
    /**
     * The UUID is stored in the data folder so restarts reuse it. If reading fails, a new one is
     * generated and written, as it is for an empty file.
     */
    private String getServerUUID() {
        File file = new File(plugin.getDataFolder(), "server-uuid.txt");
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line = br.readLine();
                if (line != null && !line.isEmpty()) return line;
            } catch (IOException ignored) {}
        }
        
        String uuid = UUID.randomUUID().toString();
        // Creates the data folder on first run so the write below can succeed.
        file.getParentFile().mkdirs();
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(uuid);
        } catch (IOException ignored) {}
        
        return uuid;
    }
    
    private String buildJson(String serverUUID) {
        int playerCount = Bukkit.getOnlinePlayers().size();
        // serviceId is written unquoted, so the caller's string becomes the JSON value as is; the
        // UUID and version are quoted strings.
        return "{" +
            "\"serviceId\":" + serviceId + "," +
            "\"serverUUID\":\"" + serverUUID + "\"," +
            "\"players\":" + playerCount + "," +
            "\"version\":\"" + plugin.getDescription().getVersion() + "\"" +
        "}";
    }
    
    /**
     * Closing the gzip stream at the end of the try block writes its trailer, so toByteArray
     * returns the complete data.
     */
    private byte[] compress(String str) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }
    
    /**
     * Stops future triggers; a task already handed to Bukkit still runs to completion.
     */
    public void shutdown() {
        scheduler.shutdown();
    }
}
