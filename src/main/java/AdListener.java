/*
 * Receives one HTTP result: status code, content type, request URL and response body stream.
 */
import java.io.InputStream;

interface AdListener {

    void onAdData(int resultCode, String text, String address, InputStream data);
}
