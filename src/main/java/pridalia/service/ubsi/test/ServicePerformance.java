/*
 * Stores performance test cases and tasks in the MongoDB test database and runs them. A case
 * (collection "pcase") names a service, an entry and XML-encoded arguments. A task ("ptask") lists
 * case IDs in order, with a thread count, a period and an optional JavaScript prepare script.
 * runPTask loads a task's cases and decodes their arguments with request. It runs the prepare
 * script and calls each case once. It then inserts a run record ("prun") whose time1 is 0 and
 * hands everything to a PTaskRun background thread. Deletes cascade from cases to tasks, from
 * tasks to runs and results ("presult"), and from runs to results.
 */
package pridalia.service.ubsi.test;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.common.XmlCodec;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

/**
 * Holds no fields: every entry opens its collection from Service.MongoDBTest on each call, so the
 * only state shared between calls is what runPTask passes to the background runner.
 */
public class ServicePerformance extends ServiceFunction {

	@USEntry(
			tips = "获得性能测试用例，按照service/entry升序排列",
			params = {
					@USParam(name="ids", tips="用例ID"),
			},
			result = "用例列表(List<Map>)"
	)
	public List getPCase(ServiceContext ctx, Set ids) throws Exception {
		// Matches every case whose ID is in the set, sorted by service and then by entry, with
		// skip 0 and limit 0, which the listing tips document as no limit.
		Document q = new Document("_id", new Document("$in", ids));
		MongoCollection col = Service.MongoDBTest.getCollection("pcase");
		return MongoUtil.query(col, q, new Document("service", 1).append("entry", 1), 0, 0, null);
	}

	@USEntry(
			tips = "查询性能测试用例，按照service/entry升序排列",
			params = {
					@USParam(name="services", tips="微服务名字，null表示不限"),
					@USParam(name="tags", tips="标签，null表示不限"),
					@USParam(name="skip", tips="跳过的数量"),
					@USParam(name="limit", tips="返回的数量，0表示不限")
			},
			result = "格式：[ 总数量(long), 性能测试用例的列表(List<Map>) ]"
	)
	public Object[] listPCase(ServiceContext ctx, Set services, Set tags, int skip, int limit) throws Exception {
		// An empty filter matches every case, and each non-null argument adds a condition that
		// must also hold.
		Document q = new Document();
		if (services != null)
			q.append("service", new Document("$in", services));
		if (tags != null)
			q.append("tags", new Document("$in", tags));

		MongoCollection<Database.PCase> col = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		// The count uses the same filter but ignores skip and limit, so a caller can page. For
		// example, 25 matches with skip 20 and limit 10 give [25, a list of 5 cases].
		return new Object[] {
				col.countDocuments(q),
				MongoUtil.query(col, q, new Document("service", 1).append("entry", 1), skip, limit, null)
		};
	}

	@USEntry(
			tips = "增加一个性能测试用例",
			params = {
					@USParam(name="service", tips="微服务名字"),
					@USParam(name="entry", tips="微服务接口名字"),
					@USParam(name="params", tips="参数列表，每个参数用一个XML字符串表示"),
					@USParam(name="tags", tips="标签"),
					@USParam(name="tips", tips="用例说明")
			},
			result = "用例ID",
			readonly = false
	)
	public int addPCase(ServiceContext ctx, String service, String entry, List<String> params, Set tags, String tips) throws Exception {
		Database.PCase pcase = new Database.PCase();
		// The int ID comes from hashing the hex string of a new ObjectId, not from a counter.
		pcase._id = Util.hash(new ObjectId().toHexString());
		pcase.service = service;
		pcase.entry = entry;
		pcase.params = params;
		// When tags is null the field keeps whatever value PCase starts with.
		if (tags != null)
			pcase.tags = tags;
		pcase.tips = tips;
		pcase.time = System.currentTimeMillis();

		MongoCollection<Database.PCase> col = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		col.insertOne(pcase);

		return pcase._id;
	}

