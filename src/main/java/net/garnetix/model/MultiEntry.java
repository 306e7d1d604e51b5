/*
 * Holds one booking request made of source entries and copy entries, each an Entry that carries
 * services, a worker and begin and end times. Callers build the sources with add, remove and set
 * methods by service, by worker or by position. They then place the entries in time, either one
 * after another from timeBegin through setupInternalTimes or one by one through setTimeAt. Methods
 * that take a combined index count the sources first and the copies after, which is the order
 * getEntries returns. The two validate methods report whether every source has services and a
 * worker, and whether every entry has a begin time.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.util.DateUtil;

public class MultiEntry implements Parcelable {

    /**
     * Start of the first source when setupInternalTimes chains the sources; zero means not set,
     * and clearTime restores that value.
     */
    private long timeBegin = 0;
    private String time = null;
    private Company company;
    /**
     * Entries placed by the user; the source-only accessors such as getServicesAt, setWorker and
     * getService index into this list.
     */
    private ArrayList<Entry> sources = new ArrayList<>();
    /**
     * Extra entries, added through addEntryCopy or carried over from a copied MultiEntry; they
     * follow the sources in combined indexing and are left out of collectServices,
     * setupInternalTimes and validateServicesAndWorkers.
     */
    private ArrayList<Entry> copies = new ArrayList<>();
    private boolean visible = true;
    /**
     * Stored, parceled and returned as is; no method here branches on it.
     */
    private int mode = 1;
    private int discountId;


    public MultiEntry() {

    }

    /**
     * Clones each entry with its ID reset to zero and sorts it back into sources or copies by
     * isCopy. The company reference is shared, timeBegin, time, mode and discountId keep their
     * defaults, and visible is forced to false. A clone that throws CloneNotSupportedException is
     * logged and left out.
     */
    public MultiEntry(MultiEntry multiEntry) {
        company = multiEntry.getCompany();
        for (Entry source : multiEntry.getEntries()) {
            try {
                Entry clone = source.clone();
                clone.setEntryID(0);
                if (source.isCopy())
                    copies.add(clone);
                else
                    sources.add(clone);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        visible = false;
    }

    public void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    public int getCompanyID() {
        return company.getId();
    }

    /**
     * Returns a fresh list, so adding to it or removing from it does not change this object,
     * although the Entry objects themselves are shared.
     */
    public ArrayList<Entry> getEntries() {
        ArrayList<Entry> entries = new ArrayList<>();
        entries.addAll(sources);
        entries.addAll(copies);

        return entries;
    }

    public int sourceSize() {
        return sources.size();
    }

    public int allSize() {
        return (sources.size() + copies.size());
    }

    /**
     * Only source entries contribute, and a service present in two entries appears twice.
     */
    public ArrayList<Service> collectServices() {
        ArrayList<Service> services = new ArrayList<>();
        for (Entry entry : sources) {
            for (Service service : entry.getServices())
                services.add(service);
        }

        return services;
    }

    /**
     * Resets the begin time of the sources only; the copies keep their times.
     */
    public void clearTime() {
        timeBegin = 0;
        time = null;

        for (Entry entry : sources) {
            entry.setDateTime(0);
        }
    }

    public void clearCopies() {
        copies.clear();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Lays the sources end to end, so each one begins where the previous one ended. With timeBegin
     * 1,000 and a first entry whose calculateLengthInMillis is 1,800,000, that entry spans 1,000
     * to 1,801,000 and the second entry begins at 1,801,000.
     */
    public void setupInternalTimes() {
        long startTime = timeBegin;
        for (int i = 0; i < sources.size(); i++) {
            sources.get(i).setDateTime(startTime);

            startTime += sources.get(i).calculateLengthInMillis();
            sources.get(i).setTimeEnd(startTime);
        }
    }

    public ArrayList<CategoryService> getServicesAt(int i) {
        return sources.get(i).getServices();
    }

    public int getWorkerIDAt(int i) {
        return sources.get(i).getWorkerID();
    }

    public CategoryService getService(int entryGroup, int serviceIndex) {
        return sources.get(entryGroup).getServices().get(serviceIndex);
    }

    /**
     * Walks the sources and then the copies with one running counter. With 2 sources and 1 copy,
     * index 2 is the copy, and index 3 or higher returns null.
     */
    public Entry getEntryAt(int index) {
        int entryIndex = 0;
        for (Entry entry : sources) {
            if (entryIndex == index)
                return entry;
            entryIndex++;
        }
        for (Entry entry : copies) {
            if (entryIndex == index)
                return entry;
            entryIndex++;
        }
        return null;
    }

    /**
     * Removes at most one entry per pass of the inner loop; the break only leaves the service
     * loop, and the outer index steps back so the shifted element is checked too.
     */
    public void removeEntryByService(Service service) {
        for (int i = 0; i < sources.size(); i++) {
            Entry entry = sources.get(i);
            for (Service service1 : entry.getServices()) {
                // Entries match by service ID, not by object identity.
                if (service1.getID() == service.getID()) {
                    sources.remove(entry);
                    i--;
                    break;
                }
            }
        }
    }

    public ArrayList<Entry> getSources() {
        return sources;
    }

    public void addEntryByService(CategoryService categoryService) {
        Entry entry = new Entry();
        ArrayList<CategoryService> services = new ArrayList<>();
        services.add(categoryService);
        entry.setServices(services);
        sources.add(entry);

    }

    public void setWorker(int position, int workerID) {
        sources.get(position).setWorkerId(workerID);
    }

    /**
     * A worker ID of zero counts as no worker, and an empty source list passes.
     */
    public boolean validateServicesAndWorkers() {
        for (Entry entry : sources) {
            if (entry.getServices().size() == 0 || entry.getWorkerID() == 0) {
                return false;
            }
        }
        return true;
    }

    public void addEntryByWorker(int workerID) {
        Entry entry = new Entry();
        entry.setWorkerId(workerID);
        sources.add(entry);
    }


    /**
     * Removes only the first source whose worker ID matches.
     */
    public void removeEntryByWorker(int workerID) {
        for (int i = 0; i < sources.size(); i++) {
            Entry entry = sources.get(i);
            if (workerID == entry.getWorkerID()) {
                sources.remove(entry);
                break;
            }
        }
    }

    public void addServiceToEntryAt(int i, CategoryService service) {
        sources.get(i).getServices().add(service);
    }

    /**
     * Compares by ID and removes each matching service object from the entry's own list.
     */
    public void removeServiceFromEntry(int position, CategoryService service) {
        ArrayList<CategoryService> services = sources.get(position).getServices();
        for (int i = 0; i < services.size(); i++) {
            CategoryService categoryService = services.get(i);
            if (categoryService.getID() == service.getID()) {
                sources.get(position).getServices().remove(categoryService);
            }
        }
    }

    public long getTimeBegin() {
        return timeBegin;
    }

    /**
     * Recomputes the times of every source first, so it needs at least one source; with none, the
     * index sourceSize() - 1 is -1 and the call throws.
     */
    public long getTimeEnd() {
        setupInternalTimes();
        return sources.get(sourceSize() - 1).getTimeEnd();
    }

    public void setTimeBegin(long timeBegin) {
        this.timeBegin = timeBegin;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match MultiEntry(Parcel) exactly. company and discountId are not
     * written, so an unparceled instance has a null company and a discountId of 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timeBegin);
        dest.writeString(this.time);
        dest.writeTypedList(this.sources);
        dest.writeTypedList(this.copies);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mode);
    }

    protected MultiEntry(Parcel in) {
        this.timeBegin = in.readLong();
        this.time = in.readString();
        this.sources = in.createTypedArrayList(Entry.CREATOR);
        this.copies = in.createTypedArrayList(Entry.CREATOR);
        this.visible = in.readByte() != 0;
        this.mode = in.readInt();
    }

    public static final Creator<MultiEntry> CREATOR = new Creator<MultiEntry>() {
        @Override
        public MultiEntry createFromParcel(Parcel source) {
            return new MultiEntry(source);
        }

        @Override
        public MultiEntry[] newArray(int size) {
            return new MultiEntry[size];
        }
    };

    public void setCompany(Company company) {
        this.company = company;
    }


    public void setServicesAt(int i, ArrayList<CategoryService> services) {
        sources.get(i).setServices(services);
    }

    /**
     * Uses combined numbering. The end time is the parsed begin time plus the entry's own length,
     * without regard to neighbouring entries, unlike setupInternalTimes.
     */
    public void setTimeAt(int index, String date, String time) {
        int entryIndex = 0;
        for (Entry entry : sources) {
            if (entryIndex == index) {
                long millis = DateUtil.createDateTime(date, time);
                entry.setDateTime(millis);
                entry.setTimeEnd(millis + entry.calculateLengthInMillis());
            }
            entryIndex++;
        }
        for (Entry entry : copies) {
            if (entryIndex == index) {
                long millis = DateUtil.createDateTime(date, time);
                entry.setDateTime(millis);
                entry.setTimeEnd(millis + entry.calculateLengthInMillis());
            }
            entryIndex++;
        }
    }

    /**
     * Stores a new Entry built from the argument, not the argument itself.
     */
    public void addEntryCopy(Entry entry) {
        Entry entryCopy = new Entry(entry);
        copies.add(entryCopy);
    }

    /**
     * Unlike validateServicesAndWorkers, this also checks the copies; a begin time of zero counts
     * as unset.
     */
    public boolean validateEntriesTimes() {
        for (Entry entry : sources) {
            if (entry.getTimeBegin() == 0) {
                return false;
            }
        }

        for (Entry entry : copies) {
            if (entry.getTimeBegin() == 0) {
                return false;
            }
        }

        return true;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The ids map onto the sources by position, so the list must not hold more ids than there are
     * sources; the copies are untouched.
     */
    public void setIDsForOneTime(ArrayList<Integer> ids) {
        for (int i = 0; i < ids.size(); i++) {
            sources.get(i).setEntryID(ids.get(i));
        }
    }

    public void resetIDS() {
        for (int i = 0; i < sources.size(); i++) {
            sources.get(i).setEntryID(0);
        }

        for (int i = 0; i < copies.size(); i++) {
            copies.get(i).setEntryID(0);
        }
    }

    public void clear() {
        sources.clear();
        copies.clear();
    }

    /**
     * Uses the same combined sources-then-copies numbering as getEntryAt.
     */
    public void setIDat(int index, int entryID) {
        int entryIndex = 0;
        for (int i = 0; i < sources.size(); i++) {
            Entry entry = sources.get(i);
            if (entryIndex == index) {
                entry.setEntryID(entryID);
            }
            entryIndex++;
        }

        for (int i = 0; i < copies.size(); i++) {
            Entry entry = copies.get(i);
            if (entryIndex == index) {
                entry.setEntryID(entryID);
            }
            entryIndex++;
        }
    }

    /**
     * Uses combined numbering; at most one entry matches, because the counter never repeats a
     * value.
     */
    public void removeEntryAt(int index) {
        int entryIndex = 0;
        for (int i = 0; i < sources.size(); i++) {
            Entry entry1 = sources.get(i);
            if (entryIndex == index) {
                sources.remove(entry1);
            }
            entryIndex++;
        }

        for (int i = 0; i < copies.size(); i++) {
            Entry entry1 = copies.get(i);
            if (entryIndex == index) {
                copies.remove(entry1);
            }
            entryIndex++;
        }

        // keep at least one source: promote the first copy
        if (sources.size() == 0 && copies.size() > 0) {
            Entry entry = new Entry(copies.get(0));
            sources.add(entry);
            copies.remove(0);
        }
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Sums getTime over collectServices, so the services of copies are not counted; the unit is
     * the one Service.getTimeString formats as minutes.
     */
    public int getLength() {
        int ar = 0;

        for (Service service : collectServices()){
            ar += service.getTime();
        }

        return ar;

    }

    public int getDiscountId() {
        return discountId;
    }
}
