/*
 * Models one booking: category services with lengths in minutes, a start time and an end time
 * derived from them, plus company, currency, master details, reminder, comment and status. It is
 * built from a JSON response, as an empty entry, as a record copy of another entry, or from a
 * Parcel. The instanceType field records which constructor made the object, and isCopy reads it.
 * Lengths are the sum of each service's getTime in minutes, converted to milliseconds.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.util.DateUtil;

public class Entry implements Parcelable, Cloneable {

    private ArrayList<CategoryService> services = new ArrayList<>();
    private String masterName, workerImage;
    private long timeBegin;
    private long timeEnd;
    private int id;
    private Company company;
    private int remind;
    private String comment = "";
    private Currency currency;
    private String category;
    private int workerID;
    private int status;
    /**
     * The default of 33 remains for JSON-built entries. The no-arg constructor sets 1, the copy
     * constructor sets 2, and the Parcel path restores the written value.
     */
    private int instanceType = 33;

    public Entry() {
        instanceType = 1;
    }

    /**
     * Using for record
     *
     * @param entry for record
     */
    public Entry(Entry entry) {
        // Carries over services, status, reminder, comment and worker, but resets both times to 0,
        // so a new slot must be set. The service list is the same object as the source's, so
        // changes to one show in the other.
        instanceType = 2;
        services = entry.getServices();
        status = entry.getStatus();
        timeBegin = 0;
        timeEnd = 0;
        remind = entry.getRemind();
        comment = entry.getComment();
        workerID = entry.getWorkerID();
    }

    public Entry(JSON json) {
        id = json.getInt("id");
        timeBegin = parseDate(json.getString("time"));
        company = new Company(json.getJSONObject("company"), false);
        currency = new Currency(json.getJSONObject("currency"));
        parseServices(json);
        comment = json.getString("comments");
        // A missing remind key gives a reminder of 0.
        remind = json.contains("remind") ? json.getInt("remind") : 0;
        // Master details are optional; without them, name, image, category and worker id keep
        // their defaults. The thumb is read only when an image object exists.
        JSON worker = json.getJSONObject("master");
        if (worker != null) {
            masterName = worker.getString("name");
            JSON image = worker.getJSONObject("image");
            if (image != null) {
                workerImage = image.getString("thumb");
            }
            category = worker.getString("category");
            workerID = worker.getInt("id");
        }

        // Needs the services parsed first: end = start + total service minutes in ms, e.g. 30 and
        // 45 minutes add 4500000 ms.
        timeEnd = timeBegin + getLengthInMillis();
        status = json.getInt("status");
    }

    /**
     * Reads in the exact order writeToParcel writes; any reordering misaligns every later field.
     */
    protected Entry(Parcel in) {
        timeBegin = in.readLong();
        company = in.readParcelable(Company.class.getClassLoader());
        services = in.createTypedArrayList(CategoryService.CREATOR);
        masterName = in.readString();
        workerImage = in.readString();
        workerID = in.readInt();
        id = in.readInt();
        remind = in.readInt();
        comment = in.readString();
        status = in.readInt();
        currency = in.readParcelable(Currency.class.getClassLoader());
        instanceType = in.readInt();
        timeEnd = in.readLong();
        category = in.readString();
    }

    /**
     * Replaces the list with one CategoryService for each element of the service array.
     */
    private void parseServices(JSON json) {
        services = new ArrayList<>();
        JSONArray serviceArray = json.getArray("service");
        for (int i = 0; i < serviceArray.size(); i++) {
            services.add(new CategoryService(serviceArray.getJSONObject(i)));
        }
    }

    private long parseDate(String date) {
        return DateUtil.getMillisWithTime(date);
    }

    public void setEntryID(int id) {
        this.id = id;
    }

    public Long getTimeBegin() {
        return timeBegin;
    }

    public int calculateLength() {
        int minutes = 0;
        for (Service service : this.services) {
            minutes += service.getTime();
        }

        return minutes;
    }

    public int getLengthInMillis() {
        // Works in int arithmetic, unlike calculateLengthInMillis, which computes the same sum in
        // long.
        return (calculateLength() * 60) * 1000;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Status 2 is treated as deleted.
     */
    public boolean isDeleted() {
        return status == 2;
    }

    public boolean isFuture() {
        return this.timeBegin > System.currentTimeMillis();
    }

    public ArrayList<CategoryService> getServices() {
        return services;
    }

    /**
     * Joins names with a comma and a space, with none after the last, e.g. Cut, Wash; an empty
     * list gives an empty string.
     */
    public String getServiceName() {
        String fName = "";
        for (int i = 0; i < services.size(); i++) {
            if (i != services.size() - 1) {
                fName += services.get(i).getName() + ", ";
            } else {
                fName += services.get(i).getName();
            }
        }
        return fName.substring(0, fName.length());
    }

    public String getMasterName() {
        return masterName;
    }

    public String getCategory() {
        return category;
    }

    public String getWorkerImage() {
        return workerImage;
    }

    public Currency getCurrency() {
        return currency;
    }

    public long getId() {
        return id;
    }

    public int getRemind() {
        return remind;
    }

    public String getComment() {
        return comment;
    }

    public int getWorkerID() {
        return workerID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeBegin);
        dest.writeParcelable(company, flags);
        dest.writeTypedList(services);
        dest.writeString(masterName);
        dest.writeString(workerImage);
        dest.writeInt(workerID);
        dest.writeInt(id);
        dest.writeInt(remind);
        dest.writeString(comment);
        dest.writeInt(status);
        dest.writeParcelable(currency, flags);
        dest.writeInt(instanceType);
        dest.writeLong(timeEnd);
        dest.writeString(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    /**
     * True for every instanceType except 1, so entries built from JSON (33) also return true.
     */
    public boolean isCopy() {
        return instanceType != 1;
    }

    public void setWorkerId(int workerId) {
        this.workerID = workerId;
    }

    public int getStatus() {
        return status;
    }

    public void setDateTime(long dateTime) {
        this.timeBegin = dateTime;
    }

    /**
     * Puts each service name on its own line, separated by a newline, and drops the final newline;
     * no services give an empty string.
     */
    public String generateServicesString() {
        String serviceList = "";
        for (CategoryService service : services) {
            serviceList += service.getName() + "\n";
        }

        if (serviceList.equals("")) {
            return "";
        }

        return services.isEmpty() ? "" : serviceList.substring(0, serviceList.length() - 1);
    }

    /**
     * Gives the same total as getLengthInMillis, but in long arithmetic.
     */
    public long calculateLengthInMillis() {
        long minutes = 0;
        for (Service service : this.services) {
            minutes += service.getTime();
        }

        return (minutes * 60) * 1000;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setServices(ArrayList<CategoryService> services) {
        this.services = services;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setRemind(int remind) {
        this.remind = remind;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setWorkerImage(String workerImage) {
        this.workerImage = workerImage;
    }

    public void setWorkerName(String workerName) {
        this.masterName = workerName;
    }

    /**
     * Object.clone makes a shallow copy, so the services list, company and currency are shared
     * with the original.
     */
    public Entry clone() throws CloneNotSupportedException {
        return (Entry) super.clone();
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
