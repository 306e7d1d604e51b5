/*
 * Carries the user's standing in one company between screens. Gson fills bonus and balance from
 * the JSON, and writeToParcel together with the Parcel constructor moves the object through a
 * Bundle or Intent.
 */
package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The user's standing in one company, the "client_info" object of the company answer:
 * {"bonus": {"balance", "cashback"}, "balance"}. Parcel order is bonus then balance.
 */
public class ClientInfo implements Parcelable {

    @SerializedName("bonus")
    private Bonus bonus;
    @SerializedName("balance")
    private double balance;

    protected ClientInfo(Parcel in) {
        // Must read in the same order writeToParcel writes, bonus then balance, or the values read
        // back are wrong.
        bonus = in.readParcelable(Bonus.class.getClassLoader());
        balance = in.readDouble();
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public Bonus getBonus() {
        return bonus;
    }

    public double getBalance() {
        return balance;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null bonus is written as a null parcelable and comes back as null.
        dest.writeParcelable(bonus, flags);
        dest.writeDouble(balance);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
