/*
 * Renders named templates to HTML by running the template scripts in one shared JavaScript engine
 * that holds several separate global scopes (Bindings), so callers on different threads can render
 * at the same time. createHtmlRender builds one instance per template folder and caches it. The
 * constructor compiles the base scripts from the classpath once and evaluates them into every
 * scope. It then compiles each template file from the folder into every scope. render picks a
 * scope round-robin, passes the input to it as JSON and returns what the script's template call
 * returns.
 */
package com.cs.ss.libs.html_renders;

import com.shawn.ss.lib.tools.CollectionHelper;
import com.shawn.ss.lib.tools.FileHelper;
import com.shawn.ss.lib.tools.JSONHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渲染器：提供根据模板和数据源，{@link #render(String, Object)}生成客户端页面
 * 例如： Produces output: <code>// Javascript
 * <pre>
 *   var template = $.templates("color: {{:color}}, size: {{:size}}");
 *   var data = {color:"orange", size:3};
 *   var output = template.render(data);
 *
 * //HTML output: <p>color: orange, size: 3</p>
 * </pre>
 *
 *
 *
 * 支持多线程，支持一次加载资源，多次调用
 * ScriptRender render = ScriptRender.createHtmlRender(basePos, initProperties);
 * render.render(String, Object input);
 *
 */
public class ScriptRender {
    public static final Logger L = LoggerFactory.getLogger(ScriptRender.class);
    public static final String RENDER_SCRIPT_KEY = "scripts";
    public static final String RENDER_CONCURRENCY_KEY = "concurrency";
    public static final String RENDER_SCRIPT_DELIMER = ",";
    /**
     * Suffixes include the dot and are matched exactly against the text from the last dot, so
     * "list.v2.tpl" matches ".tpl" but "LIST.TPL" does not.
     */
    public static final Set<String> RENDER_TEMPLATE_APPENDIX = CollectionHelper.setBuilder().add(".tpl").add(".jsp")
            .getSet();

    /**
     * 将通过{@link #addTmplInstance(String, String)}和构造函数加载的模板名称写入到JS引擎中
     */
    public static final String SCRIPT_KEY_TMPL_NAME = "${template}";

    /**
     * 渲染时，把input数据插入到JS引擎中的键名
     */
    public static final String SCRIPT_KEY_INPUT_NAME_STATIC = "input";

    /**
     * Used as the starting size of tmplNames and as spare capacity on top of the property count
     * when sizing each window map.
     */
    public static final int INIT_FIELD_COUNT = 5;

    // 同时进行渲染，初始化的数目
    public static final int INIT_CONCURRENT_COUNT = 12;

    // --------------------------------------------
    // static
    // --------------------------------------------

    /**
     * 单例Map
     */
    private static final Map<String, ScriptRender> instances = Collections.synchronizedMap(new LinkedHashMap<>());


    /**
     * 调用渲染
     */
    private static final String ACTION_CODE = "var res=JSON.parse(input);this[${template}].render(res)";

    // building template runner.
    private static final String BUILD_CODE = "this[${template}]=window.jsrender.templates(tpName,tmpl)";

    /**
     * Keys the constructor reads itself; they are kept out of the window map that the scripts see.
     */
    private static final Set<String> SYSTEM_PROPERTY_KEYS = CollectionHelper.setBuilder().add(RENDER_SCRIPT_KEY)
            .add(RENDER_CONCURRENCY_KEY).getSet();

    // 可用的模板集合
    private Set<String> tmplNames;
    /**
     * One scope per concurrency slot; each scope holds its own copy of the base scripts and every
     * compiled template, so slots never share JavaScript state.
     */
    private Bindings[] bindings;
    /**
     * A single engine evaluates into every slot; isolation comes only from passing a different
     * Bindings to each eval.
     */
    private final ScriptEngine engine;
    /**
     * Maps a template name to the absolute path of its file; it is filled by buildTmplFile and
     * read back while building each slot.
     */
    private Map<String, String> templates;

    final String basePos;
    /**
     * Round-robin counter that render uses to choose a slot; it is kept within 0..engineCount-1 by
     * the reset loop in render.
     */
    final AtomicInteger sequence;
    final int engineCount;


    /**
     * 创建html渲染器。
     * @param basePos 预加载模板存放文件夹。加载所有符合后缀{@link #RENDER_TEMPLATE_APPENDIX}
     * @param initProperties 必须传入scripts要加载的脚本数组。渲染时用window.(key)查找
     *                      concurrency 渲染并发
     * @return ScriptRender
     */
    public static ScriptRender createHtmlRender(String basePos, Properties initProperties) {
        if (basePos == null || initProperties == null)
            throw new IllegalArgumentException("需要提供模板存储地址和配置");

        ScriptRender instance = null;
        // Double-checked lookup: the unlocked check skips the lock once an instance exists, and
        // the check under the lock stops two threads from both building one. The cache key is
        // basePos only, so a later call with other properties gets back the first instance.
        if (!instances.containsKey(basePos)) {
            synchronized (ScriptRender.class) {
                if (!instances.containsKey(basePos)) {
                    // 构造脚本引擎管理者
                    ScriptEngineManager engineManager = new ScriptEngineManager();
                    try {
                        instance = new ScriptRender(engineManager, basePos, initProperties);
                        instances.put(basePos, instance);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any construction failure, including a non-numeric concurrency value,
                        // reaches the caller as IllegalArgumentException, and nothing is cached
                        // for that folder.
                        throw new IllegalArgumentException("无法创建脚本解析器", e);
                    }
                }
            }
        }
        // Reads from the map instead of returning the local variable, so callers that found an
        // existing instance get the same object.
        return instances.get(basePos);
    }

    /**
     * 构造函数
     * @throws ScriptException  脚本错误
     * @throws IOException 文件操作错误
     *
     * @param basePos 预加载模板存储地址，加载后缀见{@link #RENDER_TEMPLATE_APPENDIX}
     * @param initProperties 初始化参数。window属性
     */
    private ScriptRender(ScriptEngineManager engineManager, String basePos, Properties initProperties)
            throws ScriptException, IOException {

        this.basePos = basePos;
        templates = CollectionHelper.newMap();
        tmplNames = CollectionHelper.newSet(INIT_FIELD_COUNT);

        //  加载基础脚本
        String property = initProperties.getProperty(RENDER_SCRIPT_KEY);
        if (property == null)
            throw new IllegalArgumentException("未提供渲染脚本");

        // Splits on commas without trimming, so "a.js, b.js" looks up the resource " b.js" with a
        // leading space.
        String[] baseScripts = property.split(RENDER_SCRIPT_DELIMER);

        // 预编译脚本
        String concurrency = initProperties.getProperty(RENDER_CONCURRENCY_KEY);
        // A value of 0 creates no slots at all.
        engineCount = concurrency == null ? INIT_CONCURRENT_COUNT : Integer.parseInt(concurrency);
        this.engine = engineManager.getEngineByExtension("js");
        this.bindings = new Bindings[engineCount];
        Map<String, CompiledScript> scripts = CollectionHelper.newMap(baseScripts.length);
        for (String scriptPath : baseScripts) {
            // Script paths are classpath resource names resolved from the root of the class
            // loader, not file paths.
            InputStream stream = ScriptRender.class.getClassLoader().getResourceAsStream(scriptPath);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                Compilable compilable = (Compilable) engine;
                CompiledScript compiledScript = compilable.compile(reader);
                scripts.put(scriptPath, compiledScript);
            }
        }

        // 生成引擎
        for (int index = 0; index < engineCount; index++) {
            Bindings bindings = engine.createBindings();

            Map<String, Object> window = CollectionHelper.newMap(initProperties.size() + INIT_FIELD_COUNT);

            this.bindings[index] = bindings;
            // 以"_"开头的配置直接放入引擎，其余非系统配置放入window
            Set<String> keys = initProperties.stringPropertyNames();
            for (String key : keys) {
                // Keys starting with "_" become top-level script variables; every other non-system
                // key is reachable only as window.key.
                if (key.startsWith("_"))
                    bindings.put(key, initProperties.getProperty(key));
                else if (!SYSTEM_PROPERTY_KEYS.contains(key))
                    window.put(key, initProperties.getProperty(key));
            }

            // window is a plain Java map exposed as the global "window", which the base scripts
            // read and extend.
            bindings.put("window", window);

            Set<String> scriptKeys = scripts.keySet();
            for (String scriptKey : scriptKeys) {
                CompiledScript compiledScript = scripts.get(scriptKey);
                // The same compiled scripts run once per slot, so each slot gets its own copy of
                // the globals they define.
                compiledScript.eval(bindings);
            }

            // 预加载模板
            System.out.println(bindings);
            // The folder is scanned again for every slot; each scan refills templates before this
            // slot compiles them.
            buildTmplFile(index);

            Set<Map.Entry<String, String>> entries = templates.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String name = entry.getKey();
                String pos = entry.getValue();
                // Integer.MAX_VALUE is passed as the size limit, so the whole file is read.
                String text = FileHelper.readTextFile(new File(pos), Integer.MAX_VALUE);
                buildTmplRunnerInstance(text, name, index);
            }
        }
        // Set only after every slot is fully built.
        sequence = new AtomicInteger(0);
    }

    /**
     * 加载模板目录
     */
    public final synchronized void buildTmplFile(int index) {
        File baseFolder = new File(basePos);
        if (baseFolder.exists()) {
            File[] files = baseFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    L.info("get file name:{}", name);
                    int dot = name.lastIndexOf(".");
                    // Files with no dot have no suffix and are skipped.
                    if (dot < 0)
                        return false;
                    String appendix = name.substring(dot);
                    L.info("file appendix:{}", appendix);
                    return pathname.canRead() && RENDER_TEMPLATE_APPENDIX.contains(appendix);
                }
            });

            // Resets the set of available names; buildTmplRunnerInstance adds each name back as
            // the slot's templates are compiled.
            tmplNames = CollectionHelper.newSet(files.length);
            for (File file : files) {
                String fileName = file.getName();
                // The name is the file name without its last suffix: "order.list.tpl" becomes
                // "order.list". A ".tpl" and a ".jsp" with the same base name share one key, and
                // the one listed later wins.
                String name = fileName.substring(0, fileName.lastIndexOf("."));
                try {
                    templates.put(name, file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载模板实例，运行
     * @throws ScriptException 脚本错误
     *
     * @param tmpl 模板内容
     * @param name 模板名称
     */
    private void buildTmplRunnerInstance(String tmpl, String name, int index) throws ScriptException {
        tmplNames.add(name);
        // Template text and name reach the script as variables, not as pasted source, so quotes
        // inside the template cannot break the build script.
        bindings[index].put("tmpl", tmpl);
        bindings[index].put("tpName", name);
        // The name is pasted in as a quoted JSON string, for example "order.list" gives
        // "this["order.list"]=window.jsrender.templates(tpName,tmpl)", so any name works.
        String script = BUILD_CODE.replace(SCRIPT_KEY_TMPL_NAME, JSONHelper.toJson(name));
        System.out.println("building:" + script);

        // 每次都编译效率比较低，其实可以预编译
        engine.eval(script, bindings[index]);
    }

    /**
     * 新增一个模板
     *
     * @param tmpl 新的模块内容
     * @param name 模板名称
     * @throws ScriptException 脚本错误
     */
    public final synchronized void addTmplInstance(String tmpl, String name) throws ScriptException {
        // Compiles the template into every slot so that any slot render picks can serve it. The
        // lock is the same one buildTmplFile uses.
        for (int i = 0; i < engineCount; i++) {
            buildTmplRunnerInstance(tmpl, name, i);
        }
    }

    /**
     * 渲染一个模板
     * @throws ScriptException if scripte error
     * @param name 模板名称
     * @param input
     */
    public String render(String name, Object input) throws ScriptException {
        // if error, can occur no such template.

        if (tmplNames.contains(name)) {
            // For example, with 12 slots: a counter of 12 yields seq 12 and leaves 13. The
            // compare-and-set turns 13 into 0, and the next getAndIncrement gives 0. If another
            // thread moved the counter first, the set fails and the loop draws again.
            int seq = sequence.getAndIncrement();
            while (seq >= engineCount) {
                sequence.compareAndSet(seq + 1, 0);
                seq = sequence.getAndIncrement();
            }

            System.out.println("seq:" + seq);
            // The input is serialized to a JSON string here and parsed back by JSON.parse in the
            // script. This gives the template plain script objects, not Java objects.
            String json = JSONHelper.toJson(input);
            System.out.println("json str:" + json);

            String script = ACTION_CODE.replace(SCRIPT_KEY_TMPL_NAME, JSONHelper.toJson(name));
            System.out.println("run:" + script);
            Object result;
            // Locking the slot keeps two threads on the same slot from overwriting each other's
            // input before eval reads it.
            synchronized (bindings[seq]) {
                bindings[seq].put(SCRIPT_KEY_INPUT_NAME_STATIC, json);  // 插入参数
                result = engine.eval(script, bindings[seq]);
            }
            // A null result from the script becomes an empty string.
            return result == null ? "" : result.toString();
        } else
            throw new IllegalArgumentException("未找到模板" + name);
    }
}
