// UBSI框架的替身（stand-in）：MongoDB的配置、连接、建表和查询
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {

    public static final String CONFIG_FILE = "mongodb.json";

    public static final String ServerComment = "MongoDB服务器列表，格式：[ { host, port } ]，为空时表示localhost:27017";
    public static final String AuthComment = "MongoDB登录验证，格式：[ { username, password } ]，为空时表示不验证";

    public static class Server {
        public String host;
        public int port;
    }

    public static class Auth {
        public String username;
        public String password;
    }

    public static class Option {
        public Integer connectTimeout;
        public Integer socketTimeout;
        public Integer serverSelectionTimeout;
        public Integer connectionsPerHost;
    }

    public static class OptionComment {
        public String connectTimeout = "连接超时（毫秒），null表示缺省值";
        public String socketTimeout = "读写超时（毫秒），null表示缺省值";
        public String serverSelectionTimeout = "选择服务器的超时（毫秒），null表示缺省值";
        public String connectionsPerHost = "每个服务器的最大连接数，null表示缺省值";
    }

    public static class Config {
        public List<Server> servers;
        public List<Auth> auth;
        public Option option;
    }

    public static MongoClient getMongoClient(Config config, String db) {
        MongoClientOptions.Builder builder = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        Option option = config == null ? null : config.option;
        if (option != null) {
            if (option.connectTimeout != null) builder.connectTimeout(option.connectTimeout);
            if (option.socketTimeout != null) builder.socketTimeout(option.socketTimeout);
            if (option.serverSelectionTimeout != null) builder.serverSelectionTimeout(option.serverSelectionTimeout);
            if (option.connectionsPerHost != null) builder.connectionsPerHost(option.connectionsPerHost);
        }
        List<ServerAddress> servers = new ArrayList<>();
        if (config != null && config.servers != null)
            for (Server server : config.servers)
                servers.add(new ServerAddress(server.host, server.port));
        if (servers.isEmpty())
            servers.add(new ServerAddress("localhost", 27017));
        List<MongoCredential> credentials = new ArrayList<>();
        if (config != null && config.auth != null)
            for (Auth auth : config.auth)
                credentials.add(MongoCredential.createCredential(auth.username, db, auth.password.toCharArray()));
        if (servers.size() == 1)
            return new MongoClient(servers.get(0), credentials, builder.build());
        return new MongoClient(servers, credentials, builder.build());
    }

    public static void checkConfig(Config config) throws Exception {
        if (config == null || config.servers == null || config.servers.isEmpty())
            throw new Exception("no MongoDB server");
        for (Server server : config.servers) {
            if (server.host == null || server.host.trim().isEmpty())
                throw new Exception("MongoDB server's host is empty");
            if (server.port < 1 || server.port > 65535)
                throw new Exception("MongoDB server's port " + server.port + " is out of 1..65535");
        }
        if (config.auth != null)
            for (Auth auth : config.auth)
                if (auth.username == null || auth.username.isEmpty() || auth.password == null)
                    throw new Exception("MongoDB auth needs username and password");
    }

    // 参数格式：集合名, 索引列表(List<Bson>), 集合名, 索引列表, ...
    public static void createCollectionAndIndex(MongoDatabase db, Object[] pairs) {
        List<String> names = db.listCollectionNames().into(new ArrayList<>());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String name = (String) pairs[i];
            if (!names.contains(name))
                db.createCollection(name);
            MongoCollection col = db.getCollection(name);
            for (Object index : (List) pairs[i + 1])
                col.createIndex((Bson) index);
        }
    }

    // limit为0表示不限，projection为null表示所有字段
    public static List<Document> query(MongoCollection col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        return (List<Document>) col.withDocumentClass(Document.class).find(filter)
                .sort(sort).skip(skip).limit(limit).projection(projection).into(new ArrayList<>());
    }
}
