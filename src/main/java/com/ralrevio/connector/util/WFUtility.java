/*
 * Static helpers for sensor data handling. They cover unit conversions, masks that turn signed
 * Java bytes, shorts and ints into their unsigned values, and mapping between 16-bit Bluetooth
 * UUID prefixes and full 128-bit UUID strings. They also cover hex formatting and parsing,
 * bit-field extraction from byte frames, GATT characteristic lookup and reads, and rough calorie
 * estimates. All methods are static and the only shared state is the logger, so calls need no
 * particular order.
 */
package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.UUID;

public final class WFUtility {

	private static final Logger log = new Logger("WFUtility");

	public static final float KILOGRAMS_PER_POUND = 0.453592f;
	public static final float POUNDS_PER_KILOGRAM = 2.20462f;

	public final static float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;
	
	public static final double FEET_PER_METER = 3.2808399;

	public static final double METERS_PER_MILE = 1609.344;

	public final static double MILES_PER_KILOMETER = 0.621371192;
	
	//----------------------------------------------------------------------
	// Overflow proofing
	//----------------------------------------------------------------------
	
	public static double metersToMiles(double meters) {
		return meters * (1d / METERS_PER_MILE);
	}
	
	public static double metersToFeet(double meters) {
		return meters * FEET_PER_METER;
	}
	
	public static double kilometersToMiles(double kilometers) {
		return kilometers * MILES_PER_KILOMETER;
	}

	public static float kilogramsToPounds(float kilograms) {
		return kilograms * POUNDS_PER_KILOGRAM;
	}

	public static float poundsToKilograms(float pounds) {
		return pounds * KILOGRAMS_PER_POUND;
	}
	
	/**
	 * Casting a byte to short sign-extends it, so the 0xFF mask restores the unsigned value, e.g.
	 * (byte)0xF0 gives 240 rather than -16; the other U* helpers follow the same pattern at their
	 * own widths.
	 */
	public static short UCHAR(byte x) {
		return (short) ((short)x & (short)0xFF);
	}
	
	public static short UCHAR(short x) {
		return (short) (x & (short)0xFF);
	}
	
	public static int USHORT(short x) {
		return (int) (x & (int)0xFFFF);
	}
	
	public static int USHORT(int x) {
		return (int) (x & (int)0xFFFF);
	}

	/**
	 * Masks with 0xFF because the argument is a single byte, so the result is always 0..255.
	 */
	public static int USHORT(byte x) {
		return (int) x & 0xFF;
	}

	/**
	 * The long mask keeps all 32 bits unsigned, e.g. -1 becomes 4294967295, where an int mask
	 * would sign-extend again when widened.
	 */
	public static long ULONG(int x) {
		return (long) (x & 0xFFFFFFFFL);
	}

	public static long ULONG(byte x) {
		return (long) x & 0xFF;
	}
	
	public static int UBYTE(byte x) {
		return (int) (x & 0xFF);
	}
	
	public static int UINT(byte x) {
		return (int) (x & 0xFF);
	}
	
	public static byte USHORT_LSB(short w) {
		return (byte) (w & (short)0x00FF);
	}

	public static byte USHORT_MSB(short w) {
		return (byte) ((w >> 8) & (short)0x00FF);
	}
	
	/**
	 * Masking the LSB stops its sign extension from setting high bits, and the MSB is shifted into
	 * 0xFF00, e.g. LSB 0x34 and MSB 0x12 give 0x1234.
	 */
	public static short MAKE_USHORT(byte ucLSB, byte ucMSB) {
		return (short) ( ( (short)ucLSB & (short)0x00FF ) | ( ( (short)ucMSB << 8 ) & (short)0xFF00 ) );
	}
	
	
	/**
	 * Accepts only digits and lowercase a-f; uppercase letters and any other character are logged
	 * and return 0.
	 */
	public static int toInt(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		
		log.d("char to int logic is WRONG");
		return 0;
	}
	
	public static int getUuidPrefix(UUID uuid) {
		return getUuidPrefix(uuid.toString());
	}
	
