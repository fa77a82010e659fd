/*
 * Names the MongoDB database and its eight collections and describes their indexes. It also
 * defines the document classes stored in them. The F types cover function tests: a case holds a
 * JavaScript script, a run records counters and start and end times, and a result records one
 * case's outcome within a run. The P types cover performance tests: a case names a service call,
 * and the run and result records hold call counts and average times. In the stored records, tid
 * holds a task _id, rid a run _id and cid a case _id, as FTaskRun and PTaskRun fill them.
 */
package pridalia.service.ubsi.test;

import java.util.List;
import java.util.Set;

import pridalia.ubsi.common.Util;

public class Database {

    public static final String DB = "ubsi_test";

    public static final String COL_FCASE = "fcase";
    public static final String COL_FTASK = "ftask";
    public static final String COL_FRUN = "frun";
    public static final String COL_FRESULT = "fresult";
    public static final String COL_PCASE = "pcase";
    public static final String COL_PTASK = "ptask";
    public static final String COL_PRUN = "prun";
    public static final String COL_PRESULT = "presult";

    /**
     * A flat array that alternates a collection name with its list of single-field ascending index
     * keys. Service.init passes it to MongoUtil.createCollectionAndIndex, so a new collection
     * needs both entries, name first.
     */
    public static Object[] Indexes = {

            COL_FCASE, Util.toList(

                    Util.toBson("services", 1),
                    Util.toBson("tags", 1)
            ),

            COL_FTASK, Util.toList(

                    Util.toBson("cases", 1),
                    Util.toBson("tags", 1)
            ),

            COL_FRUN, Util.toList(

                    Util.toBson("tid", 1),
                    Util.toBson("tags", 1)
            ),

            COL_FRESULT, Util.toList(

                    Util.toBson("tid", 1),
                    Util.toBson("rid", 1)
            ),

            COL_PCASE, Util.toList(

                    Util.toBson("service", 1),
                    Util.toBson("tags", 1)
            ),

            COL_PTASK, Util.toList(

                    Util.toBson("cases", 1),
                    Util.toBson("tags", 1)
            ),

            COL_PRUN, Util.toList(

                    Util.toBson("tid", 1),
                    Util.toBson("tags", 1)
            ),

            COL_PRESULT, Util.toList(

                    Util.toBson("tid", 1),
                    Util.toBson("rid", 1)
            ),
    };


    /**
     * The script is run by FTaskRun through ScriptUtil.runJs, and any exception it throws marks
     * the case as failed.
     */
    public static class FCase {

        public int _id;
        public String name;
        public String tips;
        public Set<String> services;
        public Set<String> tags;
        public long time;
        public String script;
    }

    public static class FTask {

        public int _id;
        public String name;
        public String tips;
        public List<Integer> cases;
        public Set<String> tags;
        public String target;
        public String prepare;
        public long time;
        public long last;
    }

    /**
     * nover rises by one for each case that finishes and nokey for each case with no error. time1
     * is set when the run thread ends.
     */
    public static class FRun {

        public int _id;
        public int tid;
        public String tname;
        public Set<String> tags;
        public String target;
        public long time0;
        public long time1;
        public int ncase;
        public int nover;
        public int nokey;
    }

    public static class FResult {

        public int _id;
        public int tid;
        public int rid;
        public int cid;
        public String cname;
        public long time0;
        public long time1;
        /**
         * Null on success, otherwise the exception's toString.
         */
        public String error;
    }

    public static class PCase {

        public int _id;
        /**
         * The service name passed to Context.request by the performance workers.
         */
        public String service;
        public String entry;
        public List<String> params;
        public Set<String> tags;
        public String tips;
        public long time;
    }

    public static class PTask {

        public int _id;
        public String name;
        public String tips;
        public List<Integer> cases;
        public Set<String> tags;
        public int threads;
        public int period;
        public long time;
        public long last;
        public String prepare;
    }

    public static class PRun {

        public int _id;
        public int tid;
        public String tname;
        public Set<String> tags;
        /**
         * Number of worker threads PTaskRun starts.
         */
        public int threads;
        /**
         * Duration in seconds; each worker stops once period * 1000 ms have passed since it was
         * released.
         */
        public int period;
        public long time0;
        public long time1;
        /**
         * Counts whole passes over all cases: nover is every pass, nokey the passes with no failed
         * call, and atime the average ms per successful pass.
         */
        public int nover;
        public int nokey;
        public int atime;
    }

    public static class PResult {

        public int _id;
        public int tid;
        public int rid;
        /**
         * Position of the case in the run's case list, matching the worker's loop index.
         */
        public int index;
        public int cid;
        public String service;
        public String entry;
        public String tips;
        public int nover;
        public int nokey;
        /**
         * Average ms per successful call of this case, 0 when none succeeded.
         */
        public int atime;
    }
}
