/*
 * Models one company entry parsed from a JSON object, with contacts, schedule text, a map marker,
 * distance and rating. The JSON constructor fills fields through a fixed sequence of parse helpers
 * whose order matters: isMaster is read before parseSchedule, vip is set before initPosition picks
 * the marker icon, and initPosition runs before calculateRange measures to the marker. Rating and
 * review count can later be adjusted in place by addRating and removeRating. The whole object
 * round-trips through a Parcel, read back in exactly the order writeToParcel writes it.
 */
package net.garnetix.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.model.ClientInfo;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GsonUnmarshaller;

public class Company implements Parcelable {
	private String name, thumb, link, origin, address, schedule = "", description, city;
	private float rating;
	private int id, range, workerID = 0, reviewsCount;

	/**
	 * Separators and unit suffixes used to build the address, schedule and range text.
	 */
	private final static String
			COLON = ": ", COMMA = ", ", KM = " км", METER = " м",
			SCHEDULE = "schedule";

	private ArrayList<String> categories;
	private ArrayList<String> phones = new ArrayList<>();
	private boolean isMaster, isFavorites, vip, canSendMessage;
	private ArrayList<String> features = new ArrayList<>();
	private ArrayList<Link> links = new ArrayList<>();

	private MarkerOptions marker;
	private Currency currency;
	private ClientInfo clientInfo;

	public Company() {}

	/**
	 * vip is passed in rather than read from JSON; initPosition uses it to choose the marker icon.
	 */
	public Company(JSON json, boolean vip) {
		id = json.getInt("id");
		name = json.getString("name");
		if (json.contains("currency"))
			currency = new Currency(json.getJSONObject("currency"));
		canSendMessage = json.getBoolean("message");
		this.vip = vip;
		isMaster = json.getBoolean("isMaster");
		description = json.getString("description");
		// parseSchedule below relies on isMaster having been set above.
		parseCategories(json);
		parseImages(json);
		parsePhones(json);
		parseLinks(json);
		parseSchedule(json);
		parseClientInfo(json);
		isFavorites = json.getBoolean("infav");
		workerID = json.getInt("master_id");
		city = json.getString("city");

		String house = json.getString("house"),
				street = json.getString("street");
		// Joins the parts with ", " and puts city in front when present: city "A", street "B",
		// house "3" gives "A, B, 3", and without a city it gives "B, 3".
		if (city != null)
			address = city + COMMA + street + COMMA + house;
		else
			address = street + COMMA + house;
		// Must run before calculateRange, which measures the distance to the marker created here.
		initPosition(json);
		parseFeatures(json);
		calculateRange(json);
		rating = json.getFloat("rating");
		reviewsCount = json.getInt("reviewsCount");
	}

	private void parseClientInfo(JSON json) {
		// The nested object is turned back into a JSON string and unmarshalled by Gson into
		// ClientInfo; with no such object clientInfo stays null.
		if (json.getJSONObject("client_info") != null) {
			String clientInfoStr = json.getJSONObject("client_info").toString();
			if (!TextUtils.isEmpty(clientInfoStr)) {
				clientInfo = GsonUnmarshaller.unmarshal(ClientInfo.class, clientInfoStr);
			}
		}
	}

	private void parseCategories(JSON json) {
		// A fresh list is created before the null check, so categories is empty rather than null
		// when the key is absent.
		categories = new ArrayList<>();
		JSONArray JSONArray = json.getArray("categories");
		if (JSONArray == null) return;

		for (int i = 0; i < JSONArray.size(); i++) {
			String category = JSONArray.getString(i);
			categories.add(category);
		}
	}

