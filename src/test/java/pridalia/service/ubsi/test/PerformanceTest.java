/*
 * Drives the tester service's performance-testing entries: cases, tasks, single runs and
 * background runs. A performance case names a service, an entry and a list of parameters, and each
 * parameter is kept as an XML text in java.beans XMLEncoder form (see xml). A task groups cases
 * with a thread count, a period and an optional prepare script. A task run records counts and
 * times both for the whole run and for each case. The request helpers and the fresh in-memory
 * database come from TesterBase.
 */
package pridalia.service.ubsi.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PerformanceTest extends TesterBase {

    /**
     * Tips are derived from the entry, for example "listTags tips".
     */
    static int addPCase(String service, String entry, List params, Set tags) throws Exception {
        return (Integer) call("addPCase", service, entry, params, tags, entry + " tips");
    }

    // 参数的XML格式
    static String xml(String value) {
        return "<java>" + value + "</java>";
    }

    /**
     * The parameter encodes a HashSet holding one int, the id of a function case added just
     * before. Running this case therefore calls getFCase for exactly that one case and gets back a
     * list of size 1.
     */
    static int addFCaseCase() throws Exception {
        int fid = (Integer) call("addFCase", "f", null, null, null, "1");
        return addPCase(SERVICE, "getFCase", List.of(xml("<object class='java.util.HashSet'><void method='add'><int>" + fid + "</int></void></object>")), null);
    }

    @Test
    void performanceCases() throws Exception {
        // The arguments are service, entry, params and tags. The params are the int 5 and a null,
        // each as XML text.
        int b = addPCase("svc.b", "entry", List.of(xml("<int>5</int>"), xml("<null/>")), Set.of("x"));
        int a2 = addPCase("svc.a", "zeta", List.of(), Set.of("x", "y"));
        int a1 = addPCase("svc.a", "alpha", null, null);
        // The result comes back as alpha, zeta, entry, whatever order the ids are passed in.
        assertEquals("alpha;zeta;entry;", join(get("getPCase", b, a2, a1), "entry"));
        // The params are returned as the XML texts they were stored as, not decoded.
        assertEquals(List.of(xml("<int>5</int>"), xml("<null/>")), ((Map) get("getPCase", b).get(0)).get("params"));

        // The arguments are services, tags, skip and limit. svc.a holds two cases, so the count is
        // 2, and the page of one after skipping one holds zeta.
        Object[] res = list("listPCase", Set.of("svc.a"), null, 1, 1);
        assertEquals(2L, res[0]);
        assertEquals("zeta;", join(res[1], "entry"));
        assertEquals("zeta;entry;", join(list("listPCase", null, Set.of("x"), 0, 0)[1], "entry"));
        assertEquals("zeta;", join(list("listPCase", Set.of("svc.a"), Set.of("y"), 0, 0)[1], "entry"));

        // The arguments are id, service, entry, params, tags and tips. Only the entry is replaced;
        // the service and both params stay.
        call("setPCase", b, null, "entry2", null, null, null);
        Map changed = (Map) get("getPCase", b).get(0);
        assertEquals("svc.b", changed.get("service"));
        assertEquals("entry2", changed.get("entry"));
        assertEquals(2, ((List) changed.get("params")).size());

        // The arguments are name, tips, case ids, tags, threads, period and prepare script.
        int tid = (Integer) call("addPTask", "t", null, List.of(a1, b), null, 1, 1, null);
        // Without force, deleting a case that a task uses fails. With force it is deleted and also
        // removed from the task's list, leaving a1.
        assertThrows(Exception.class, () -> call("delPCase", b, false));
        call("delPCase", b, true);
        assertTrue(get("getPCase", b).isEmpty());
        assertEquals(List.of(a1), ((Map) get("getPTask", tid).get(0)).get("cases"));
    }

    @Test
    void runPCase() throws Exception {
        // This gives listTags one known tag to return.
        call("addFCase", "f", null, null, Set.of("tag"), "1");
        Config.CaseResult res = (Config.CaseResult) call("runPCase", addPCase(SERVICE, "listTags", List.of(), null));
        assertTrue(res.status);
        // The decoded result of the called entry is returned as it is, here the tag set itself.
        assertEquals(Set.of("tag"), res.result);
        res = (Config.CaseResult) call("runPCase", addFCaseCase());
        assertTrue(res.status);
        assertEquals(1, ((List) res.result).size());

        // The called service throws "function case not found". runPCase reports that error inside
        // CaseResult with status false instead of throwing it.
        res = (Config.CaseResult) call("runPCase", addPCase(SERVICE, "runFCase", List.of(xml("<int>1</int>"), xml("<string></string>")), null));
        assertFalse(res.status);
        assertTrue(res.result.toString().contains("function case not found"));
        // An unknown service and an unknown entry are both reported in result, each naming what
        // was not found.
        res = (Config.CaseResult) call("runPCase", addPCase("no.such", "listTags", null, null));
        assertFalse(res.status);
        assertTrue(res.result.toString().contains("no.such"));
        int unknownEntry = addPCase(SERVICE, "noSuchEntry", null, null);
        res = (Config.CaseResult) call("runPCase", unknownEntry);
        assertFalse(res.status);
        assertTrue(res.result.toString().contains("noSuchEntry"));
        // Only a missing performance case makes runPCase itself throw, with this exact message.
        assertEquals("performance case not found", assertThrows(Exception.class, () -> call("runPCase", unknownEntry + 1)).getMessage());
    }

    @Test
    void performanceTasks() throws Exception {
        int c1 = addPCase("s", "e1", null, null);
        int c2 = addPCase("s", "e2", null, null);
        // threads 4 and period 10 are stored as given.
        int t1 = (Integer) call("addPTask", "Load", "tips", List.of(c1, c2), Set.of("x"), 4, 10, "1");
        int t2 = (Integer) call("addPTask", "soak load", "tips", List.of(c2), Set.of("y"), 1, 60, null);
        Map task = (Map) get("getPTask", t1).get(0);
        assertEquals(List.of(c1, c2), task.get("cases"));
        assertEquals(List.of(4, 10), List.of(task.get("threads"), task.get("period")));
        assertEquals("Load;soak load;", join(get("getPTask", t2, t1), "name"));

        assertEquals(2L, list("listPTask", c2, null, null, 0, 0)[0]);
        // Name matching ignores case, and the case, name and tag filters combine.
        assertEquals("Load;", join(list("listPTask", c1, "LOAD", Set.of("x"), 0, 0)[1], "name"));
        assertEquals("soak load;", join(list("listPTask", null, "load", Set.of("y"), 0, 0)[1], "name"));
        assertEquals("soak load;", join(list("listPTask", null, "load", null, 1, 1)[1], "name"));

        // The arguments are id, name, tips, cases, tags, threads, period and prepare. The thread
        // count becomes 2, while the period keeps 10 and the name keeps "Load".
        call("setPTask", t1, null, null, List.of(c2), null, 2, null, null);
        task = (Map) get("getPTask", t1).get(0);
        assertEquals(List.of(c2), task.get("cases"));
        assertEquals(List.of(2, 10), List.of(task.get("threads"), task.get("period")));
        assertEquals("Load", task.get("name"));

        call("delPTask", t2, false);
        assertEquals(1L, list("listPTask", null, null, null, 0, 0)[0]);
    }

    @Test
    void runPTaskInBackground() throws Exception {
        int tags = addPCase(SERVICE, "listTags", List.of(), null);
        int fcase = addFCaseCase();
        // The prepare script adds a function case named "prepared" through ubsi.request, which
        // makes each run of the prepare script visible in the data.
        String prepare = "ubsi.request('" + SERVICE + "', 'addFCase', 'prepared', null, null, ['p'], '1')";
        int tid = (Integer) call("addPTask", "task", null, List.of(tags, fcase), Set.of("t"), 1, 30, prepare);
        // The arguments are task id, threads and period. This run overrides them to 2 threads and
        // period 1; the second run passes null threads and so keeps the task's 1.
        int rid = (Integer) call("runPTask", tid, 2, 1);
        int rid2 = (Integer) call("runPTask", tid, null, 1);
        // There are two prepared cases right after the two calls, so each run executes the prepare
        // script once, before runPTask returns.
        assertEquals(2L, list("listFCase", "prepared", null, null, 0, 0)[0]);

        Thread.sleep(300);
        // The running list is read 300 ms in, while both runs are still active.
        Object[] running = (Object[]) ((Map) call("info")).get("performance_test_running");
        assertEquals(2, running.length);
        assertEquals(tid, ((Config.PTaskRunning) running[0]).id);
        assertThrows(Exception.class, () -> call("delPRun", rid, false));
        assertThrows(Exception.class, () -> call("delPTask", tid, false));

        Map run = awaitRuns("listPRun", tid).stream().filter(r -> r.get("_id").equals(rid)).findFirst().get();
        // The run record keeps the overridden thread count and period, not the task's values.
        assertEquals(List.of(2, 1), List.of(run.get("threads"), run.get("period")));
        int nover = (Integer) run.get("nover");
        // nover equal to nokey means every call finished without an error.
        assertTrue(nover > 0);
        assertEquals(nover, run.get("nokey"));
        assertTrue((Integer) run.get("atime") >= 0);
        List<Map> results = (List) call("getPResult", rid);
        assertEquals("listTags;getFCase;", join(results, "entry"));
        // Each per-case result shows the same nover and nokey as the run as a whole.
        for (Map res : results)
            assertEquals(List.of(nover, nover), List.of(res.get("nover"), res.get("nokey")));

        call("delPRun", rid, false);
        assertEquals(1L, list("listPRun", tid, null, 0, 0)[0]);
        assertTrue(((List) call("getPResult", rid)).isEmpty());
        assertEquals(2, ((List) call("getPResult", rid2)).size());

        int failing = addPCase("no.such", "listTags", null, null);
        call("setPTask", tid, null, null, List.of(tags, failing), null, null, null, null);
        // A task holding a case for an unknown service is refused up front, with the service named
        // in the message. The run count below stays 1, so no run record is left behind.
        assertTrue(assertThrows(Exception.class, () -> call("runPTask", tid, null, null)).getMessage().contains("no.such"));
        assertEquals(1L, list("listPRun", null, null, 0, 0)[0]);

        call("delPTask", tid, false);
        // Deleting the task removes its last run and that run's results.
        assertEquals(0L, list("listPRun", null, null, 0, 0)[0]);
        assertTrue(((List) call("getPResult", rid2)).isEmpty());
    }
}
