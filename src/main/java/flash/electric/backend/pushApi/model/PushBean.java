/*
 * Models a JSON object with two string fields, apiResponse and data, for the Google API client's
 * JSON parser; setters return this so calls chain.
 */
package flash.electric.backend.pushApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PushBean extends GenericJson {

	@Key
	private String apiResponse;

	@Key
	private String data;

	/**
	 * @return value or {@code null} for none
	 */
	public String getApiResponse() {
		return apiResponse;
	}

	public PushBean setApiResponse(final String apiResponse) {
		this.apiResponse = apiResponse;
		return this;
	}

	/**
	 * @return value or {@code null} for none
	 */
	public String getData() {
		return data;
	}

	public PushBean setData(final String data) {
		this.data = data;
		return this;
	}

	@Override
	public PushBean set(String fieldName, Object value) {
		// The cast holds because the inherited set returns this same object.
		return (PushBean) super.set(fieldName, value);
	}

	@Override
	public PushBean clone() {
		return (PushBean) super.clone();
	}

}