	private void initPosition(JSON json) {
		try {
			// Coordinates are read as floats and widened to double for LatLng. Any exception is
			// printed and swallowed: if reading fails, marker stays null; if the maps check fails
			// after the marker is built, the marker keeps its default icon.
			double lat = json.getFloat("lat"), lng = json.getFloat("lng");
			marker = new MarkerOptions()
					.position(new LatLng(lat, lng));
			// The icon can be made only once the maps are initialised (Google Play services).
			if (MapsInitializer.initialize(Garnetix.getAppContext()) == ConnectionResult.SUCCESS)
				marker.icon(BitmapDescriptorFactory.fromResource(vip ? R.drawable.icon_point_vip : R.drawable.icon_point));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseLinks(JSON json) {
		links = new ArrayList<>();
		JSONArray linksArray = json.getArray("links");
		if (linksArray == null) return;
		for (int i = 0; i < linksArray.size(); i++)
			links.add(new Link(linksArray.getJSONObject(i)));
	}

	private void parseFeatures(JSON json) {
		// Without a "features" key, the empty list created at the field declaration stays in
		// place.
		if (!json.contains("features")) return;
		JSONArray JSONArray = json.getArray("features");
		features = new ArrayList<>();
		for (int i = 0; i < JSONArray.size(); i++) {
			String feature = JSONArray.getString(i);
			features.add(feature);
		}
	}

	private void calculateRange(JSON json) {
		// With no "distance" in the JSON but a marker present, the range is the distance in metres
		// from the last location stored in Preferences to the marker, computed by
		// Location.distanceBetween. Otherwise the JSON "distance" value is used.
		if (!json.contains("distance") && marker != null) {
			float lat = Preferences.getInstance().getLastLat();
			float lng = Preferences.getInstance().getLastLng();
			LatLng myPosition = new LatLng(lat, lng);

			float[] results = new float[1];
			Location.distanceBetween(myPosition.latitude, myPosition.longitude,
					marker.getPosition().latitude, marker.getPosition().longitude,
					results);
			setRange(results[0]);
		} else setRange(json.getInt("distance"));
	}

	private void parseImages(JSON json) {
		if (!json.contains("image")) return;
		JSON JSONImages = json.getJSONObject("image");
		if (JSONImages == null) return;
		thumb = JSONImages.getString("thumb");
		origin = JSONImages.getString("origin");
	}

	private void parsePhones(JSON json) {
		if (!json.contains("phones")) return;
		JSONArray JSONPhones = json.getArray("phones");
		if (JSONPhones == null) return;
		// Appends to the list created at the field declaration, so phones is not null after the
		// JSON constructor.
		for (int i = 0; i < JSONPhones.size(); i++) {
			String phone = JSONPhones.getString(i);
			phones.add(phone);
		}
	}

	private void parseSchedule(JSON json) {
		// For a master, the text starts with the closest-work-day label plus the formatted
		// "mindate", or with the not-available label when that key is missing. For any other entry
		// it starts as the empty string.
		if (isMaster) {
			if (json.contains("mindate")) {
				String scheduleDate = json.getString("mindate");
				schedule = Garnetix.getStr(R.string.closest_work_day)
						+ DateUtil.createUiMonth(DateUtil.getMillis(scheduleDate));
			} else {
				schedule = Garnetix.getStr(R.string.entry_not_availale);
			}
		}
		if (!json.contains(SCHEDULE)) return;
		JSONArray JSONSchedule = json.getArray(SCHEDULE);
		if (JSONSchedule == null) return;
		// Returning on an empty array keeps the trim below from running on a string that may be
		// empty, where substring(0, -1) would throw.
		if (JSONSchedule.size() == 0) return;
		for (int i = 0; i < JSONSchedule.size(); i++) {
			JSON dayInfo = JSONSchedule.getJSONObject(i);
			String
					workFrom = dayInfo.getString("work_from"),
					workTo = dayInfo.getString("work_to"),
					day = dayInfo.getString("day");
			// Day names longer than nine characters get a line break after the colon. Example: day
			// "Mon" from 09:00 to 18:00 adds "Mon: 09:00 - 18:00\n".
			day = day + (day.length() > 9 ? COLON + "\n" : COLON);
			schedule += day + workFrom + " - " + workTo + "\n";
		}
		int scheduleLength = schedule.length();
		// Drops the final newline left by the last loop pass.
		schedule = schedule.substring(0, scheduleLength - 1);
	}

	public String getName() {
		// The stored name may hold HTML markup or entities; Html.fromHtml renders it to plain text
		// on each call.
		return Html.fromHtml(name).toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Values under 1000 are shown as metres, e.g. 850 gives "850 м". From 1000 up, the value is
	 * shown in kilometres with two truncated decimals, e.g. 1234 gives "1.23 км" and 1050 gives
	 * "1.05 км".
	 */
	public String getRangeImMeters() {
		if (range < 1000) return String.valueOf(range) + METER;
		else if (range >= 1000)
			// two decimal digits of the kilometre value, keeping a leading zero
			return String.valueOf(range / 1000) + "." + String.valueOf(range % 1000 + 1000).substring(1, 3) + KM;
		else if (range == 0) return "0";
		else return String.valueOf(range) + METER;
	}

	public double getRange() {
		return range;
	}

	public void setRange(double range) {
		// The cast truncates toward zero, so 849.9 is stored as 849.
		this.range = (int) range;
	}

	public MarkerOptions getMarker() {
		return marker;
	}

	public void setMarker(MarkerOptions marker) {
		this.marker = marker;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getCompanyLink() {
		// Builds the public profile address from a fixed prefix followed by the company id.
		return "https://beauty.garnetix.net/ru/profile/" + id;
	}

	public ArrayList<String> getPhone() {
		return phones;
	}

	public void setPhone(ArrayList<String> phones) {
		this.phones = phones;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public boolean isWorker() {
		// True for an entry flagged as master in the JSON, or for any entry with a nonzero master
		// id.
		return isMaster || workerID != 0;
	}

	public void setMaster(boolean value) {
		isMaster = value;
	}

	public boolean isFavorites() {
		return isFavorites;
	}

	public void setFavorites(boolean isFavorites) {
		this.isFavorites = isFavorites;
	}

	public int getWorkerID() {
		return workerID;
	}

	public void setWorkerID(int workerID) {
		this.workerID = workerID;
	}

	public ArrayList<String> getFeatures() {
		return features;
	}

	public float getRating() {
		return rating;
	}

	public String getFormatRating() {
		// Shows at most one decimal digit and drops a trailing zero, using the default locale's
		// separator, e.g. 4.56 gives "4.6" and 4.0 gives "4".
		DecimalFormat df = new DecimalFormat("##.#");
		return df.format(rating);
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void addRating(float rating) {
		// Running average: a rating of 4.0 over 3 reviews plus a new 5 gives (12 + 5) / 4 = 4.25,
		// and the count becomes 4.
		this.rating = (this.rating * reviewsCount + rating) / (reviewsCount + 1);
		reviewsCount++;
	}

	public void removeRating(float rating) {
		// Reverses addRating: from 4.25 over 4 reviews, removing a 5 gives (17 - 5) / 3 = 4.0.
		// When the last review goes, the rating resets to 0. Expects reviewsCount to be at least
		// one beforehand.
		reviewsCount--;
		if (reviewsCount == 0)
			this.rating = 0;
		else this.rating = (this.rating * (reviewsCount + 1) - rating) / reviewsCount;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public int getReviewsCount() {
		return reviewsCount;
	}

	/**
	 * Read order must mirror writeToParcel exactly; link is not parcelled.
	 */
	protected Company(Parcel in) {
		id = in.readInt();
		name = in.readString();
		// phones, features and links are filled into the lists made by their field initializers,
		// which run before this body; categories gets a new list instead.
		in.readStringList(phones);
		address = in.readString();
		range = in.readInt();
		// A null marker, currency or clientInfo survives the round trip, because writeParcelable
		// records null and readParcelable returns it.
		marker = in.readParcelable(LatLng.class.getClassLoader());
		thumb = in.readString();
		origin = in.readString();
		schedule = in.readString();
		isMaster = (in.readByte() != 0);
		isFavorites = (in.readByte() != 0);
		workerID = in.readInt();
		in.readStringList(features);
		rating = in.readFloat();
		reviewsCount = in.readInt();
		vip = in.readByte() != 0;
		currency = in.readParcelable(Currency.class.getClassLoader());
		description = in.readString();
		canSendMessage = in.readByte() != 0;
		in.readTypedList(links, Link.CREATOR);
		city = in.readString();
		clientInfo = in.readParcelable(ClientInfo.class.getClassLoader());
		categories = in.createStringArrayList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract with Company(Parcel): inserting or moving a write without the
		// matching read shifts every later field.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeStringList(phones);
		dest.writeString(address);
		dest.writeInt(range);
		dest.writeParcelable(marker, flags);
		dest.writeString(thumb);
		dest.writeString(origin);
		dest.writeString(schedule);
		dest.writeByte((byte) (isMaster ? 1 : 0));
		dest.writeByte((byte) (isFavorites ? 1 : 0));
		dest.writeInt(workerID);
		dest.writeStringList(features);
		dest.writeFloat(rating);
		dest.writeInt(reviewsCount);
		dest.writeByte((byte) (vip ? 1 : 0));
		dest.writeParcelable(currency, flags);
		dest.writeString(description);
		dest.writeByte((byte) (canSendMessage ? 1 : 0));
		dest.writeTypedList(links);
		dest.writeString(city);
		dest.writeParcelable(clientInfo, flags);
		dest.writeStringList(categories);
	}

	public static final Creator<Company> CREATOR = new Creator<Company>() {
		@Override
		public Company createFromParcel(Parcel in) {
			return new Company(in);
		}

		@Override
		public Company[] newArray(int size) {
			return new Company[size];
		}
	};

	public boolean canSendMessage() {
		return canSendMessage;
	}

	public String getDescription() {
		return description;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public String getCategories() {
		// List.toString gives "[a, b]", and stripping the brackets leaves "a, b"; any brackets
		// inside a category name are removed as well.
		String companyCategories = categories.toString();
		companyCategories = companyCategories.replace("[", "");
		companyCategories = companyCategories.replace("]", "");
		return companyCategories;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
