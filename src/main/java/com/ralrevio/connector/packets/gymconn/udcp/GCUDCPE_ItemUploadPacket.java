/*
 * Decodes the payload of an upload-related event, where the event code, already read by the
 * caller, decides which bytes follow. An error event reads one error-code byte, a
 * processing-finished event reads the fatal and warning issue counts, and a progress event reads
 * one progress byte. Fields the event does not carry keep -1 or null. Any other event code is
 * rejected with PacketDecodingError.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode;

public class GCUDCPE_ItemUploadPacket extends GCUDCPE_Packet {

    @NonNull
    private final GCUDCP_EventCode eventCode;

    // non-null for UPLOAD_ERROR
    @Nullable
    private final GCUDCP_UploadErrorCode errorCode;

    // read for UPLOAD_PROCESSING_FINISHED, else -1
    private final int numFatalIssues;

    // read for UPLOAD_PROCESSING_FINISHED, else -1
    private final int numWarningIssues;

    // read for UPLOAD_ITEM_PROCESSING_PROGRESS, else -1
    private final int uploadProgress;

    /**
     * The decoder must sit just past the event-code byte, where GCUDCPE_Packet.create leaves it.
     */
    public GCUDCPE_ItemUploadPacket(@NonNull Decoder d, @NonNull GCUDCP_EventCode eventCode) throws PacketDecodingError {
        super(Type.GCUDCPE_ItemUploadPacket);

        this.eventCode = eventCode;

        // Locals hold the defaults so that each final field is assigned exactly once after the
        // switch, whichever branch runs.
        GCUDCP_UploadErrorCode errorCode = null;
        int numFatalIssues = -1;
        int numWarningIssues = -1;
        int uploadProgress = -1;

        switch (eventCode) {
            case UPLOAD_ERROR: {
                final int uploadErrorCodeInt = d.uint8();
                errorCode = GCUDCP_UploadErrorCode.fromCode(uploadErrorCodeInt);
                // An unknown error byte fails the whole packet instead of storing null, so
                // getErrorCode is non-null for every UPLOAD_ERROR packet built here.
                if (errorCode == null) {
                    throw new PacketDecodingError("GCUDCPE_ItemUploadPacket invalid GCUDCP_UploadErrorCode " + uploadErrorCodeInt);
                }
                break;
            }
            case UPLOAD_PROCESSING_FINISHED: {
                numFatalIssues = d.uint8();
                numWarningIssues = d.uint8();
                break;
            }
            // These codes are routed to other packet classes by GCUDCPE_Packet.create, so
            // receiving one here means the event was passed to the wrong class.
            case USER_INFO_IN_EFFECT_EVENT:
            case UPLOAD_ISSUE_FETCHED:
            case UPLOAD_ISSUE_FETCHING_COMPLETE:
            case NONE:
                throw new PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + eventCode);

            case UPLOAD_ITEM_PROCESSING_PROGRESS: {
                uploadProgress = d.uint8();
                break;
            }
        }

        this.errorCode = errorCode;
        this.numFatalIssues = numFatalIssues;
        this.numWarningIssues = numWarningIssues;
        this.uploadProgress = uploadProgress;
    }

    @NonNull
    public GCUDCP_EventCode getEventCode() {
        return eventCode;
    }

    @Nullable
    public GCUDCP_UploadErrorCode getErrorCode() {
        return errorCode;
    }

    public int getNumFatalIssues() {
        return numFatalIssues;
    }

    public int getNumWarningIssues() {
        return numWarningIssues;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }
}
