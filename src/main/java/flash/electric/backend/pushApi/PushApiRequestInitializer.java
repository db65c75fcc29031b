package flash.electric.backend.pushApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * PushApi request initializer for setting properties like key and userIp, given to
 * PushApi.Builder.setPushApiRequestInitializer. Override initializePushApiRequest for anything
 * else every PushApi request should carry.
 */
public class PushApiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public PushApiRequestInitializer() {
        super();
    }

    /**
     * @param key API key or {@code null} to leave it unchanged
     */
    public PushApiRequestInitializer(String key) {
        super(key);
    }

    /**
     * @param key    API key or {@code null} to leave it unchanged
     * @param userIp user IP or {@code null} to leave it unchanged
     */
    public PushApiRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        initializePushApiRequest((PushApiRequest<?>) request);
    }

    /**
     * Initializes a PushApi request; does nothing by default.
     */
    protected void initializePushApiRequest(PushApiRequest<?> request) throws IOException {
    }
}
