package com.welrotec.mdtlib.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A class for manipulating executing SQL request.
 * It is required, that only 1 thread can execute any request
 * to ensure, that temporary table does not interfere with create/select.
 *
 * @param <DataType> data type, that will be created from the cursor as result of the request.
 */
public class AsyncDBDataExtractor<DataType> {
    /**
     * A single worker thread runs selects in order, so the temp table is not dropped or recreated
     * while another select reads it.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * Shared by all instances. Lazy creation is not locked, so two threads racing here could
     * create two executors.
     */
    private static volatile Executor executor;
    private ExtractList<DataType> _extractor;
    private String _tableName;
    private boolean _requestInProgress;
    /**
     * Requests waiting while one is in progress; they run in arrival order. The flag and queue are
     * touched only on the calling thread and the CTHandler thread.
     */
    private Queue<RequestInfo> _reqQueue = new LinkedList<RequestInfo>();
    
    /**
     * Constructor for {@link AsyncDBDataExtractor}
     *
     * @param tableName name of the table
     * @param extractor class, that extracts List<DataType> from the Cursor
     */
    public AsyncDBDataExtractor(String tableName, ExtractList<DataType> extractor) {
        // Binds CTHandler to this thread so completions come back here.
        CTHandler.init();
        _tableName = tableName;
        _extractor = extractor;
    }
    
    private static Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Database async extractor thread");
                }
            });
        }
        return executor;
    }

    /**
     * Request for extracting data
     *
     * @param db database to which we request
     * @param createTempTable request for creating the temp table
     * @param receiver receiver for data sent by the request
     * @return request, that we can set necessary parameters
     */
    public RequestInfo request(SQLiteDatabase db, Runnable createTempTable, Receiver<List<DataType>> receiver)  {
        RequestInfo req = new RequestInfo(db, createTempTable, receiver);
        if (_requestInProgress) {
            saveRequest(req);
        } else {
            startRequest(req);
        }
        return req;
    }

    private void saveRequest(RequestInfo req) {
        _reqQueue.offer(req);
    }

    /**
     * Drop and create run synchronously on the caller's thread. The select is queued on the worker
     * thread from the CTHandler thread, so a limit set on the returned request is in place first.
     */
    private void startRequest(final RequestInfo req) {
        _requestInProgress = true;
        if (req.haveCreator()) {
            req.db().execSQL("drop table if exists " + _tableName);
            req.doCreate();
        }
        final Runnable select = new Runnable() {
            public void run() {
                try {
                    req.doSelect();
                } finally {
                    // The result, or none if the select failed, is delivered on the CTHandler
                    // thread, and the next queued request starts there too.
                    CTHandler.post(new Runnable() {
                        public void run() {
                            completeRequest(req);
                        }
                    });
                }
            }
        };
        CTHandler.post(new Runnable() {
            public void run() {
                getExecutor().execute(select);
            }
        });
    }

    private void completeRequest(RequestInfo req) {
        req.doNotify();
        RequestInfo nextRequest = _reqQueue.poll();
        if (nextRequest != null) {
            startRequest(nextRequest);
        } else {
            _requestInProgress = false;
        }
    }

    /**
     * A class for organizing requests
     */
    public class RequestInfo {
        private SQLiteDatabase _db;
        private Receiver<List<DataType>> _receiver;
        private List<DataType> _result;
        private Runnable _creator;
        /**
         * No limit until limitCount sets one.
         */
        private int _limit = ExtractList.ALL;

        RequestInfo(SQLiteDatabase db, Runnable creator, Receiver<List<DataType>> receiver) {
            _db = db;
            _creator = creator;
            _receiver = receiver;
        }

        void doCreate() {
            if (_creator != null) {
                _creator.run();
            }
        }
        
        boolean haveCreator() {
            return _creator != null;
        }

        SQLiteDatabase db() {
            return _db;
        }
        
        void doSelect() {
            String request = "select * from " + _tableName;
            Cursor cursor = _db.rawQuery(request, null);
            _result = _extractor.extract(cursor, _limit);
            cursor.close();
        }
        
        void doNotify() {
            _receiver.receive(_result);
        }

        /**
         * Sets the maximal number of records to be loaded
         * @param newLimit maximal number of records, {@link ExtractList#ALL} for no limit
         * @return this
         */
        public RequestInfo limitCount(int newLimit) {
            _limit = newLimit;
            return this;
        }
    }
}
