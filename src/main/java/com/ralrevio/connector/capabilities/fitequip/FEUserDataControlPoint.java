package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Collection;
import java.util.List;

/**
 * A FEUserDataControlPoint is used to send UserData to FE.
 */
public interface FEUserDataControlPoint extends Capability {

    // ---------------------------------------------------------------------------------------------
    // FEVendor - the Caller of sendUserData
    // ---------------------------------------------------------------------------------------------

    enum FEVendor {
        /**
         * NULL at code 0 is a real constant, so fromCode(0) returns FEVendor.NULL rather than Java
         * null.
         */
        NULL(                       0),
        WAHOO_FITNESS(              1),
        /**
         * Codes jump from 1 to 257; fromCode returns Java null for every code in between.
         */
        STAR_TRAC(                  257),
        STAIRMASTER(                258),

        ;

        /**
         * Shared public array from values(); writing into it changes it for every caller.
         */
        @NonNull
        public static final FEVendor[] VALUES = FEVendor.values();

        @NonNull
        private static SparseArray<FEVendor> codeToVendor = new SparseArray<>();

        static {
            for (FEVendor type : VALUES) {
                // A duplicate code throws AssertionError during class initialisation. After that,
                // later uses of the enum fail with NoClassDefFoundError.
                if (codeToVendor.indexOfKey(type.code) >= 0)
                    throw new AssertionError("Non unique code " + type.code);
                codeToVendor.put(type.code, type);
            }
        }

        private final int code;

