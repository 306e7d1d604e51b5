package net.garnetix.model.sequence;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ordered steps of one way to create an entry.
 * <p>
 * A custom sequence continues an entry that the caller has already filled (a worker, services or a
 * record): its services step edits the services of that first entry. A standard sequence starts
 * from an empty entry, and on its first step each chosen service or worker makes an entry of its
 * own.
 */
public abstract class StepSequence {

    private final ArrayList<Step> steps;
    private final boolean custom;

    protected StepSequence(boolean custom, Step... steps) {
        this.custom = custom;
        // Copied into an ArrayList because Arrays.asList is fixed-size; callers of getSteps can
        // then add or remove steps.
        this.steps = new ArrayList<>(Arrays.asList(steps));
    }

    public ArrayList<Step> getSteps() {
        // The live list: changes alter this sequence and its size.
        return steps;
    }

    public boolean isCustom() {
        return custom;
    }

    public int size() {
        return steps.size();
    }
}