	@USEntry(
			tips = "修改一个性能测试用例",
			params = {
					@USParam(name="id", tips="用例ID"),
					@USParam(name="service", tips="服务名字，null表示不修改"),
					@USParam(name="entry", tips="方法名字，null表示不修改"),
					@USParam(name="params", tips="参数列表，null表示不修改"),
					@USParam(name="tags", tips="标签，null表示不修改"),
					@USParam(name="tips", tips="用例说明，null表示不修改")
			},
			readonly = false
	)
	public void setPCase(ServiceContext ctx, int id, String service, String entry, List<String> params, Set tags, String tips) throws Exception {
		// time is always refreshed, so a call with only an id still updates the timestamp. An
		// unknown id matches nothing and raises no error.
		Document u = new Document("time", System.currentTimeMillis());
		if (service != null)
			u.append("service", service);
		if (entry != null)
			u.append("entry", entry);
		if (params != null)
			u.append("params", params);
		if (tags != null)
			u.append("tags", tags);
		if (tips != null)
			u.append("tips", tips);

		MongoCollection<Database.PCase> col = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		col.updateOne(new Document("_id", id), new Document("$set", u));
	}

	@USEntry(
			tips = "删除一个性能测试用例",
			params = {
					@USParam(name="id", tips="用例ID"),
					@USParam(name="force", tips="是否强制删除")
			},
			readonly = false
	)
	public void delPCase(ServiceContext ctx, int id, boolean force) throws Exception {
		// Maps each task ID to that task's case list, so the lists can be edited after the cursor
		// is read.
		Map<Integer, List<Integer>> map = new HashMap();
		MongoCollection<Database.PTask> col_ptask = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		// Filtering an array field by a single value matches tasks whose cases array contains id.
		Iterator<Database.PTask> cursor = col_ptask.find(new Document("cases", id)).iterator();
		while (cursor.hasNext()) {
			Database.PTask ptask = cursor.next();
			map.put(ptask._id, ptask.cases);
		}
		// A case in use by any task is only removed when force is true.
		if (!map.isEmpty()) {
			if (!force)
				throw new Exception("performance case being used in Task");
			// Boxing makes list.remove use the remove(Object) overload, which removes the first
			// element equal to id, not the element at index id. For example, with cases [7, 3, 9]
			// and id 3, remove(Integer 3) leaves [7, 9], while remove(int 3) would target index 3.
			Integer ID = new Integer(id);
			for (int tid : map.keySet()) {
				List<Integer> list = map.get(tid);
				// Only the first occurrence is removed, and a task is rewritten only when its list
				// changed.
				if (list.remove(ID))
					col_ptask.updateOne(new Document("_id", tid), new Document("$set", new Document("cases", list)));
			}
		}

		MongoCollection<Database.PCase> col = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		// The case is deleted after the tasks that use it have been updated.
		col.deleteOne(new Document("_id", id));
	}

	/**
	 * Builds the call argument array: the entry name first, then each decoded XML parameter in
	 * order. For example, entry "echo" with two XML strings gives ["echo", v1, v2], and null
	 * params give just ["echo"].
	 */
	static Object[] request(String entry, List<String> params) throws Exception {
		List args = new ArrayList();
		args.add(entry);
		if (params != null) {
			for (String xml : params)
				args.add(XmlCodec.decode(xml));
		}

		return args.toArray();
	}

	@USEntry(
			tips = "运行一个性能测试用例",
			params = {
					@USParam(name="id", tips="用例ID")
			},
			result = "执行结果"
	)
	public Config.CaseResult runPCase(ServiceContext ctx, int id) throws Exception {
		MongoCollection<Database.PCase> col = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		Database.PCase pcase = col.find(new Document("_id", id)).first();
		if (pcase == null)
			throw new Exception("performance case not found");

		Config.CaseResult res = new Config.CaseResult();
		// The elapsed milliseconds include building the request, decoding the arguments and the
		// call itself.
		long st = System.currentTimeMillis();
		try {
			Context context = Context.request(pcase.service, request(pcase.entry, pcase.params));
			res.result = context.call();
			res.status = true;
		} catch (Exception e) {
			res.result = e.toString();
			res.status = false;
		}
		res.time = (int)(System.currentTimeMillis() - st);

		return res;
	}

