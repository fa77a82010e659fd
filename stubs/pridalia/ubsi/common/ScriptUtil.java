// UBSI框架的替身（stand-in）：JavaScript测试脚本的运行环境，脚本中以ubsi访问
package pridalia.ubsi.common;

import java.util.ArrayList;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import pridalia.ubsi.consumer.Context;

public class ScriptUtil {

    public static final Map Api = Util.toMap(
            "ubsi.request(service, entry, params...)", "调用微服务service的接口entry，返回接口的结果，接口出错时抛出异常"
    );

    String host = null;     // null表示路由模式
    int port;

    public ScriptUtil() {
    }

    // 直连模式：只访问host#port的容器
    public ScriptUtil(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Object request(String service, String entry, Object... params) throws Exception {
        Object[] args = new Object[params.length + 1];
        args[0] = entry;
        for (int i = 0; i < params.length; i++)
            args[i + 1] = params[i] instanceof ScriptObjectMirror && ((ScriptObjectMirror) params[i]).isArray() ?
                    new ArrayList(((ScriptObjectMirror) params[i]).values()) : params[i];
        Context context = Context.request(service, args);
        if (host != null)
            context.direct(host, port);
        return context.call();
    }

    public static ScriptEngine getEngine(ScriptUtil util, Map vars) throws Exception {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        if (engine == null)
            engine = new NashornScriptEngineFactory().getScriptEngine();
        engine.put("ubsi", util);
        // 参数在JavaScript中收集，使单个数组参数不被展开为Java的可变参数
        engine.eval("ubsi = (function (util) { return { request: function (service, entry) { return util.request(service, entry, "
                + "Java.to(Array.prototype.slice.call(arguments, 2), 'java.lang.Object[]')); } }; })(ubsi);");
        if (vars != null)
            for (Object key : vars.keySet())
                engine.put((String) key, vars.get(key));
        return engine;
    }

    public static Object runJs(ScriptEngine engine, String script) throws Exception {
        return engine.eval(script);
    }

    public static Object runJs(String script, ScriptUtil util, Map vars) throws Exception {
        return runJs(getEngine(util, vars), script);
    }
}
