/*
 * Extends Service with the category it belongs to: an id, a name and a worker count. It can be
 * built from JSON plus category data, from JSON alone with the category fields left at defaults,
 * copied from another instance, or restored from a Parcel. In the Parcel the Service fields come
 * first, followed by categoryID and categoryName. workerCount is set only by the copy constructor.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class CategoryService extends Service implements Parcelable, Cloneable {

	private String categoryName;
	private int categoryID, workerCount;

	public CategoryService(JSON json, int categoryID, String categoryName) {
		super(json);
		this.categoryID = categoryID;
		this.categoryName = categoryName;
	}

	public CategoryService() {}

	public CategoryService(CategoryService categoryService) {
		// Copies the Service part through its copy constructor first, then the three category
		// fields, including workerCount, which no other constructor sets.
		super(categoryService);
		this.categoryName = categoryService.getCategoryName();
		this.categoryID = categoryService.getCategoryID();
		this.workerCount = categoryService.getWorkerCount();
	}

	public CategoryService(JSON json) {
		super(json);
	}

	public int getCategoryID() {
		return categoryID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	protected CategoryService(Parcel in) {
		// Service reads its own fields first; they must match what super.writeToParcel writes
		// ahead of the category fields.
		super(in);
		categoryID = in.readInt();
		categoryName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields must precede categoryID and categoryName, so that
		// CategoryService(Parcel) reads them back in the same order.
		super.writeToParcel(dest, flags);
		dest.writeInt(categoryID);
		dest.writeString(categoryName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CategoryService> CREATOR = new Creator<CategoryService>() {
		@Override
		public CategoryService createFromParcel(Parcel in) {
			return new CategoryService(in);
		}

		@Override
		public CategoryService[] newArray(int size) {
			return new CategoryService[size];
		}
	};

	public int getWorkerCount() {
		return workerCount;
	}
}
