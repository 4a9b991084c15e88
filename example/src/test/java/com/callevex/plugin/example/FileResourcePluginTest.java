package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileResourcePluginTest {

    private static String param(String dir) {
        return "{\"fileResourceConfig\": {\"fileResourceType\": \"LOCAL\", \"dir\": \"" + dir + "\", \"fileSelectType\": \"ALL\"}}";
    }

    @Test
    void localFolderConnectsAndListsItsFiles(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.csv"), "1");
        Files.createDirectory(dir.resolve("sub"));

        assertTrue(TestHost.post("/FileResourcePlugin/testConnect", param(dir.toString())).getBooleanValue("success"));
        JSONObject missing = TestHost.post("/FileResourcePlugin/testConnect", param(dir.resolve("none").toString()));
        assertFalse(missing.getBooleanValue("success"));
        assertTrue(missing.getString("msg").contains("不存在"));

        JSONArray files = TestHost.post("/FileResourcePlugin/getResourceMeta", param(dir.toString())).getJSONArray("data");
        assertEquals(2, files.size());
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            assertEquals(file.getString("name").equals("sub") ? "DIRECTORY" : "FILE", file.getString("type"));
            assertEquals(dir.resolve(file.getString("name")).toString(), file.getString("absolutePath"));
        }
    }
}
