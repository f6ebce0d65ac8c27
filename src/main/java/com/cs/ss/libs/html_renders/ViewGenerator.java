/*
 * Runs template definition scripts in a JavaScript engine to turn templates into another form. The
 * setters fill folder paths that become script globals. buildJsp evaluates the classpath base
 * scripts into a fresh scope, then evaluates each file in templateDef in that same scope, so those
 * files can use the base scripts and the folder variables. main uses the working directory as
 * basePath and the command-line arguments as the definition files.
 */
package com.cs.ss.libs.html_renders;

import com.shawn.ss.lib.tools.CollectionHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * 将模板渲染成另外一种
 */
public class ViewGenerator {

    String basePath;
    /**
     * Folder values are joined to basePath by plain concatenation, so basePath "/app" gives
     * "/app/jsp". The empty templateFolder makes parentFolder equal basePath itself.
     */
    String jspFolder = "/jsp";
    String templateFolder = "";
    String jsFolder = "/js";
    String baseHost = "";
    String[] templateDef;



    /**
     * Classpath resource names, compiled and then evaluated before any template definition runs.
     */
    String[] baseScripts = new String[]{"jsrender.js", "base.js"};

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getJspFolder() {
        return jspFolder;
    }

    public void setJspFolder(String jspFolder) {
        this.jspFolder = jspFolder;
    }

    public String getTemplateFolder() {
        return templateFolder;
    }

    public void setTemplateFolder(String templateFolder) {
        this.templateFolder = templateFolder;
    }

    public String getJsFolder() {
        return jsFolder;
    }

    public void setJsFolder(String jsFolder) {
        this.jsFolder = jsFolder;
    }

    public String getBaseHost() {
        return baseHost;
    }

    public void setBaseHost(String baseHost) {
        this.baseHost = baseHost;
    }

    public String[] getTemplateDef() {
        return templateDef;
    }

    public void setTemplateDef(String[] templateDef) {
        this.templateDef = templateDef;
    }

    public String[] getBaseScripts() {
        return baseScripts;
    }

    public void setBaseScripts(String[] baseScripts) {
        this.baseScripts = baseScripts;
    }

    private ScriptEngineManager engineManager = new ScriptEngineManager();
    /**
     * Field initializers run in order, so engineManager exists before the engine is looked up.
     */
    private ScriptEngine engine = engineManager.getEngineByExtension("js");


    public void buildJsp() throws ScriptException, IOException {
        // Each call starts from an empty scope, so nothing defined by an earlier run carries over.
        var bindings = engine.createBindings();
        Map<String, Object> window = CollectionHelper.newMap();
        bindings.put("window", window);
        bindings.put("scriptFolder", basePath + jsFolder);
        bindings.put("baseHost", baseHost);
        bindings.put("parentFolder", basePath + templateFolder);
        bindings.put("baseFolder", basePath + jspFolder);

        //  加载基础脚本
        Map<String, CompiledScript> scripts = CollectionHelper.newMap(baseScripts.length);
        for (var scriptPath : baseScripts) {
            // Resources are found through ScriptRender's class loader, the same way ScriptRender
            // loads its base scripts.
            var stream = ScriptRender.class.getClassLoader().getResourceAsStream(scriptPath);
            try (var reader = new BufferedReader(new InputStreamReader(stream))) {
                var compilable = (Compilable) engine;
                var compiledScript = compilable.compile(reader);
                scripts.put(scriptPath, compiledScript);
            }

        }

        Set<String> scriptKeys = scripts.keySet();
        for (var scriptKey : scriptKeys) {
            var compiledScript = scripts.get(scriptKey);
            compiledScript.eval(bindings);
        }

        // templateDef holds file system paths, not resource names. If it was never set, the loop
        // throws NullPointerException.
        for( var tmpl : templateDef )
        {
            try (var reader = new FileReader(tmpl)) {
                engine.eval(reader, bindings);
            }
        }
    }

    /**
     * Each argument is a path to a definition file. An IOException is printed, while a
     * ScriptException ends the program.
     */
    public static void main(String[] args) throws ScriptException {
        var generator = new ViewGenerator();
        generator.setBasePath(System.getProperty("user.dir"));
        generator.setTemplateDef(args);
        try {
            generator.buildJsp();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
