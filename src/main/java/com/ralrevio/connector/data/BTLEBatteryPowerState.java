package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {
	
	public enum Present {
		UNKNOWN(0), NOT_SUPPORTED(1), NOT_PRESENT(2), PRESENT(3);
		
		private final static Present[] allValues = values();
		 
	    private final int code;

		private Present(int code) {
			this.code = code;
		}
		
		/**
		 * @return the code representing this enum.
		 */
		public int getCode() {
	        return code;
	    }
	    
	    /**
	     * @return the enum that matches the code passed in - or UNKNOWN if code does not match.
	     */
	    public static Present fromCode(int code){
	        for (Present e: Present.allValues){
	            if (e.getCode() == code){
	                return e;
	            }
	        }
	        return Present.UNKNOWN;
	    }
	}
	
	public enum Charging {
		UNKNOWN(0), NOT_CHARGEABLE(1), NOT_CHARGING(2), CHARGING(3);
		
		private final static Charging[] allValues = values();
		 
	    private final int code;

		private Charging(int code) {
			this.code = code;
		}
		
		/**
		 * @return the code representing this enum.
		 */
		public int getCode() {
	        return code;
	    }
	    
	    /**
	     * @return the enum that matches the code passed in - or UNKNOWN if code does not match.
	     */
	    public static Charging fromCode(int code){
	        for (Charging e: Charging.allValues){
	            if (e.getCode() == code){
	                return e;
	            }
	        }
	        return Charging.UNKNOWN;
	    }
	}
	
	public enum Discharging {
		UNKNOWN(0), NOT_SUPPORTED(1), NOT_DISCHARGING(2), DISCHARGING(3);
		
		private final static Discharging[] allValues = values();
		 
	    private final int code;

		private Discharging(int code) {
			this.code = code;
		}
		
		/**
		 * @return the code representing this enum.
		 */
		public int getCode() {
	        return code;
	    }
	    
	    /**
	     * @return the enum that matches the code passed in - or UNKNOWN if code does not match.
	     */
	    public static Discharging fromCode(int code){
	        for (Discharging e: Discharging.allValues){
	            if (e.getCode() == code){
	                return e;
	            }
	        }
	        return Discharging.UNKNOWN;
	    }
	}
	
	public enum Critical {
		UNKNOWN(0), NOT_SUPPORTED(1), GOOD_LEVEL(2), CRITICALLY_LOW_LEVEL(3);
		
		private final static Critical[] allValues = values();
		 
	    private final int code;

		private Critical(int code) {
			this.code = code;
		}
		
		/**
		 * @return the code representing this enum.
		 */
		public int getCode() {
	        return code;
	    }
	    
	    /**
	     * @return the enum that matches the code passed in - or UNKNOWN if code does not match.
	     */
	    public static Critical fromCode(int code){
	        for (Critical e: Critical.allValues){
	            if (e.getCode() == code){
	                return e;
	            }
	        }
	        return Critical.UNKNOWN;
	    }
	}
	
	protected final Present mPresent;
	protected final Discharging mDischarging;
	protected final Charging mCharging;
	protected final Critical mCritical;
	
	/**
	 * @param aData power state byte, four 2-bit fields from the lowest bits up
	 */
	public BTLEBatteryPowerState(byte aData) {
		mPresent = Present.fromCode((aData >> 0) & 0x03);
		mDischarging =  Discharging.fromCode((aData >> 2) & 0x03);
		mCharging = Charging.fromCode((aData >> 4) & 0x03);
		mCritical = Critical.fromCode((aData >> 6) & 0x03);
	}
	
	protected BTLEBatteryPowerState(Present aPresent, Discharging aDischarging, Charging aCharging, Critical aCrticial) {
		mPresent = aPresent;
		mDischarging = aDischarging;
		mCharging = aCharging;
		mCritical = aCrticial;
	}
	
	public BTLEBatteryPowerState() {
		this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
	}
	
	public Present getPresent() {
		return mPresent;
	}
	
	public Charging getCharging() {
		return mCharging;
	}
	
	public Discharging getDischarging() {
		return mDischarging;
	}
	
	public Critical getCritical() {
		return mCritical;
	}
	
	@Override
	public String toString() {
		return "BTLEBatteryPowerState " +
				"[present=" + mPresent + 
				", charging=" + mCharging + 
				", discharging=" + mDischarging + 
				", critical=" + mCritical + 
				"]";
	}
	
}
