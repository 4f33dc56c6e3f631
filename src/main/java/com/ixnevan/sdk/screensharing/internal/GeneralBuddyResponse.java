/*
 * Turns a buddy-list response into feedback for the user. onResponse records the status and, for a
 * non-Ok status, picks a message, then posts this object to the MAIN executor. There, run calls
 * the success runnable, or shows a toast and calls the failure runnable. The message comes from
 * using messageId as an index into messageIds and filling that resource with up to three response
 * strings from the command. It falls back to defaultMessage when the index is out of range or
 * formatting fails. state and message are written in onResponse and read later in run, so run
 * depends on onResponse having set them first.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.util.IllegalFormatException;

public class GeneralBuddyResponse implements BuddyListManager.ResponseCallback, Runnable
{
    /**
     * Both runnables are called from run on the MAIN executor, not on the thread that calls
     * onResponse; either may be null.
     */
    private final Runnable onSuccess;
    private final Runnable onFailure;
    /**
     * Starts as Undefined, which run treats like any other non-Ok status.
     */
    private BuddyListManager.ResponseCallback.ResponseStatus state = BuddyListManager.ResponseCallback.ResponseStatus.Undefined;
    /**
     * Set only for non-Ok responses; an Ok response leaves any earlier value in place, and run
     * does not read it in that case.
     */
    private String message;

    /**
     * Sized 67, so indices 0 through 66 are valid; onResponse checks messageId against this length
     * before indexing.
     */
    private static final int[] messageIds = new int[67];
    
    static
    {
        // indices are the status codes delivered with the response
        messageIds[0] = R.string.tv_IDS_BUDDY_SERVERERROR_1;
        // Indices 0 and 1 map to the same resource.
        messageIds[1] = R.string.tv_IDS_BUDDY_SERVERERROR_1;
        messageIds[2] = R.string.tv_IDS_BUDDY_SERVERERROR_2;
        messageIds[3] = R.string.tv_IDS_BUDDY_SERVERERROR_3;
        messageIds[4] = R.string.tv_IDS_BUDDY_SERVERERROR_4;
        messageIds[5] = R.string.tv_IDS_BUDDY_SERVERERROR_5;
        messageIds[6] = R.string.tv_IDS_BUDDY_SERVERERROR_6;
        messageIds[7] = R.string.tv_IDS_BUDDY_SERVERERROR_7;
        messageIds[8] = R.string.tv_IDS_BUDDY_SERVERERROR_8;
        messageIds[9] = R.string.tv_IDS_BUDDY_SERVERERROR_9;
        messageIds[10] = R.string.tv_IDS_BUDDY_SERVERERROR_10;
        messageIds[11] = R.string.tv_IDS_BUDDY_SERVERERROR_11;
        messageIds[12] = R.string.tv_IDS_BUDDY_SERVERERROR_12;
        messageIds[13] = R.string.tv_IDS_BUDDY_SERVERERROR_13;
        messageIds[14] = R.string.tv_IDS_BUDDY_SERVERERROR_14;
        messageIds[15] = R.string.tv_IDS_BUDDY_SERVERERROR_15;
        messageIds[16] = R.string.tv_IDS_BUDDY_SERVERERROR_16;
        messageIds[17] = R.string.tv_IDS_BUDDY_SERVERERROR_17;
        messageIds[18] = R.string.tv_IDS_BUDDY_SERVERERROR_18;
        messageIds[19] = R.string.tv_IDS_BUDDY_SERVERERROR_19;
        messageIds[20] = R.string.tv_IDS_BUDDY_SERVERERROR_20;
        messageIds[21] = R.string.tv_IDS_BUDDY_SERVERERROR_21;
        messageIds[22] = R.string.tv_IDS_BUDDY_SERVERERROR_22;
        messageIds[23] = R.string.tv_IDS_BUDDY_SERVERERROR_23;
        messageIds[24] = R.string.tv_IDS_BUDDY_SERVERERROR_24;
        messageIds[25] = R.string.tv_IDS_BUDDY_SERVERERROR_25;
        messageIds[26] = R.string.tv_IDS_BUDDY_SERVERERROR_26;
        messageIds[27] = R.string.tv_IDS_BUDDY_SERVERERROR_27;
        messageIds[28] = R.string.tv_IDS_BUDDY_SERVERERROR_28;
        messageIds[29] = R.string.tv_IDS_BUDDY_SERVERERROR_29;
        messageIds[30] = R.string.tv_IDS_BUDDY_SERVERERROR_30;
        messageIds[31] = R.string.tv_IDS_BUDDY_SERVERERROR_31;
        messageIds[32] = R.string.tv_IDS_BUDDY_SERVERERROR_32;
        messageIds[33] = R.string.tv_IDS_BUDDY_SERVERERROR_33;
        messageIds[34] = R.string.tv_IDS_BUDDY_SERVERERROR_34;
        messageIds[35] = R.string.tv_IDS_BUDDY_SERVERERROR_35;
        messageIds[36] = R.string.tv_IDS_BUDDY_SERVERERROR_36;
        messageIds[37] = R.string.tv_IDS_BUDDY_SERVERERROR_37;
        messageIds[38] = R.string.tv_IDS_BUDDY_SERVERERROR_38;
        messageIds[39] = R.string.tv_IDS_BUDDY_SERVERERROR_39;
        messageIds[40] = R.string.tv_IDS_BUDDY_SERVERERROR_40;
        messageIds[41] = R.string.tv_IDS_BUDDY_SERVERERROR_41;
        messageIds[42] = R.string.tv_IDS_BUDDY_SERVERERROR_42;
        messageIds[43] = R.string.tv_IDS_BUDDY_SERVERERROR_43;
        messageIds[44] = R.string.tv_IDS_BUDDY_SERVERERROR_44;
        messageIds[45] = R.string.tv_IDS_BUDDY_SERVERERROR_45;
        messageIds[46] = R.string.tv_IDS_BUDDY_SERVERERROR_46;
        messageIds[47] = R.string.tv_IDS_BUDDY_SERVERERROR_47;
        messageIds[48] = R.string.tv_IDS_BUDDY_SERVERERROR_48;
        messageIds[49] = R.string.tv_IDS_BUDDY_SERVERERROR_49;
        messageIds[50] = R.string.tv_IDS_BUDDY_SERVERERROR_50;
        messageIds[51] = R.string.tv_IDS_BUDDY_SERVERERROR_51;
        messageIds[52] = R.string.tv_IDS_BUDDY_SERVERERROR_52;
        messageIds[53] = R.string.tv_IDS_BUDDY_SERVERERROR_53;
        messageIds[54] = R.string.tv_IDS_BUDDY_SERVERERROR_54;
        messageIds[55] = R.string.tv_IDS_BUDDY_SERVERERROR_55;
        messageIds[56] = R.string.tv_IDS_BUDDY_SERVERERROR_56;
        messageIds[57] = R.string.tv_IDS_BUDDY_SERVERERROR_57;
        messageIds[58] = R.string.tv_IDS_BUDDY_SERVERERROR_58;
        messageIds[59] = R.string.tv_IDS_BUDDY_SERVERERROR_59;
        messageIds[60] = R.string.tv_IDS_BUDDY_SERVERERROR_60;
        messageIds[61] = R.string.tv_IDS_BUDDY_SERVERERROR_61;
        messageIds[62] = R.string.tv_IDS_BUDDY_SERVERERROR_62;
        messageIds[63] = R.string.tv_IDS_BUDDY_SERVERERROR_63;
        messageIds[64] = R.string.tv_IDS_BUDDY_SERVERERROR_64;
        messageIds[65] = R.string.tv_IDS_BUDDY_SERVERERROR_65;
        messageIds[66] = R.string.tv_IDS_BUDDY_SERVERERROR_66;
    }

    /**
     * Without callbacks a success does nothing visible and a failure only shows the toast.
     */
    public GeneralBuddyResponse()
    {
        onSuccess = null;
        onFailure = null;
    }

    public GeneralBuddyResponse(Runnable aOnSuccess, Runnable aOnFailure)
    {
        onSuccess = aOnSuccess;
        onFailure = aOnFailure;
    }

    @Override
    public void onResponse(BuddyListManager.ResponseCallback.ResponseStatus status, String defaultMessage, int messageId,
            BuddyCommand command)
    {
        state = status;
        if (status != BuddyListManager.ResponseCallback.ResponseStatus.Ok)
        {
            // Example: messageId 66 formats messageIds[66], while 67 or -1 fail this check and use
            // defaultMessage unchanged.
            if ((messageId >= 0) && (messageId < messageIds.length))
            {
                EmptyStringParam MsgStr1 = command.getStringField(CommandCode.MessageField.ResponseString1);
               
                // A field reported as EmptyStringParam.EMPTY becomes a null format argument
                // instead of its payload; the same holds for the second and third strings.
                String MsgStr1Value = ((MsgStr1 != EmptyStringParam.EMPTY)?MsgStr1.payload:null);
                EmptyStringParam MsgStr2 = command.getStringField(CommandCode.MessageField.ResponseString2);
                String MsgStr2Value = ((MsgStr2 != EmptyStringParam.EMPTY)?MsgStr2.payload:null);
                EmptyStringParam MsgStr3 = command.getStringField(CommandCode.MessageField.ResponseString3);
                String MsgStr3Value = ((MsgStr3 != EmptyStringParam.EMPTY)?MsgStr3.payload:null);
                
                try
                {
                    // A resource whose placeholders do not fit these three arguments throws
                    // IllegalFormatException, which is caught here and replaced by defaultMessage.
                    message = ContextHelper.getFormattedString(messageIds[messageId], MsgStr1Value,MsgStr2Value, MsgStr3Value);
                } catch (IllegalFormatException e)
                {
                    Logging.error("GeneralBuddyResponse","IllegalFormatException on message id " + messageId);
                    message = defaultMessage;

                } 
            }
            else
            {
                message = defaultMessage;
            }
            
        }
        // run is handed to the MAIN executor for every status, Ok included, so the callbacks and
        // the toast never run inline in this method.
        ExecutorType.MAIN.execute(this);
    }

    @Override
    public void run()
    {
        if (state == BuddyListManager.ResponseCallback.ResponseStatus.Ok)
        {
            if (onSuccess != null)
            {
                onSuccess.run();
            }
        } else
        {
            // The toast is shown before onFailure runs, for every non-Ok state including
            // Undefined, with whatever message was last set.
            TvNotificationManager.showToast(message);
            if (onFailure != null)
            {
                onFailure.run();
            }
        }
    }
}