        FEVendor(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Java null for any code without a vendor, so check the result before use.
         */
        @Nullable
        public static FEVendor fromCode(int code) {
            return codeToVendor.get(code);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FEItemType - the Type of item
    // ---------------------------------------------------------------------------------------------

    enum FEItemType {
        /**
         * NULL at code 0 is a real constant; only codes other than 0 and 1 give Java null from
         * fromCode.
         */
        NULL(                           0),
        WORKOUT_PROGRAM(                1),

        ;

        @NonNull
        public static final FEItemType[] VALUES = FEItemType.values();

        @NonNull
        private static SparseArray<FEItemType> codeToType = new SparseArray<>();

        static {
            for (FEItemType type : VALUES) {
                if (codeToType.indexOfKey(type.code) >= 0)
                    throw new AssertionError("Non unique code " + type.code);
                codeToType.put(type.code, type);
            }
        }

        private final int code;

        FEItemType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Java null for any code other than 0 or 1.
         */
        @Nullable
        public static FEItemType fromCode(int code) {
            return codeToType.get(code);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FEResult
    // ---------------------------------------------------------------------------------------------

    enum FEResult {
        /**
         * Returned directly by the send methods and also delivered through Listener callbacks.
         */
        SUCCESS,
        FAILED,
        BUSY,
        USER_CANCELED,
        /** A failure caused by BTLE issues, sending an invalid request or we don't know yet what went wrong. */
        UNABLE_TO_SEND,
        /** Attempted to send an unsupported command to a peer (sensor/device). */
        REJECTED,
        TIMEOUT,
        DEVICE_CONNECTION_LOST,

        ;

        /**
         * Only SUCCESS counts; BUSY, TIMEOUT and every other value return false.
         */
        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FEIssueLevel - the severity of an Abnormal Data Item
    // ---------------------------------------------------------------------------------------------

    enum FEIssueLevel {
        WARNING,
        FATAL,
    }

    // ---------------------------------------------------------------------------------------------
    // FEUploadIssueType - the types of Upload Issue
    // ---------------------------------------------------------------------------------------------

    /**
     * Issue types reported in the Abnormal Data Item Notification data, including finer
     * grained issue types such as INVALID_VALUE_MUST_BE_INTEGER.
     */
    enum FEUploadIssueType {
        /**
         * NO_ISSUE is a constant in its own right, so an issue can report a type that means no
         * problem.
         */
        NO_ISSUE,
        UNEXPECTED_OR_NOT_PERMITTED,
        ITEM_NOT_PERMITTED,
        MISSING_ITEM,
        UNTERMINATED_ITEM_OR_ARRAY,
        REQUIRED_ITEM_MISSING,
        UNRECOGNIZED_PARAMETER_OR_SYNTAX,
        UNRECOGNIZED_PARAMETER,
        UNRECOGNIZED_SYNTAX,
        UNRECOGNIZED_UNABLE_TO_PARSE_VALUE,
        INVALID_VALUE,
        INVALID_VALUE_MUST_NOT_BE_ZERO,
        INVALID_VALUE_MUST_NOT_BE_NULL,
        INVALID_VALUE_MUST_BE_INTEGER,
        INVALID_VALUE_MUST_BE_POSITIVE_INTEGER,
        INVALID_VALUE_MUST_BE_NUMBER,
        INVALID_VALUE_MUST_BE_POSITIVE_NUMBER,
        INVALID_VALUE_MUST_BE_ASCII_STRING,
        INVALID_VALUE_UTF8_STRING,
        INVALID_VALUE_OUT_OF_RANGE,
        INVALID_LENGTH_OR_COUNT,
        INVALID_LENGTH_OR_COUNT_FOR_ARRAY,
        INVALID_LENGTH_OR_COUNT_FOR_STRING,

        ;
    }

    // ---------------------------------------------------------------------------------------------
    // FEUploadIssueTypeSimple - the Simple FE Upload issue types
    // ---------------------------------------------------------------------------------------------

    enum FEUploadIssueTypeSimple {
        /**
         * Coarser counterpart of FEUploadIssueType; every FEUploadItemIssue exposes both.
         */
        NO_ISSUE,
        UNEXPECTED_NOT_PERMITTED,
        MISSING_ITEM,
        UNRECOGNIZED_PARAMETER_OR_SYNTAX,
        INVALID_VALUE,
        INVALID_LENGTH_OR_COUNT,
        ;
    }

    // ---------------------------------------------------------------------------------------------
    // FEUploadItem
    // ---------------------------------------------------------------------------------------------

    interface FEUploadItem {

        /**
         * getItemFormatID is a signed byte, so values above 127 read as negative. Mask with 0xFF
         * to get the unsigned value; for example, 0xC8 reads as -56.
         */
        @NonNull
        FEVendor getVendor();

        @NonNull
        FEItemType getItemType();

        byte getItemFormatID();

        @NonNull
        byte[] getUploadData();
    }

    // ---------------------------------------------------------------------------------------------
    // FEUploadItemIssue
    // ---------------------------------------------------------------------------------------------

    interface FEUploadItemIssue {

        /**
         * The location index and length address the complete upload data; index 12 with length 5
         * covers bytes 12 to 16.
         */
        @NonNull
        FEIssueLevel getIssueLevel();

        /**
         * The four additional-info getters are null unless the issue type is in the INVALID_VALUE
         * or INVALID_LENGTH_OR_COUNT family.
         */
        @NonNull
        FEUploadIssueType getUploadIssueType();

        /**
         * The Simplified FE Upload Issue Type.
         *
         * Only the outer most tag will be reported unless generic errors like missing tag or unterminated tag.
         *
         * For Example if item 000 parameter 001 is malformed you will only get the details for item 000.
         *
         * This is because malformed data means we have no idea what the data means after 001 so you will
         * need to fix item 000 in order to move on.
         *
         * For invalid lengths and counts, only the offending array / string will be reported.
         *
         * @return The Simplified FE Upload Issue Type.
         */
        @NonNull
        FEUploadIssueTypeSimple getUploadIssueTypeSimple();

        //
        // For all issue levels and types
        //

        /**
         * For all issue levels and types the location of the FEUploadItemIssue start in byte[] of the Complete FEUploadItem Data.
         *
         * @return The location of the Information Item in the Complete FEUploadItem Data.
         */
        int getIssueLocationDataIndex();

        /**
         * For all issue levels and types the location of the FEUploadItemIssue length in byte[] of the Complete FEUploadItem Data.
         *
         * @return The location of the Information Item in the Complete FEUploadItem Data.
         */
        int getIssueLocationDataLength();

        //
        // For FEUploadIssueType.INVALID_VALUE_*
        //

        /**
         * @return if issue type is FEUploadIssueType.INVALID_VALUE_* this is the maximum acceptable value, otherwise null.
         */
        @Nullable
        Integer getAdditionalInfoMaximumValue();

        /**
         * @return if issue type is FEUploadIssueType.INVALID_VALUE_* this is the minimum acceptable value, otherwise null.
         */
        @Nullable
        Integer getAdditionalInfoMinimumValue();

        //
        // For FEUploadIssueType.INVALID_LENGTH_OR_COUNT
        //

        /**
         * @return if issue type is FEUploadIssueType.INVALID_LENGTH_OR_COUNT* this is the maximum acceptable length, otherwise null.
         */
        @Nullable
        Integer getAdditionalInfoMaximumLength();

        /**
         * @return if issue type is FEUploadIssueType.INVALID_LENGTH_OR_COUNT* this is the minimum acceptable length, otherwise null.
         */
        @Nullable
        Integer getAdditionalInfoMinimumLength();
    }

    // ---------------------------------------------------------------------------------------------
    // Listener
    // ---------------------------------------------------------------------------------------------

    interface Listener {

        void onUserDataInEffect();

        void onSendUserDataResult(@NonNull FEResult result);

        /**
         * Vendor and workout list are both nullable, so check them whatever the result.
         */
        void onGetSupportedWorkoutsResult(@NonNull FEResult result,
                                          @Nullable FEVendor vendor,
                                          @Nullable List<Integer> supportedWorkoutTypes);

        void onGetIssuesProgress(int issueCount);

        /**
         * The issues parameter is non-null, so a report with no issues arrives as an empty
         * collection.
         */
        void onGetIssuesResult(@NonNull FEResult result,
                               @NonNull Collection<FEUploadItemIssue> issues);

        void onSendUploadItemProgress(int percentComplete);

        /**
         * Hands back the item the result refers to, letting a listener match each result to its
         * upload.
         */
        void onSendUploadItemResult(@NonNull FEResult result,
                                    @NonNull FEUploadItem uploadItem);
    }


    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Add a listener.
     *
     * @param listener the listener to add.
     */
    void addListener(@NonNull Listener listener);

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove.
     */
    void removeListener(@NonNull Listener listener);

    /**
     * Send FE UserData.
     *
     * @return SUCCESS if request was successfully sent.
     */
    @NonNull
    FEResult sendUserData(@Nullable Weight weight,
                          @Nullable Integer heightCm,
                          @Nullable GymConnUserData.FEGender gender,
                          @Nullable String uid);

    /**
     * Sends a request to the sensor to cancel the session.
     */
    void cancelSendUserData();

    /**
     * Request the supported Workout types.
     *
     * @return SUCCESS if request was successfully sent.
     */
    @NonNull
    FEResult sendGetSupportedWorkouts();

    /**
     * Read the last upload issues.
     *
     * @return SUCCESS if request was successfully sent.
     */
    @NonNull
    FEResult sendGetIssues();

    /**
     * Sends a request to the sensor to cancel the session.
     */
    void cancelGetIssues();

    /**
     * Upload an Item.
     *
     * @return SUCCESS if request was successfully sent.
     */
    @NonNull
    FEResult sendUploadItem(@NonNull FEUploadItem item);

    /**
     * Sends a request to the sensor to cancel the session.
     */
    void cancelSendUploadItem();
}
