/*
 * Renders a company's operations in a RecyclerView, using one of two row layouts chosen once from
 * the operation type given at construction. setItems replaces the adapter's own copy of the rows
 * and redraws everything. Each inner holder then reads its row from that shared mItems list by
 * position. Both holders format the insert time, the name and a signed, colored amount. Bonus rows
 * also show the operation sum, an optional currency symbol and the cashback percentage.
 */
package net.garnetix.ui.operations;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Operation;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.DateUtil;
import net.garnetix.util.StringUtils;

public class OperationsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Decides the row layout for every row: "bonus" picks bonus rows, and any other non-null value
     * picks balance rows.
     */
    private String operationType;
    /**
     * ISO currency code whose symbol is appended in bonus rows; when it is empty or null, no
     * symbol is shown.
     */
    private String currencyIso;

    public OperationsAdapter(String operationType, String currencyIso) {
        this.operationType = operationType;
        this.currencyIso = currencyIso;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // viewType is ignored, so all rows of one adapter share a layout; operationType must be
        // non-null or equals throws.
        if (operationType.equals("bonus")) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bonus_operations, parent, false);
            return new BonusViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_balance_operations, parent, false);
            return new BalanceViewHolder(v);
        }
    }

    /**
     * The adapter's own copy of the rows; the inner holders index into it by adapter position.
     */
    private List<Operation> mItems = new ArrayList<>();

    public void setItems(List<Operation> operations) {
        // Because the items are copied rather than referenced, later changes to the passed list
        // only appear after another setItems call.
        mItems.clear();
        mItems.addAll(operations);
        // The old and new lists are not compared, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Each holder type binds itself from mItems, so no per-type logic is needed here.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class BonusViewHolder extends BaseViewHolder {

        TextView date;
        TextView sum;
        TextView description;
        TextView cashback;

        public BonusViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            sum = itemView.findViewById(R.id.tv_sum);
            description = itemView.findViewById(R.id.tv_description);
            cashback = itemView.findViewById(R.id.tv_cashback);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            Operation operation = mItems.get(position);
            // Reparses the insert timestamp from the yyyy-MM-dd HH:mm:ss pattern into day, short
            // month and year.
            date.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", operation.getInsert()));
            // Only the type "debt" gets a plus sign and the marker_0 color; every other non-null
            // type gets a minus sign and marker_4. For a formatted amount X, the text reads +X or
            // -X.
            if (operation.getType().equals("debt")) {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
                sum.setText(String.format("+%s", StringUtils.getDecimalFormat(operation.getSum())));
            } else {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_4));
                sum.setText(String.format("-%s", StringUtils.getDecimalFormat(operation.getSum())));
            }
            description.setText(operation.getOperationName());

            // With no currency, an operation sum of 150 and a cashback of 5 read "150 / 5%". With
            // a code set, the currency's symbol for the default locale follows the 150. The
            // doubled percent sign is the format escape for a literal percent.
            if (TextUtils.isEmpty(currencyIso)) {
                cashback.setText(String.format("%s / %s%%", operation.getOperationSum(),
                        operation.getCashback()));
            } else {
                // Currency.getInstance throws IllegalArgumentException if currencyIso is not a
                // known ISO 4217 code.
                Currency currency = Currency.getInstance(currencyIso);
                cashback.setText(String.format("%s %s / %s%%", operation.getOperationSum(),
                        currency.getSymbol(),
                        operation.getCashback()));
            }
        }
    }

    public class BalanceViewHolder extends BaseViewHolder {

        TextView date;
        TextView sum;
        TextView description;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            sum = itemView.findViewById(R.id.tv_sum);
            description = itemView.findViewById(R.id.tv_description);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            Operation operation = mItems.get(position);
            // Same date, name and signed amount as bonus rows, without the cashback line.
            date.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", operation.getInsert()));
            description.setText(operation.getOperationName());
            if (operation.getType().equals("debt")) {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
                sum.setText(String.format("+%s", StringUtils.getDecimalFormat(operation.getSum())));
            } else {
                sum.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_4));
                sum.setText(String.format("-%s", StringUtils.getDecimalFormat(operation.getSum())));
            }
        }
    }
}
