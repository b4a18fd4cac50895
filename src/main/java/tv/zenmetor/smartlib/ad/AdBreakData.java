package tv.zenmetor.smartlib.ad;

import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;

/**
 * Immutable view of one ad break, built from a JavaScript object the way AdData is.
 */
public class AdBreakData {

    /**
     * All fields are final and set once in the constructor; the getters only return them.
     */
    public final int mIndex;
    public final long mStartPosition;
    public final long mDuration;
    public final int mAdsCount;

    /**
     * Every property must exist with the expected JS type, or the cast fails.
     */
    public AdBreakData(JSObject jsObject) {
        // Index and ads count are read as int, start position and duration as long; all four
        // properties are required.
        this.mIndex = jsObject.getProperty("index").cast(JSNumber.class).getInt();
        this.mStartPosition = jsObject.getProperty("startPosition").cast(JSNumber.class).getLong();
        this.mDuration = jsObject.getProperty("duration").cast(JSNumber.class).getLong();
        this.mAdsCount = jsObject.getProperty("adsCount").cast(JSNumber.class).getInt();
    }

    public int getIndex() {
        return this.mIndex;
    }

    public long getStartPosition() {
        return this.mStartPosition;
    }

    public long getDuration() {
        return this.mDuration;
    }

    public int getAdsCount() {
        return this.mAdsCount;
    }

    @Override
    public String toString() {
        // Lists all four fields, for logging.
        return "AdBreakData {index=" + this.mIndex + ", startPosition=" + this.mStartPosition
                + ", duration=" + this.mDuration + ", adsCount=" + this.mAdsCount + "}";
    }
}
