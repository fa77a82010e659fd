/*
 * Drives the tester service's function-testing entries end to end through the request helpers of
 * TesterBase. It covers adding, reading, listing, changing and deleting function cases and tasks,
 * and running JavaScript either as a raw script or by case id. It also runs tasks in the
 * background and checks their run and result records. Each test gets a new in-memory MongoServer
 * from TesterBase, so every id and count asserted here comes only from what that test adds. Script
 * runs answer with a Config.CaseResult: status true carries the script's value in result, status
 * false carries the error text.
 */
package pridalia.service.ubsi.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FunctionTest extends TesterBase {

    /**
     * Tips are fixed to "tips". The returned id is what the get, list, task and run calls below
     * use to find the case.
     */
    static int addFCase(String name, Set services, Set tags, String script) throws Exception {
        return (Integer) call("addFCase", name, "tips", services, tags, script);
    }

    @Test
    void getScriptApi() throws Exception {
        // The script API map is keyed by call signature, so this checks that the ubsi.request
        // entry is published.
        assertTrue(((Map) call("getScriptApi")).containsKey("ubsi.request(service, entry, params...)"));
    }

    @Test
    void runScriptByTarget() throws Exception {
        // The second argument is the target. The array has length 2, so the script gives 2 * 21 =
        // 42. A thrown Error is not raised to the caller: it comes back with status false and its
        // message in result.
        Config.CaseResult res = (Config.CaseResult) call("runScript", "var a = [1, 2]; a.length * 21", "");
        assertTrue(res.status);
        assertEquals(42, ((Number) res.result).intValue());
        res = (Config.CaseResult) call("runScript", "throw new Error('broken')", "");
        assertFalse(res.status);
        assertTrue(res.result.toString().contains("broken"));

        // addFCase runs while the string is being built, before the script runs. The script then
        // asks getFCase for that single id, so size() must be 1.
        String script = "ubsi.request('" + SERVICE + "', 'getFCase', [" + addFCase("c", null, null, "1") + "]).size()";
        // An empty target and the direct target localhost#7112 must both reach the service and
        // give the same count.
        for (String target : new String[]{"", "localhost#7112"})
            assertEquals(1, ((Number) ((Config.CaseResult) call("runScript", script, target)).result).intValue(), target);
        // A target with no service behind it fails, and the error text names the target.
        res = (Config.CaseResult) call("runScript", script, "localhost#7999");
        assertFalse(res.status);
        assertTrue(res.result.toString().contains("localhost#7999"));
    }

    @Test
    void listTagsOfAllCasesAndTasks() throws Exception {
        // Tags are gathered from all four kinds of records. The duplicates b and c collapse, and
        // the task with an empty tag set adds nothing, so the union is a to e.
        addFCase("f", null, Set.of("a", "b"), "1");
        call("addFTask", "t", null, List.of(), Set.of("b", "c"), "", null);
        call("addPCase", "s", "e", List.of(), Set.of("c", "d"), null);
        call("addPTask", "t", null, List.of(), Set.of("e"), 1, 1, null);
        call("addPTask", "t", null, List.of(), Set.of(), 1, 1, null);
        assertEquals(Set.of("a", "b", "c", "d", "e"), call("listTags"));
    }

    @Test
    void functionCases() throws Exception {
        // A script of only whitespace is refused when the case is added.
        assertThrows(Exception.class, () -> addFCase("blank", null, null, " \n"));
        int beta = addFCase("Beta", Set.of("s1"), Set.of("x"), "2");
        int alpha = addFCase("alpha one", Set.of("s1", "s2"), Set.of("x", "y"), "1");
        addFCase("gamma", Set.of("s3"), null, "3");
        // The ids are passed as alpha then beta, but Beta comes first, so the result order does
        // not follow the order of the ids given.
        assertEquals("Beta;alpha one;", join(get("getFCase", alpha, beta), "name"));

        // The arguments are name, services, tags, skip and limit. "PHA O" matches "alpha one" as a
        // substring, ignoring case.
        assertEquals("alpha one;", join(list("listFCase", "PHA O", null, null, 0, 0)[1], "name"));
        // Service s1 matches Beta and alpha one, so the count is 2. Skip 1 and limit 1 then return
        // only the second of them, which shows that the count ignores paging.
        Object[] res = list("listFCase", null, Set.of("s1"), null, 1, 1);
        assertEquals(2L, res[0]);
        assertEquals("alpha one;", join(res[1], "name"));
        // Beta has only x and still counts, so a case matches when it has any of the listed tags.
        assertEquals(2L, list("listFCase", null, null, Set.of("y", "x"), 0, 0)[0]);
        assertEquals(3L, list("listFCase", null, null, null, 0, 0)[0]);

        // Null arguments keep the stored values, so only the name changes while the script and
        // tags stay.
        call("setFCase", alpha, "alpha two", null, null, null, null);
        Map changed = (Map) get("getFCase", alpha).get(0);
        assertEquals("alpha two", changed.get("name"));
        assertEquals("1", changed.get("script"));
        assertEquals(Set.of("x", "y"), new HashSet((List) changed.get("tags")));
        // An empty script is refused on update as well as on add.
        assertThrows(Exception.class, () -> call("setFCase", alpha, null, null, null, null, ""));

        int tid = (Integer) call("addFTask", "t", null, List.of(beta, alpha), null, "", null);
        // Without force, a case that a task still refers to cannot be deleted. With force it is
        // deleted and also removed from the task's case list, leaving only beta.
        assertThrows(Exception.class, () -> call("delFCase", alpha, false));
        call("delFCase", alpha, true);
        assertTrue(get("getFCase", alpha).isEmpty());
        assertEquals(List.of(beta), ((Map) get("getFTask", tid).get(0)).get("cases"));
    }

    @Test
    void runFCase() throws Exception {
        // No case here has tags, so listTags gives an empty set and the script yields 0 + 40 = 40.
        int id = addFCase("c", null, null, "ubsi.request('" + SERVICE + "', 'listTags').size() + 40");
        Config.CaseResult res = (Config.CaseResult) call("runFCase", id, "");
        assertTrue(res.status);
        assertEquals(40, ((Number) res.result).intValue());
        // An id that does not exist makes runFCase throw this exact message instead of returning a
        // failed CaseResult.
        assertEquals("function case not found", assertThrows(Exception.class, () -> call("runFCase", id + 1, "")).getMessage());
    }

    @Test
    void functionTasks() throws Exception {
        int c1 = addFCase("c1", null, null, "1");
        int c2 = addFCase("c2", null, null, "2");
        // The arguments are name, tips, case ids, tags, target and prepare script. A null target
        // is stored as an empty string.
        int t1 = (Integer) call("addFTask", "Smoke", "tips", List.of(c1, c2), Set.of("x"), null, "var p = 1;");
        int t2 = (Integer) call("addFTask", "nightly smoke", "tips", List.of(c2), Set.of("y"), "localhost#7112", null);
        Map task = (Map) get("getFTask", t1).get(0);
        assertEquals(List.of(c1, c2), task.get("cases"));
        assertEquals("", task.get("target"));
        // As with cases, the order of the result does not follow the order of the ids passed in.
        assertEquals("Smoke;nightly smoke;", join(get("getFTask", t2, t1), "name"));

        // The first filter is a case id, and c2 belongs to both tasks.
        assertEquals(2L, list("listFTask", c2, null, null, 0, 0)[0]);
        // Name matching ignores case ("SMOKE" finds "Smoke"), and the case and tag filters narrow
        // the result together.
        assertEquals("Smoke;", join(list("listFTask", c1, "SMOKE", Set.of("x"), 0, 0)[1], "name"));
        assertEquals("nightly smoke;", join(list("listFTask", null, "smoke", Set.of("y"), 0, 0)[1], "name"));
        // "smoke" matches both names; skip 1 and limit 1 leave the second one.
        assertEquals("nightly smoke;", join(list("listFTask", null, "smoke", null, 1, 1)[1], "name"));

        // Only the case list and the target change; the null arguments keep the name and the other
        // fields.
        call("setFTask", t1, null, null, List.of(c2), null, "localhost#7112", null);
        task = (Map) get("getFTask", t1).get(0);
        assertEquals(List.of(c2), task.get("cases"));
        assertEquals("localhost#7112", task.get("target"));
        assertEquals("Smoke", task.get("name"));

        call("delFTask", t2, false);
        assertEquals(1L, list("listFTask", null, null, null, 0, 0)[0]);
    }

    @Test
    void runFTaskInBackground() throws Exception {
        // Sleeping 1000 ms keeps both runs active when they are checked after 300 ms below.
        int slow = addFCase("slow", null, null, "java.lang.Thread.sleep(1000); 0");
        // The case reads base, which only the task's prepare script defines, so the prepare script
        // must run in the same engine before each case.
        int uses = addFCase("uses prepare", null, null, "if (base !== 41) throw 'no base'; ubsi.request('" + SERVICE + "', 'info')");
        int fails = addFCase("fails", null, null, "throw 'failed on purpose'");
        int tid = (Integer) call("addFTask", "task", null, List.of(slow, uses, fails), Set.of("t"), "", "var base = 41;");
        int rid = (Integer) call("runFTask", tid, "localhost#7112");
        // The same task runs twice at once: first on a direct target, then with a null target.
        int rid2 = (Integer) call("runFTask", tid, null);

        Thread.sleep(300);
        Object[] running = (Object[]) ((Map) call("info")).get("function_test_running");
        assertEquals(2, running.length);
        assertEquals(tid, ((Config.FTaskRunning) running[0]).id);
        // A run that is still going cannot be deleted, and neither can its task.
        assertThrows(Exception.class, () -> call("delFRun", rid, false));
        assertThrows(Exception.class, () -> call("delFTask", tid, false));

        Map run = awaitRuns("listFRun", tid).stream().filter(r -> r.get("_id").equals(rid)).findFirst().get();
        assertEquals("localhost#7112", run.get("target"));
        // All 3 cases were run and all 3 finished; nokey is 2 because the fails case throws.
        assertEquals(List.of(3, 3, 2), List.of(run.get("ncase"), run.get("nover"), run.get("nokey")));
        List results = (List) call("getFResult", rid);
        assertEquals("slow;uses prepare;fails;", join(results, "cname"));
        assertNull(((Map) results.get(1)).get("error"));
        assertTrue(((Map) results.get(2)).get("error").toString().contains("failed on purpose"));

        // Deleting a run also removes its results, while the other run keeps its 3 results.
        call("delFRun", rid, false);
        assertEquals(1L, list("listFRun", tid, null, 0, 0)[0]);
        assertTrue(((List) call("getFResult", rid)).isEmpty());
        assertEquals(3, ((List) call("getFResult", rid2)).size());

        call("setFTask", tid, null, null, List.of(), null, null, null);
        // A task with an empty case list is refused with this exact message.
        assertEquals("function task has no test case", assertThrows(Exception.class, () -> call("runFTask", tid, null)).getMessage());
        // Adding 1000 to a case id gives an id that does not exist, so the run is refused.
        call("setFTask", tid, null, null, List.of(slow + 1000), null, null, null);
        assertThrows(Exception.class, () -> call("runFTask", tid, null));

        // Deleting the task also removes all its remaining runs and their results.
        call("delFTask", tid, false);
        assertEquals(0L, list("listFRun", null, null, 0, 0)[0]);
        assertTrue(((List) call("getFResult", rid2)).isEmpty());
    }
}
