/*
 * Entry points of the test service. One returns the script API description, and one runs a
 * JavaScript script and reports its result, success flag and duration. The last gathers the
 * distinct tags of the case and task collections. Scripts run either in routing mode or against a
 * single container given as "host#port".
 */
package pridalia.service.ubsi.test;

import com.mongodb.client.MongoCollection;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry {

    @USEntry(tips = "获得JavaScript脚本的API说明", result = "{ 'function': 'tips' }")
    public Map getScriptApi(ServiceContext ctx) throws Exception {
        return ScriptUtil.Api;
    }

    @USEntry(

            tips = "执行JavaScript脚本",
            params = {
                    @USParam(name = "script", tips = "JavaScript脚本"),
                    @USParam(name = "target", tips = "目标容器，格式：host#port，\"\"表示路由模式")
            },
            result = "执行结果（未发生异常则表示执行成功）"
    )
    public Config.CaseResult runScript(ServiceContext ctx, String script, String target) throws Exception {
        // A null or blank target leaves host null, which selects routing mode; "host#port" binds
        // the script context to that container.
        Config.Container container = new Config.Container(target);
        Config.CaseResult res = new Config.CaseResult();
        ScriptUtil context = container.host == null ?
                new ScriptUtil() : new ScriptUtil(container.host, container.port);
        // The timing covers only the script run, in milliseconds.
        long start = System.currentTimeMillis();
        try {
            res.result = ScriptUtil.runJs(script, context, null);
            res.status = true;
        } catch (Exception e) {
            res.result = e.toString();
            res.status = false;
        }
        res.time = (int) (System.currentTimeMillis() - start);
        return res;
    }

    @USEntry(tips = "获得所有标签的列表", result = "所有的非重复标签")
    public Set listTags(ServiceContext ctx) throws Exception {
        Set res = new HashSet();

        // Matches only documents whose tags array has at least one element.
        Document q = new Document("tags.0", new Document("$exists", true));

        MongoCollection col_fcase = Service.MongoDBTest.getCollection(Database.COL_FCASE);
        // distinct returns each tag value once per collection; the HashSet merges duplicates
        // across the four collections. The run collections are not queried.
        for (Object tag : col_fcase.distinct("tags", q, String.class))
            res.add(tag);

        MongoCollection col_ftask = Service.MongoDBTest.getCollection(Database.COL_FTASK);
        for (Object tag : col_ftask.distinct("tags", q, String.class))
            res.add(tag);

        MongoCollection col_pcase = Service.MongoDBTest.getCollection(Database.COL_PCASE);
        for (Object tag : col_pcase.distinct("tags", q, String.class))
            res.add(tag);

        MongoCollection col_ptask = Service.MongoDBTest.getCollection(Database.COL_PTASK);
        for (Object tag : col_ptask.distinct("tags", q, String.class))
            res.add(tag);

        return res;
    }

}
