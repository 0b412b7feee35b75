/*
 * Check box that can tint its button from the Material theme. The constructor reads an explicit
 * buttonTint and the useMaterialThemeColors flag from XML. On attach, the theme tint is applied
 * only if the flag is on and no tint is set yet, so an explicit tint wins. The theme tint list is
 * built on first use and cached in tintList.
 */
package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * CheckBox subclass which applies the correct Material color theme.
 */
public class MaterialCheckBox extends AppCompatCheckBox {
  private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
  /**
   * Order matters here: ColorStateList picks the first matching row, and a negative id means that
   * state must be absent. The colors array in getMaterialThemeColorsTintList follows this row
   * order.
   */
  private static final int[][] ENABLED_STATES = new int[][] {
          new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };

  private ColorStateList tintList;
  private boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The wrapped context carries the default style's theme overlay, so getContext() below and the
    // later theme color lookups see it.
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs,
        defStyleAttr);

    Context context2 = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context2,
            attrs,
                R.styleable.MaterialCheckBox,
            defStyleAttr,
            DEF_STYLE_RES);
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          MaterialResources.getColorStateList(
              context2,
              a,
                  R.styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

    a.recycle();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Clearing removes every tint, including one that came from buttonTint in XML.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once for each view, so a later theme change does not rebuild it.
    if (tintList == null) {
      int[][] states = ENABLED_STATES;
      int[] colors = new int[states.length];
      int defaultColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int checkedColor = MaterialColors.getColor(this, R.attr.colorSurface);
      int baseColor = MaterialColors.getColor(this, R.attr.colorOnSurface);

      // Each entry lays an overlay color over colorSurface at the given alpha. Enabled and checked
      // uses colorControlActivated fully opaque; enabled and unchecked uses colorOnSurface at 54%;
      // both disabled rows use colorOnSurface at 38%.
      colors[0] = MaterialColors.layer(checkedColor, defaultColor, 1f);
      colors[1] = MaterialColors.layer(checkedColor, baseColor, 0.54f);
      colors[2] = MaterialColors.layer(checkedColor, baseColor, 0.38f);
      colors[3] = MaterialColors.layer(checkedColor, baseColor, 0.38f);
      tintList = new ColorStateList(states, colors);
    }
    return tintList;
  }
}
