/*
 * Carries a user's bonus balance and cashback, filled by Gson from the JSON keys balance and
 * cashback. It is Parcelable so it can pass between Android components.
 */
package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Bonus implements Parcelable {

    @SerializedName("balance")
    private double balance;
    @SerializedName("cashback")
    private int cashback;

    /**
     * Reads the fields in the same order writeToParcel writes them, a double then an int. Changing
     * either order alone corrupts the values.
     */
    protected Bonus(Parcel in) {
        balance = in.readDouble();
        cashback = in.readInt();
    }

    public static final Creator<Bonus> CREATOR = new Creator<Bonus>() {
        @Override
        public Bonus createFromParcel(Parcel in) {
            return new Bonus(in);
        }

        @Override
        public Bonus[] newArray(int size) {
            return new Bonus[size];
        }
    };

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getCashback() {
        return cashback;
    }

    public void setCashback(int cashback) {
        this.cashback = cashback;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(balance);
        dest.writeInt(cashback);
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
    return 0;
    }
}
