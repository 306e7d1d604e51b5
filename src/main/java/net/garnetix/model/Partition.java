package net.garnetix.model;

/**
 * A row of the navigation drawer: its partition id, title and icon, plus an optional count badge
 * and an amount badge with its currency ISO code.
 */
public class Partition {

    /**
     * The id DrawerClickListener receives, distinct from the row's position.
     */
    private final int id;
    private final String name;
    private final int imageID;
    /**
     * Null until set, which hides the badge.
     */
    private String badgeValue;
    /**
     * Zero until set, so the amount badge stays hidden and iso is not needed.
     */
    private float amountBadge;
    private String iso;

    public Partition(int id, String name, int imageID) {
        this.id = id;
        this.name = name;
        this.imageID = imageID;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImageID() {
        return imageID;
    }

    /**
     * Empty, null or "0" hides the badge.
     */
    public String getBadgeValue() {
        return badgeValue;
    }

    public void setBadgeValue(String badgeValue) {
        this.badgeValue = badgeValue;
    }

    /**
     * Shown only when positive, and then getIso must be a valid currency code.
     */
    public float getAmountBadge() {
        return amountBadge;
    }

    public void setAmountBadge(float amountBadge) {
        this.amountBadge = amountBadge;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }
}
