/*
 * Defines a gender enum whose members carry fixed integer codes, with a lookup from each code back
 * to its member that is built once when the enum class loads.
 */
package com.ralrevio.connector.util.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public class GymConnUserData {
	
    public enum FEGender {
    	
    	NONE(0),
    	MALE(1),
    	FEMALE(2)
    	;
    	
    	public final static FEGender[] VALUES = values();
    	
    	private static SparseArray<FEGender> genderByCode = new SparseArray<FEGender>();
    	
    	static {
    		// Fails class loading with an AssertionError if two members share a code, so fromCode
    		// can never map one code to two members.
    		for (FEGender g : VALUES) {
    			if (genderByCode.indexOfKey(g.code) >= 0)
    				throw new AssertionError("Non unique code " + g.code);
    			
    			genderByCode.put(g.code, g);
    		}
    	}
    	
    	private final int code;
    	
    	private FEGender(int code) {
    		this.code = code;
    	}
    	
    	@NonNull
    	public int getCode() {
    		return code;
    	}
    	
        @Nullable
        public static FEGender fromCode(@NonNull int code) {
        	// Returns null for any code not in the table, for example 7.
        	return genderByCode.get(code);
        }

        @NonNull
        public boolean isMale() {
            return this == MALE;
        }
        
        @NonNull
        public boolean isFemale() {
            return this == FEMALE;
        }
        
    }
    
}
