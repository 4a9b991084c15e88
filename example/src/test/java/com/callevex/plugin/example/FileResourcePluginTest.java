/*
 * Tests the File resource plugin's testConnect and getResourceMeta endpoints for LOCAL, FTP and
 * SFTP by posting a fileResourceConfig through TestHost.post. Before all tests, it rebuilds a
 * folder tree under DIR: two files, a sub folder, and two folders inside sub whose names share a
 * prefix. The tests then check a good and a bad login, filtered listing of the top folder with
 * absolute paths, listing a folder whose name is not ASCII, and an SFTP login with a password of
 * URL-reserved characters.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The File resource over LOCAL, FTP and SFTP. The FTP and SFTP servers of scripts/services.sh run on
 * this machine, so the test makes its folder on the local disk, where their login dp may read it.
 */
class FileResourcePluginTest {

    /**
     * Host, login and base folder come from system properties and default to the local machine and
     * the user dp.
     */
    static final String HOST = System.getProperty("file.host", "127.0.0.1");
    static final String USER = System.getProperty("file.user", "dp");
    static final String PASSWORD = System.getProperty("file.password", "dp");
    static final Path DIR = Paths.get(System.getProperty("file.dir", "/home/dp"), "resource-test");

    static String config(String type, String dir, String password, String selectType, String pattern) {
        // LOCAL sends port 0; FTP and SFTP read their ports from system properties, defaulting to
        // 21 and 22.
        int port = switch (type) {
            case "FTP" -> Integer.getInteger("ftp.port", 21);
            case "SFTP" -> Integer.getInteger("sftp.port", 22);
            default -> 0;
        };
        // Every field except port is sent as a JSON string.
        return "{\"fileResourceConfig\": {\"fileResourceType\": \"" + type + "\", \"address\": \"" + HOST + "\", \"port\": " + port
                + ", \"username\": \"" + USER + "\", \"password\": \"" + password + "\", \"dir\": \"" + dir
                + "\", \"fileSelectType\": \"" + selectType + "\", \"fileNamePattern\": \"" + pattern + "\"}}";
    }

    @BeforeAll
    static void files() throws Exception {
        // Deletes any tree left by an earlier run, so the listings see only the entries made here.
        cn.hutool.core.io.FileUtil.del(DIR.toFile());
        Files.createDirectories(DIR.resolve("sub"));
        Files.writeString(DIR.resolve("a.csv"), "1");
        Files.writeString(DIR.resolve("b.txt"), "2");
        // Each of the two sibling folders holds one different file, so a listing shows which
        // folder was actually read.
        Files.createDirectories(DIR.resolve("sub/vx_目录"));
        Files.createDirectories(DIR.resolve("sub/vx_ab"));
        Files.writeString(DIR.resolve("sub/vx_目录/inner.txt"), "3");
        Files.writeString(DIR.resolve("sub/vx_ab/other.txt"), "4");
    }

    @ParameterizedTest
    @CsvSource({"LOCAL", "FTP", "SFTP"})
    void connectsOrSaysWhyNot(String type) throws Exception {
        assertTrue(TestHost.post("/FileResourcePlugin/testConnect", config(type, DIR.toString(), PASSWORD, "ALL", ""))
                .getBooleanValue("success"));
        // LOCAL fails on a missing folder, while FTP and SFTP fail on a wrong password.
        String bad = type.equals("LOCAL") ? config(type, DIR.resolve("none").toString(), PASSWORD, "ALL", "")
                : config(type, DIR.toString(), "wrong", "ALL", "");
        JSONObject failed = TestHost.post("/FileResourcePlugin/testConnect", bad);
        assertFalse(failed.getBooleanValue("success"));
        // Passing the message as the assertion text shows the actual reason whenever the prefix
        // check fails.
        assertTrue(failed.getString("msg").startsWith("测试连接失败，原因是："), failed.getString("msg"));
        if (!type.equals("LOCAL")) {
            // The same good login sent to port 1 must also report success false.
            JSONObject closed = TestHost.post("/FileResourcePlugin/testConnect",
                    config(type, DIR.toString(), PASSWORD, "ALL", "").replaceFirst("\"port\": \\d+", "\"port\": 1"));
            assertFalse(closed.getBooleanValue("success"));
        }
    }

    /**
     * ALL lists every entry of the folder; INCLUDE keeps the names containing the pattern, EXCLUDE
     * the others.
     */
    @ParameterizedTest
    @CsvSource({"LOCAL, ALL, '', 'a.csv=FILE, b.txt=FILE, sub=DIRECTORY'", "LOCAL, INCLUDE, csv, a.csv=FILE",
            "FTP, ALL, '', 'a.csv=FILE, b.txt=FILE, sub=DIRECTORY'", "FTP, EXCLUDE, csv, 'b.txt=FILE, sub=DIRECTORY'",
            "SFTP, INCLUDE, csv, a.csv=FILE", "SFTP, EXCLUDE, csv, 'b.txt=FILE, sub=DIRECTORY'"})
    void listsTheFolderByFilter(String type, String selectType, String pattern, String expected) throws Exception {
        JSONArray files = TestHost.post("/FileResourcePlugin/getResourceMeta", config(type, DIR.toString(), PASSWORD, selectType, pattern))
                .getJSONArray("data");
        // A TreeMap sorts by name, so its text can match the expected string, such as {a.csv=FILE,
        // b.txt=FILE, sub=DIRECTORY}.
        Map<String, String> found = new TreeMap<>();
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            found.put(file.getString("name"), file.getString("type"));
            // Each entry's absolutePath must be DIR joined with the entry's name.
            assertEquals(DIR.resolve(file.getString("name")).toString(), file.getString("absolutePath"));
        }
        // INCLUDE csv keeps only a.csv, and EXCLUDE csv drops it, keeping b.txt and sub.
        assertEquals("{" + expected + "}", found.toString());
    }

    /** A folder whose name is not ASCII lists its own entries, not those of a sibling. */
    @ParameterizedTest
    @CsvSource({"LOCAL", "FTP", "SFTP"})
    void listsAFolderOfAnyName(String type) throws Exception {
        JSONArray files = TestHost.post("/FileResourcePlugin/getResourceMeta",
                config(type, DIR.resolve("sub/vx_目录").toString(), PASSWORD, "ALL", "")).getJSONArray("data");
        // Exactly one entry is expected, so the sibling folder's other.txt must not appear.
        assertEquals(1, files.size(), files.toString());
        assertEquals("inner.txt", files.getJSONObject(0).getString("name"));
    }

    /** A password with characters that a URL reserves still logs in. */
    @org.junit.jupiter.api.Test
    void sftpLogsInWithAnyPassword() throws Exception {
        // Logs in as dq rather than dp, with a password containing @, # and /.
        String config = config("SFTP", DIR.toString(), "d@q#/1", "ALL", "").replace("\"username\": \"" + USER + "\"", "\"username\": \"dq\"");
        JSONObject result = TestHost.post("/FileResourcePlugin/testConnect", config);
        assertTrue(result.getBooleanValue("success"), result.toString());
    }
}
