package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Used to store result data, a bundle and a list of binders.
 * {@link AntIpcResult} is {@link Parcelable} and therefore can be passed across
 * process boundaries.
 */
public class AntIpcResult implements Parcelable
{
    private static final String KEY_BUNDLE_DATA =
        "com.dsi.ant.channel.antipcresult.bundledata";
    private BundleData mBundleData;

    /**
     * {@link android.os.Parcelable.Creator}
     */
    public static final Creator<AntIpcResult> CREATOR = new Creator<AntIpcResult>()
    {
        public AntIpcResult createFromParcel(Parcel source)
        {
            return new AntIpcResult(source);
        }

        public AntIpcResult[] newArray(int size)
        {
            return new AntIpcResult[size];
        }
    };

    /**
     * Creates a new {@link AntIpcResult}.
     */
    public AntIpcResult()
    {
        mBundleData = new BundleData();
    }

    /**
     * Sets the bundle to be returned when {@link #getBundleReturned()} is called.
     *
     * @param data The bundle to return.
     */
    public void setBundle(Bundle data)
    {
        mBundleData.mBundleReturned = data;
    }

    /**
     * Adds a binder reference to be returned when {@link #getBindersReturned()} is called.
     *
     * @param binder The binder reference to add.
     */
    public void addBinder(IBinder binder)
    {
        mBundleData.mBindersReturned.add(binder);
    }

    /**
     * Get the most recent bundle stored by a call to {@link #setBundle(Bundle)}.
     * @return The bundle set by {@link #setBundle(Bundle)}, or null if not set.
     */
    public Bundle getBundleReturned()
    {
        return mBundleData.mBundleReturned;
    }

    /**
     * Get all binders stored by a call to {@link #addBinder(IBinder)}.
     * @return The List containing the binders stored.
     */
    public ArrayList<IBinder> getBindersReturned()
    {
        // This is the stored list itself, so changes made by the caller alter this result.
        return mBundleData.mBindersReturned;
    }

    private AntIpcResult(Parcel source)
    {
        Bundle bundle = source.readBundle();
        // The outer bundle is unparcelled lazily with this class loader; without it getParcelable
        // cannot find the private BundleData class and the read fails.
        bundle.setClassLoader(BundleData.class.getClassLoader());
        mBundleData = bundle.getParcelable(KEY_BUNDLE_DATA);
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        // BundleData travels inside a keyed Bundle, which the private constructor unwraps with the
        // same key.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_BUNDLE_DATA, mBundleData);
        dest.writeBundle(bundle);
    }

    private static final class BundleData implements Parcelable
    {
        private static final int BUNDLE_PARCEL_VERSION_INITIAL = 1;

        public Bundle mBundleReturned = null;
        public ArrayList<IBinder> mBindersReturned = new ArrayList<IBinder>();

        public static final Creator<BundleData> CREATOR =
            new Creator<BundleData>()
            {
                public BundleData createFromParcel(Parcel source)
                {
                    // Parcel version, read and ignored
                    source.readInt();

                    BundleData bundleData = new BundleData();
                    // A null bundle given to setBundle is written as null and read back as null.
                    bundleData.mBundleReturned = source.readBundle();
                    // Must mirror writeBinderList in writeToParcel, keeping the order int, bundle,
                    // binder list.
                    bundleData.mBindersReturned = source.createBinderArrayList();

                    return bundleData;
                }

                public BundleData[] newArray(int size)
                {
                    return new BundleData[size];
                }
            };

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            // The version int must come first, because createFromParcel reads and discards it
            // before the bundle and the binder list, in that order.
            dest.writeInt(BUNDLE_PARCEL_VERSION_INITIAL);

            dest.writeBundle(mBundleReturned);
            dest.writeBinderList(mBindersReturned);
        }
    }

}