	/**
	 * Expects the canonical 36-character form and parses characters 4 to 7 as hex, e.g.
	 * "0000abcd-0000-1000-8000-00805f9b34fb" gives "abcd", which is 43981; a shorter string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int getUuidPrefix(String uuidString) {
		return Integer.parseInt(uuidString.substring(4, 8), 16);
	}
	
	public static String getUuidPrefixString(UUID uuid) {
		return getUuidPrefixString(uuid.toString());
	}
	
	public static String getUuidPrefixString(String uuidString) {
		return uuidString.substring(4, 8);
	}
	
	public static String getHexString(byte[] bytes) {
		if (bytes == null)
			return "";


		StringBuilder sb = new StringBuilder();

		// One space separates bytes and a second one is added before every eighth byte, e.g. bytes
		// 0 to 8 print as "00 01 02 03 04 05 06 07  08".
		for (int i=0; i<bytes.length; i++) {
			
			if(i > 0){
				sb.append(" ");
				if (i % 8 == 0) {
					sb.append(" ");
				}	
			}
			
			// Masking keeps a negative byte to two digits, e.g. (byte)0xF0 prints "F0".
			sb.append(String.format("%02X", bytes[i] & 0xFF));
			

		}

		return sb.toString();
	}
	
	public static UUID uuidFromPrefix(String prefix) {
		return uuidFromPrefix(Integer.parseInt(prefix, 16));
	}
	
	public static UUID uuidFromPrefix(int prefix) {
		return UUID.fromString(toUuid128StringFormat(prefix));
	}
	
	public static String[] parcelUuidsToStringArray(ParcelUuid[] parcelUuids) {
		if (parcelUuids == null) {
			return new String[0];
		}
		String[] stringArray = new String[parcelUuids.length];
		
		for (int i = 0; i < parcelUuids.length; i++) {
			stringArray[i] = parcelUuids[i].toString();
		}
		
		return stringArray;
	}
	
	/**
	 * Integer.toHexString adds no leading zeros, so the prefix fills the four hex digits of the
	 * first group only when it is between 0x1000 and 0xFFFF, e.g. 0xabcd gives
	 * "0000abcd-0000-1000-8000-00805f9b34fb"; uuidFromPrefix passes this string to
	 * UUID.fromString.
	 */
	public static String toUuid128StringFormat(int shortUuid) {
		return "0000" + Integer.toHexString(shortUuid) + "-0000-1000-8000-00805f9b34fb";
	}
	
	public static String toUuid16StringFormat(int shortUuid) {
		return Integer.toHexString(shortUuid);
	}
	
	public static long getBitValue(byte[] byteFrame, int bitLength, int bitStart) {
		long output = 0;
		int offset;
		int byteStart;
		int byteLength;
		int bitCount;
		int position;
		int tmp;

		// Bits are numbered from the least significant bit of byteFrame[0] upward through later
		// bytes. byteLength counts every byte the field touches, e.g. bitStart 10 and bitLength 4
		// give byteStart 1 and byteLength (2+4+7)/8 = 1.
		byteStart = bitStart / 8;
		byteLength = (bitStart % 8 + bitLength + 7) / 8;
		bitCount = 8 * byteStart;

		for (position = byteStart; position < (byteStart + byteLength); position++) {
			tmp = byteFrame[position];
			// Walks the masks 1..128 of each byte and adds only bits at or after bitStart, placing
			// byte k of the span at bit 8*k of output; masking with i also drops the sign
			// extension from assigning the byte to tmp.
			for (int i = 1; i < 256 ; i = i << 1) {
				if (bitCount >= bitStart) {
					offset = 8 * (position - byteStart);
					output += ((long) (tmp & i) << offset);
				}
				bitCount++;
			}
		}

		// Shifts out the bitStart%8 low positions and masks to bitLength bits; in the example
		// above this leaves bits 2 to 5 of byteFrame[1]. A bitLength of 64 or more uses an
		// all-ones mask, because 1L << 64 equals 1L in Java and would give a zero mask.
		return (output >>> (bitStart % 8)) & (bitLength >= 64 ? -1L : (1L << bitLength) - 1);
	}
	
