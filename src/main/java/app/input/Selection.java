package app.input;

import java.io.File;

import app.validation.ElementInfo;
import app.model.FormRecord;

/**
 * One child-record row: the record it was built from (source) plus the texts shown for it. The
 * title carries the record's unique id, which callers use to order, highlight and delete rows.
 * enabled is false for a row that needs correcting; handler holds the result of validating it.
 */
public class Selection {

    private String title;
    private String subtitle;
    private String key;
    private String text;
    private String hint;
    private FormRecord source;
    private boolean enabled = true;
    private ElementInfo handler;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public FormRecord getSource() {
        return source;
    }

    public void setSource(FormRecord source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ElementInfo getHandler() {
        return handler;
    }

    public void setHandler(ElementInfo handler) {
        this.handler = handler;
    }

    /**
     * File name used when the text is blank: the last path segment of the source record's
     * picture, or of its status image when it has no picture; null without a source or images.
     */
    public String getFallbackFileName() {
        if (source == null) return null;
        String path = source.getPicture();
        if (path == null || path.trim().isEmpty()) {
            path = source.getFormOrigin();
        }
        if (path == null || path.trim().isEmpty()) return null;
        return new File(path).getName();
    }
}
