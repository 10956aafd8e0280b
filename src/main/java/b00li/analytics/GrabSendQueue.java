/*
 * Persists outgoing snapshots as numbered files and submits them in order from a background
 * thread. post serializes a session on the caller's thread and adds it to _pendingTasks, the only
 * list shared across threads. The worker moves pending tasks into _tasks, gives them increasing
 * indices, saves each one as "<index>.stat" and records the live range in index.stat. It sends the
 * oldest task first and deletes it only after a successful send, so unsent tasks survive restarts.
 * At most MAX_QUEUE_SIZE tasks are kept, and the oldest are dropped on overflow.
 */
package b00li.analytics;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GrabSendQueue {
    interface SendQueueIo {
        void send(Map<String, String> parameters) throws IOException;

        void saveFile(String fn, String data) throws IOException;

        String readFile(String fn) throws IOException;

        void removeFile(String fn);

        void clear();

        void clear(long lbound, long rbound);
    }

    interface ObjectSerializer {
        String serialize();
    }

    interface TaskSerializer {
        public Map<String, String> serialize();
    }

    interface SendCallBack {
        void onOK();

        void onFail(Exception e);
    }

    /**
     * _startIndex and _endIndex bound the stored tasks as a half-open range; apart from the
     * constructor, only the worker thread touches them and _tasks.
     */
    long _startIndex;
    long _endIndex;
    SendQueueIo _io;

    List<GrabSend> _pendingTasks; //Thread safe using _pendingTasks to synchronize
    List<GrabSend> _tasks;

    Thread _workerThread;

    final static int MAX_QUEUE_SIZE = 0x1000; //1024 * 4

    boolean _closed;

    final String _appId, _secret;

    /**
     * Time of the last failed send, used to hold off retries for 30 seconds.
     */
    long _lastFailedTime;

    GrabSendQueue(SendQueueIo io, String appId, String secret) {
        _appId = appId;
        _secret = secret;

        _tasks = new LinkedList<>();
        _pendingTasks = new LinkedList<>();
        _io = io;
        _startIndex = 0;
        _endIndex = 0;

        _workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                workerProc();
            }
        });
        _workerThread.start();
    }

    /**
     * Loads saved state once, then loops. It sleeps 10 seconds only when nothing was taken from
     * pending and nothing more is ready to send. An interrupt during the sleep ends the loop; an
     * interrupt that arrives while the worker is busy stays set and ends the loop at the next
     * sleep.
     */
    private void workerProc() {
        _loadIndex();
        _loadTasks();
        while (true) {
            boolean extracted = extractPendings();
            boolean moreToSend = sendOne();

            if (!(extracted || moreToSend)) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    /**
     * A failure to read or parse, or a range that is reversed, negative or larger than
     * MAX_QUEUE_SIZE, resets the range to empty and clears all storage; e.g. start 3 and end 2
     * give cnt -1 and a reset.
     */
    private void _loadIndex() {
        String state;
        try {
            state = _io.readFile("index.stat");
            if (state == null || state.equals("")) {
                return;
            }
            JSONObject jsonObj = new JSONObject(state);

            _startIndex = jsonObj.getLong("start");
            _endIndex = jsonObj.getLong("end");
            long cnt = _endIndex - _startIndex;
            if (cnt < 0 || cnt > MAX_QUEUE_SIZE || _endIndex < 0 || _startIndex < 0) {
                throw new RuntimeException("Bad index.stat");
            }
        } catch (Exception ex) {
            _startIndex = 0;
            _endIndex = 0;
            _tasks.clear();
            _io.clear();
        }
    }

    private void _loadTasks() {
        long cnt = _endIndex - _startIndex;

        // An empty range clears all storage; otherwise the clear is bounded by the live range.
        if (cnt == 0) {
            try {
                _io.clear();
            } catch (Exception ex) {//ignore exception
            }
        } else {
            _io.clear(_startIndex, _endIndex);
        }

        String state;
        // Unreadable task files are skipped. Survivors are renumbered contiguously up to
        // _endIndex, e.g. start 5, end 10 with 3 loaded gives indices 7, 8, 9 and start 7, and
        // a moved one is saved under its new index.
        for (long i = 0; i < cnt; ++i) {
            try {
                state = _io.readFile((_startIndex + i) + ".stat");
                JSONObject jsonObj = new JSONObject(state);
                GrabSend task = new GrabSend(jsonObj);
                task._stored = true;
                task._removed = false;

                _tasks.add(task);
            } catch (Exception ex) {
                //ignore exception
            }
        }

        if (_tasks.isEmpty()) {
            return;
        }

        long idx = _endIndex - _tasks.size();
        _startIndex = idx;

        for (GrabSend task : _tasks) {
            boolean moved = task._index != idx;
            task._index = idx++;
            if (moved)
                _saveTask(task);
        }
        // The index is saved even when no task moved, because _startIndex may have advanced past
        // unreadable files.
        _saveIndex();
    }

    private boolean extractPendings() {
        List<GrabSend> pendingTasks;

        // Pending tasks are copied and cleared under the lock, so the slow file writes that follow
        // happen outside it and do not block post.
        synchronized (_pendingTasks) {
            if (_pendingTasks.isEmpty()) {
                return false;
            }

            pendingTasks = new LinkedList<>(_pendingTasks);
            _pendingTasks.clear();
        }

        for (GrabSend task : pendingTasks) {
            // Indices are handed out from _endIndex in arrival order, e.g. end 7 with two tasks
            // gives 7 and 8 and leaves end at 9.
            task._index = _endIndex++;
        }

        _saveTasks(pendingTasks);
        _tasks.addAll(pendingTasks);

        // On overflow the oldest tasks are removed, their files are deleted, and start moves to
        // the index of the new head.
        while (_tasks.size() > MAX_QUEUE_SIZE) {
            GrabSend oldest = _tasks.get(0);

            _tasks.remove(0);
            _removeTask(oldest);

            _startIndex = _tasks.get(0)._index;
        }

        // The range is written only after the task files have been written.
        _saveIndex();

        return true;
    }

    private void _saveTasks(List<GrabSend> tasks) {
        for (GrabSend task : tasks) {
            _saveTask(task);
        }
    }

    /**
     * Serialization, and the session reset that goes with it, runs on the caller's thread; an
     * empty snapshot is dropped without queuing anything. Returns this so calls can be chained.
     */
    GrabSendQueue post(GrabSession session) throws JSONException {
        GrabSend task = new GrabSend(0, session);
        if (!task.getValid()) {
            return this;
        }

        synchronized (_pendingTasks) {
            _pendingTasks.add(task);
        }

        return this;
    }

    private void _saveIndex() {
        JSONObject bounds = new JSONObject();
        try {
            bounds.put("start", _startIndex);
            bounds.put("end", _endIndex);
            _io.saveFile("index.stat", bounds.toString());
        } catch (Exception ex) {
            //Ignore exception
        }
    }

    /**
     * A task that was already removed is not saved, so its file is not recreated after deletion;
     * _stored tells _removeTask that a file exists.
     */
    private void _saveTask(GrabSend task) {
        if (!task._removed) {
            try {
                _io.saveFile(task._index + ".stat", task.toJSON().toString());
                task._stored = true;
            } catch (IOException | JSONException ex) {
                //Ignore exception
            }
        }
    }

    private void _removeTask(GrabSend task) {
        // The task is marked removed first so that any later save skips it; a task that was never
        // stored has no file to delete.
        task._removed = true;
        if (!task._stored) {
            return;
        }
        _io.removeFile(task._index + ".stat");
    }

    String getAppId() {
        return _appId;
    }

    void close() {
        _closed = true;
        // The interrupt stops the worker at its next sleep.
        _workerThread.interrupt();
    }

    //true means more to go
    private boolean sendOne() {
        if (_tasks.isEmpty()) {
            return false;
        }

        // After a failed send nothing is sent for 30 seconds; abs also makes a backwards clock
        // step of less than 30 seconds wait.
        if (Math.abs(System.currentTimeMillis() - _lastFailedTime) < 30000) {
            return false;
        }

        GrabSend task = _tasks.get(0);
        final Map<String, String> params;
        try {
            params = task.makeSubmitParams(_appId, _secret);
        } catch (Exception ex) {
            _tasks.remove(0);
            _removeTask(task);
            _startIndex = task._index + 1;
            _saveIndex();

            return (_tasks.size() != 0);
        }

        try {
            _io.send(params);
        } catch (IOException ex) {
            _lastFailedTime = System.currentTimeMillis();
            return false;
        }

        // The task is removed and its file deleted only after a successful send.
        _tasks.remove(0);
        _removeTask(task);
        _startIndex = task._index + 1;
        _saveIndex();

        return (_tasks.size() != 0);
    }

}
