/* Stand-in for the ad SDK's streaming session result (see SmartLib): the URL to play, or an error. */
package tv.zenmetor.smartlib.session.streaming;

public class StreamingSessionResult {
    private final String url;
    private final boolean error;

    StreamingSessionResult(String url, boolean error) {
        this.url = url;
        this.error = error;
    }

    public String getURL() {
        return url;
    }

    public boolean isError() {
        return error;
    }
}
