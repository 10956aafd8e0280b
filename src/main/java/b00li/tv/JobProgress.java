/*
 * Tracks a set of weighted jobs and reports overall progress as the share of finished weight.
 * addJob returns a job id that is the job's position in the list. jobStart and jobFinish take that
 * id, notify status-message listeners, and after a finish also notify progress listeners. While
 * jobs run, a 2-second timer keeps restarting itself and, on each round, re-announces the message
 * of the next started but unfinished job. The timer stops once progress reaches 100.
 */
package b00li.tv;

import android.os.CountDownTimer;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.listener.ListenerHelper4;

import java.util.ArrayList;
import java.util.List;

public class JobProgress {
    protected ListenerHelper1<String> _statusMessageListeners = new ListenerHelper1<String>();
    protected ListenerHelper4<Integer, Integer, String, Error> _progressListeners = new ListenerHelper4<Integer, Integer, String, Error>();

    List<Job> _jobs = new ArrayList<>();
    int _totalWeight = 0;
    int _finWeight = 0;
    boolean _timerActive = false;
    CountDownTimer _timer = new CountDownTimer(2000, 2000) { //2초마다 타이머를 울리고 진행중인 잡이 있으면 메시지를 출력함. 아니면 무시함.
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            //_timerActive 값이 true 인 동안 타이머를 다시 울려줌.
            if (_timerActive) {
                _timer.start();
            }
            _workingStatus();
        }
    };

    private int _nextWorkingStatus = 0;

    /**
     * Besides dropping listeners, this clears _timerActive so a pending onFinish will not restart
     * the timer.
     */
    public void destroy() {
        _progressListeners.removeHandler(-1);
        _statusMessageListeners.removeHandler(-1);
        _timer.cancel();
        _timerActive = false;
    }

    /**
     * Only cancels the timer. _timerActive stays true, so a later jobStart will not restart it;
     * resume is what restarts it.
     */
    public void pause() {
        _timer.cancel();
    }

    public void resume() {
        if (getProgress() != 100) {
            _timer.start();
            _timerActive = true;
        }
    }

    class Job {
        String jobMessage = "";
        b00li.tv.Error error = new b00li.tv.Error();
        int weight = 0;
        boolean finished = false;
        boolean started = false;
        boolean errIsFinish = false;
    }

    /**
     * Weight is added to the total right away, so adding a job after others have finished lowers
     * the reported percentage.
     */
    public int addJob(String jobMessage, int weight, boolean errIsFinish) {
        int id = _jobs.size();
        Job job = new Job();
        job.jobMessage = jobMessage;
        job.weight = weight;
        job.errIsFinish = errIsFinish;
        _totalWeight += weight;
        _jobs.add(job);
        return id;
    }

    public int addJob(String jobMessage, int weight) { //에러가 발생해도 Job 을 완료된 것으로 처리함 (errIsFinish = true).
        return addJob(jobMessage, weight, true);
    }

    public String getJob(int jobId) {
        if (jobId >= 0 && jobId < _jobs.size()) {
            return _jobs.get(jobId).jobMessage;
        } else {
            return "";
        }
    }

    /**
     * Out-of-range ids and repeated starts are ignored. Only the first start of a job announces
     * its message and may start the timer.
     */
    public void jobStart(int jobId) {
        if (jobId >= 0 && jobId < _jobs.size()) {
            Job job = _jobs.get(jobId);
            if (!job.started) {
                job.started = true;
                if (!_timerActive) {
                    _timerActive = true;
                    _timer.start();
                }
                _statusMessageListeners.call(job.jobMessage);
            }
        }
    }

    /**
     * Once a job is finished, further calls are ignored. With errIsFinish false, a failed job is
     * not counted as finished, so it can be finished again later with a successful result.
     */
    public void jobFinish(int jobId, b00li.tv.Error error) {
        if (jobId >= 0 && jobId < _jobs.size()) {
            Job job = _jobs.get(jobId);
            if (!job.finished) {
                if (error == null) {
                    error = new Error();
                }
                job.error = error;
                if (job.errIsFinish || error.ok()) {
                    job.finished = true;
                    _finWeight += job.weight;
                }
                _statusMessageListeners.call(job.jobMessage);
                int progress = getProgress();
                _progressListeners.call(jobId, progress, job.jobMessage, error);
                if (progress == 100) {
                    _timerActive = false;
                    _timer.cancel();
                }
            }
        }
    }

    /**
     * Uses integer division. For example, with weights 3 and 1 and only the first finished, 3 *
     * 100 / 4 gives 75. With no weight at all it gives 0.
     */
    public int getProgress() {
        if (_totalWeight == 0) {
            return 0;
        } else {
            return _finWeight * 100 / _totalWeight;
        }
    }

    public int addStatusMessageListener(IListener1<String> h) {
        return _statusMessageListeners.addHandler(h);
    }

    public boolean removeStatusMessageListener(int id) {
        return _statusMessageListeners.removeHandler(id);
    }

    public int addProgressListener(IListener4<Integer, Integer, String, b00li.tv.Error> h) {
        return _progressListeners.addHandler(h);
    }

    public boolean removeProgressListener(int id) {
        return _progressListeners.removeHandler(id);
    }

    /**
     * Moves round-robin through started, unfinished jobs from where the last tick stopped, then
     * wraps to the start. For example, with jobs 0 and 2 running, ticks announce 0, then 2, then 0
     * again. If no job is running, nothing is announced.
     */
    private void _workingStatus() {
        for (int i = _nextWorkingStatus; i < _jobs.size(); ++i) {
            Job job = _jobs.get(i);
            if (job.started && !job.finished) {
                _nextWorkingStatus = i + 1;
                _statusMessageListeners.call(job.jobMessage);
                return;
            }
        }
        _nextWorkingStatus = 0;
        for (int i = _nextWorkingStatus; i < _jobs.size(); ++i) {
            Job job = _jobs.get(i);
            if (job.started && !job.finished) {
                _nextWorkingStatus = i + 1;
                _statusMessageListeners.call(job.jobMessage);
                return;
            }
        }
    }
}
