package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * One bonus or balance operation (data.operations[] of "user/bonus_operations/" and
 * "user/balance_operations/").
 */
public class Operation {

    /**
     * "debt" is a credit to the user; any other type is a deduction.
     */
    @SerializedName("type")
    private String type;
    /**
     * Time of the operation, "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("insert")
    private String insert;
    /**
     * Amount credited or deducted.
     */
    @SerializedName("sum")
    private double sum;
    /**
     * Amount of the purchase the bonus was counted from, shown as sent.
     */
    @SerializedName("operation_sum")
    private String operationSum;
    @SerializedName("operation_name")
    private String operationName;
    /**
     * Cashback percentage, shown as sent.
     */
    @SerializedName("cashback")
    private String cashback;

    /**
     * Null when the key is missing, which the "debt" rule counts as a deduction.
     */
    public String getType() {
        return type;
    }

    public String getInsert() {
        return insert;
    }

    /**
     * Always a number; 0.0 when the key is missing.
     */
    public double getSum() {
        return sum;
    }

    /**
     * Kept as text so both a JSON number and a string reach the screen unchanged.
     */
    public String getOperationSum() {
        return operationSum;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Text for the same reason as getOperationSum.
     */
    public String getCashback() {
        return cashback;
    }
}
