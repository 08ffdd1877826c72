/*
 * Groups several ConnectionParams that describe one sensor reachable over more than one network
 * under a single string id, which alone decides equality and hashing. After construction, every
 * method that reads or changes the member set locks the private holder, and getConnectionParams
 * returns a new HashSet rather than the set itself. merge grows the set when a newcomer shares an
 * ANT id with a member. Derived views such as name, product type, sensor type, signal strength and
 * preferred params choose among members, favouring BTLE, KICKR, TICKR X and muscle oxygen.
 * serialize and deserialize round-trip the id and members through a JSON object with "id" and
 * "connectionParams" keys.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of HardwareConnection parameters that result in a single connection (i.e. multi-net bundled
 * sensor).
 */
public class ConnectionParamsSet {
	
	@NonNull
	private static final Logger log = new Logger("ConnectionParamsSet");
	
    /**
     * Wraps the member set so the wrapper object can serve as the lock for every synchronized
     * block in this class.
     */
    private static class ParamsHolder {
    	
    	@NonNull
    	final Set<ConnectionParams> params = new HashSet<ConnectionParams>();
    	
    }
	
	@NonNull
	private final ParamsHolder holder = new ParamsHolder();

	/**
	 * The only input to equals and hashCode, so two sets with identical members but different ids
	 * are unequal, and adding members never changes the hash.
	 */
	@NonNull
	private final String connectionId;

	/**
	 * A fresh random UUID per call means two sets built from the same params are never equal.
	 */
	public ConnectionParamsSet(@NonNull ConnectionParams cp) {
		connectionId = UUID.randomUUID().toString();
		holder.params.add(cp);
	}
	
	/**
	 * Lets a caller keep a known id, as the JSON constructor does when restoring.
	 */
	public ConnectionParamsSet(@NonNull String id, @NonNull ConnectionParams cp) {
		connectionId = id;
		holder.params.add(cp);
	}

	/**
	 * Deserializes a ConnectionParamsSet.
	 *  
	 * @see ConnectionParamsSet#serialize() 
	 */
	private ConnectionParamsSet(@NonNull JSONObject json) throws JSONException {		
		final String string = json.getString("id");
		if (string == null) {
			throw new JSONException("Missing id");
		} else {
			connectionId = string;
		}
		
		final JSONArray jsonArray = json.getJSONArray("connectionParams");
		assert(jsonArray != null);
		
		for (int i=0; i<jsonArray.length(); i++) {
			final JSONObject jsonObject = jsonArray.getJSONObject(i);
			assert(jsonObject != null);
			// One member that fails to parse aborts the whole restore with JSONException, which
			// deserialize catches and turns into null.
			final ConnectionParams cp = ConnectionParams.fromJson(jsonObject);
			if (cp == null) {
				throw new JSONException("Invalid ConnectionParams");
			} else {
				holder.params.add(cp);
			}
		}
	}

	/**
	 * @return true if the connectionParamsSet contains any BluetoothDevice connection params that match the bluetoothDevice.
	 */
	public boolean contains(@NonNull BluetoothDevice bluetoothDevice) {
		// Matches by address string rather than by object identity; members that are not
		// BTLEConnectionParams are skipped.
		final String address = bluetoothDevice.getAddress(); 
		
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				if (!(cp instanceof BTLEConnectionParams)) {
					continue;
				}
				
				final BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) cp;
				final String btleAddress = btleConnectionParams.getBluetoothDevice().getAddress();
				assert(btleAddress != null);
				
