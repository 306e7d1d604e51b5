/*
 * Value object for a worker category: an id, a singular name from the "name" key and a group name
 * from "name_for_many". It is built from JSON or from a Parcel. It writes itself in the order id,
 * singular name, group name, and the Parcel constructor reads them back in that same order.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class CategoryWorker implements Parcelable {
	private int id;
	private String singleName, groupName;

	public CategoryWorker(JSON json) {
		id = json.getInt("id");
		singleName = json.getString("name");
		groupName = json.getString("name_for_many");
	}

	public CategoryWorker(Parcel in) {
		id = in.readInt();
		singleName = in.readString();
		groupName = in.readString();
	}

	public static final Creator<CategoryWorker> CREATOR = new Creator<CategoryWorker>() {
		@Override
		public CategoryWorker createFromParcel(Parcel in) {
			return new CategoryWorker(in);
		}

		@Override
		public CategoryWorker[] newArray(int size) {
			return new CategoryWorker[size];
		}
	};

	public String getGroupName() {
		return groupName;
	}

	public String getSingleName() {
		return singleName;
	}

	public int getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(singleName);
		dest.writeString(groupName);
	}
}
