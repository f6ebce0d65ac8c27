/*
 * Tests for ViewGenerator.buildJsp, which runs each definition script named in templateDef. The
 * first test writes a script that renders through window.jsrender and writes the result to a file,
 * using the baseHost and baseFolder values that the generator hands to it. The second test shows
 * that a definition path which does not exist makes buildJsp throw FileNotFoundException.
 */
package com.cs.ss.libs.html_renders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewGeneratorTest {

    @Test
    void definitionScriptWritesRenderedPageIntoBaseFolder(@TempDir Path base) throws Exception {
        // The script reaches Java classes through Java.type, and it expects window.jsrender,
        // baseHost and baseFolder to be defined before it runs.
        Path definition = Files.writeString(base.resolve("page.def.js"),
                "var Files = Java.type('java.nio.file.Files'), Paths = Java.type('java.nio.file.Paths');\n"
                        + "var html = window.jsrender.templates('<a href=\"{{:host}}\">home</a>').render({host: baseHost});\n"
                        + "Files.createDirectories(Paths.get(baseFolder));\n"
                        + "Files.writeString(Paths.get(baseFolder, 'page.jsp'), html);\n");
        ViewGenerator generator = new ViewGenerator();
        generator.setBasePath(base.toString());
        generator.setBaseHost("http://localhost:8080");
        generator.setTemplateDef(new String[]{definition.toString()});

        generator.buildJsp();

        // The page ends up under base/jsp, so baseFolder must point to the jsp subfolder of the
        // base path.
        assertEquals("<a href=\"http://localhost:8080\">home</a>", Files.readString(base.resolve("jsp/page.jsp")));
    }

    @Test
    void missingDefinitionThrowsFileNotFound(@TempDir Path base) {
        ViewGenerator generator = new ViewGenerator();
        generator.setBasePath(base.toString());
        generator.setTemplateDef(new String[]{base.resolve("missing.js").toString()});

        assertThrows(FileNotFoundException.class, generator::buildJsp);
    }
}