	@USEntry(
			tips = "获得性能测试任务，按照name升序/time降序排列",
			params = {
					@USParam(name="ids", tips="任务ID"),
			},
			result = "任务列表(List<Map>)"
	)
	public List getPTask(ServiceContext ctx, Set ids) throws Exception {
		Document q = new Document("_id", new Document("$in", ids));
		MongoCollection col = Service.MongoDBTest.getCollection("ptask");
		// Sorted by name ascending, and tasks with the same name are sorted newest time first.
		return MongoUtil.query(col, q, new Document("name", 1).append("time", -1), 0, 0, null);
	}

	@USEntry(
			tips = "查询性能测试任务，按照name升序/time降序排列",
			params = {
					@USParam(name="cid", tips="包含的用例ID，null表示不限"),
					@USParam(name="name", tips="名字(模糊查询)，null表示不限"),
					@USParam(name="tags", tips="标签，null表示不限"),
					@USParam(name="skip", tips="跳过的数量"),
					@USParam(name="limit", tips="返回的数量，0表示不限")
			},
			result = "格式：[ 总数量(long), 性能测试用例的列表(List<Map>) ]"
	)
	public Object[] listPTask(ServiceContext ctx, Integer cid, String name, Set tags, int skip, int limit) throws Exception {
		Document q = new Document();
		// Matches tasks whose cases array contains this case ID.
		if (cid != null)
			q.append("cases", cid);
		if (name != null)
			q.append("name", Util.fuzzyMatch(name, false, false, true));
		if (tags != null)
			q.append("tags", new Document("$in", tags));

		MongoCollection<Database.PTask> col = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		return new Object[] {
				col.countDocuments(q),
				MongoUtil.query(col, q, new Document("name", 1).append("time", -1), skip, limit, null)
		};
	}

	@USEntry(
			tips = "增加一个性能测试任务",
			params = {
					@USParam(name="name", tips="任务名字"),
					@USParam(name="tips", tips="任务说明"),
					@USParam(name="cids", tips="包含的用例ID"),
					@USParam(name="tags", tips="标签"),
					@USParam(name="threads", tips="线程数量"),
					@USParam(name="period", tips="每线程的执行时间（秒数）"),
					@USParam(name="prepare", tips="准备的JavaScript脚本")
			},
			result = "任务ID",
			readonly = false
	)
	public int addPTask(ServiceContext ctx, String name, String tips, List cids, Set tags, int threads, int period, String prepare) throws Exception {
		Database.PTask ptask = new Database.PTask();
		ptask._id = Util.hash(new ObjectId().toHexString());
		ptask.name = name;
		ptask.tips = tips;
		ptask.cases = cids;
		ptask.tags = tags;
		ptask.threads = threads;
		ptask.period = period;
		ptask.prepare = prepare;
		ptask.time = System.currentTimeMillis();
		// last stays 0 until runPTask stores the start time of the newest run.
		ptask.last = 0;

		MongoCollection<Database.PTask> col = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		col.insertOne(ptask);

		return ptask._id;
	}

	@USEntry(
			tips = "修改一个性能测试任务",
			params = {
					@USParam(name="id", tips="任务ID"),
					@USParam(name="name", tips="任务名字，null表示不修改"),
					@USParam(name="tips", tips="任务说明，null表示不修改"),
					@USParam(name="cids", tips="包含的用例ID，null表示不修改"),
					@USParam(name="tags", tips="标签，null表示不修改"),
					@USParam(name="threads", tips="线程数量，null表示不修改"),
					@USParam(name="period", tips="每线程的执行时间（秒数），null表示不修改"),
					@USParam(name="prepare", tips="准备的JavaScript脚本，null表示不修改")
			},
			readonly = false
	)
	public void setPTask(ServiceContext ctx, int id, String name, String tips, List cids, Set tags, Integer threads, Integer period, String prepare) throws Exception {
		// Works like setPCase. threads and period are Integer so that null can mean leave
		// unchanged.
		Document u = new Document("time", System.currentTimeMillis());
		if (name != null)
			u.append("name", name);
		if (tips != null)
			u.append("tips", tips);
		if (cids != null)
			u.append("cases", cids);
		if (tags != null)
			u.append("tags", tags);
		if (threads != null)
			u.append("threads", threads);
		if (period != null)
			u.append("period", period);
		if (prepare != null)
			u.append("prepare", prepare);

		MongoCollection<Database.PTask> col = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		col.updateOne(new Document("_id", id), new Document("$set", u));
	}

