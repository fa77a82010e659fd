/*
 * Exposes service entries that create, query, change and delete functional test cases ("fcase"),
 * tasks that hold an ordered list of case IDs ("ftask"), run instances ("frun") and per-run
 * results ("fresult"), all in the Service.MongoDBTest database. The list entries build a filter
 * only from non-null arguments and return the total match count next to one sorted page. Deletes
 * cascade by hand: removing a case strips its ID from referencing tasks, and removing a task or
 * run removes its results. runFTask resolves a task's cases in order, prepares a script engine,
 * records a run whose time1 stays 0, then hands the work to a background FTaskRun thread. New int
 * IDs come from Util.hash of a fresh ObjectId hex string.
 */
package pridalia.service.ubsi.test;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.service.ubsi.test.Config.CaseResult;
import pridalia.service.ubsi.test.Config.Container;
import pridalia.service.ubsi.test.Database.FCase;
import pridalia.service.ubsi.test.Database.FResult;
import pridalia.service.ubsi.test.Database.FRun;
import pridalia.service.ubsi.test.Database.FTask;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceFunction extends ServiceEntry {
    
    @USEntry(
        tips = "获得功能测试用例，按照name升序/time降序排列",
        params = {@USParam(name = "ids", tips = "用例ID")},
        result = "用例列表(List<Map>)"
    )
    public List getFCase(ServiceContext ctx, Set ids) throws Exception {
        // Fetches exactly the given IDs with no paging, since skip and limit are both passed as 0;
        // an ID with no stored case is simply absent from the list.
        Document q = new Document("_id", new Document("$in", ids));
        MongoCollection col = Service.MongoDBTest.getCollection("fcase");
        return MongoUtil.query(col, q, new Document("name",1).append("time", -1), 0, 0, null);
    }

    @USEntry(
        tips = "查询功能测试用例，按照name升序/time降序排列",
        params = {
            @USParam(name = "name", tips = "名字(模糊查询)，null表示不限"),
            @USParam(name = "services", tips = "包含的微服务名字，null表示不限"),
            @USParam(name = "tags", tips = "标签，null表示不限"),
            @USParam(name = "skip", tips = "跳过的数量"),
            @USParam(name = "limit", tips = "返回的数量，0表示不限")
        },
        result = "格式：[ 总数量(long), 功能测试用例的列表(List<Map>) ]"
    )
    public Object[] listFCase(ServiceContext ctx, String name, Set services, Set tags, int skip, int limit) throws Exception {
        Document q = new Document();
        // Each filter is added only when its argument is non-null, so calling with all nulls gives
        // an empty filter that matches every case.
        if (name != null) q.append("name", Util.fuzzyMatch(name, false, false, true));
        // With $in on an array field, a case matches when its services share at least one element
        // with the given set; tags below work the same way.
        if (services != null) q.append("services", new Document("$in", services));
        if (tags != null) q.append("tags", new Document("$in", tags));
        MongoCollection<FCase> col = Service.MongoDBTest.getCollection("fcase", FCase.class);
        // The count uses the same filter without skip or limit, so the first element is the full
        // total while the second is only the requested page.
        return new Object[]{
            col.countDocuments(q),
            MongoUtil.query(col, q, new Document("name",1).append("time", -1), skip, limit, null)
        };
    }

    @USEntry(
        tips = "增加一个功能测试用例",
        params = {
            @USParam(name = "name", tips = "用例名字"),
            @USParam(name = "tips", tips = "用例说明"),
            @USParam(name = "services", tips = "访问的微服务名字"),
            @USParam(name = "tags", tips = "标签"),
            @USParam(name = "script", tips = "JavaScript脚本")
        },
        result = "用例ID",
        readonly = false
    )
    public int addFCase(ServiceContext ctx, String name, String tips, Set services, Set tags, String script) throws Exception {
        // A null or blank script is rejected before any ID is made or anything is written.
        if (script == null || script.trim().isEmpty()) throw new Exception("script is empty");
        FCase fcase = new FCase();
        // The int ID is produced by hashing a new ObjectId's hex text, and it is also the value
        // this entry returns.
        fcase._id = Util.hash(new ObjectId().toHexString());
        fcase.name = name;
        fcase.tips = tips;
        // When services or tags are null the FCase field keeps whatever default the class gives
        // it.
        if (services != null) fcase.services = services;
        if (tags != null) fcase.tags = tags;
        fcase.script = script;
        fcase.time = System.currentTimeMillis();
        MongoCollection<FCase> col = Service.MongoDBTest.getCollection("fcase", FCase.class);
        col.insertOne(fcase);
        return fcase._id;
    }

    @USEntry(
        tips = "修改一个功能测试用例",
        params = {
            @USParam(name = "id", tips = "用例ID"),
            @USParam(name = "name", tips = "用例名字，null表示不修改"),
            @USParam(name = "tips", tips = "用例说明，null表示不修改"),
            @USParam(name = "services", tips = "访问的微服务名字，null表示不修改"),
            @USParam(name = "tags", tips = "标签，null表示不修改"),
            @USParam(name = "script", tips = "JavaScript脚本，null表示不修改")
        },
        readonly = false
    )
    public void setFCase(ServiceContext ctx, int id, String name, String tips, Set services, Set tags, String script) throws Exception {
        // The time field is always set, so even a call with every optional argument null still
        // rewrites the case's timestamp; an unknown id matches nothing and raises no error.
        Document u = new Document("time", System.currentTimeMillis());
        if (name != null) u.append("name", name);
        if (tips != null) u.append("tips", tips);
        if (services != null) u.append("services", services);
        if (tags != null) u.append("tags", tags);
        if (script != null) {
            // A null script means leave it unchanged, but a blank one is refused, keeping the same
            // non-blank rule as addFCase.
            if (script.trim().isEmpty()) throw new Exception("script is empty");
            else u.append("script", script);
        }
        MongoCollection<FCase> col = Service.MongoDBTest.getCollection("fcase", FCase.class);
        col.updateOne(new Document("_id", id), new Document("$set", u));
    }

    @USEntry(
        tips = "删除一个功能测试用例",
        params = {
            @USParam(name = "id", tips = "用例ID"),
            @USParam(name = "force", tips = "是否强制删除")
        },
        readonly = false
    )
    public void delFCase(ServiceContext ctx, int id, boolean force) throws Exception {
        // Maps each referencing task's ID to its current case list, so it can be edited and
        // written back.
        Map<Integer, List<Integer>> map = new HashMap<>();
        MongoCollection<FTask> col_ftask = Service.MongoDBTest.getCollection("ftask", FTask.class);
        // The filter {cases: id} matches tasks whose cases array contains this ID.
        for (MongoCursor<FTask> cursor = col_ftask.find(new Document("cases", id)).iterator(); cursor.hasNext();) {
            FTask ftask = cursor.next();
            map.put(ftask._id, ftask.cases);
        }
        if (!map.isEmpty()) {
            // Without force, any referencing task aborts the call before anything is changed.
            if (!force) throw new Exception("function case being used in Task");
            // Boxing matters: List.remove(Object) removes the element equal to id, whereas
            // remove(int) would remove by position; only the first occurrence goes, so a task
            // listing the case twice keeps one copy.
            Integer ID = new Integer(id);
            for (int tid: map.keySet()) {
                List<Integer> list = map.get(tid);
                // A task is rewritten only when the removal actually changed its list.
                if (list.remove(ID)) col_ftask.updateOne(
                    new Document("_id", tid), new Document("$set", new Document("cases", list))
                );
            }
        }
        // The case document is deleted only after every referencing task has been updated.
        MongoCollection<FCase> col = Service.MongoDBTest.getCollection("fcase", FCase.class);
        col.deleteOne(new Document("_id", id));
    }

    @USEntry(
        tips = "运行一个功能测试用例",
        params = {
            @USParam(name = "id", tips = "用例ID"),
            @USParam(name = "target", tips = "目标容器，格式：host#port，\"\"表示路由模式")
        },
        result = "执行结果（未发生异常则表示执行成功）"
    )
    public CaseResult runFCase(ServiceContext ctx, int id, String target) throws Exception {
        MongoCollection<FCase> col = Service.MongoDBTest.getCollection("fcase", FCase.class);
        // Takes the first document with that _id, or null when none exists.
        FCase fcase = col.find(new Document("_id", id)).first();
        if (fcase == null) throw new Exception("function case not found");
        // Runs the stored script directly in this request against the given target and returns
        // runScript's result.
        return runScript(ctx, fcase.script, target);
    }

    @USEntry(
        tips = "获得功能测试任务，按照name升序/time降序排列",
        params = @USParam(name = "ids", tips = "任务ID"),
        result = "任务列表(List<Map>)"
    )
    public List getFTask(ServiceContext ctx, Set ids) throws Exception {
        // Same exact-ID lookup as getFCase, but against the task collection.
        Document q = new Document("_id", new Document("$in", ids));
        MongoCollection col = Service.MongoDBTest.getCollection("ftask");
        return MongoUtil.query(col, q, new Document("name",1).append("time", -1), 0, 0, null);
    }

    @USEntry(
        tips = "查询功能测试任务，按照name升序/time降序排列",
        params = {
            @USParam(name = "cid", tips = "包含的用例ID，null表示不限"),
            @USParam(name = "name", tips = "名字(模糊查询)，null表示不限"),
            @USParam(name = "tags", tips = "标签，null表示不限"),
            @USParam(name = "skip", tips = "跳过的数量"),
            @USParam(name = "limit", tips = "返回的数量，0表示不限")
        },
        result = "格式：[ 总数量(long), 功能测试用例的列表(List<Map>) ]"
    )
    public Object[] listFTask(ServiceContext ctx, Integer cid, String name, Set tags, int skip, int limit) throws Exception {
        Document q = new Document();
        // {cases: cid} matches tasks whose case list contains cid anywhere.
        if (cid != null) q.append("cases", cid);
        if (name != null) q.append("name", Util.fuzzyMatch(name, false, false, true));
        if (tags != null) q.append("tags", new Document("$in", tags));
        MongoCollection<FTask> col = Service.MongoDBTest.getCollection("ftask", FTask.class);
        return new Object[]{
            col.countDocuments(q),
            MongoUtil.query(col, q, new Document("name",1).append("time", -1), skip, limit, null)
        };
    }

    @USEntry(
        tips = "增加一个功能测试任务",
        params = {
            @USParam(name = "name", tips = "任务名字"),
            @USParam(name = "tips", tips = "任务说明"),
            @USParam(name = "cids", tips = "包含的用例ID"),
            @USParam(name = "tags", tips = "标签"),
            @USParam(name = "target", tips = "目标容器，\"\"表示router模式，\"host#port\"表示direct模式"),
            @USParam(name = "prepare", tips = "准备的JavaScript脚本")
        },
        result = "任务ID",
        readonly = false
    )
    public int addFTask(ServiceContext ctx, String name, String tips, List cids, Set tags, String target, String prepare) throws Exception {
        FTask ftask = new FTask();
        ftask._id = Util.hash(new ObjectId().toHexString());
        ftask.name = name;
        ftask.tips = tips;
        // The list is stored as given, and its order and duplicates decide execution order in
        // runFTask; null is accepted here but runFTask then refuses the task.
        ftask.cases = cids;
        ftask.tags = tags;
        // A null target is stored as "", which the parameter tip defines as router mode.
        ftask.target = target == null ? "" : target;
        ftask.prepare = prepare;
        ftask.time = System.currentTimeMillis();
        // last stays 0 until the first run, when runFTask sets it to that run's start time.
        ftask.last = 0;
        MongoCollection<FTask> col = Service.MongoDBTest.getCollection("ftask", FTask.class);
        col.insertOne(ftask);
        return ftask._id;
    }

    @USEntry(
        tips = "修改一个功能测试任务",
        params = {
            @USParam(name = "id", tips = "任务ID"),
            @USParam(name = "name", tips = "任务名字，null表示不修改"),
            @USParam(name = "tips", tips = "任务说明，null表示不修改"),
            @USParam(name = "cids", tips = "包含的用例ID，null表示不修改"),
            @USParam(name = "tags", tips = "标签，null表示不修改"),
            @USParam(name = "target", tips = "目标容器，null表示不修改"),
            @USParam(name = "prepare", tips = "准备的JavaScript脚本，null表示不修改")
        },
        readonly = false
    )
    public void setFTask(ServiceContext ctx, int id, String name, String tips, List cids, Set tags, String target, String prepare) throws Exception {
        Document u = new Document("time", System.currentTimeMillis());
        if (name != null) u.append("name", name);
        if (tips != null) u.append("tips", tips);
        if (cids != null) u.append("cases", cids);
        if (tags != null) u.append("tags", tags);
        // Unlike addFTask, no null-to-"" conversion is needed because null here means no change.
        if (target != null) u.append("target", target);
        if (prepare != null) u.append("prepare", prepare);
        MongoCollection<FTask> col = Service.MongoDBTest.getCollection("ftask", FTask.class);
        col.updateOne(new Document("_id", id), new Document("$set", u));
    }

    @USEntry(
        tips = "删除一个功能测试任务",
        params = {
            @USParam(name = "id", tips = "任务ID"),
            @USParam(name = "froce", tips = "是否强制删除")
        },
        readonly = false
    )
    public void delFTask(ServiceContext ctx, int id, boolean force) throws Exception {
        MongoCollection<FRun> col_frun = Service.MongoDBTest.getCollection("frun", FRun.class);
        // A run with time1 of 0 counts as still running; force skips this check and deletes such
        // runs as well.
        if (col_frun.countDocuments(new Document("tid", id).append("time1", 0)) > 0 && !force)
            throw new Exception("function task has running instance");
        MongoCollection<FResult> col_fresult = Service.MongoDBTest.getCollection("fresult", FResult.class);
        // Results go first, then runs, then the task, each matched by the task ID.
        col_fresult.deleteMany(new Document("tid", id));
        col_frun.deleteMany(new Document("tid", id));
        MongoCollection<FTask> col_ftask = Service.MongoDBTest.getCollection("ftask", FTask.class);
        col_ftask.deleteOne(new Document("_id", id));
    }

    @USEntry(
        tips = "运行一个功能测试任务",
        params = {
            @USParam(name = "id", tips = "任务ID"),
            @USParam(name = "target", tips = "目标容器，格式：host#port，\"\"表示路由模式，null表示使用缺省值")
        },
        result = "任务运行实例的ID（实际的测试用例会在独立的后台线程中执行）",
        readonly = false,
        timeout = 3
    )
    public int runFTask(ServiceContext ctx, int id, String target) throws Exception {
        MongoCollection<FTask> col_ftask = Service.MongoDBTest.getCollection("ftask", FTask.class);

        //  任务配置
        FTask ftask = col_ftask.find(new Document("_id", id)).first();
        if (ftask == null) throw new Exception("function task not found");
        if (ftask.cases == null || ftask.cases.isEmpty()) throw new Exception("function task has no test case");
        MongoCollection<FCase> col_fcase = Service.MongoDBTest.getCollection("fcase", FCase.class);
        // $in returns the found cases in no set order and without duplicates, so they are indexed
        // by _id and caseList is rebuilt in the task's order; for cases [5,3,5] the query yields
        // two documents but caseList becomes [5,3,5] and ncase is 3.
        List<FCase> caseList = col_fcase.find(new Document("_id", new Document("$in", ftask.cases))).into(new ArrayList<>());
        Map<Integer, FCase> caseMap = new HashMap<>();
        for (FCase fcase: caseList) caseMap.put(fcase._id, fcase);
        caseList.clear();
        for (int cid: ftask.cases) {
            FCase fcase = caseMap.get(cid);
            // Any missing case aborts the run before an engine is prepared or a run record is
            // written.
            if (fcase == null) throw new Exception("function case <" + cid + "> not found");
            caseList.add(fcase);
        }

        //  运行上下文
        Container container = new Container(target == null ? ftask.target : target);
        // A null container host gives the routed ScriptUtil, otherwise one bound to the given host
        // and port.
        ScriptUtil context = container.host == null ? new ScriptUtil() : new ScriptUtil(container.host, container.port);
        ScriptEngine engine = ScriptUtil.getEngine(context, null);
        // The prepare script runs synchronously in this request on the engine later handed to the
        // runner; if it throws, no run record is written and the task's last time is left
        // unchanged.
        if (ftask.prepare != null && !ftask.prepare.trim().isEmpty()) ScriptUtil.runJs(engine, ftask.prepare);

        //  写入运行状态
        FRun frun = new FRun();
        // time1 is left at 0 as the not-finished mark that delFTask and delFRun check; ncase
        // counts the rebuilt list, duplicates included.
        frun._id = Util.hash(new ObjectId().toHexString());
        frun.tid = ftask._id;
        frun.tname = ftask.name;
        frun.tags = ftask.tags;
        frun.target = target == null ? ftask.target : target;
        frun.time0 = System.currentTimeMillis();
        frun.time1 = 0;
        frun.ncase = caseList.size();
        frun.nover = 0;
        frun.nokey = 0;
        MongoCollection<FRun> col_frun = Service.MongoDBTest.getCollection("frun", FRun.class);
        col_frun.insertOne(frun);
        // The task's last field records this run's start time.
        col_ftask.updateOne(new Document("_id", ftask._id), new Document("$set", new Document("last", frun.time0)));

        //  开启后台线程执行测试
        FTaskRun runner = new FTaskRun(); 
        runner.ftask = ftask;
        runner.frun = frun;
        runner.fcases = caseList;
        runner.engine = engine;
        runner.logger = ctx.getLogger();
        runner.col_frun = col_frun;
        runner.col_fresult = Service.MongoDBTest.getCollection("fresult", FResult.class);
        runner.start();
        return frun._id;
    }

    @USEntry(
        tips = "查询功能测试任务的运行实例，按照time0降序排列",
        params = {
            @USParam(name = "tid", tips = "测试任务ID，null表示不限"),
            @USParam(name = "tags", tips = "标签，null表示不限"),
            @USParam(name = "skip", tips = "跳过的数量"),
            @USParam(name = "limit", tips = "返回的数量，0表示不限")
        },
        result = "格式：[ 总数量(long), 功能测试用例的列表(List<Map>) ]"
    )
    public Object[] listFRun(ServiceContext ctx, Integer tid, Set tags, int skip, int limit) throws Exception {
        Document q = new Document();
        // Filters are optional as in the other list entries; tags match a run when they share at
        // least one element with the given set.
        if (tid != null) q.append("tid", tid);
        if (tags != null) q.append("tags", new Document("$in", tags));
        MongoCollection<FRun> col = Service.MongoDBTest.getCollection("frun", FRun.class);
        // Sorted by start time descending so the newest runs come first.
        return new Object[]{
            col.countDocuments(q),
            MongoUtil.query(col, q, new Document("time0", -1), skip, limit, null)
        };
    }

    @USEntry(
        tips = "删除一个功能测试任务的运行实例",
        params = {
            @USParam(name = "id", tips = "任务ID"),
            @USParam(name = "froce", tips = "是否强制删除")
        },
        readonly = false
    )
    public void delFRun(ServiceContext ctx, int id, boolean force) throws Exception {
        MongoCollection<FRun> col_frun = Service.MongoDBTest.getCollection("frun", FRun.class);
        // A missing run is not an error; the deletes below then simply match nothing.
        FRun frun = col_frun.find(new Document("_id", id)).first();
        // Without force, a run whose time1 is still 0 cannot be deleted.
        if (frun != null && frun.time1 == 0 && !force)
            throw new Exception("function task is running");
        MongoCollection<FResult> col_fresult = Service.MongoDBTest.getCollection("fresult", FResult.class);
        // Results are removed by run ID before the run document itself.
        col_fresult.deleteMany(new Document("rid", id));
        col_frun.deleteOne(new Document("_id", id));
    }

    @USEntry(
        tips = "查询功能测试任务的执行结果，按照time0升序序排列",
        params = @USParam(name = "rid", tips = "测试任务的实例ID"),
        result = "功能测试任务的执行结果"
    )
    public List getFResult(ServiceContext ctx, int rid) throws Exception {
        MongoCollection<FResult> col = Service.MongoDBTest.getCollection("fresult", FResult.class);
        // Returns every result of the run, sorted by time0 ascending, with no paging since skip
        // and limit are 0.
        return MongoUtil.query(col, new Document("rid", rid), new Document("time0", 1), 0, 0, null);
    }
}
