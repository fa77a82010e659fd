/*
 * Holds the configuration view exchanged by Service.getConfig and Service.setConfig, along with
 * small value types used by the other classes. The plain mongo_* fields carry the settings in
 * effect now. The *_restart fields carry what the data file holds, which applies at the next init.
 * Container turns a "host#port" target into parts for ServiceEntry.runScript. CaseResult is that
 * entry's reply, and the two *Running types are the entries Service.info reports from
 * Service.FRunning and Service.PRunning.
 */
package pridalia.service.ubsi.test;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

public class Config {

    public List<MongoUtil.Server> mongo_servers;                                    // MongoDB服务器列表
    /**
     * Filled by getConfig from a fresh read of the data file; setConfig ignores this field and
     * reads only mongo_servers, mongo_auth and mongo_option.
     */
    public List<MongoUtil.Server> mongo_servers_restart;                            // MongoDB服务器列表【重启生效】
    public String mongo_servers_comment = MongoUtil.ServerComment;                  // MongoDB服务器列表描述
    public List<MongoUtil.Auth> mongo_auth;                                         // MongoDB登录验证
    public List<MongoUtil.Auth> mongo_auth_restart;                                 // MongoDB登录验证【重启生效】
    public String mongo_auth_comment = MongoUtil.AuthComment;                       // MongoDB登录验证描述
    public MongoUtil.Option mongo_option;                                           // MongoDB连接配置
    public MongoUtil.Option mongo_option_restart;                                   // MongoDB连接配置【重启生效】
    public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment(); // MongoDB连接属性描述


    /**
     * Parsed target for runScript; a null host means routing mode.
     */
    static class Container {

        String host = null;
        int port = 7112;

        /**
         * Example: "db1#7200" gives host "db1" and port 7200, while "db1" or "db1#" keeps port
         * 7112. Null or blank input leaves host null, and a non-numeric port throws
         * NumberFormatException.
         */
        Container(String target) {
            if (target == null || target.trim().isEmpty())
                return;
            // Any parts after a second "#" are ignored.
            String[] hp = target.trim().split("#");
            host = hp[0].trim();
            if (hp.length > 1 && !hp[1].trim().isEmpty())
                port = Integer.parseInt(hp[1].trim());
        }
    }

    public static class CaseResult {

        public boolean status;
        public Object result;
        /**
         * Elapsed milliseconds of the script run, narrowed to int.
         */
        public int time;
    }

    public static class FTaskRunning {

        public int id;
        public String name;
        public String target;
        /**
         * Start time in epoch milliseconds, set when the run thread begins.
         */
        public long time;
    }

    public static class PTaskRunning {

        public int id;
        public String name;
        public int threads;
        public int period;
        public long time;
    }
}
