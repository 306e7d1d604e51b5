package net.garnetix.listener;

import net.garnetix.model.Service;

/**
 * Callback fired when a free time of one worker is chosen for a service.
 */
public interface SingleTimeChooseListener {
    /**
     * service carries this worker's own price and length, as WorkerTime.getService gives it.
     */
    void onTimeChoose(String date, String time, int workerID, Service service);
}
