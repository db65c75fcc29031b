package flash.electric.backend.pushApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * PushApi request base class.
 *
 * @param <T> type of response data
 */
public abstract class PushApiRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * @param client              Google client
     * @param method              HTTP Method
     * @param uriTemplate         URI template for the path relative to the base URL. If it starts with
     *                            "/" the base path from the base URL will be stripped out. The URI template
     *                            can also be a full URL.
     * @param jsonContent         POJO that can be serialized into JSON content or {@code null} for none
     * @param responseClass       response class to parse into
     */
    public PushApiRequest(PushApi client, String method, String uriTemplate, Object jsonContent, Class<T> responseClass) {
        // The client parameter is typed PushApi, so every request belongs to a PushApi client.
        super(client, method, uriTemplate, jsonContent, responseClass);
    }

    /**
     * Data format for the response.
     */
    @Key
    private String alt;

    public String getAlt() {
        return alt;
    }

    /**
     * Data format for the response.
     */
    public PushApiRequest<T> setAlt(String alt) {
        // The setters return this, so subclasses can cast the result to their own type.
        this.alt = alt;
        return this;
    }

    /**
     * Selector specifying which fields to include in a partial response.
     */
    @Key
    private String fields;

    public String getFields() {
        return fields;
    }

    /**
     * Selector specifying which fields to include in a partial response.
     */
    public PushApiRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    /**
     * API key.
     */
    @Key
    private String key;

    public String getKey() {
        return key;
    }

    /**
     * API key.
     */
    public PushApiRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * OAuth 2.0 token for the current user.
     */
    @Key("oauth_token")
    private String oauthToken;

    public String getOauthToken() {
        return oauthToken;
    }

    /**
     * OAuth 2.0 token for the current user.
     */
    public PushApiRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /**
     * Returns response with indentations and line breaks.
     */
    @Key
    private Boolean prettyPrint;

    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    /**
     * Returns response with indentations and line breaks.
     */
    public PushApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /**
     * Available to use for quota purposes for server-side applications.
     */
    @Key
    private String quotaUser;

    public String getQuotaUser() {
        return quotaUser;
    }

    /**
     * Available to use for quota purposes for server-side applications.
     */
    public PushApiRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    /**
     * IP address of the end user for whom the API call is being made.
     */
    @Key
    private String userIp;

    public String getUserIp() {
        return userIp;
    }

    /**
     * IP address of the end user for whom the API call is being made.
     */
    public PushApiRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * Final, and the cast holds because the only constructor accepts a PushApi client.
     */
    @Override
    public final PushApi getAbstractGoogleClient() {
        return (PushApi) super.getAbstractGoogleClient();
    }

    /**
     * These overrides only narrow the return type so chained calls stay on PushApiRequest.
     */
    @Override
    public PushApiRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (PushApiRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public PushApiRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (PushApiRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public PushApiRequest<T> set(String parameterName, Object value) {
        // A name matching one of the @Key fields above writes that field, the same as its setter.
        return (PushApiRequest<T>) super.set(parameterName, value);
    }
}
