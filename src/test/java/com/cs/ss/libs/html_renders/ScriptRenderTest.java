/*
 * Tests for ScriptRender, built with createHtmlRender from a folder and a Properties holding the
 * script list and a concurrency count. Templates come either from files in the folder or from
 * addTmplInstance, and are rendered by name with a map of values. The tests pin down which file
 * names count as templates, and that repeated and parallel renders return the right text. They
 * also check which failures surface at creation and which only at render.
 */
package com.cs.ss.libs.html_renders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRenderTest {

    /**
     * Every render here gets the same script list, so only the concurrency value differs between
     * tests.
     */
    static Properties properties(String concurrency) {
        Properties properties = new Properties();
        properties.setProperty(ScriptRender.RENDER_SCRIPT_KEY, "jsrender.js,base.js");
        properties.setProperty(ScriptRender.RENDER_CONCURRENCY_KEY, concurrency);
        return properties;
    }

    @Test
    void rendersEachTemplateOfTheFolderInEverySlot(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("color.tpl"), "<p>color: {{:color}}, size: {{:size}}</p>");
        Files.writeString(folder.resolve("user.jsp"), "<b>{{:name}}</b>");
        Files.writeString(folder.resolve("notes.txt"), "not a template");
        // The template name is the file name minus ".tpl", with inner dots and hyphens kept, so
        // this file renders as "order-list.v2".
        Files.writeString(folder.resolve("order-list.v2.tpl"), "<i>{{:id}}</i>");
        ScriptRender render = ScriptRender.createHtmlRender(folder.toString(), properties("2"));

        // Three rounds render each template more often than the concurrency of 2 set above.
        for (int i = 0; i < 3; i++) {
            // The number 3 is inserted by {{:size}} as the text "3".
            assertEquals("<p>color: orange, size: 3</p>", render.render("color", Map.of("color", "orange", "size", 3)));
            assertEquals("<b>Ann</b>", render.render("user", Map.of("name", "Ann")));
            assertEquals("<i>5</i>", render.render("order-list.v2", Map.of("id", 5)));
        }
        assertThrows(IllegalArgumentException.class, () -> render.render("notes", Map.of()));
    }

    @Test
    void addedTemplateRenders(@TempDir Path folder) throws Exception {
        ScriptRender render = ScriptRender.createHtmlRender(folder.toString(), properties("2"));
        render.addTmplInstance("total: {{:sum}}", "total");

        assertEquals("total: 7", render.render("total", Map.of("sum", 7)));
        assertEquals("total: 8", render.render("total", Map.of("sum", 8)));
    }

    @Test
    void concurrentRendersKeepTheirOwnInput(@TempDir Path folder) throws Exception {
        ScriptRender render = ScriptRender.createHtmlRender(folder.toString(), properties("2"));
        render.addTmplInstance("hi {{:name}}", "hi");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int i = 0; i < 1000; i++) {
                // Each task captures its own map, so result i must contain "n" + i.
                Map<String, Object> input = Map.of("name", "n" + i);
                results.add(pool.submit(() -> render.render("hi", input)));
            }
            // The futures are read in the order they were submitted, so any input crossing between
            // threads fails this check.
            for (int i = 0; i < results.size(); i++)
                assertEquals("hi n" + i, results.get(i).get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void rejectsUnknownTemplateAndMissingScripts(@TempDir Path folder) {
        ScriptRender render = ScriptRender.createHtmlRender(folder.toString(), properties("1"));
        assertThrows(IllegalArgumentException.class, () -> render.render("missing", Map.of()));
        // A folder that does not exist is accepted at creation and only fails when a template is
        // looked up.
        ScriptRender absent = ScriptRender.createHtmlRender(folder.resolve("absent").toString(), properties("1"));
        assertThrows(IllegalArgumentException.class, () -> absent.render("missing", Map.of()));

        // Properties without the script key are rejected at creation itself.
        assertThrows(IllegalArgumentException.class,
                () -> ScriptRender.createHtmlRender(folder.resolve("other").toString(), new Properties()));
    }
}
