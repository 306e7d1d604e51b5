/*
 * Holds a currency's id, abbreviation and title, read as strings from JSON. It is parcelled as id,
 * abbr, title, and the Parcel constructor reads them back in that same order. Company relies on
 * this when it parcels its currency.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class Currency implements Parcelable {
	private String id, abbr, title;

	public Currency(JSON json) {
		id = json.getString("id");
		abbr = json.getString("abbr");
		title = json.getString("title");
	}

	protected Currency(Parcel in) {
		id = in.readString();
		abbr = in.readString();
		title = in.readString();
	}

	public static final Creator<Currency> CREATOR = new Creator<Currency>() {
		@Override
		public Currency createFromParcel(Parcel in) {
			return new Currency(in);
		}

		@Override
		public Currency[] newArray(int size) {
			return new Currency[size];
		}
	};

	public String getId() {
		return id;
	}

	public String getAbbr() {
		return abbr;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(abbr);
		dest.writeString(title);
	}
}
