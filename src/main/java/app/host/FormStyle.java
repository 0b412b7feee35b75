package app.host;

import java.io.Serializable;

/**
 * Text styles a form host applies to its widget screens. A text size of 0 and an empty font family
 * mean "not set": the screen then keeps its own defaults.
 */
public class FormStyle implements Serializable {

    private final TextStyle promptStyle;

    public FormStyle(TextStyle promptStyle) {
        this.promptStyle = promptStyle != null ? promptStyle : new TextStyle(0, "");
    }

    public TextStyle getPromptStyle() {
        return promptStyle;
    }

    public static class TextStyle implements Serializable {
        private final float textSize;
        private final String fontFamily;

        public TextStyle(float textSize, String fontFamily) {
            this.textSize = textSize;
            this.fontFamily = fontFamily != null ? fontFamily : "";
        }

        /** Text size in pixels; 0 when not set. */
        public float getTextSize() {
            return textSize;
        }

        /** Font family name; "" when not set. */
        public String getFontFamily() {
            return fontFamily;
        }
    }
}
