/*
 * A mutable holder for one place-like entry. It carries a name, a coordinate pair with heading and
 * altitude, an active flag, a version, a sort order and a set of free-text fields. It has no
 * constructor of its own and no logic: callers fill it through setters and read it through
 * getters, and nothing is checked or converted on the way.
 */
package app.model;

public class Record {

    private String name;
    /**
     * Longitude and latitude are plain doubles that start at 0.0, so a record whose coordinates
     * were never set reads back as the point 0.0, 0.0 rather than as missing.
     */
    private double longitude;
    private double latitude;
    private boolean active;
    private String country;
    private double heading;
    private double altitude;
    /**
     * The int fields version and sortOrder start at 0, and every String field starts as null until
     * its setter is called.
     */
    private int version;
    private String text;
    private String photo;
    private String mode;
    private String qualifier;
    private String reference;
    private String notes;
    private String region;
    private String prefix;
    private int sortOrder;
    private String address;
    private String owner;
    private String summary;
    private String postalCode;


    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * sortOrder is stored as given, with no bounds, so negative values or the same value on
     * several records are possible and any ordering is up to whoever reads getSortOrder.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getVersion() {
        return version;
    }

    public String getOwner() {
        return owner;
    }

    public String getSummary() {
        return summary;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getName() {
        return name;
    }

    public double getHeading() {
        return heading;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getText() {
        return text;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoto() {
        return photo;
    }

    public String getMode() {
        return mode;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getReference() {
        return reference;
    }

    public String getNotes() {
        return notes;
    }

    public String getRegion() {
        return region;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getAddress() {
        return address;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Any double, including NaN or a value beyond the usual coordinate range, is stored as given;
     * setLatitude below behaves the same way.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
