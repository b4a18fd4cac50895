/*
 * Immutable Java snapshot of one ad, read field by field from a JavaScript object. Getters expose
 * the values, while equals and hashCode rest only on creative id, ad id and start position.
 */
package tv.zenmetor.smartlib.ad;

import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.util.Objects;

public class AdData {

    public final int mIndex;
    public final String mCreativeId;
    public final String mAdId;
    public final long mStartPosition;
    public final long mSkipPosition;
    public final long mDuration;
    public final String mClickURL;

    /**
     * All seven properties are read and cast to the JS type shown, with no defaults, so the JS
     * object must carry every one of them with that type; index is read as an int, and the
     * positions and duration as longs.
     */
    public AdData(JSObject jsObject) {
        this.mIndex = jsObject.getProperty("index").cast(JSNumber.class).getInt();
        this.mCreativeId = jsObject.getProperty("creativeId").cast(JSString.class).getString();
        this.mAdId = jsObject.getProperty("adId").cast(JSString.class).getString();
        this.mStartPosition = jsObject.getProperty("startPosition").cast(JSNumber.class).getLong();
        this.mSkipPosition = jsObject.getProperty("skipPosition").cast(JSNumber.class).getLong();
        this.mDuration = jsObject.getProperty("duration").cast(JSNumber.class).getLong();
        this.mClickURL = jsObject.getProperty("clickURL").cast(JSString.class).getString();
    }

    public String getAdId() {
        return this.mAdId;
    }

    public String getClickURL() {
        return this.mClickURL;
    }

    public String getCreativeId() {
        return this.mCreativeId;
    }

    public long getDuration() {
        return this.mDuration;
    }

    public int getIndex() {
        return this.mIndex;
    }

    public long getSkipPosition() {
        return this.mSkipPosition;
    }

    public long getStartPosition() {
        return this.mStartPosition;
    }

    /**
     * Multi-line dump for logging, in which strings are quoted and numbers are not.
     */
    @Override
    public String toString() {
        return "AdData {\n" +
                "    index=" + this.mIndex + ", \n" +
                "    mCreativeId='" + this.mCreativeId + "', \n" +
                "    mAdId='" + this.mAdId + "', \n" +
                "    mStartPosition=" + this.mStartPosition + ", \n" +
                "    mSkipPosition=" + this.mSkipPosition + ", \n" +
                "    mDuration=" + this.mDuration + ", \n" +
                "    mClickURL='" + this.mClickURL + "'\n" +
                "  }";
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike; e.g. two ads
        // differing only in duration or click URL are equal and share a hash.
        return Objects.hash(this.mCreativeId, this.mAdId, this.mStartPosition);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AdData adData = (AdData) obj;
        return this.mStartPosition == adData.mStartPosition
                && this.mCreativeId.equals(adData.mCreativeId)
                && this.mAdId.equals(adData.mAdId);
    }

}
