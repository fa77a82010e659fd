/*
 * Lifecycle and configuration for the test service, with the static state shared by the run
 * threads and the entries. init reads the MongoDB settings from the data file, opens the client
 * and database, and makes sure the collections and indexes exist. close clears the running-task
 * maps and drops the client. info reports what FTaskRun and PTaskRun have registered. getConfig
 * shows the live settings next to the file's settings, with passwords masked. setConfig only
 * validates and writes the file, so a change applies at the next init.
 */
package pridalia.service.ubsi.test;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.tester", version = "1.0.0", tips = "UBSI测试服务", release = true)
public class Service extends ServicePerformance {

    /**
     * Set by init and nulled by close; ServiceEntry reads MongoDBTest directly, so calls outside
     * that window hit a null reference.
     */
    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    static MongoDatabase MongoDBTest = null;

    /**
     * Keyed by run _id; the run threads add themselves here at start and remove themselves at the
     * end.
     */
    static ConcurrentMap<Integer, Config.FTaskRunning> FRunning = new ConcurrentHashMap<>();
    static ConcurrentMap<Integer, Config.PTaskRunning> PRunning = new ConcurrentHashMap<>();

    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        MongoDBConfig = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class, new Type[0]);
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, Database.DB);
        MongoDBTest = MongoDBClient.getDatabase(Database.DB);
        // Creates every collection and index listed in Database.Indexes.
        MongoUtil.createCollectionAndIndex(MongoDBTest, Database.Indexes);
    }

    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        // This only empties the listing; nothing here signals the run threads.
        FRunning.clear();
        PRunning.clear();
        if (MongoDBClient != null) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBTest = null;
    }

    @USInfo
    public static Map info(ServiceContext ctx) throws Exception {
        return Util.toMap(

                "function_test_running", FRunning.values().toArray(),
                "performance_test_running", PRunning.values().toArray()
        );
    }

    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        Config res = new Config();
        // Before init or after close, the live fields stay null.
        if (MongoDBConfig != null) {
            res.mongo_servers = MongoDBConfig.servers;
            if (MongoDBConfig.auth != null) {
                res.mongo_auth = new ArrayList<>();
                for (MongoUtil.Auth auth : MongoDBConfig.auth) {
                    MongoUtil.Auth masked = new MongoUtil.Auth();     // 复制后再屏蔽密码，不改动当前生效的配置
                    masked.username = auth.username;
                    // A password is masked only when a username is set; with a null username it is
                    // copied as is.
                    masked.password = auth.username != null ? "******" : auth.password;
                    res.mongo_auth.add(masked);
                }
            }
            res.mongo_option = MongoDBConfig.option;
        }
        // A fresh read from disk, so masking these objects in place cannot touch the live
        // configuration.
        MongoUtil.Config config = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class, new Type[0]);
        if (config != null) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (res.mongo_auth_restart != null)
                for (MongoUtil.Auth auth : res.mongo_auth_restart) {
                    if (auth.username != null)
                        auth.password = "******";
                }
            res.mongo_option_restart = config.option;
        }
        return res;
    }

    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        // Only the non-restart fields are used; any *_restart or comment fields in the JSON are
        // ignored.
        Config cfg = (Config) Util.json2Type(json, Config.class, new Type[0]);

        MongoUtil.Config config = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        // Runs before saving, so if checkConfig throws, nothing is written.
        MongoUtil.checkConfig(config);
        // Only the file changes; the open client keeps its old settings until init runs again.
        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
    }
}
