/*
 * Provides a start/stop lifecycle around one BroadcastReceiver, plus static helpers that pack
 * arrays of values into intent extras and unpack them. start stores the Context and lets the
 * subclass fill an IntentFilter and register the receiver. stop unregisters and clears the
 * Context, and a non-null Context is what marks the listener as running. Every broadcast that
 * reaches the receiver goes through dispatchReceive, which forwards it to the subclass's onReceive
 * only while running. The create/extract pairs share one layout, with extras keyed value0, value1
 * and so on, and extraction reads them until the first missing key.
 */
package com.ralrevio.common.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class IntentListener {

    private static final Logger logger = new Logger("IntentListener");
    
    /********************************************************************************************
     * * * * Lifecycle
     ********************************************************************************************/
    
    private @Nullable Context context;    
    
    /**
     * Return true if is now true
     */
    public boolean start(Context context) {
        logger.d("start");
        // A second start is ignored and returns false, and the earlier Context and registration
        // stay in place.
        if (this.context == null) {
            // Assigned before registerReceiver because subclass implementations read it through
            // getContext to register; starting with null leaves the listener stopped, so a later
            // start runs again.
            this.context = context;
            IntentFilter filter = new IntentFilter();
            populateFilter(filter);
            registerReceiver(filter);
            return true;
        }
        logger.d("start already started");
        return false;
    }
    
    /**
     * Return true if is now false
     */
    public boolean stop() {
        logger.d("stop");
        if (context != null) {
            // Unregistered before the Context is cleared, since unregisterReceiver looks the
            // Context up through getContext.
            unregisterReceiver();
            context = null;
            return true;
        }
        logger.d("stop already stopped");
        return false;
    }
    
    public final boolean isRunning() {
        return (context != null);
    }
    
    protected abstract void registerReceiver(IntentFilter filter);
    protected abstract void unregisterReceiver();
    
    /********************************************************************************************
     * * * * Env
     ********************************************************************************************/
    
    protected @Nullable Context getContext() {
        return context;
    }
    
    /********************************************************************************************
     * * * * Reception
     ********************************************************************************************/
    
    /**
     * Will be called ONLY if isRunning() == true.
     */
    protected abstract void onReceive(@NonNull String action, @NonNull Intent intent);
    
    /**
     * Created once per listener, so registration and unregistration act on the same receiver
     * object; intents without an action are dropped before dispatch.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if (action != null)
                dispatchReceive(action, intent);
        }
    };
    
    private void dispatchReceive(@NonNull String action, @NonNull Intent intent) {
        logger.v("dispatchOnReceive", action);
        
        // A broadcast that arrives while the Context is null, for example after stop, is logged
        // and dropped instead of reaching the subclass.
        if (isRunning())
            onReceive(action, intent);
        else
            logger.w("dispatchOnReceive unexpected intent while stopped", action);
    }
        
    /********************************************************************************************
     * * * * Filtering
     ********************************************************************************************/
    
    protected abstract void populateFilter(@NonNull IntentFilter filter);
    
    /********************************************************************************************
     * * * * Broadcasting Helpers
     ********************************************************************************************/
    
    // Integer
    public static @NonNull Intent createIntegerIntent(@NonNull String action, @NonNull int... vals) {
        // Each value goes under value0, value1 and so on, in argument order: ("A", 5, 7) puts
        // value0=5 and value1=7, and passing no values gives an intent with no extras.
        Intent intent = new Intent(action);
        int valNum = 0;
        for (int val : vals)
            intent.putExtra("value" + valNum++, val);
        return intent;
    }
    
    protected static @NonNull int[] extractIntegers(@NonNull Intent intent) {
        List<Integer> vals = new ArrayList<Integer>();
        
        int valNum = 0;
        // Reading stops at the first index with no extra, so value0=5 and value1=7 yield [5, 7],
        // and an intent without value0 yields an empty array.
        while (intent.hasExtra("value" + valNum)) {
            vals.add(intent.getIntExtra("value" + valNum++, 0));
        }
        
        int[] intVals = new int[vals.size()];
        for (int idx = 0; idx < vals.size(); ++idx) {
            intVals[idx] = vals.get(idx);
        }
        return intVals;
    }
    
    // Float
    public static @NonNull Intent createFloatIntent(@NonNull String action, @NonNull float... vals) {
        Intent intent = new Intent(action);
        int valNum = 0;
        for (float val : vals)
            intent.putExtra("value" + valNum++, val);
        return intent;
    }
    
    protected static @NonNull float[] extractFloats(@NonNull Intent intent) {
        List<Float> vals = new ArrayList<Float>();
        
        int valNum = 0;
        while (intent.hasExtra("value" + valNum)) {
            // hasExtra has already confirmed the key, so the 0f default is never the result for an
            // absent key.
            vals.add(intent.getFloatExtra("value" + valNum++, 0f));
        }
        
        float[] floatVals = new float[vals.size()];
        for (int idx = 0; idx < vals.size(); ++idx) {
            floatVals[idx] = vals.get(idx);
        }
        return floatVals;
    }
    
    // Boolean
    public static @NonNull Intent createBooleanIntent(@NonNull String action, @NonNull boolean... vals) {
        Intent intent = new Intent(action);
        int valNum = 0;
        for (boolean val : vals)
            intent.putExtra("value" + valNum++, val);
        return intent;
    }
    
    protected static @NonNull boolean[] extractBooleans(@NonNull Intent intent) {
        List<Boolean> vals = new ArrayList<Boolean>();
        
        int valNum = 0;
        while (intent.hasExtra("value" + valNum)) {
            vals.add(intent.getBooleanExtra("value" + valNum++, false));
        }
        
        boolean[] booleanVals = new boolean[vals.size()];
        for (int idx = 0; idx < vals.size(); ++idx) {
            booleanVals[idx] = vals.get(idx);
        }
        return booleanVals;
    }
    
    // String
    public static @NonNull Intent createStringIntent(@NonNull String action, @NonNull String... vals) {
        Intent intent = new Intent(action);
        int valNum = 0;
        for (String val : vals)
            intent.putExtra("value" + valNum++, val);
        return intent;
    }
    
    protected static @NonNull String[] extractStrings(@NonNull Intent intent) {
        List<String> vals = new ArrayList<String>();
        
        int valNum = 0;
        while (intent.hasExtra("value" + valNum)) {
            // A null string passed to createStringIntent still counts as a present key, so the
            // returned array can hold null elements.
            vals.add(intent.getStringExtra("value" + valNum++));
        }
        
        String[] stringVals = new String[vals.size()];
        for (int idx = 0; idx < vals.size(); ++idx) {
            stringVals[idx] = vals.get(idx);
        }
        return stringVals;
    }
    
    // Bitmap
    public static @NonNull Intent createBitmapIntent(@NonNull String action, @NonNull Bitmap... vals) {
        Intent intent = new Intent(action);
        int valNum = 0;
        for (Bitmap val : vals) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Each bitmap travels as PNG bytes; PNG is lossless, so the quality argument of 100
            // has no effect on the output.
            val.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            intent.putExtra("value" + valNum++, byteArray);
        }
        return intent;
    }
    
    protected static @NonNull Bitmap[] extractBitmaps(@NonNull Intent intent) {
        List<Bitmap> vals = new ArrayList<Bitmap>();
        
        int valNum = 0;
        byte[] byteArray;
        while (intent.hasExtra("value" + valNum)) {
            byteArray = intent.getByteArrayExtra("value" + valNum++);
            // decodeByteArray returns null for bytes it can't decode, so an element of the result
            // can be null.
            vals.add(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
        }
        
        Bitmap[] bitmapVals = new Bitmap[vals.size()];
        for (int idx = 0; idx < vals.size(); ++idx) {
            bitmapVals[idx] = vals.get(idx);
        }
        return bitmapVals;
    }

}
