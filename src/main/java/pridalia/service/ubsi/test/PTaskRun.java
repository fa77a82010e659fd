/*
 * Runs a performance-test task as a load test. It starts prun.threads TRun workers, and each waits
 * on this object's monitor until released. Each worker then calls every case in order through
 * Context.request, repeating until prun.period seconds pass or shutdown is set. Counts go into
 * atomics per pass and per case, since all workers update them at once. The owning thread polls
 * until every worker has finished, notifying the monitor on each poll. It then writes totals and
 * averages to the PRun and inserts one PResult per case. The run is listed in Service.PRunning
 * while active.
 */
package pridalia.service.ubsi.test;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;

public class PTaskRun extends Thread {

    Database.PTask ptask;
    Database.PRun prun;
    List<Database.PCase> pcases;
    List<Object[]> pargs;

    Logger logger;

    MongoCollection<Database.PRun> col_prun;
    MongoCollection<Database.PResult> col_presult;

    /**
     * Set when a worker fails to start, so workers already created exit at their first loop check.
     */
    boolean shutdown = false;
    /**
     * Pass-level totals shared by all workers: nover counts every pass, nokey the passes where no
     * call failed, and ntime the summed ms of those successful passes.
     */
    AtomicInteger nover = new AtomicInteger(0);
    AtomicInteger nokey = new AtomicInteger(0);
    AtomicLong ntime = new AtomicLong(0);

    /**
     * One counter set per case, indexed like pcases and pargs.
     */
    CaseCount[] caseCount;

    class TRun extends Thread {

        boolean running = false;

        @Override
        public void run() {
            // Set before waiting so the starter loop can see that the thread is alive.
            running = true;

            // Released by the notifyAll in the poll loop; since that repeats every 100 ms, a
            // worker reaching wait late is still woken.
            synchronized (PTaskRun.this) {
                try {
                    PTaskRun.this.wait();
                } catch (Exception e) {
                }
            }
            // The period is timed from this worker's release.
            long start = System.currentTimeMillis();

            while (!shutdown) {
                long t_loop = System.currentTimeMillis();
                // Checked only at the start of a pass, so the last pass can run past the period;
                // period 60 stops at 60000 ms.
                if (t_loop - start >= prun.period * 1000)
                    break;

                boolean ok_loop = true;
                for (int i = 0; i < caseCount.length; i++){
                    Database.PCase pcase = pcases.get(i);
                    long t = System.currentTimeMillis();
                    boolean ok = true;
                    try {
                        // pargs.get(i) supplies the argument array for case i.
                        Context c = Context.request(pcase.service, pargs.get(i));
                        c.call();
                    } catch (Exception e) {
                        ok = false;
                        ok_loop = false;
                    }
                    caseCount[i].nover.incrementAndGet();
                    if (ok) {
                        caseCount[i].nokey.incrementAndGet();
                        // Only successful calls add their time, so averages cover successes only.
                        caseCount[i].ntime.addAndGet(System.currentTimeMillis() - t);
                    }
                }

                nover.incrementAndGet();
                if (ok_loop) {
                    nokey.incrementAndGet();
                    // Example: 3 passes, one failed, with the others taking 40 and 60 ms, give
                    // nover 3, nokey 2 and ntime 100, so atime is 50.
                    ntime.addAndGet(System.currentTimeMillis() - t_loop);
                }
            }

            running = false;
        }
    }

    static class CaseCount {

        AtomicInteger nover = new AtomicInteger(0);
        AtomicInteger nokey = new AtomicInteger(0);
        AtomicLong ntime = new AtomicLong(0);
    }

    @Override
    public void run() {
        Config.PTaskRunning running = new Config.PTaskRunning();
        running.id = ptask._id;
        running.name = ptask.name;
        running.threads = prun.threads;
        running.period = prun.period;
        running.time = System.currentTimeMillis();
        Service.PRunning.put(prun._id, running);

        // Built before any worker starts, because workers index into it.
        caseCount = new CaseCount[pcases.size()];
        for (int i = 0; i < caseCount.length; i++)
            caseCount[i] = new CaseCount();

        List<TRun> runList = new ArrayList<>();
        try {
            for (int x = 0; x < prun.threads; x++) {
                TRun trun = new TRun();
                runList.add(trun);
                trun.start();
                // 等待新建的线程启动（最多5秒）
                for (int i = 0; i < 50; i++) {
                    try {
                        sleep(100);
                    } catch (Exception e) {
                    }
                    if (trun.running)
                        break;
                }
                // The exception is caught below, which sets shutdown; the poll loop then releases
                // the started workers, and they exit at once.
                if (!trun.running)
                    throw new Exception("too long to create new testing-thread");
            }
        } catch (Exception e) {
            logger.error("performance test", e);
            shutdown = true;
        }

        while (!runList.isEmpty()) {
            // Walks backwards so that removing by index does not skip entries.
            for (int i = runList.size() - 1; i >= 0; i--) {
                TRun trun = runList.get(i);
                if (!trun.running)
                    runList.remove(i);
            }
            synchronized (this) {
                notifyAll();
            }
            try {
                sleep(100);
            } catch (Exception e) {
            }
        }

        try {
            Document u = new Document("time1", System.currentTimeMillis());
            u.append("nover", nover.get());
            int nok = nokey.get();
            u.append("nokey", nok);
            // When no pass succeeded, ntime is still 0, so atime is 0.
            u.append("atime", nok == 0 ? ntime.intValue() : (int) (ntime.get() / nok));
            col_prun.updateOne(new Document("_id", prun._id),
                    new Document("$set", u));
            List<Database.PResult> resList = new ArrayList<>();
            for (int i = 0; i < caseCount.length; i++) {
                Database.PResult res = new Database.PResult();
                res._id = Util.hash(new ObjectId().toHexString());
                res.tid = ptask._id;
                res.rid = prun._id;
                res.index = i;
                Database.PCase pcase = pcases.get(i);
                res.cid = pcase._id;
                res.service = pcase.service;
                res.entry = pcase.entry;
                res.tips = pcase.tips;
                res.nover = caseCount[i].nover.get();
                nok = caseCount[i].nokey.get();
                res.nokey = nok;
                // Same averaging per case: 200 ms over 4 successful calls gives 50.
                res.atime = nok == 0 ? caseCount[i].ntime.intValue() : (int) (caseCount[i].ntime.get() / nok);
                resList.add(res);
            }
            col_presult.insertMany(resList);
        } catch (Exception e) {
            logger.error("performance test", e);
        }
        // Removed after storing, whether or not storage failed.
        Service.PRunning.remove(prun._id);
    }
}
