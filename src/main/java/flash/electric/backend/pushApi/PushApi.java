package flash.electric.backend.pushApi;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import flash.electric.backend.pushApi.model.PushBean;

import java.io.IOException;

/**
 * Service definition for PushApi (v3).
 * <p/>
 * <p>
 * This service uses {@link PushApiRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class PushApi extends AbstractGoogleJsonClient {

    static {
        // Runs once when the class loads. If google-api-client is not major version 1 with minor
        // version 15 or later, this throws IllegalStateException, so an incompatible library stops
        // any use of PushApi before a request can be built.
        Preconditions.checkState(
                GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.22.0 of the pushApi library.", GoogleUtils.VERSION);
    }

    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://myApplicationId.appspot.com/_ah/api/";

    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "pushApi/v3/";

    /**
     * The default encoded base URL of the service.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

    /**
     * Constructor.
     * <p/>
     * <p>
     * Use {@link Builder} if you need to specify any of the optional parameters.
     * </p>
     *
     * @param transport     HTTP transport, which should normally be:
     *                      <ul>
     *                      <li>Google App Engine:
     *                      {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
     *                      <li>Android: {@code newCompatibleTransport} from
     *                      {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
     *                      <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
     *                      </li>
     *                      </ul>
     * @param jsonFactory   JSON factory, which may be:
     *                      <ul>
     *                      <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
     *                      <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
     *                      <li>Android Honeycomb or higher:
     *                      {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
     *                      </ul>
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public PushApi(HttpTransport transport, JsonFactory jsonFactory,
                   HttpRequestInitializer httpRequestInitializer) {
        // Goes through Builder so both construction paths share the same default root URL and
        // service path.
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * @param builder builder
     */
    PushApi(Builder builder) {
        // All client settings are read from the builder here; changing the builder afterwards does
        // not affect this client.
        super(builder);
    }

    /**
     * Adds nothing of its own yet. Every factory method below calls it on a new request, so
     * per-request setup belongs here, after the super call.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Create a request for the method "createUser".
     * <p/>
     * This request holds the parameters needed by the pushApi server.  After setting any optional
     * parameters, call the {@link PushApi.CreateUser#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public CreateUser createUser(String authInfo) throws IOException {
        // The order matters: build the request, then initialize it before handing it out. A
        // request that skipped initialize would not get the client-wide request initializer
        // applied.
        CreateUser result = new CreateUser(authInfo);
        initialize(result);
        return result;
    }

    /**
     * POST with no JSON body. The only required value, authInfo, is placed in the path and the
     * response is parsed into PushBean.
     */
    public class CreateUser extends PushApiRequest<PushBean> {

        private static final String REST_PATH = "createUser/{authInfo}";

        /**
         * Create a request for the method "createUser".
         * <p/>
         * This request holds the parameters needed by the the pushApi server.  After setting any
         * optional parameters, call the {@link CreateUser#execute()} method to invoke the remote
         * operation. <p> {@link
         * CreateUser#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
         * must be called to initialize this instance immediately after invoking the constructor. </p>
         */
        protected CreateUser(String authInfo) {
            // Null content means the request sends no JSON body; every parameter goes in the path
            // or the query string.
            super(PushApi.this, "POST", REST_PATH, null, PushBean.class);
            // A null authInfo fails here with NullPointerException. setAuthInfo below has no such
            // check, so null can still be set later.
            this.authInfo = Preconditions.checkNotNull(authInfo, "Required parameter authInfo must be specified.");
        }

        /**
         * These overrides only narrow the return type so chained calls keep the CreateUser type.
         * The cast holds because the base setters return this.
         */
        @Override
        public CreateUser setAlt(String alt) {
            return (CreateUser) super.setAlt(alt);
        }

        @Override
        public CreateUser setFields(String fields) {
            return (CreateUser) super.setFields(fields);
        }

        @Override
        public CreateUser setKey(String key) {
            return (CreateUser) super.setKey(key);
        }

        @Override
        public CreateUser setOauthToken(String oauthToken) {
            return (CreateUser) super.setOauthToken(oauthToken);
        }

        @Override
        public CreateUser setPrettyPrint(Boolean prettyPrint) {
            return (CreateUser) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public CreateUser setQuotaUser(String quotaUser) {
            return (CreateUser) super.setQuotaUser(quotaUser);
        }

        @Override
        public CreateUser setUserIp(String userIp) {
            return (CreateUser) super.setUserIp(userIp);
        }

        /**
         * The field name is the parameter name sent to the server, so renaming it changes the
         * request.
         */
        @Key
        private String authInfo;

        public String getAuthInfo() {
            return authInfo;
        }

        public CreateUser setAuthInfo(String authInfo) {
            this.authInfo = authInfo;
            return this;
        }

        @Override
        public CreateUser set(String parameterName, Object value) {
            return (CreateUser) super.set(parameterName, value);
        }
    }

    /**
     * Create a request for the method "pushToTopic".
     * <p/>
     * This request holds the parameters needed by the pushApi server.  After setting any optional
     * parameters, call the {@link PushApi.PushToTopic#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public PushToTopic pushToTopic(String topic, String dataJson) throws IOException {
        PushToTopic result = new PushToTopic(topic, dataJson);
        initialize(result);
        return result;
    }

    /**
     * POST with no JSON body. Both the topic and the JSON payload go into the path, so their
     * content is part of the URL.
     */
    public class PushToTopic extends PushApiRequest<PushBean> {

        private static final String REST_PATH = "toTopic/{topic}/{dataJson}";

        /**
         * Create a request for the method "pushToTopic".
         * <p/>
         * This request holds the parameters needed by the the pushApi server.  After setting any
         * optional parameters, call the {@link PushToTopic#execute()} method to invoke the remote
         * operation. <p> {@link
         * PushToTopic#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
         * must be called to initialize this instance immediately after invoking the constructor. </p>
         */
        protected PushToTopic(String topic, String dataJson) {
            // Null content: no request body, and the payload travels only as the dataJson path
            // value.
            super(PushApi.this, "POST", REST_PATH, null, PushBean.class);
            // Checked in order, so if both arguments are null the error names topic, not dataJson.
            this.topic = Preconditions.checkNotNull(topic, "Required parameter topic must be specified.");
            this.dataJson = Preconditions.checkNotNull(dataJson, "Required parameter dataJson must be specified.");
        }

        @Override
        public PushToTopic setAlt(String alt) {
            return (PushToTopic) super.setAlt(alt);
        }

        @Override
        public PushToTopic setFields(String fields) {
            return (PushToTopic) super.setFields(fields);
        }

        @Override
        public PushToTopic setKey(String key) {
            return (PushToTopic) super.setKey(key);
        }

        @Override
        public PushToTopic setOauthToken(String oauthToken) {
            return (PushToTopic) super.setOauthToken(oauthToken);
        }

        @Override
        public PushToTopic setPrettyPrint(Boolean prettyPrint) {
            return (PushToTopic) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public PushToTopic setQuotaUser(String quotaUser) {
            return (PushToTopic) super.setQuotaUser(quotaUser);
        }

        @Override
        public PushToTopic setUserIp(String userIp) {
            return (PushToTopic) super.setUserIp(userIp);
        }

        @Key
        private String topic;

        public String getTopic() {
            return topic;
        }

        /**
         * Unlike the constructor, the setters accept null.
         */
        public PushToTopic setTopic(String topic) {
            this.topic = topic;
            return this;
        }

        @Key
        private String dataJson;

        public String getDataJson() {
            return dataJson;
        }

        public PushToTopic setDataJson(String dataJson) {
            this.dataJson = dataJson;
            return this;
        }

        @Override
        public PushToTopic set(String parameterName, Object value) {
            return (PushToTopic) super.set(parameterName, value);
        }
    }

    /**
     * Create a request for the method "pushToUser".
     * <p/>
     * This request holds the parameters needed by the pushApi server.  After setting any optional
     * parameters, call the {@link PushApi.PushToUser#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public PushToUser pushToUser(String token, String dataJson) throws IOException {
        PushToUser result = new PushToUser(token, dataJson);
        initialize(result);
        return result;
    }

    /**
     * Same shape as PushToTopic, but addressed by token instead of topic.
     */
    public class PushToUser extends PushApiRequest<PushBean> {

        private static final String REST_PATH = "toUser/{token}/{dataJson}";

        /**
         * Create a request for the method "pushToUser".
         * <p/>
         * This request holds the parameters needed by the the pushApi server.  After setting any
         * optional parameters, call the {@link PushToUser#execute()} method to invoke the remote
         * operation. <p> {@link
         * PushToUser#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
         * must be called to initialize this instance immediately after invoking the constructor. </p>
         */
        protected PushToUser(String token, String dataJson) {
            super(PushApi.this, "POST", REST_PATH, null, PushBean.class);
            // If both are null, the error names token first. The setters below skip this check.
            this.token = Preconditions.checkNotNull(token, "Required parameter token must be specified.");
            this.dataJson = Preconditions.checkNotNull(dataJson, "Required parameter dataJson must be specified.");
        }

        @Override
        public PushToUser setAlt(String alt) {
            return (PushToUser) super.setAlt(alt);
        }

        @Override
        public PushToUser setFields(String fields) {
            return (PushToUser) super.setFields(fields);
        }

        @Override
        public PushToUser setKey(String key) {
            return (PushToUser) super.setKey(key);
        }

        @Override
        public PushToUser setOauthToken(String oauthToken) {
            return (PushToUser) super.setOauthToken(oauthToken);
        }

        @Override
        public PushToUser setPrettyPrint(Boolean prettyPrint) {
            return (PushToUser) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public PushToUser setQuotaUser(String quotaUser) {
            return (PushToUser) super.setQuotaUser(quotaUser);
        }

        @Override
        public PushToUser setUserIp(String userIp) {
            return (PushToUser) super.setUserIp(userIp);
        }

        @Key
        private String token;

        public String getToken() {
            return token;
        }

        public PushToUser setToken(String token) {
            this.token = token;
            return this;
        }

        @Key
        private String dataJson;

        public String getDataJson() {
            return dataJson;
        }

        public PushToUser setDataJson(String dataJson) {
            this.dataJson = dataJson;
            return this;
        }

        @Override
        public PushToUser set(String parameterName, Object value) {
            return (PushToUser) super.set(parameterName, value);
        }
    }

    /**
     * Builder for {@link PushApi}.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport                HTTP transport, which should normally be:
         *                                 <ul>
         *                                 <li>Google App Engine:
         *                                 {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
         *                                 <li>Android: {@code newCompatibleTransport} from
         *                                 {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
         *                                 <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
         *                                 </li>
         *                                 </ul>
         * @param jsonFactory              JSON factory, which may be:
         *                                 <ul>
         *                                 <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
         *                                 <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
         *                                 <li>Android Honeycomb or higher:
         *                                 {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
         *                                 </ul>
         * @param httpRequestInitializer   HTTP request initializer or {@code null} for none
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            // The last argument turns off the legacy "data" wrapper for JSON content. The defaults
            // can still be replaced with setRootUrl and setServicePath before build.
            super(
                    transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
        }

        /**
         * Builds a new instance of {@link PushApi}.
         */
        @Override
        public PushApi build() {
            // Each call creates a new client from the builder's current settings.
            return new PushApi(this);
        }

        /**
         * These overrides only narrow the return type for chaining on Builder.
         */
        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        @Override
        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
            return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
            return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
        }

        @Override
        public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
            return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
        }

        @Override
        public Builder setSuppressAllChecks(boolean suppressAllChecks) {
            return (Builder) super.setSuppressAllChecks(suppressAllChecks);
        }

        /**
         * Set the {@link PushApiRequestInitializer}.
         */
        public Builder setPushApiRequestInitializer(
                PushApiRequestInitializer pushapiRequestInitializer) {
            // Uses the same slot as setGoogleClientRequestInitializer, so whichever of the two is
            // called last wins.
            return (Builder) super.setGoogleClientRequestInitializer(pushapiRequestInitializer);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(
                GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }
}