	@USEntry(
			tips = "删除一个性能测试任务",
			params = {
					@USParam(name="id", tips="任务ID"),
					@USParam(name="froce", tips="是否强制删除")
			},
			readonly = false
	)
	public void delPTask(ServiceContext ctx, int id, boolean force) throws Exception {
		MongoCollection<Database.PRun> col_prun = Service.MongoDBTest.getCollection("prun", Database.PRun.class);
		// A run with time1 equal to 0 counts as still running. With force, results, runs and the
		// task are deleted in that order.
		if (col_prun.countDocuments(new Document("tid", id).append("time1", 0)) > 0 && !force)
			throw new Exception("performance task has running instance");

		MongoCollection<Database.PResult> col_presult = Service.MongoDBTest.getCollection("presult", Database.PResult.class);
		col_presult.deleteMany(new Document("tid", id));

		col_prun.deleteMany(new Document("tid", id));

		MongoCollection<Database.PTask> col_ptask = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		col_ptask.deleteOne(new Document("_id", id));
	}

	@USEntry(
			tips = "运行一个性能测试任务",
			params = {
					@USParam(name="id", tips="任务ID"),
					@USParam(name="threads", tips="线程数量，null表示不修改"),
					@USParam(name="period", tips="每线程的执行时间（秒数），null表示不修改")
			},
			result = "任务运行实例的ID（实际的测试用例会在独立的后台线程中执行）",
			readonly = false,
			timeout = 5
	)
	public int runPTask(ServiceContext ctx, int id, Integer threads, Integer period) throws Exception {
		MongoCollection<Database.PTask> col_ptask = Service.MongoDBTest.getCollection("ptask", Database.PTask.class);
		Database.PTask ptask = col_ptask.find(new Document("_id", id)).first();
		if (ptask == null)
			throw new Exception("performance task not found");

		// A task with a null or empty case list is rejected before anything is loaded.
		if (ptask.cases == null || ptask.cases.isEmpty())
			throw new Exception("performance task has no test case");
		MongoCollection<Database.PCase> col_pcase = Service.MongoDBTest.getCollection("pcase", Database.PCase.class);
		// $in returns each matching case once, in no guaranteed order. The map below rebuilds the
		// list in task order, repeating duplicates. For example, cases [5, 2, 5] give [c5, c2,
		// c5].
		List<Database.PCase> caseList = col_pcase.find(new Document("_id", new Document("$in", ptask.cases))).into(new ArrayList());
		Map<Integer, Database.PCase> caseMap = new HashMap();
		List<Object[]> caseParams = new ArrayList();
		for (Database.PCase pcase : caseList)
			caseMap.put(pcase._id, pcase);
		// caseList is reused. From here on caseList and caseParams are parallel, with index i of
		// each belonging to the same case.
		caseList.clear();
		for (int cid : ptask.cases) {
			Database.PCase pcase = caseMap.get(cid);
			if (pcase == null)
				throw new Exception("performance case <" + cid + "> not found");
			caseList.add(pcase);
			caseParams.add(request(pcase.entry, pcase.params));
		}

		// A null or blank prepare script is skipped. Otherwise the script runs once, before the
		// warm-up calls.
		if (ptask.prepare != null && !ptask.prepare.trim().isEmpty())
			ScriptUtil.runJs(ptask.prepare, new ScriptUtil(), null);
		// Each case is called once, synchronously. Any failure throws out of runPTask, so no run
		// record is created and the runner never starts.
		for (int i = 0; i < caseList.size(); i ++) {
			Context context = Context.request(caseList.get(i).service, caseParams.get(i));
			context.call();
		}

		Database.PRun prun = new Database.PRun();
		prun._id = Util.hash(new ObjectId().toHexString());
		prun.tid = ptask._id;
		prun.tname = ptask.name;
		prun.tags = ptask.tags;
		// The overrides apply only to this run, and the stored task keeps its own threads and
		// period.
		prun.threads = threads == null ? ptask.threads: threads;
		prun.period = period == null ? ptask.period: period;
		prun.time0 = System.currentTimeMillis();
		// time1 equal to 0 marks the run as in progress for delPTask and delPRun. The counters
		// start at zero.
		prun.time1 = 0;
		prun.nover = 0;
		prun.nokey = 0;
		prun.atime = 0;

		MongoCollection<Database.PRun> col_prun = Service.MongoDBTest.getCollection("prun", Database.PRun.class);
		col_prun.insertOne(prun);
		// Copies the run's start time into the task's last field.
		col_ptask.updateOne(new Document("_id", ptask._id), new Document("$set", new Document("last", prun.time0)));

		// 后台异步执行性能测试任务
		PTaskRun runner = new PTaskRun();
		// The runner receives the parallel case and argument lists, the run record and both
		// collections.
		runner.ptask = ptask;
		runner.prun = prun;
		runner.pcases = caseList;
		runner.pargs = caseParams;
		runner.logger = ctx.getLogger();
		runner.col_prun = col_prun;
		runner.col_presult = Service.MongoDBTest.getCollection("presult", Database.PResult.class);
		runner.start();

		// Returns as soon as the runner thread has started, without waiting for its results.
		return prun._id;
	}

