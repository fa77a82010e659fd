/*
 * A thread that runs a function-test task once: each case script runs in list order on one shared
 * ScriptEngine. Each case produces an FResult document and increments the FRun counters, then
 * time1 is stamped on the run. The fields must be set before start(). While the thread runs it is
 * listed in Service.FRunning under the run's _id, so Service.info can report it.
 */
package pridalia.service.ubsi.test;

import com.mongodb.client.MongoCollection;

import java.util.List;

import javax.script.ScriptEngine;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Logger;

public class FTaskRun extends Thread {

    Database.FTask ftask;
    Database.FRun frun;
    List<Database.FCase> fcases;

    ScriptEngine engine;
    Logger logger;

    MongoCollection<Database.FRun> col_frun;
    MongoCollection<Database.FResult> col_fresult;

    @Override
    public void run() {
        Config.FTaskRunning running = new Config.FTaskRunning();
        running.id = ftask._id;
        running.name = ftask.name;
        running.target = frun.target;
        running.time = System.currentTimeMillis();
        // Registered under the run id so info shows it; removed at the end of run().
        Service.FRunning.put(frun._id, running);

        Document qrun = new Document("_id", frun._id);

        for (Database.FCase fcase : fcases) {
            Database.FResult fresult = new Database.FResult();
            // Id made by hashing a fresh ObjectId hex string to an int.
            fresult._id = Util.hash(new ObjectId().toHexString());
            fresult.tid = ftask._id;
            fresult.rid = frun._id;
            fresult.cid = fcase._id;
            fresult.cname = fcase.name;
            fresult.time0 = System.currentTimeMillis();
            try {
                // Every case runs on the same engine instance.
                ScriptUtil.runJs(engine, fcase.script);
                fresult.error = null;
            } catch (Exception e) {
                // A failing script is recorded, not rethrown, so later cases still run.
                fresult.error = e.toString();
            }
            fresult.time1 = System.currentTimeMillis();

            try {
                col_fresult.insertOne(fresult);
                Document inc = new Document("nover", 1);
                // Example: 5 cases with 2 failures give nover 5 and nokey 3.
                if (fresult.error == null)
                    inc.append("nokey", 1);
                col_frun.updateOne(qrun,
                        new Document("$inc", inc));
            } catch (Exception e) {
                // A storage failure is logged and the loop moves on to the next case.
                logger.error("function test", e);
            }
        }
        try {
            // time1 marks the end of the run even if some inserts failed.
            col_frun.updateOne(qrun,
                    new Document("$set", new Document("time1", System.currentTimeMillis())));
        } catch (Exception e) {
            logger.error("function test", e);
        }
        Service.FRunning.remove(frun._id);
    }
}