	/**
	 * Returns the first characteristic whose UUID prefix matches, in the order getCharacteristics
	 * lists them, or null when none does.
	 */
	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(BluetoothGattService gattService, int prefix) {
		BluetoothGattCharacteristic result;
		
		for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattService.getCharacteristics()) {
			if (isUUIDPrefixMatch(getUuidPrefixString(bluetoothGattCharacteristic.getUuid().toString()), prefix)) {
				result = bluetoothGattCharacteristic;
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the bytes as text made of pairs of lowercase hex digits and turns each pair into one
	 * value, e.g. the text "1a2b" gives {26, 43}; each loop pass consumes two characters.
	 */
	public static short[] byteToShortArray(byte[] startArray) {
	    char[] charArray = new String(startArray).toCharArray();
	    short[] shortArray = new short[charArray.length/2];

	    for (int index = 0, shortIndex = 0; index < charArray.length; shortIndex++) {
	        int high = Integer.valueOf( hexCharToInt(charArray[index++]) );
	        int low  = Integer.valueOf( hexCharToInt(charArray[index++]) );

	        int value = (16*high) + low;
	        shortArray[shortIndex] = (short)value;
	    }

	    return shortArray;
	}
	
	private static int hexCharToInt(char c) {
	    if (c >= '0' && c <= '9') {
	        return c - '0';
	    }
	    if (c >= 'a' && c <= 'f') {
	        return c - 'a' + 10;
	    }
	    
	    log.d("char to int logic is WRONG");
	    return 0;
	}
	
	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position) {
		return getCharacteristicShort(c, position, 0);
	}
	
	/**
	 * Reads an unsigned 16-bit little-endian value at position plus the offset, and returns 0 when
	 * fewer than two bytes remain there, e.g. a 4-byte value allows positions 0 to 2.
	 */
	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position, int additionalRelativePositionOffset) {
		if (additionalRelativePositionOffset + position + 1 < c.getValue().length)
			return c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, position + additionalRelativePositionOffset);
		return 0;
	}
	
	/**
	 * Compares against the hex of prefix, written without leading zeros and ignoring case, so
	 * "2A37" matches 0x2a37.
	 */
	public static boolean isUUIDPrefixMatch(String uuidString, int prefix) {
		return uuidString.equalsIgnoreCase(Integer.toHexString(prefix));
	}
	
	/**
	 * The result has the longer length, and each position ORs the old byte (or 0 past its end)
	 * with the new byte where present, e.g. {0x01, 0x02} and {0x10} give {0x11, 0x02}.
	 */
	public static byte[] mergeByteArray(byte[] oldByteArray, byte[] newByteArray) {
		byte[] newCharacteristicValue = new byte[Math.max(oldByteArray.length, newByteArray.length)];
		for (int i = 0; i < newCharacteristicValue.length; i++) {
			newCharacteristicValue[i] = i < oldByteArray.length ? oldByteArray[i] : 0;
			if (i + 1 <= newByteArray.length) {
				newCharacteristicValue[i] |= newByteArray[i];
			}
		}
		return newCharacteristicValue;
	}
	
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
	    for (byte element : b) {   
	        sb.append(String.format("%02x", element&0xff));
	    }
	    return sb.toString();
	}
	
	public static String printBoolean(boolean condition) {
		return condition?"true":"false";
	}
	
	/**
	 * Returns calories based on speed and weight
	 * @param workoutTimeSeconds
	 * @param weightlbs
	 * @param avgSpeedMPH
	 * @return calorie total
	 */
	public static double getCaloriesRunning (int workoutTimeSeconds, short weightlbs, float avgSpeedMPH) {
		
		// A rate per minute per kilogram is chosen from the speed band, then multiplied by minutes
		// and by weight in kilograms.
		double workoutTimeMinutes = workoutTimeSeconds / 60.0;
		float caloriesPerMinuteKg = 0f; //in kcal
		// The speed bands below compare against this value in miles per hour; the 4-6 and 6-10 bands use the
		// same rate.
		float avgSpeedMPerHr = avgSpeedMPH;
		// The cast truncates the kilogram weight, e.g. 150 lb gives 68 kg, so 30 minutes at 5 mph
		// gives 30 * 0.079 * 68 ≈ 161.2.
		short weightkg = (short) (weightlbs / 2.20462262);
		
		if (avgSpeedMPerHr < 2 ) { // slow walk 
			caloriesPerMinuteKg = .01f;
		} else if (avgSpeedMPerHr >= 2 && avgSpeedMPerHr < 4) { // med pace
			caloriesPerMinuteKg = .04f;
		} else if (avgSpeedMPerHr >= 4 && avgSpeedMPerHr < 6) { // jog
			caloriesPerMinuteKg = .079f;
		} else if (avgSpeedMPerHr >= 6 && avgSpeedMPerHr < 10) { // run
			caloriesPerMinuteKg = .079f;
		} else if (avgSpeedMPerHr >= 10 && avgSpeedMPerHr < 12) { // fast run
			caloriesPerMinuteKg = .1f;
		} else if (avgSpeedMPerHr >= 12) { // sprint
			caloriesPerMinuteKg = .13f;
		}
						
		return workoutTimeMinutes * caloriesPerMinuteKg * weightkg;
	}
	

	/**
	 * Returns cycling calories based off of power during the workout
	 * @param workoutTimeSeconds
	 * @param powerAverageWorkout
	 * @return calorie total
	 */
	public static float getCaloriesCyclingFromPower(int workoutTimeSeconds, float powerAverageWorkout) {
		// Kilojoules are seconds times average watts over 1000, e.g. 3600 s at 200 W gives 720,
		// and that figure is returned as the calorie total.
		float kj = workoutTimeSeconds * powerAverageWorkout / 1000.0f; 

		return kj;
	}
	
	/**
	 * Returns cycling calories based off of speed during the workout
	 * @param workoutTimeSeconds
	 * @param avgSpeedMPH
	 * @return calorie total
	 */
	public static float getCaloriesCyclingFromSpeed(int workoutTimeSeconds, float avgSpeedMPH) {
		float avgSpeedMS = avgSpeedMPH * 0.44704f; // convert to m/s
		// The rate is a cubic in speed in m/s, e.g. 10 mph = 4.4704 m/s gives (15.69 + 23.06) /
		// 69.78 ≈ 0.555.
		float caloriesPerSecond = (3.509f * avgSpeedMS + 0.2581f * avgSpeedMS * avgSpeedMS * avgSpeedMS) / 69.78f;
	
		// That rate is multiplied by workout minutes, so 3600 s at 10 mph gives about 33.3.
		return caloriesPerSecond * (workoutTimeSeconds / 60.0f);
	}
}
