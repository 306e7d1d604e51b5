/*
 * Describes a country read from JSON: a code, a display name from "value", a flag tag, an image,
 * and a length limit. The stored limit is the JSON "limit" minus the code's length, and it stays 0
 * when the key is absent. Parcel fields are written and read in the order code, name, tag, image,
 * limit.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class Country implements Parcelable {
	private String name, code, tag, image;
	private int limit;
	public Country(JSON json) {
		code = json.getString("code");
		name = json.getString("value");
		tag = json.getString("flag");
		image = json.getString("image");
		if (json.contains("limit"))
			limit = json.getInt("limit") - code.length();
	}

	public Country(Parcel in) {
		code = in.readString();
		name = in.readString();
		tag = in.readString();
		image = in.readString();
		limit = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(tag);
		dest.writeString(image);
		dest.writeInt(limit);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Country> CREATOR = new Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	public String getClearCode() {
		return code;
	}
	/**
	 * Prefixes "+" to the raw code, so "380" becomes "+380"; getClearCode returns the code without
	 * it.
	 */
	public String getCode() {
		return "+" + code;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}

	public int getLimit() {
		return limit;
	}

	public String getImage() {
		return image;
	}
}
