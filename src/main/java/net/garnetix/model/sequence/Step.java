package net.garnetix.model.sequence;

import android.support.annotation.StringRes;

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * One step of the entry creation: the id of the screen CreateEntryWrapper.moveToStep opens and the
 * label shown under the step number.
 */
public class Step {

    /**
     * Workers list (WorkersFragment): several workers on the first step, one worker later.
     */
    public static final int WORKERS = 33;
    /**
     * Services list (ServicesFragment).
     */
    public static final int SERVICES = 37;
    /**
     * A worker for each entry (MultipleWorkerFragment, SingleWorkerFragment for one entry).
     */
    public static final int ENTRY_WORKERS = 34;
    /**
     * Services for each entry (MultipleServiceFragment, ServicesFragment for one entry).
     */
    public static final int ENTRY_SERVICES = 35;
    /**
     * The worker for the only service (SingleWorkerFragment).
     */
    public static final int SERVICE_WORKER = 36;
    /**
     * One time or different times (TimeTypeFragment).
     */
    public static final int TIME_TYPE = 38;
    /**
     * Days and free times of the workers for the first entry (ScheduleSliderFragment).
     */
    public static final int SCHEDULE = 46;

    /**
     * One of the constants above; StepClickListener reports it alongside the step position.
     */
    private final int fragmentID;
    @StringRes
    private final int label;

    public Step(int fragmentID, @StringRes int label) {
        this.fragmentID = fragmentID;
        this.label = label;
    }

    public static Step services() {
        return new Step(SERVICES, R.string.step_services);
    }

    public static Step workers() {
        return new Step(WORKERS, R.string.step_workers);
    }

    public static Step entryWorkers() {
        // Shares the label of workers(); only the id tells the two steps apart.
        return new Step(ENTRY_WORKERS, R.string.step_workers);
    }

    public static Step entryServices() {
        // Shares the label of services(); only the id tells the two steps apart.
        return new Step(ENTRY_SERVICES, R.string.step_services);
    }

    public static Step serviceWorker() {
        return new Step(SERVICE_WORKER, R.string.step_worker);
    }

    public static Step timeType() {
        return new Step(TIME_TYPE, R.string.step_time);
    }

    public static Step schedule() {
        // Same label as timeType, so both show as the time step.
        return new Step(SCHEDULE, R.string.step_time);
    }

    public int getFragmentID() {
        return fragmentID;
    }

    public String getLabel() {
        // Resolved at each call, not when the step is built.
        return Garnetix.getStr(label);
    }
}
