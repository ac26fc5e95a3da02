import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a fixed number of Runnables from one Timer, each at its own interval rounded up to whole
 * periods. Tasks run one after another on the Timer thread, and an exception thrown by a task ends
 * that thread and every task with it.
 */
public final class TaskScheduler extends TimerTask {

    private long period;

    // a timer class
    private Timer timer;

    // holds the collection of tasks
    private Runnable tasks[];

    // holds the collection associated with task times
    private int taskTimes[][];

    // adds a task to the task collection array
    public final boolean addTask(final Runnable task, final int updateTime) {
        // A task that is already present keeps its old interval and still returns true, while
        // false means every slot is taken. task must not be null.
        int slot = -1;
        for (int n = 0; n < tasks.length; n++) {
            if (task.equals(tasks[n])) {
                return true;
            }
            if (tasks[n] == null) {
                if (slot < 0) {
                    slot = n;
                }
            }
        }
        if (slot >= 0) {
            tasks[slot] = task;
            taskTimes[slot][0] = updateTime;
            // Starting the counter at the limit makes the task run on the first tick. With period
            // 50 and updateTime 120, it then runs every third tick, 150 apart.
            taskTimes[slot][1] = updateTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every slot that holds the task.
     */
    public final void removeTask(final Runnable task) {
        for (int n = 0; n < tasks.length; n++) {
            if (task.equals(tasks[n])) {
                tasks[n] = null;
            }
        }
    }

    // constructor for threader
    public TaskScheduler(final int period, final int slots) {

        tasks = new Runnable[slots];

        taskTimes = new int[slots][2];

        this.period = period;

        timer = new Timer();

        // The first tick runs at once, and period is in milliseconds.
        timer.schedule(this, 0, period);
    }

    /**
     * A TimerTask can be scheduled only once, so restarting after stopTimer needs a new instance.
     * This one shares the task and time arrays rather than copying them.
     */
    public TaskScheduler(final TaskScheduler src) {
        this.period = src.period;
        this.tasks = src.tasks;
        this.taskTimes = src.taskTimes;
        timer = new Timer();
        timer.schedule(this, 0, period);
    }

    public final synchronized void stopTimer() {
        timer.cancel();
        timer = null;
    }

    // Run is called with every timer "tick"
    public final void run() {

        // loop through each task "run" method
        for (int n = 0; n < tasks.length; n++) {
            // loop only if the task is not null; read once, since removeTask may clear the slot
            // from another thread meanwhile
            final Runnable task = tasks[n];
            if (task != null) {
                // update the time counter for the current task
                taskTimes[n][1] += period;

                // if enough time has elapsed for when the
                // task update should occur...
                if (taskTimes[n][1] >= taskTimes[n][0]) {
                    // call the run() method in the class
                    // that implements Runnable.
                    task.run();

                    // reset the time counter to zero.
                    taskTimes[n][1] = 0;
                }
            }
        }
    }
}