	@USEntry(
			tips = "查询性能测试任务的运行实例，按照time0降序排列",
			params = {
					@USParam(name="tid", tips="测试任务ID，null表示不限"),
					@USParam(name="tags", tips="标签，null表示不限"),
					@USParam(name="skip", tips="跳过的数量"),
					@USParam(name="limit", tips="返回的数量，0表示不限")
			},
			result = "格式：[ 总数量(long), 性能测试用例的列表(List<Map>) ]"
	)
	public Object[] listPRun(ServiceContext ctx, Integer tid, Set tags, int skip, int limit) throws Exception {
		// With both filters null, every run is counted and listed, newest time0 first.
		Document q = new Document();
		if (tid != null)
			q.append("tid", tid);
		if (tags != null)
			q.append("tags", new Document("$in", tags));

		MongoCollection<Database.PRun> col = Service.MongoDBTest.getCollection("prun", Database.PRun.class);
		return new Object[] {
				col.countDocuments(q),
				MongoUtil.query(col, q, new Document("time0", -1), skip, limit, null)
		};
	}

	@USEntry(
			tips = "删除一个性能测试任务的运行实例",
			params = {
					@USParam(name="id", tips="任务ID"),
					@USParam(name="froce", tips="是否强制删除")
			},
			readonly = false
	)
	public void delPRun(ServiceContext ctx, int id, boolean force) throws Exception {
		MongoCollection<Database.PRun> col_prun = Service.MongoDBTest.getCollection("prun", Database.PRun.class);
		Database.PRun prun = col_prun.find(new Document("_id", id)).first();
		// A missing run is not an error: its results and the run ID are still deleted. Only a run
		// with time1 equal to 0 needs force.
		if (prun != null && prun.time1 == 0 && !force)
			throw new Exception("performance task is running");

		MongoCollection<Database.PResult> col_presult = Service.MongoDBTest.getCollection("presult", Database.PResult.class);
		col_presult.deleteMany(new Document("rid", id));

		col_prun.deleteOne(new Document("_id", id));
	}

	@USEntry(
			tips = "查询性能测试任务的执行结果，按照index升序排列",
			params = {
					@USParam(name="rid", tips="测试任务的实例ID")
			},
			result = "性能测试任务的执行结果"
	)
	public List getPResult(ServiceContext ctx, int rid) throws Exception {
		MongoCollection<Database.PResult> col = Service.MongoDBTest.getCollection("presult", Database.PResult.class);
		// Returns all results of one run, sorted by index ascending, with no skip or limit.
		return MongoUtil.query(col, new Document("rid", rid), new Document("index", 1), 0, 0, null);
	}
}
