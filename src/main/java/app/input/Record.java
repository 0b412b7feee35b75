package app.input;

import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.UserInfo;

/**
 * One row of a form-record list. id is the saved record id and key its unique id; title,
 * description, subtitle (picture) and summary (status image) are what the row shows; duration
 * holds the form id and coverUrl the save state ("DRAFT", "DONE", "SAVED"). count is the download
 * state code (0 idle, 1 checking, 2 failed or in progress, 3 syncing/complete, 4 offline); tags are
 * the attachment values, extras map each to its download id; version, position and rank carry the
 * download or sync progress. items are the actions (label and id) offered for the record.
 */
public class Record {

    private long id;
    private String key;
    private String title;
    private String description;
    private String subtitle;
    private long duration;
    private String coverUrl;
    private boolean enabled;
    private String summary;
    private String note;
    private int count;
    private List<String> tags;
    private Map<String, Long> extras = new HashMap<>();
    private List<Item> items = new ArrayList<>();
    private int version;
    private int position;
    private int rank;
    private boolean locked;
    private boolean visible;
    private long created;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title with HTML entities and tags resolved to plain text; "" for a null title.
     */
    public String getDecodedTitle() {
        return decode(title);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The description with HTML entities and tags resolved to plain text; "" for a null one.
     */
    public String getDecodedDescription() {
        return decode(description);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, Long> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Long> extras) {
        this.extras = extras;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Appends an action; several actions may share a label.
     */
    public void addItem(String value, long id) {
        items.add(new Item(id, value));
    }

    /**
     * The id of the first action with this label, or -1 when none has it.
     */
    public long getItemValue(String value) {
        for (Item item : items) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getId();
            }
        }
        return -1;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    private static String decode(String text) {
        if (text == null) return "";
        return Html.fromHtml(text).toString().trim();
    }

    /**
     * An action offered for a record: its id and its label (value).
     */
    public static class Item implements UserInfo {

        private final long id;
        private final String value;

        public Item(long id, String value) {
            this.id = id;
            this.value = value;
        }

        public Item(String value, long id) {
            this(id, value);
        }

        @Override
        public long getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String getLabel() {
            return value;
        }
    }
}
