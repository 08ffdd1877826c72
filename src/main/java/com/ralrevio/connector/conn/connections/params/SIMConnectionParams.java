/*
 * Describes a simulated connection by adding a product type and a connection id to the base
 * connection parameters. Both fields are written to JSON by toJson and read back by the JSON
 * constructor under the same keys, so the two must stay in step. Expected capabilities are looked
 * up from the product type, and equals and hashCode extend the superclass versions with both
 * fields.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIM specific implementation of {@link ConnectionParams}.
 */
public class SIMConnectionParams extends ConnectionParams {

	/**
	 * toJson stores the enum constant's name here, and the JSON constructor reads it back with
	 * Enum.valueOf.
	 */
	protected static final String KEY_PRODUCT_TYPE_NAME = "ProductType";
	
	@SuppressWarnings("unused")
	private static final Logger log = new Logger("SIMConnectionParams");
	
	private final ProductType productType;
	
	private final String connectionId;
	
	public SIMConnectionParams(HardwareConnectorTypes.SensorType sensorType, ProductType productType, String connectionId) {
		super(HardwareConnectorTypes.NetworkType.SIM, sensorType, connectionId);
		
		this.productType = productType;
		this.connectionId = connectionId;
		
		// Every simulated connection built by this constructor gets a fixed signal strength of
		// -55; the JSON constructor does not set it here.
		setRssi(-55);
	}

	protected SIMConnectionParams(JSONObject json) throws JSONException {
		super(json);
		
		// Throws JSONException if the key is absent, and IllegalArgumentException if the stored
		// name matches no ProductType constant.
		this.productType = Enum.valueOf(ProductType.class, json.getString(KEY_PRODUCT_TYPE_NAME));
		this.connectionId = json.getString("ID");		
	}
	
	//-------------------------------------------------------------
	// ConnectionParams
	//-------------------------------------------------------------

	@Override
	@NonNull
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		// The capability set comes from the same lookup table used for BTLE products, keyed only
		// by product type.
		return BTLEProductCapabilityLookup.getCapabilities(productType);
	}
	
	@Override
	@NonNull
	public String getId() {
		return connectionId;
	}
	
	@Override
	public int getAntId() {
		// TODO what could the ANT id be?
		return -1;
	}
	
	@Override
	@NonNull
	public ProductType getProductType() {
		return productType;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds each field into the superclass hash with the usual 31 multiplier, mapping a null
		// id to 0, so objects that are equal under equals hash the same.
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((productType == null) ? 0 : productType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals one of these even
		// when its fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SIMConnectionParams other = (SIMConnectionParams) obj;
		if (connectionId == null) {
			if (other.connectionId != null) {
				return false;
			}
		} else if (!connectionId.equals(other.connectionId)) {
			return false;
		}
		// A reference comparison is enough because enum constants are singletons.
		if (productType != other.productType) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "SIMConnectionParams [" + productType + " id=" + connectionId + "]";
	}

	@Override
	@NonNull
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		// Written with name() so that Enum.valueOf can restore it; a null productType would throw
		// NullPointerException here.
		json.put(KEY_PRODUCT_TYPE_NAME, productType.name());
		json.put("ID", this.connectionId);
		return json;
	}
}
