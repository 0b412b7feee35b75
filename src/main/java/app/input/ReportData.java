/*
 * Holds the values of one task-list row as plain mutable fields, each with a getter and a setter,
 * with no validation and no derived values. Setters store what they are given, nulls included, and
 * getters return the same references, so a list, map or Date read from a row and then changed
 * alters that row. A new row starts with every number at 0, every flag false and every object
 * field null, until a caller fills it.
 */
package app.input;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One row of the task list, filled from a task Record: title, type and subtitle/owner texts, status
 * (the task id), message (the task state, e.g. "TODO", "DRAFT", "DONE", "REJECT"), note (the
 * creation type), description/location (who assigned or rejected it) and createdDate. tags are the
 * task's attachment values and extras map each to its download id. minValue is the download state
 * code; maxValue, offset and quantity carry download progress. selected marks a row picked in
 * selection mode, active a row being synced. total is the assignment state (2 open to accept, 3 held and
 * releasable).
 */
public class ReportData {

    private String title;
    private String subtitle;
    private String code;
    private String source;
    private double amount;
    private double ratio;
    private double score;
    private int priority;
    private int revision;
    private String type;
    private String status;
    private String note;
    private String owner;
    private String description;
    private String author;
    /**
     * Stored as given, without a copy, and null until setCreatedDate runs, so code that formats
     * the date must handle a missing value.
     */
    private Date createdDate;
    private String message;
    /**
     * Only the values 2 and 3 have a stated meaning; a new row holds 0, which is neither, until a
     * state is set.
     */
    private int total;
    private String location;
    private String category;
    /**
     * Both start null on a new row, unlike Record, whose extras map starts empty; a row built from
     * a Record has them only after both setters are called.
     */
    private List<String> tags;
    private Map<String, Long> extras;
    /**
     * These four start at 0 and no setter checks ranges, so progress values such as an offset
     * beyond quantity are kept as given.
     */
    private int minValue;
    private int maxValue;
    private int offset;
    private int quantity;
    /**
     * These are separate flags: setting one never clears the other, so a row can be both selected
     * and syncing.
     */
    private boolean selected;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Returns the stored Date itself, so changing it changes this row's date.
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Null unless setTags ran; the returned list is the one held, so adding to it changes the row.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Null unless setExtras ran; a tag with no entry gives null from the map rather than a
     * download id.
     */
    public Map<String, Long> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Long> extras) {
        this.extras = extras;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only stores the flag; nothing here starts or stops a sync.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
