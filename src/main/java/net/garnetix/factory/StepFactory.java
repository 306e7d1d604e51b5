/*
 * Chooses which StepSequence subclass to start from a step code together with the selected
 * services and worker. Each recognised code leads to its own branch, and any other code falls back
 * to EmptyWorkerSequence.
 */
package net.garnetix.factory;

import java.util.ArrayList;

import net.garnetix.model.CategoryService;
import net.garnetix.model.Worker;
import net.garnetix.model.sequence.EmptyServiceSequence;
import net.garnetix.model.sequence.EmptySeveralServiceSequence;
import net.garnetix.model.sequence.EmptyWorkerSequence;
import net.garnetix.model.sequence.MoveSequence;
import net.garnetix.model.sequence.OneServiceSequence;
import net.garnetix.model.sequence.RetrySequence;
import net.garnetix.model.sequence.SeveralServiceSequence;
import net.garnetix.model.sequence.StepSequence;
import net.garnetix.model.sequence.WorkerSequence;
import net.garnetix.model.sequence.WorkerServicesSequence;

/**
 * Фабрика последовательностей шагов
 */
public class StepFactory {
    /**
     * The service list must not be null for steps 0 and 33, because its size or emptiness is read
     * there; for the other codes neither argument is used.
     */
    public StepSequence createSequence(ArrayList<CategoryService> services, Worker worker, int step) {
        StepSequence sequence;

        // Without a worker, two or more services give SeveralServiceSequence and one gives
        // OneServiceSequence; with a worker and at least one service the result is
        // WorkerServicesSequence; an empty list gives WorkerSequence whether or not a worker is
        // set.
        if (step == 0) {
            if (worker == null && !services.isEmpty()) {
                if (services.size() > 1) {
                    sequence = new SeveralServiceSequence();
                } else {
                    sequence = new OneServiceSequence();
                }
            } else if (worker != null && !services.isEmpty()) {
                sequence = new WorkerServicesSequence();
            } else {
                sequence = new WorkerSequence();
            }
        } else if (step == 33) {
            // Only the service count matters here; an empty list, like a single service, leads to
            // EmptyServiceSequence.
            if (services.size() > 1) {
                sequence = new EmptySeveralServiceSequence();
            } else {
                sequence = new EmptyServiceSequence();
            }
        } else if (step == 32) {
            sequence = new MoveSequence();
        } else if (step == 12) {
            sequence = new RetrySequence();
        } else {
            sequence = new EmptyWorkerSequence();
        }

        return sequence;
    }
}
