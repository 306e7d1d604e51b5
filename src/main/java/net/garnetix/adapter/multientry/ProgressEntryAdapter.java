/*
 * Draws a horizontal step indicator for a StepSequence, where each step shows its number or a
 * completion icon, its label, and connector views to its neighbours. Two indexes drive the look:
 * step is how far the sequence has progressed and selectedStep is the step being viewed. Each
 * setter, like setSequence, calls notifyDataSetChanged so every item is rebound. Taps are filtered
 * so only reached steps go to the StepClickListener, together with that step's fragment ID.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.StepClickListener;
import net.garnetix.model.sequence.Step;
import net.garnetix.model.sequence.StepSequence;

public class ProgressEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final StepClickListener listener;
    /**
     * Has no initial value, so setSequence must be called before the list is measured or bound.
     */
    private ArrayList<Step> steps;
    /**
     * This and step both start at 0 until their setters run.
     */
    private int selectedStep;
    private int step;

    public ProgressEntryAdapter(StepClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderProgress(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_progress_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderProgress progress = (ViewHolderProgress) holder;

        // The first item hides its left connector and the last item its right one, so the line
        // only runs between steps.
        progress.left.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        progress.right.setVisibility(position == steps.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        // The three branches cover every position. For example, with four steps, step 2 and
        // selectedStep 0: position 0 is past and checked, 1 is past with the plain completed icon,
        // 2 is current and 3 is future.
        if (step == position) {
            setupCurrentStep(progress, position);
        } else if (step < position) {
            setupFutureStep(progress, position);
        } else if (step > position) {
            setupPastStep(progress, position);
        }

        progress.label.setText(steps.get(position).getLabel());
    }

    private void setupCurrentStep(ViewHolderProgress progress, int position) {
        progress.number.setText(String.valueOf(position + 1));
        // A current step is drawn as an outlined circle when the viewed step lies before it, and
        // filled with the accent colour when it is itself the one viewed or selectedStep is ahead
        // of it.
        if (selectedStep < step) {
            progress.number.setBackground(Garnetix.getImage(R.drawable.background_circle_step_current));
            progress.number.setTextColor(Garnetix.getClr(R.color.current_step));
            progress.label.setTextColor(Garnetix.getClr(R.color.body_text_1));
        } else {
            progress.number.setBackground(Garnetix.getImage(R.drawable.background_round_accent));
            progress.number.setTextColor(Garnetix.getClr(R.color.white));
            progress.label.setTextColor(Garnetix.getClr(R.color.theme_accent_2));
        }
    }

    private void setupFutureStep(ViewHolderProgress progress, int position) {
        progress.number.setText(String.valueOf(position + 1));
        progress.number.setBackground(Garnetix.getImage(R.drawable.background_circle_step_future));
        progress.number.setTextColor(Garnetix.getClr(R.color.process_disabled_color));
        progress.label.setTextColor(Garnetix.getClr(R.color.process_disabled_color));
    }

    private void setupPastStep(ViewHolderProgress progress, int position) {
        // Past steps drop their number so the background icon alone marks them; the selected one
        // gets the checked icon.
        progress.number.setText("");
        progress.number.setBackground(selectedStep == position ? Garnetix.getImage(R.drawable.icon_completed_checked) :
                Garnetix.getImage(R.drawable.icon_completed_step));
        progress.label.setTextColor(Garnetix.getClr(R.color.body_text_1));
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    class ViewHolderProgress extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView number;
        private final TextView label;

        private final View left;
        private final View right;

        ViewHolderProgress(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            left = itemView.findViewById(R.id.left_indicator);
            right = itemView.findViewById(R.id.right_indicator);

            number = itemView.findViewById(R.id.step_number);
            label = itemView.findViewById(R.id.step_label);
        }

        @Override
        public void onClick(View view) {
            int adapterPosition = getAdapterPosition();
            // Positions after step are ignored, so future steps cannot be opened; with step 2,
            // taps on positions 0 to 2 reach the listener and a tap on 3 does nothing.
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition <= step) {
                listener.onStepClickListener(adapterPosition, steps.get(adapterPosition).getFragmentID());
            }
        }
    }

    public void setStep(int step) {
        this.step = step;
        notifyDataSetChanged();
    }

    public void setSequence(StepSequence sequence) {
        steps = sequence.getSteps();
        notifyDataSetChanged();
    }

    public void setSelectedStep(int selectedStep) {
        this.selectedStep = selectedStep;
        notifyDataSetChanged();
    }
}
