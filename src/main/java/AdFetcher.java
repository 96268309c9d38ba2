/*
 * Ad task that hands its URL and tag to GameContext.fetchAd with itself as listener, then forwards
 * the result code, text, address and stream to owner.deliverAd.
 */
import java.io.InputStream;

final class AdFetcher extends AdTask implements AdListener {
    private final String url;
    private final String adTag;

    public AdFetcher(GameContext owner, String url, String adTag) {
        super(owner);
        this.url = url;
        this.adTag = adTag;
    }

    protected final void fetch() {
        GameContext.fetchAd(owner, this, url, adTag);
    }

    public final void onAdData(int resultCode, String text, String address,
                               InputStream data) {
        owner.deliverAd(resultCode, text, address, data);
    }
}
