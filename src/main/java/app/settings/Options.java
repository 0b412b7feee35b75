/*
 * Plain mutable holder for a label and three flags: read-only, enabled and hidden.
 */
package app.settings;

public class Options {

   public String label;
   public boolean readOnly;
   public boolean enabled;
   public boolean hidden;
}
