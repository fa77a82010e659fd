/*
 * Shared setup and request helpers for all the tester service tests. Before each test, a fresh
 * MongoServer on a memory backend is bound, a mongodb.json pointing at its port is written, and
 * the service is loaded. After each test the service is closed and then the server is shut down.
 * The helpers call an entry by name through Context.request. get wraps ids into one list argument,
 * list casts the {count, page} array that list entries return, and join flattens a field of a list
 * of maps so a single assertEquals can check order.
 */
package pridalia.service.ubsi.test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.Container;

// 每个测试：在空闲端口启动MongoDB替身，在临时数据目录中保存指向它的配置，由容器替身加载服务
abstract class TesterBase {

    static final String SERVICE = "pridalia.ubsi.tester";

    @TempDir
    Path data;
    /**
     * A new server is created for each test, so no data carries over between tests.
     */
    MongoServer mongo;
    int port;

    @BeforeEach
    void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // bind() without an address picks a free port; the config written below uses that port.
        port = mongo.bind().getPort();
        // The data directory is set before the load, and the config file is placed under
        // data/<SERVICE>/mongodb.json.
        System.setProperty("ubsi.data", data.toString());
        Path file = data.resolve(SERVICE).resolve(MongoUtil.CONFIG_FILE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ \"servers\": [ { \"host\": \"localhost\", \"port\": " + port + " } ] }");
        // The load must come after the file is written, or the service would start without this
        // config.
        Container.load(Service.class);
    }

    @AfterEach
    void stop() throws Exception {
        // The service is closed before the server so that its client disconnects while the server
        // is still up.
        Container.close();
        mongo.shutdownNow();
    }

    /**
     * The entry name becomes the first request argument. For example, call("delFCase", 5, true)
     * sends ["delFCase", 5, true].
     */
    static Object call(String entry, Object... params) throws Exception {
        Object[] args = new Object[params.length + 1];
        args[0] = entry;
        System.arraycopy(params, 0, args, 1, params.length);
        return Context.request(SERVICE, args).call();
    }

    /**
     * The ids travel as one List argument. get("getFCase", 3, 7) sends ["getFCase", [3, 7]].
     */
    static List get(String entry, Object... ids) throws Exception {
        return (List) call(entry, List.of(ids));
    }

    static Object[] list(String entry, Object... params) throws Exception {
        return (Object[]) call(entry, params);
    }

    /**
     * Reads each map's value for key and ends each value with ';'. A missing key shows as "null;",
     * and an empty list gives "".
     */
    static String join(Object list, String key) {
        StringBuilder res = new StringBuilder();
        for (Object item : (List) list)
            res.append(((Map) item).get(key)).append(';');
        return res.toString();
    }

    // 等待任务的所有后台运行实例结束（最多10秒），返回它们的记录（按time0降序）
    static List<Map> awaitRuns(String listEntry, int tid) throws Exception {
        // Polls 100 times, 100 ms apart. The list call passes the task id, a null second filter,
        // skip 0 and limit 0, so every run of the task is checked.
        for (int i = 0; i < 100; i++) {
            List<Map> runs = (List) list(listEntry, tid, null, 0, 0)[1];
            // time1 stays 0 while a run is still going, so the runs are returned only once all of
            // them have a nonzero end time.
            if (runs.stream().allMatch(run -> ((Number) run.get("time1")).longValue() != 0))
                return runs;
            Thread.sleep(100);
        }
        throw new AssertionError("runs of task " + tid + " did not end");
    }
}
