/*
 * Describes an ANT adapter (version string, built-in flag, capabilities, adapter id and continuous
 * scan support) and moves it across Android IPC as a Parcelable with a versioned layout.
 * writeToParcel writes a version number first, then the fields in a fixed order, with the
 * capabilities in their own ParcelPacker block. readFromParcel must read in exactly that order.
 * The parcel version an object was read with is kept, so writing it again reproduces that layout.
 */
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dsi.ant.channel.ipc.utility.ParcelPacker;
import com.dsi.ant.channel.ipc.utility.ParcelUnpacker;

import java.util.UUID;

public final class AdapterInfo implements Parcelable
{
   private static final String TAG = AdapterInfo.class.getSimpleName();

   private static final int PARCEL_VERSION_INITIAL = 1;
   private static final int PARCEL_VERSION_CONTINUOUS_SCAN = 2;

   /**
    * Both halves are -1. The public constructor never sets an id, so objects built with it report
    * this value until setAdapterId is called.
    */
   private static final UUID DEFAULT_INVALID_ADAPTER_ID = new UUID(-1, -1);

   public static final Parcelable.Creator<AdapterInfo> CREATOR
         = new Parcelable.Creator<AdapterInfo>()
   {
      @Override
      public AdapterInfo createFromParcel(Parcel in)
      {
         return new AdapterInfo(in);
      }

      @Override
      public AdapterInfo[] newArray(int size)
      {
         return new AdapterInfo[size];
      }
   };

   private String mVersionString;

   private boolean mIsBuiltIn;
   private Capabilities mCapabilities;

   private UUID mAdapterId = DEFAULT_INVALID_ADAPTER_ID;

   /**
    * Boxed so that null can mean the parcel came from version 1, which did not carry this flag.
    */
   private Boolean mContinuousScanSupported;

   /**
    * The constructor sets version 2. Objects read from a parcel keep the version returned by
    * readFromParcel, which is never above 2.
    */
   private final int mCurrentParcelVersion;

   public AdapterInfo(String versionString, Capabilities capabilities, boolean isBuiltIn, boolean continuousScanSupported)
   {
      mVersionString = versionString;
      mCapabilities = capabilities;
      mIsBuiltIn = isBuiltIn;
      mContinuousScanSupported = continuousScanSupported;

      mCurrentParcelVersion = PARCEL_VERSION_CONTINUOUS_SCAN;
   }

   private AdapterInfo(Parcel parcelIn)
   {
      mCurrentParcelVersion = readFromParcel(parcelIn);
   }

   public boolean isBuiltIn()
   {
      return mIsBuiltIn;
   }

   public String getVersionString()
   {
      return mVersionString;
   }

   public Capabilities getCapabilities()
   {
      return mCapabilities;
   }

   public UUID getAdapterId()
   {
      return mAdapterId;
   }

   void setAdapterId(UUID adapterId)
   {
      mAdapterId = adapterId;
   }

   public Boolean isContinuousScanSupported()
   {
      return mContinuousScanSupported;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      ParcelPacker packer = new ParcelPacker(out);

      out.writeInt(mCurrentParcelVersion);

      out.writeString(mVersionString);
      out.writeValue(mIsBuiltIn);
      out.writeValue(mAdapterId);

      ParcelPacker capabilitiesPacker = new ParcelPacker(out);
      out.writeParcelable(mCapabilities, flags);
      capabilitiesPacker.finish();

      // A version-1 object is written without the flag, which matches what a version-1 reader
      // expects.
      if(mCurrentParcelVersion >= PARCEL_VERSION_CONTINUOUS_SCAN)
      {
         out.writeValue(mContinuousScanSupported);
      }

      packer.finish();
   }

   public int readFromParcel(Parcel in)
   {
      ParcelUnpacker unpacker = new ParcelUnpacker(in);

      int parcelVersion = in.readInt();
      // A parcel from a newer sender is read with the version-2 layout. For example, version 5 is
      // capped to 2, so this object will later write itself as version 2.
      if(parcelVersion > PARCEL_VERSION_CONTINUOUS_SCAN)
      {
         Log.i(TAG, "Decoding version " + parcelVersion + " AntContinuousScanController parcel with version "+PARCEL_VERSION_CONTINUOUS_SCAN+" parser.");
         parcelVersion = PARCEL_VERSION_CONTINUOUS_SCAN;
      }

      mVersionString = in.readString();
      mIsBuiltIn = (boolean) in.readValue(Boolean.class.getClassLoader());
      mAdapterId = (UUID) in.readValue(UUID.class.getClassLoader());

      ParcelUnpacker capabilitiesUnpacker = new ParcelUnpacker(in);
      mCapabilities = in.readParcelable(Capabilities.class.getClassLoader());
      capabilitiesUnpacker.finish();

      // Version 1 leaves the flag null. Version 2, including a capped newer version, reads it as a
      // boxed Boolean.
      switch(parcelVersion)
      {
         case PARCEL_VERSION_INITIAL:
            // !!! Special cases for reading older parcel versions !!!

            // This is support for the initial version (PARCEL_VERSION_INITIAL)
            // Explicitly 'reset' the value because if this AdapterInfo is being re-used this attribute might have a value.
            // This prevents an old parcel format from being identified as a continuous scan adapter.
            mContinuousScanSupported = null;
            break;

         // !!! Begin read implementation for newer parcel versions !!!
         default:
            mContinuousScanSupported = (Boolean) in.readValue(Boolean.class.getClassLoader());
      }

      // Finishing the outer unpacker last mirrors packer.finish at the end of writeToParcel.
      unpacker.finish();

      return parcelVersion;
   }
}
