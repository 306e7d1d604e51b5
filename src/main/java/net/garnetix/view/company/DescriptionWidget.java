/*
 * Shows a company description card. setDescription stores raw text. onBindView turns newlines into
 * HTML breaks, renders the text as HTML, and then, after a short delay, checks whether the last
 * laid-out line is cut off with an ellipsis, to show or hide the "detailed" button and its shadow.
 * Clicking that button hides both and removes the line limit. getCount returns 0, so the badge
 * shows only after setCount.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSONArray;

public class DescriptionWidget extends DashboardWidget implements View.OnClickListener {

    private String description;
    private TextView descriptionText;

    private View shadow;

    public DescriptionWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot true, inflate returns the container itself, so later lookups search
        // this widget.
        View view = inflater.inflate(R.layout.view_company_description, container, true);
        descriptionText = view.findViewById(R.id.description);
        view.findViewById(R.id.detailed_button).setOnClickListener(this);
        shadow = view.findViewById(R.id.shadow);
        return view;
    }

    @Override
    public void onBindView() {
        setupCount();
        // setDescription must be called before binding, since the StringBuilder is built from
        // description directly.
        String new_d = "";
        StringBuilder sb = new StringBuilder(description);

        // HTML rendering folds raw newlines into spaces, so each one becomes a break tag: "a\nb"
        // becomes "a<br>b".
        for (int i = 0; i < description.length(); i++) {
            if (sb.charAt(i) == '\n') {
                new_d = new_d + "<br>";
            } else
                new_d = new_d + sb.charAt(i);
        }

        // The converted text replaces the field, so binding again finds no newlines and leaves it
        // unchanged.
        description = new_d;

        descriptionText.setText(Html.fromHtml(description));

        setupEllipsize();
    }

    private void setupEllipsize() {
        // The 50 ms delay gives the TextView time to lay out; if getLayout is still null,
        // visibility is left as it was.
        descriptionText.postDelayed(() -> {
            boolean ellipsized;
            Layout layout = descriptionText.getLayout();

            if (layout != null) {
                int lines = layout.getLineCount();
                // A nonzero ellipsis count on the last line means the text was cut off.
                ellipsized = lines > 0 && layout.getEllipsisCount(lines - 1) > 0;

                getContainerView().findViewById(R.id.detailed_button).setVisibility(ellipsized ? VISIBLE : GONE);
                shadow.setVisibility(ellipsized ? VISIBLE : GONE);
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {
        getContainerView().findViewById(R.id.shadow).setVisibility(View.GONE);
        getContainerView().findViewById(R.id.detailed_button).setVisibility(View.GONE);
        // Lifts the line cap so the whole description shows.
        descriptionText.setMaxLines(Integer.MAX_VALUE);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.description);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void setModel(JSONArray data) {

    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTag() {
        return DescriptionWidget.class.getSimpleName();
    }
}