				if (btleAddress.equals(address)) {
					return true;
				}
			}
		}
		
		return false;
	}

	public boolean contains(@NonNull ConnectionParams cp) {
		synchronized (holder) {
			return holder.params.contains(cp);
		}
	}

	public boolean contains(@NonNull String connectionParamsId) {
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				// Compares member ids, e.g. a GPS member's id has the form "GPS:1000:5.0:10.0:4".
				if (cp.getId().equals(connectionParamsId)) {
					return true;
				}
			}
		}
		return false;
	}

	@NonNull
	public Array<ConnectionParams> copyConnectionParams() {
		synchronized (holder) {
			return new Array<ConnectionParams>(holder.params);
		}
	}

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
	    	final ConnectionParamsSet other = (ConnectionParamsSet) obj;
	    	return connectionId.equals(other.connectionId);
		}
    }

	/**
	 * Returns the ANT id of the first member that has one, or -1 if none does; HashSet order is
	 * unspecified, so if members carried different ANT ids the result would not be fixed.
	 */
	public int getAntId() {
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				int antId = cp.getAntId();
				if (antId >= 0) {
					return antId;
				}
			}
		}
		return -1;
	}

	@NonNull
	public Collection<Capability.CapabilityType> getCapabilities(@NonNull Context context) {
		// A set, so a capability offered by several members appears once.
		final Set<Capability.CapabilityType> result = new HashSet<Capability.CapabilityType>();
		
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				result.addAll(cp.getCapabilities(context));
			}
		}
		
		return result;
	}

	public Set<ConnectionParams> getConnectionParams() {
		synchronized (holder) {
			return new HashSet<ConnectionParams>(holder.params);
		}
	}

	/**
	 * The id of this set, a random UUID unless one was given to the constructor.
	 * 
	 * @return the id
	 */
	@NonNull
	public String getId() {
		return connectionId;
	}
	
	@NonNull
	public String getName() {
		synchronized (holder) {
			// Needs at least one member, since next() throws on an empty set; any BTLE member's
			// name replaces the starting name, and the last BTLE one seen wins.
			String name = holder.params.iterator().next().getName();
			for (ConnectionParams cp : holder.params) {
				if (cp.getNetworkType().isBtle()) {
					// BTLE in preference to ANT
					name = cp.getName();
				}
			}
			return name;
		}
	}

	/**
	 * @return a single ConnectionParams, or a list of ANT ConnectionParams
	 */
	@NonNull
	public Collection<ConnectionParams> getPreferredConnectionParams(boolean isAntSupported) {
		// During the scan, a BTLE KICKR or KICKR SNAP, a BTLE TICKR X, or a muscle-oxygen member
		// on any network is returned alone as soon as it is met. Otherwise all ANT members are
		// returned together; if there are none, the first BTLE member (in its ANT form when
		// possible); if there is neither, the first member. E.g. {ANT HR, BTLE HR} gives [ANT HR],
		// while {ANT HR, BTLE TICKR X} gives [BTLE TICKR X] in either iteration order.
		synchronized (holder) {
			final ConnectionParams singletonTarget = holder.params.iterator().next();
			assert(singletonTarget != null);
			
			List<ConnectionParams> connectionParamsList = new ArrayList<ConnectionParams>();

			ConnectionParams btleTarget = null;
			
			for (ConnectionParams cp : holder.params) {
				final HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
				final ProductType productType = cp.getProductType();
	
				final boolean supportsAnt = networkType.isAnt();
				final boolean supportsBtle = networkType.isBtle();
	
				// Only the first BTLE member is kept as btleTarget; a later one joins the ANT list
				// only if its network type also reports ANT.
				if (supportsBtle && btleTarget == null) {
					btleTarget = cp;
				} else if (supportsAnt) {
					connectionParamsList.add(cp);
				}
					
				// Runs after the bookkeeping above, so an early return discards whatever was
				// collected so far.
				if (supportsBtle && productType.isKickr()) {
					log.i("getPreferredConnectionParams using BTLE KICKR");
					connectionParamsList = asSingletonList(cp);
					return connectionParamsList;
				}
					
				if (supportsBtle && productType == ProductType.WAHOO_TICKR_X) {
					log.i("getPreferredConnectionParams using BTLE TICKRX");
					connectionParamsList = asSingletonList(cp);
					return connectionParamsList;
				}
				
				if (productType == ProductType.GENERIC_MUSCLE_OXYGEN) {
					log.i("getPreferredConnectionParams using MOXY");
					connectionParamsList = asSingletonList(cp);
					return connectionParamsList;
				}
			}
			
			if (!connectionParamsList.isEmpty()) {
				// some subset of the siblings use ANT and will be combined
				if (btleTarget != null) {
					log.i("getPreferredConnectionParams multiple ANT/BTLE mix, using all ANT");
				} else {
					log.i("getPreferredConnectionParams multiple ANT, using all ANT");
				}
			} else if (btleTarget != null) {
				// Only when no ANT member exists is the BTLE member offered for conversion to ANT.
				btleTarget = resolveAnt(btleTarget, isAntSupported);
				log.w("getPreferredConnectionParams multiple with BTLE but no ANT, using first", btleTarget);
				connectionParamsList = asSingletonList(btleTarget);
			} else {
				log.w("getPreferredConnectionParams multiple with no BTLE nor ANT, using first", singletonTarget);
				connectionParamsList = asSingletonList(singletonTarget);
			}
			
			return connectionParamsList;
		}
	}

	/**
	 * Scan for first BTLEConnectionParams with advData and get the advData value of specified type.
	 */
	@Nullable
	public Object getAdvDataValue(@NonNull BTLEAdvDataValue.Type type) {
		// Stops at the first BTLE member that has advertisement data and returns its value even
		// when that value is null; later members are not consulted.
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				if (!(cp instanceof BTLEConnectionParams)) {
					continue;
				}

				final BTLEConnectionParams btleCp = (BTLEConnectionParams) cp;
				final BTLEAdvData advData = btleCp.getBTLEAdvData();
				if (advData == null) {
					continue;
				}

				return advData.getAdvDataValue(type);
			}
		}
		return null;
	}

	@NonNull
	private static ConnectionParams resolveAnt(@NonNull ConnectionParams cp, boolean isAntSupported) {
		// Returns cp unchanged unless ANT is supported, cp is BTLE and asANTConnectionParams
		// yields a non-null ANT form.
		if (isAntSupported && cp instanceof BTLEConnectionParams) {
			final BTLEConnectionParams btleCp = (BTLEConnectionParams) cp;
			final ANTConnectionParams antCp = btleCp.asANTConnectionParams();
			if (antCp != null) {
				log.v("resolveAntCp manufacturing", antCp, "from", btleCp);
				cp = antCp;
			}
		}
		return cp;
	}

	@NonNull
	public ProductType getProductType() {
		synchronized (holder) {
			// Starts from the first member's type and keeps replacing it while it is generic, so
			// the first non-generic type reached is final. Muscle oxygen is never replaced by
			// another generic type. E.g. GENERIC_HEARTRATE then WAHOO_TICKR gives WAHOO_TICKR.
			ProductType result = holder.params.iterator().next().getProductType();
			assert(result != null);
			
			for (ConnectionParams cp : holder.params) {
				if (result.isGeneric()) {
					final ProductType productType = cp.getProductType();
					if (result == ProductType.GENERIC_MUSCLE_OXYGEN && productType.isGeneric()) {
						// Always prefer MOXY
					} else {
						result = productType;
					}
				}
			}
			
			return result;
		}
	}

	public boolean isInternalOnly() {
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				final HardwareConnectorTypes.NetworkType networkType = cp.getNetworkType();
				// GPS counts as internal here; an empty set also yields true.
				if (!networkType.isInternal() && networkType != HardwareConnectorTypes.NetworkType.GPS) {
					return false;
				}
			}
		}
		return true;
	}

	public int getRssi() {
		// A reading of 0 is treated as absent and the strongest remaining one is kept: {0, -70,
		// -55} gives -55, and all zeros give 0.
		int rssi = Integer.MIN_VALUE;
		
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				int rssi2 = cp.getRssi();
				if (rssi2 == 0) rssi2 = Integer.MIN_VALUE;
				rssi = Math.max(rssi2, rssi);
			}
		}
		
		return rssi == Integer.MIN_VALUE ? 0 : rssi;
	}

	@NonNull
	public HardwareConnectorTypes.SensorType getSensorType() {
		HardwareConnectorTypes.SensorType result = null;

		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				// Muscle oxygen on any member wins at once; otherwise the last BTLE member's type
				// is kept, or the first member's when no member is BTLE.
				if (cp.getSensorType() == HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN) {
					return HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;
				} else if (result == null || cp.getNetworkType().isBtle()) {
					result = cp.getSensorType();
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + connectionId.hashCode();
		return result;
	}

	/**
	 * @return true if the params were already contained or have been merged
	 */
	public boolean merge(@NonNull ConnectionParams cp) {
		// An equal member returns true without change. Otherwise cp joins only if it shares a
		// non-negative ANT id with an existing member, so members reporting -1, such as GPS and
		// internal params, never join this way. Returns false when nothing matched.
		synchronized (holder) {
			for (ConnectionParams cp2 : holder.params) {
				if (cp.equals(cp2)) {
					return true;
				} else if (cp.getAntId() >= 0 && cp2.getAntId() >= 0 && cp.getAntId() == cp2.getAntId()) {
					holder.params.add(cp);
					return true;
				}
			}
		}
		
		return false;
	}

	@Nullable
	public String serialize() {
		try {
			// Yields null, after printing the stack trace, if any member fails to produce JSON.
			return toJson().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		synchronized (holder) {
			final StringBuilder sb = new StringBuilder();

			for (ConnectionParams cp : holder.params) {
				sb.append(cp).append(" ");
			}

			return "ConnectionParamsSet [" + connectionId + " " + sb.toString().trim() + "]";
		}
	}

	@NonNull
	protected JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		
		// These keys must match those the JSON constructor reads back.
		json.put("id", connectionId);
		
		final JSONArray jsonArray = new JSONArray();
		
		synchronized (holder) {
			for (ConnectionParams cp : holder.params) {
				jsonArray.put(cp.toJson());
			}
		}

		json.put("connectionParams", jsonArray);
		return json;
	}

	@Nullable
	public static ConnectionParamsSet deserialize(String cpStr) {
		log.i("deserialize", cpStr);
		try {
			JSONObject jObj = new JSONObject(cpStr);
			return new ConnectionParamsSet(jObj);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@NonNull
	private static List<ConnectionParams> asSingletonList(@NonNull ConnectionParams cp) {
		return Collections.singletonList(cp);
	}

}
