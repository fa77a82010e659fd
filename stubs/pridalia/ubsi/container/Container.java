// UBSI框架的替身（stand-in）：容器，在本进程中加载微服务并处理请求，同时启动MongoDB的替身（内存数据库）
// 用法：Container 微服务类名...，从标准输入每行读入一个请求 ["service", "entry", param, ...]，
// 每个请求输出一行 {"result": ...} 或 {"error": "..."}，输入结束时关闭微服务并退出
package pridalia.ubsi.container;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.consumer.Context;

public class Container {

    // 直连模式下本容器的地址
    public static final String HOST = "localhost";
    public static final int PORT = 7112;

    // 整数在无类型的参数中保持为Integer（超出范围时为Long或Double）
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().setObjectToNumberStrategy(in -> {
        BigDecimal num = new BigDecimal(in.nextString());
        try {
            return num.intValueExact();
        } catch (ArithmeticException e) {
            return num.scale() <= 0 ? (Number) num.longValue() : (Number) num.doubleValue();
        }
    }).create();

    static final Map<String, Class<? extends Annotation>> SPECIAL = Map.of(
            "info", USInfo.class, "getConfig", USConfigGet.class, "setConfig", USConfigSet.class);

    static final Map<String, ServiceContext> Services = new ConcurrentHashMap<>();

    static Method find(Class cls, Class<? extends Annotation> annotation, String name) {
        for (Method method : cls.getMethods())
            if (method.isAnnotationPresent(annotation) && (name == null || method.getName().equals(name)))
                return method;
        return null;
    }

    static Object invoke(Method method, ServiceContext ctx, Object... params) throws Exception {
        Object[] args = new Object[params.length + 1];
        args[0] = ctx;
        System.arraycopy(params, 0, args, 1, params.length);
        try {
            return method.invoke(ctx.service, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    // 加载微服务：创建实例，调用@USInit方法
    public static void load(Class cls) throws Exception {
        String name = ((UService) cls.getAnnotation(UService.class)).name();
        ServiceContext ctx = new ServiceContext(name, cls.getDeclaredConstructor().newInstance());
        Method init = find(cls, USInit.class, null);
        if (init != null)
            invoke(init, ctx);
        Services.put(name, ctx);
    }

    // 关闭所有微服务：调用@USClose方法
    public static void close() throws Exception {
        for (ServiceContext ctx : Services.values()) {
            Method close = find(ctx.service.getClass(), USClose.class, null);
            if (close != null)
                invoke(close, ctx);
        }
        Services.clear();
    }

    // 由Context调用，entryAndParams[0]是接口名字，参数按接口的参数类型转换
    public static Object call(String service, Object[] entryAndParams) throws Exception {
        ServiceContext ctx = Services.get(service);
        if (ctx == null)
            throw new Exception("service <" + service + "> not found");
        String entry = (String) entryAndParams[0];
        Class<? extends Annotation> annotation = SPECIAL.getOrDefault(entry, USEntry.class);
        Method method = find(ctx.service.getClass(), annotation, annotation == USEntry.class ? entry : null);
        if (method == null)
            throw new Exception("entry <" + service + "#" + entry + "> not found");
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[types.length - 1];
        for (int i = 0; i < params.length && i + 1 < entryAndParams.length; i++)
            params[i] = GSON.fromJson(GSON.toJsonTree(entryAndParams[i + 1]), types[i + 1]);
        return invoke(method, ctx, params);
    }

    public static void main(String[] args) throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("localhost", 27017);
        try {
            for (String name : args)
                load(Class.forName(name));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty())
                    continue;
                Map res = new LinkedHashMap();
                try {
                    List request = GSON.fromJson(line, List.class);
                    res.put("result", Context.request((String) request.get(0), request.subList(1, request.size()).toArray()).call());
                } catch (Exception e) {
                    res.put("error", e.toString());
                }
                System.out.println(GSON.toJson(res));
            }
            close();
        } finally {
            mongo.shutdownNow();
        }
    }
}
