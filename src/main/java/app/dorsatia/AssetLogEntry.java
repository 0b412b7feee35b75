/*
 * Asset log entry; DorsaTiaFactory joins the app id and asset name into the record owner.
 */
package app.dorsatia;

public class AssetLogEntry extends DorsaTiaBase {
    private String assetName;

    public AssetLogEntry() {
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }
}
