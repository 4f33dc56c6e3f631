/*
 * Runs the file-transfer side of a remote session: it answers the partner's capability info,
 * requests a file-transfer session, lists remote folders and moves files in both directions in
 * packets of up to 80 KiB. setImageListener is the single inbound entry point; it offers each
 * command to the download handler, then the upload handler, then to generic handlers for session,
 * listing and error replies. transferType selects which transfer path is live, and
 * transferMetadata carries running progress that is handed to a TransferCallback at each step.
 * Uploads advance one reply at a time over uploadMap, and a file-exists conflict blocks the
 * receiving thread until a dialog button answers through lock.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.AccessControlManager.AccessLevel;
import com.ixnevan.sdk.screensharing.internal.BuddyListManager.ConnectionState;
import com.ixnevan.sdk.screensharing.internal.ConnectionEvent.ConnectionEventType;
import com.ixnevan.sdk.screensharing.internal.DialogButtonEvent.ButtonType;
import com.ixnevan.sdk.screensharing.internal.FileEntry.EntryLocation;
import com.ixnevan.sdk.screensharing.internal.FileEntry.EntryType;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferError;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferOperation;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Runs one transfer at a time. transferType is null while idle and is set back to null by
 * uploadEnd, by a download's ReplyEndFileTransfer or by an OperationDenied error during a
 * transfer.
 */
public class SessionFileTransfer extends AbstractTvSession implements ScreenSharingCallback
{
    /**
     * Monitor shared by showFileExistsDialog, which waits on it, and answerFileExistsDialog, which
     * sets dialogResult and wakes it.
     */
    private Object lock;
    /**
     * Dialog answers map to the codes that processUploadCommands switches on: 1 overwrite, 0 skip,
     * 2 resume. The names given to each DialogButtonEvent in showFileExistsDialog match these
     * field names.
     */
    public ResultCallback fileExistsOverride = new ResultCallback()
    {
        @Override public void onResult(Dialog dialog)
        {
            answerFileExistsDialog(dialog, 1);
        }
    };
    /**
     * Answer code 0 leads to skipUploadFile for the current head entry.
     */
    public ResultCallback fileExistsSkip = new ResultCallback()
    {
        @Override public void onResult(Dialog dialog)
        {
            answerFileExistsDialog(dialog, 0);
        }
    };
    /**
     * Prefixed to each upload entry's path, taken relative to its uploadMap key, to form the name
     * sent to the partner.
     */
    private String remoteBasePath;
    /**
     * Code 2 can only come back when the resume button was added, that is when the partner's copy
     * is smaller than the local file.
     */
    public ResultCallback fileExistsResume = new ResultCallback()
    {
        @Override public void onResult(Dialog dialog)
        {
            answerFileExistsDialog(dialog, 2);
        }
    };
    /**
     * Receives upload progress; uploadEnd clears it, after which upload steps log instead of
     * notifying.
     */
    private TransferCallback uploadCallback;
    /**
     * Directory listing listeners keyed by an integer; every listing reply and every unclaimed
     * error reply notifies all of them, and a non-empty listing or a session end empties the map.
     */
    private Map<Integer, DirectoryListener> listeners;

    /**
     * Key of uploadMap whose list head is the entry being sent; finishing or skipping removes
     * index 0 of this list.
     */
    private String           activeKey;
    /**
     * Head entry being uploaded; uploadFileChunk or uploadResumeInit opens its path when
     * fileStream is null.
     */
    private FileEntry        activeFile;
    /**
     * Maps a local root path to the entries still to upload under it. An entry is removed from the
     * front once it is finished, skipped or, for a directory, announced, and uploadNextFile drops
     * a list once it is empty.
     */
    private Map<String, List<FileEntry>> uploadMap;

    private PathHelper       remotePathHelper;
    /**
     * Open stream of the active upload file; it is closed and nulled when moving to the next file
     * or ending, so each file gets a fresh stream.
     */
    private FileInputStream  fileStream;
    /**
     * Item number sent with each uploaded file and its packages; RequestFiles resets it to 0.
     */
    private int              uploadItemCount;
    /**
     * packageCounter and logThreshold only thin out logging: a package is logged when the counter
     * equals 2 to the power of the threshold, so packages 1, 2, 4, 8, 16 and so on are logged.
     */
    private int              packageCounter;
    /**
     * Packages of the current file; set to 0 when a download file starts and, on uploads, when a
     * file is announced while transferMetadata exists.
     */
    private int              packetCount;
    private int              logThreshold;
    /**
     * Byte offset at which the partner asked an upload to resume, or 0; uploadFileChunk adds it to
     * the per-file progress.
     */
    private long             resumeOffset;
    /**
     * Progress record used in both directions: length holds bytes done overall, width the current
     * item number, lastUpdateTime the bytes done before the current file, startTime the current
     * file's size, endTime the bytes done in it, name the entry path and keyFrame marks a
     * directory; on downloads, height and offset hold the total item and byte counts.
     */
    private EncodedFrame transferMetadata;
    /**
     * Set once RequestSession has gone out, so it is sent once per session; EndSession clears it.
     */
    boolean             sessionRequested;
    /**
     * Download, Upload or null when idle; it decides which handler in setImageListener claims
     * transfer replies, and startDownload refuses to start while it is set.
     */
    private FileTransferOperation transferType;
    private String               partnerName;
    private AccessControlManager accessControl;
    private TransferCallback downloadCallback;
    /**
     * Dialog asking how to handle an existing upload target; the button callback or an interrupt
     * dismisses it.
     */
    private Dialog fileExistsDialog;
    /**
     * -1 while waiting, then 0, 1 or 2 from a button, or 4 after an interrupt.
     */
    private int dialogResult;
    /**
     * Local folder given to startDownload; names received during a download must resolve inside
     * it.
     */
    private String downloadBasePath;


    /**
     * Receives progress for both directions. On the download path a false return refuses the step:
     * it fails the totals step, rejects a directory, skips a file or fails a package write. The
     * upload path ignores the return value.
     */
    public interface TransferCallback
    {
        boolean onTransferResult(DirectoryListener.ResultCode resultCode, FileTransferMessageType operation, EncodedFrame metadata);

        void onRemotePath(String path);
    }
	
	/**
	 * In this class every onListing call passes an empty path and a count of 0, so listeners read
	 * the result from the entries array, which is empty on error.
	 */
	public interface DirectoryListener
	   {
	        public static enum ResultCode
	        {
	            Undefined,
	        	Ok,
	        	Error,
	        	Cancel
	        };
	        
		  public void onListing(ResultCode resultCode, String path, int itemcount, FileEntry[] entries);	
	   }

	@Override
	public void start()
    {

    }



    /**
     * Sends RequestSession with an empty sDir at most once; later calls do nothing until
     * EndSession resets sessionRequested.
     */
    private void requestSession()
    {
        if (!sessionRequested)
        {
            sessionRequested = true;
            StreamCommand request = new StreamCommand(FileTransferMessageType.RequestSession, CommandFlags.destinationParticipantId);
            request.put(FileTransferMessageType.FileTransferField.sDir, "");
            sendCommand(request, false);
        }
    }

    /**
     * Cleans up through the base class first, then reports a close made by the user.
     */
    @Override
    public void stop2()
    {
        super.cleanup();

        handleEvent(CloseReason.ByUser);
    }

    /**
     * Single inbound dispatcher. Because it is synchronized it handles one command at a time per
     * session, and while a file-exists dialog is open inside it, later commands wait for the
     * answer.
     */
    @Override
    public final synchronized void setImageListener(StreamCommand cmd)
    {
        //handle first commands
        if (cmd.getCommandContext() == CommandContext.TVCmdInfo)
        {
            //checking for major version and that we allow only FileTransfer/TV v7 sessions
            String sVersion = cmd.getStringField(CommandContext.ClientCapabilityField.Version).payload;
            // The major version is the text before the first dot, e.g. "7.2.1" gives 7 and "6.0"
            // gives 6. A missing field keeps "0", and a part that won't parse leaves major at 0,
            // so both count as too old.
            String sMajor = "0";
            int    major  = 0;
            if( sVersion != null )
            {
                String[] sArray = sVersion.split("\\.");
                if( sArray.length > 0 )
                    sMajor = sArray[0];
                else
                    Logging.error("SessionFiletransfer", "processCommand(): error getting MajorVersion out of String");
            }
            try
            {
                major = Integer.parseInt(sMajor);
            }
            catch (NumberFormatException e)
            {
                Logging.error("SessionFiletransfer", "processCommand(): major version could not be parsed");
            }
            // A partner below major version 7 gets no capability reply; the session manager is
            // told the version negotiation failed and a toast names 7 as the required version.
            if( major < 7 )
            {
                SessionManager.getInstance().onConnectionEvent(
                        connection.sessionId, ConnectionEventType.ERROR_NEGOTIATE_VERSION);

                Logging.info("SessionFiletransfer", "processCommand(): version not supported");
                TvNotificationManager.showToast(HelperFuncs.formatString(R.string.tv_connectFailedVersion, 7));
            }
            else
            {
                String uName = cmd.getStringField(CommandContext.ClientCapabilityField.UserName).payload;
                int dyngateId = cmd.getIntField(CommandContext.ClientCapabilityField.DyngateID).value;
                String accountalias = cmd.getStringField(CommandContext.ClientCapabilityField.AccountAlias).payload;

                // The buddy list is consulted only while the keep-alive connection is online;
                // otherwise the partner's own fields supply its name.
                BuddyListManager kL = KeepAliveManager.getInstance().getKeepAlive();
                String buddyName = null;
                if( kL.getConnectionState() == ConnectionState.online )
                {
                    Buddy buddyPartner = kL.findBuddyByAccountId(dyngateId);
                    if( buddyPartner != null )
                    {
                        buddyName = buddyPartner.getDisplayName();
                    }
                }

                // The name is chosen in this order: buddy name, account alias, user name, then the
                // numeric id. Missing or empty fields are passed over when the buddy lookup fails.
                if( buddyName == null )
                {
                    if(accountalias != null && !accountalias.equals(""))
                        partnerName = accountalias;
                    else if(uName != null && !uName.equals(""))
                        partnerName = uName;
                    else
                        partnerName = String.valueOf(dyngateId);
                }
                else
                {
                    partnerName = buddyName;
                }

                // The accepted partner info is answered with this side's own TVCmdInfo, which
                // stop() builds and sends.
                stop();
            }
        }
        else
        {
            // Context-based cases are checked first. The download handler and then the upload
            // handler may claim a transfer subtype, and only commands neither of them claims reach
            // the subtype checks below.
            if(cmd.getCommandContext() == CommandContext.TVCmdEcho)
            {
                handleEcho(cmd);
            }
            else if(cmd.getCommandContext() == CommandContext.TVCmd_Permission)
            {
                //we don't use this so ignore the command
                Logging.info("SessionFiletransfer", "received TVCmd_Permission");
            }
            else if(cmd.getCommandContext() == CommandContext.TVCmdSendAccessControl)
            {
                handleAccessControl(cmd);
            }
            else if (cmd.getCommandContext() == CommandContext.TVCmdWindowsSessionInfo)
            {
                // The windows-session info marks the connection as established and triggers the
                // session request.
                handleConnectionEstablished(cmd);
            }
            else if(processDownloadCommands(cmd))
            {

            }
            else if(processUploadCommands(cmd))
            {

            }
            else
            {
                // ReplySession and EndSession both go to handleSessionState, which tells them
                // apart by subtype.
                if (cmd.getCommandSubType() == FileTransferMessageType.ReplySession.getCode())
                {
                    handleSessionState(cmd);
                }

                else if (cmd.getCommandSubType() == FileTransferMessageType.ReplyGetDir.getCode())
                {
                    handleReplyGetDir(cmd);
                }
                else if(cmd.getCommandSubType() == FileTransferMessageType.Abort.getCode())
                {
                    handleAbort(cmd);
                }
                else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyError.getCode())
                {
                    // Reached by every download error and by upload errors that
                    // processUploadCommands did not claim.
                    handleReplyError(cmd);
                }
                else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyRename.getCode())
                {
                    // Rename and delete replies are accepted but change nothing.
                    onReplyRename(cmd);
                }
                else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyDeleteStatus.getCode())
                {
                    onReplyDeleteStatus(cmd);
                }
                else if (cmd.getCommandSubType() == FileTransferMessageType.EndSession.getCode())
                {
                    handleSessionState(cmd);
                }
                else
                {
                    Logging.debug("SessionFiletransfer", "unexpected TVCommand" + cmd.getCommandContext());
                }
            }
        }
    }

    /**
     * Answers a keep-alive echo by sending back the same packet number, only when the PacketNr
     * field's type is above 0.
     */
    private void handleEcho(StreamCommand echo)
    {
        IntField r = echo.getIntField(CommandContext.PacketResultField.PacketNr);
        if (r.type > 0)
        { // we got alive package request from remote device -> reply immediate
            StreamCommand cmd = new StreamCommand(CommandContext.TVCmdEcho, CommandFlags.destinationParticipantId);
            cmd.put(CommandContext.PacketResultField.PacketNr, r.value);
            sendCommand(cmd, false);
        }
    }



    /**
     * Handles partner replies while a download runs. Each step updates transferMetadata, asks
     * downloadCallback, and then acknowledges or refuses. transferMetadata is created by
     * ReplyBeginFileTransfer, so later steps rely on that reply having arrived first. Returns true
     * only when it consumed the command; with no download running it returns false without
     * examining it.
     */
    private boolean processDownloadCommands(StreamCommand cmd)
    {
        boolean isDownload = false;
        if(transferType == FileTransferOperation.Download)
        {
            isDownload = true;
            if(cmd.getCommandSubType() == FileTransferMessageType.ReplyBeginFileTransfer.getCode())
            {
                Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyBeginFileTransfer");
                EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_FILETRANSFER_DOWNLOAD_STARTED);

                // Fresh progress record for this download; every later download step writes into
                // it.
                transferMetadata = new EncodedFrame();
                downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyBeginFileTransfer, transferMetadata);
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyFileRecursionStatus.getCode())
            {
                Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyFileRecursionStatus");

                int count = cmd.getIntField(FileTransferMessageType.FileTransferField.uiItemsCount).value;
                long payloadSize = cmd.getLongField(FileTransferMessageType.FileTransferField.ui64BytesCount).value;

                // Totals for the whole download: item count in height and byte count in offset,
                // with bytes done reset to 0.
                transferMetadata.setHeight(count);
                transferMetadata.setOffset(payloadSize);
                transferMetadata.setLength(0);

                boolean result = downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyFileRecursionStatus, transferMetadata);
                // A refusal is reported to the partner as a file system error; no Abort is sent in
                // this case.
                if(!result)
                {
                    StreamCommand cmdCreateFileReply = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
                    cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.ErrorID, (int)FileTransferMessageType.FileTransferError.FileSystemError.readByte());
                    sendCommand(cmdCreateFileReply, false);
                }
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyNewDirectory.getCode())
            {
                Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyNewDirectory");
                String dirName = cmd.getStringField(FileTransferMessageType.FileTransferField.sDir).payload;

                // keyFrame true marks the entry as a directory for the callback.
                transferMetadata.setName(dirName);
                transferMetadata.setKeyFrame(true);

                // The directory is refused without asking the callback when its name does not
                // resolve inside the download folder. A refusal sends CreateDirFailed and then an
                // Abort with bSkipAllFiles set to true.
                boolean result = isInsideDownloadFolder(dirName)
                        && downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyNewDirectory, transferMetadata);
                if(!result)
                {
                    StreamCommand cmdCreateDirReply = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
                    cmdCreateDirReply.put(FileTransferMessageType.FileTransferField.ErrorID, (int)FileTransferMessageType.FileTransferError.CreateDirFailed.readByte());
                    sendCommand(cmdCreateDirReply, false);
                    StreamCommand cmdAbort = new StreamCommand(FileTransferMessageType.Abort, CommandFlags.destinationParticipantId);
                    cmdAbort.put(FileTransferMessageType.FileTransferField.bSkipAllFiles, true);
                    sendCommand(cmdAbort, false);
                }
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyNewFile.getCode())
            {
                Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyNewFile");
                // The logging counters restart for each file, so packages 1, 2, 4 and so on of
                // every file are logged.
                logThreshold = 0;
                packageCounter = 0;

                String filename = cmd.getStringField(FileTransferMessageType.FileTransferField.sName).payload;
                long   filesize = cmd.getLongField(FileTransferMessageType.FileTransferField.ui64Size).value;
                int    items    = cmd.getIntField(FileTransferMessageType.FileTransferField.uiItemsNo).value;

                // Per-file fields: the item number, the bytes done before this file (copied from
                // the running total), the platform path and the file size; endTime starts at 0.
                transferMetadata.setWidth(items);
                transferMetadata.setLastUpdateTime(transferMetadata.getLength());
                String entryName = remotePathHelper.toPlatformPath(filename);
                transferMetadata.setKeyFrame(false);
                transferMetadata.setName(entryName);
                transferMetadata.setStartTime(filesize);
                transferMetadata.setEndTime(0);
                packetCount = 0;

                // call to ask for overwriting/resuming
                boolean result = isInsideDownloadFolder(entryName)
                        && downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyNewFile, transferMetadata);
                // endTime is 0 before the callback, and a nonzero value afterwards is taken as the
                // offset to resume at. The reply then carries that offset, the Resume action and
                // the CRC32 of the local file: with 40960 bytes already on disk, the partner is
                // told to start at 40960 and overall progress grows by 40960. Otherwise it carries
                // 0 and Overwrite.
                if(result)
                {
                    StreamCommand cmdCreateFileReply = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                    cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.ui64Start, transferMetadata.getEndTime());
                    if(transferMetadata.getEndTime() > 0)
                    {
                        cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.eFTResumeType, (int)FileTransferMessageType.FileConflictAction.Resume.getCode());
                        transferMetadata.setLength(transferMetadata.getLength() + transferMetadata.getEndTime());
                        // fileChecksum gives -1 when the file can't be read; the int cast keeps
                        // the checksum's 32 bits.
                        long checksum = fileChecksum(transferMetadata.getName());
                        cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.iCRC32, (int)checksum);
                    }
                    else
                    {
                        cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.eFTResumeType, (int)FileTransferMessageType.FileConflictAction.Overwrite.getCode());
                    }
                    sendCommand(cmdCreateFileReply, false);
                }
                else
                {
                    //callback commands us to skip current file
                    transferMetadata.setLength(transferMetadata.getStartTime() + transferMetadata.getLastUpdateTime());
                    // The length set just above counts the skipped file as done: 1,000,000 bytes
                    // before it plus a 300,000-byte file gives 1,300,000. The partner is then told
                    // Skip with start 0.
                    StreamCommand cmdCreateFileReply = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                    cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.ui64Start, 0L);
                    cmdCreateFileReply.put(FileTransferMessageType.FileTransferField.eFTResumeType, (int)FileTransferMessageType.FileConflictAction.Skip.getCode());
                    sendCommand(cmdCreateFileReply, false);
                }
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyFilePackage.getCode())
            {
                packageCounter++;
                if(Math.pow(2, logThreshold) == packageCounter)
                {
                    logThreshold++;
                    Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyFilePackage");
                }
                int items = cmd.getIntField(FileTransferMessageType.FileTransferField.uiItemsNo).value;
                byte[] data = cmd.getBytesField(FileTransferMessageType.FileTransferField.pFileData).payload;
                // A package without data counts as zero bytes, so the progress arithmetic and the
                // callback still run.
                if(data == null)
                    data = new byte[0];
                transferMetadata.setWidth(items);
                if(cmd.getDisplayOption(FileTransferMessageType.FileTransferField.bRevert).filtered)
                {
                    //partner reverted the file: reset progress to the file start
                    transferMetadata.setEndTime(0);
                    transferMetadata.setLength(transferMetadata.getLastUpdateTime());
                }
                else
                {
                    // Per-file progress assumes full 80 KiB packages: the third package
                    // (packetCount 2) sets endTime to 3 * 81920 = 245760 whatever its real size,
                    // while overall length adds the real data length.
                    transferMetadata.setEndTime((packetCount + 1) * 80 * 1024);
                    transferMetadata.setLength(transferMetadata.getLength() + data.length);
                }

                // The payload reaches the callback through the metadata. A true return is
                // acknowledged with ReceivedFilePackage and the item number, the same
                // acknowledgement that sends the next chunk on this side's upload path.
                transferMetadata.setData(data);
                packetCount++;

                if(downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyFilePackage, transferMetadata))
                {
                    StreamCommand cmdCreateFileResult = new StreamCommand(FileTransferMessageType.ReceivedFilePackage, CommandFlags.destinationParticipantId);
                    cmdCreateFileResult.put(FileTransferMessageType.FileTransferField.uiItemsNo, (long)items);
                    sendCommand(cmdCreateFileResult, false);
                }
                else
                {
                    // A failed write is reported as FileSystemError and followed by an Abort with
                    // bSkipAllFiles set to true.
                    StreamCommand cmdCreateFileErrorReply = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
                    cmdCreateFileErrorReply.put(FileTransferMessageType.FileTransferField.ErrorID, (int)FileTransferMessageType.FileTransferError.FileSystemError.readByte());
                    sendCommand(cmdCreateFileErrorReply, false);
                    Logging.error("SessionFiletransfer", "processDownloadFileTransferCommands(): writing file failed!");
                    StreamCommand cmdAbort = new StreamCommand(FileTransferMessageType.Abort, CommandFlags.destinationParticipantId);
                    cmdAbort.put(FileTransferMessageType.FileTransferField.bSkipAllFiles, true);
                    sendCommand(cmdAbort, false);
                }
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyEndFileTransfer.getCode())
            {
                Logging.info("SessionFiletransfer", "processDownloadFileTransferCommands(): ReplyEndFileTransfer");
                // The callback gets the finished progress record before the download state is
                // cleared; with transferType null, startDownload accepts a new request.
                if(downloadCallback != null)
                {
                    downloadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyEndFileTransfer, transferMetadata);
                }
                transferMetadata = null;
                downloadCallback = null;
                transferType = null;

                EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_FILETRANSFER_DOWNLOAD_COMPLETED);

            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.Abort.getCode())
            {
                //handled by the general command processing
                isDownload = false;
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyError.getCode())
            {
                //handled by the general command processing
                isDownload = false;
            }
            else
            {
                // Unknown subtypes are left for the upload handler and the general dispatch.
                Logging.error("SessionFiletransfer", "processDownloadFileTransferCommands(): Default ID: " + cmd.getCommandSubType());
                isDownload = false;
            }
        }
        return isDownload;
    }

    /**
     * Handles partner replies while an upload runs and drives the upload: RequestFiles starts the
     * first entry, ReplyNewFile starts the data, and each ReceivedFilePackage sends the next
     * chunk, so this side waits for an acknowledgement before sending the next package. Returns
     * true when it consumed the command; with no upload running it returns false.
     */
    private boolean processUploadCommands(StreamCommand cmd)
    {
        boolean isUpload = true;
        //Process file transfer commands
        if(transferType == FileTransferOperation.Upload)
        {

            if(cmd.getCommandSubType() == FileTransferMessageType.RequestFiles.getCode())
            {
                // Item numbering restarts at 0, so the first file announced carries 1.
                uploadItemCount = 0;
                Logging.info("SessionFiletransfer", "processUploadFileTransferCommands(): requestFiles");
                StreamCommand cdmBeginFileTransferReply = new StreamCommand(FileTransferMessageType.ReplyBeginFileTransfer, CommandFlags.destinationParticipantId);
                sendCommand(cdmBeginFileTransferReply, false);

                uploadNextFile();
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyNewFile.getCode())
            {
                Logging.info("SessionFiletransfer", "processUploadFileTransferCommands(): replyNewFile");
                resumeOffset = 0;

                // A nonzero ui64Start is the partner's resume offset. When the local file is
                // shorter than that offset or can't be positioned, the file is skipped instead.
                LongField resumeStart = cmd.getLongField(FileTransferMessageType.FileTransferField.ui64Start);
                if(resumeStart.value > 0)
                {
                    //resume wanted
                    if(uploadResumeInit(resumeStart.value))
                    {
                        resumeOffset = resumeStart.value;
                        // Overall progress grows by the bytes the partner already has, e.g. a
                        // resume at 163840 adds 163840 to length.
                        if(transferMetadata != null)
                            transferMetadata.setLength(transferMetadata.getLength() + resumeOffset);
                    }
                    else
                    {
                        skipUploadFile();
                        return isUpload;
                    }
                }
                logThreshold = 0;
                packageCounter = 0;
                uploadFileChunk();
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReceivedFilePackage.getCode())
            {
                packageCounter++;
                if(Math.pow(2, logThreshold) == packageCounter)
                {
                    logThreshold++;
                    Logging.info("SessionFiletransfer", "processUploadFileTransferCommands(): receivedFilePackage");
                }
                uploadFileChunk();

            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.Abort.getCode())
            {
                // Abort is consumed here and true is returned, so handleAbort's toast does not
                // appear during an upload and no upload state changes.
                Logging.info("SessionFiletransfer", "processUploadFileTransferCommands(): Abort received while uploading. Ignored. ");
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyError.getCode())
            {
                // Error codes not handled below set the return value to false and fall through to
                // handleReplyError.
                int error = cmd.getIntField(FileTransferMessageType.FileTransferField.ErrorID).value;
                Logging.error("SessionFiletransfer", "processUploadFileTransferCommands(): Error occured (Code: " + error + ")");

                if(error == FileTransferMessageType.FileTransferError.OperationDenied.readByte())
                {
                    TvNotificationManager.showToast(R.string.tv_filetransfer_error_opdenied);
                    abortUpload();
                    return isUpload;
                }
                else if(error == FileTransferMessageType.FileTransferError.CreateDirFailed.readByte())
                {
                    TvNotificationManager.showToast(R.string.tv_filetransfer_error_create_dir_failed);
                    abortUpload();
                    return isUpload;
                }
                else if(error == FileTransferMessageType.FileTransferError.FileAlreadyExists.readByte())
                {
                    //display dialog
                    boolean fileNewer = false;
                    // The partner's file size is compared with the local length: a smaller remote
                    // copy, such as 50000 bytes against 120000 local, enables the resume button.
                    long fileSize = cmd.getLongField(FileTransferMessageType.FileTransferField.ui64Size).value;
                    File localFileTemp = new File(activeFile.getPath());
                    if(fileSize < localFileTemp.length())
                        fileNewer = true;

                    // The callback sees the conflict before the dialog opens; showFileExistsDialog
                    // then blocks this thread, and with it this synchronized dispatcher, until a
                    // button is pressed.
                    uploadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyError, transferMetadata);
                    int dialogcode = showFileExistsDialog(fileNewer);

                    // Overwrite and resume keep the head entry, so uploadNextFile announces the
                    // same file again, while skip removes it. After an interrupt (4) nothing is
                    // sent, so nothing advances the upload from this side.
                    switch(dialogcode)
                    {
                    case 0:
                        //skip file
                        skipUploadFile();
                        return isUpload;
                    case 1:
                        //overwrite file
                        resolveOverwrite();
                        return isUpload;
                    case 2:
                        //resume file
                        resumeCurrentFile();
                        return isUpload;
                    default:
                        //dialog closed or interrupted: do nothing
                        return isUpload;
                    }
                }
                else if(error == FileTransferMessageType.FileTransferError.FileSystemError.readByte())
                {
                    // A file system error skips only the current file.
                    TvNotificationManager.showToast(R.string.tv_filetransfer_error_filesystem);
                    skipUploadFile();
                    return isUpload;
                }
                isUpload = false;
            }
            else if(cmd.getCommandSubType() == FileTransferMessageType.ReplyEndFileTransfer.getCode())
            {
                Logging.info("SessionFiletransfer", "processUploadFileTransferCommands(): replyEndFiletransfer");
                uploadEnd();
                // After uploadEnd, ReplyEndFileTransfer also reaches the general dispatch, which
                // has no branch for it and logs it.
                isUpload = false;
            }
            else
            {
                isUpload = false;
            }
        }
        else
        {
            isUpload = false;
        }
        return isUpload;
    }

    /**
     * True only when the canonical form of path equals the download folder or lies below it.
     * Canonical paths resolve "." and ".." segments, so "/dl/../etc/x" is outside "/dl". The
     * separator is appended to the base before the prefix test, so "/dl2/x" is not taken as inside
     * "/dl". A null base or path, or a path that can't be resolved, counts as outside.
     */
    private boolean isInsideDownloadFolder(String path)
    {
        if(downloadBasePath == null || path == null)
            return false;
        try
        {
            String base = new File(downloadBasePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch (IOException e)
        {
            Logging.error("SessionFiletransfer", "isInsideDownloadFolder(): could not resolve path " + path);
            return false;
        }
    }

    /**
     * Returns the CRC32 of the whole file, read in 16 KiB chunks, or -1 if it can't be opened or
     * read. Because the finally block can return, a failure to close replaces even a computed
     * checksum with -1.
     */
    private long fileChecksum(String fileName)
    {
        CRC32 summer = new CRC32();
        InputStream inputStream = null;

        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(fileName));
            byte[] byteChunk = new byte[16 * 1024];
            int bytesRead;
            while( (bytesRead = inputStream.read(byteChunk)) != -1 )
            {
                summer.update(byteChunk, 0, bytesRead);
            }
            return summer.getValue();
        }
        catch (FileNotFoundException ex)
        {
            Logging.error("SessionFiletransfer", "fileChecksum: Could not find file: " + fileName);
        }
        catch (IOException e)
        {
            Logging.error("SessionFiletransfer", "fileChecksum: IOException while creating checksum for file " + fileName);
        }
        finally
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    Logging.error("SessionFiletransfer", "fileChecksum: Closing input stream failed");
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Sends the next chunk of the active file, up to 81920 bytes, as a ReplyFilePackage, opening
     * the file on first use. End of file moves on to the next entry only once packetCount is
     * nonzero. With packetCount 0, as for an empty file or a resume at its exact end, one empty
     * package is sent first, and its acknowledgement then reads end of file again and moves on. A
     * missing file is skipped with an Abort; a read error mid-file drops the entry without one.
     */
    private void uploadFileChunk()
    {
        FileInputStream f = fileStream;
        FileEntry fe = activeFile;
        if ( (f == null) )
        {
            if(fe != null)
            {
                try
                {
                    f = new FileInputStream(fe.getPath());
                    fileStream = f;
                }
                catch (FileNotFoundException e)
                {
                    Logging.error("SessionFiletransfer", "uploadFileChunk(): File not found");
                    skipUploadFile();
                    return;
                }
            }
            else
            {
                Logging.error("SessionFiletransfer", "uploadFileChunk(): Active file is null");
                skipUploadFile();
                return;
            }
        }
        int MAX_BUF_CAP = 81920;
        byte[] buffer = new byte[MAX_BUF_CAP];
        int bytesRead = -1;
        byte[] temp;
        try
        {
            bytesRead = f.read(buffer, 0, MAX_BUF_CAP);
            if ( (bytesRead == -1) && (packetCount != 0))
            {
                Logging.info("SessionFiletransfer", "uploadFileChunk(): nothing more to read");
                uploadMap.get(activeKey).remove(0);
                uploadNextFile();
                return;
            }
            else if (bytesRead != MAX_BUF_CAP)
            {
                // A short read is copied into an array of exact size, and end of file with
                // packetCount 0 becomes a zero-length array.
                if(bytesRead < 0)
                    bytesRead = 0;
                temp = new byte[bytesRead];
                for(int i = 0; i < temp.length ; i++)
                {
                    temp[i] = buffer[i];
                }
            }
            else
            {
                temp = buffer;
            }
            StreamCommand cmdSendFile = new StreamCommand(FileTransferMessageType.ReplyFilePackage, CommandFlags.destinationParticipantId);
            cmdSendFile.put(FileTransferMessageType.FileTransferField.uiItemsNo, uploadItemCount);
            cmdSendFile.put(FileTransferMessageType.FileTransferField.pFileData, temp);
            sendCommand(cmdSendFile, false);

            if(transferMetadata != null)
            {
                // Per-file progress is the resume offset plus the earlier full chunks plus this
                // one: resuming at 100000, the third chunk of 81920 gives 100000 + 2 * 81920 +
                // 81920 = 345760.
                transferMetadata.setEndTime(resumeOffset + packetCount * MAX_BUF_CAP + temp.length);
                transferMetadata.setLength(transferMetadata.getLength() + temp.length);
                packetCount++;

                if(uploadCallback != null)
                    uploadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyFilePackage, transferMetadata);
                else
                    Logging.error("SessionFiletransfer", "uploadFileChunk : upload callback is null");
            }
            else
            {
                Logging.error("SessionFiletransfer", "uploadFileChunk: TransferMetadata is null");
            }

        }
        catch (IOException e)
        {
            Logging.error("SessionFiletransfer", "uploadFileChunk(): IOException - file will be skipped");
            uploadMap.get(activeKey).remove(0);
            uploadNextFile();
        }
    }

    /**
     * Finishes an upload: it tells the partner the transfer ended, clears transferType so a new
     * transfer can start, gives the callback the final progress, then closes the file and drops
     * the per-file state and callback. uploadMap itself is left as it is.
     */
    private void uploadEnd()
    {
        StreamCommand cmdEndTransfer = new StreamCommand(FileTransferMessageType.ReplyEndFileTransfer, CommandFlags.destinationParticipantId);
        sendCommand(cmdEndTransfer, false);
        transferType = null;

        if(uploadCallback != null)
            uploadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyEndFileTransfer, transferMetadata);
        else
            Logging.error("SessionFiletransfer", "uploadEnd: upload callbakc already null");

        if(fileStream != null)
        {
            try
            {
                fileStream.close();
            }
            catch (IOException e)
            {
                Logging.error("SessionFiletransfer", "uploadEnd(): m_Filestream IOException");
                e.printStackTrace();
            }
        }
        fileStream = null;
        activeFile = null;
        uploadCallback = null;
        transferMetadata = null;
    }

    private void onReplyRename(StreamCommand cmd)
    {
        //not handled
    }

    private void onReplyDeleteStatus(StreamCommand cmd)
    {
        //not handled
    }

    /**
     * Answers a file-exists conflict with Overwrite, sent as a ReplyError command that carries the
     * item number, then announces the head entry again, which is still the conflicting file.
     */
    private void resolveOverwrite()
    {
        StreamCommand cmdResolveOverwrite = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
        cmdResolveOverwrite.put(FileTransferMessageType.FileTransferField.uiItemsNo, uploadItemCount);
        cmdResolveOverwrite.put(FileTransferMessageType.FileTransferField.eFTResumeType, (int)FileTransferMessageType.FileConflictAction.Overwrite.getCode());
        sendCommand(cmdResolveOverwrite, false);
        uploadItemCount--;

        uploadNextFile();
    }

    /**
     * Same as resolveOverwrite but with the Resume action; a resume offset that the partner then
     * sends in ReplyNewFile is handled by uploadResumeInit.
     */
    private void resumeCurrentFile()
    {
        StreamCommand cmdResumeFile = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
        cmdResumeFile.put(FileTransferMessageType.FileTransferField.uiItemsNo, uploadItemCount);
        cmdResumeFile.put(FileTransferMessageType.FileTransferField.eFTResumeType, (int)FileTransferMessageType.FileConflictAction.Resume.getCode());
        sendCommand(cmdResumeFile, false);
        uploadItemCount--;

        uploadNextFile();
    }

    /**
     * Positions the active file at resumeOffset before any chunk is sent. It fails, and the caller
     * skips the file, when there is no active entry, the local file is shorter than the offset, or
     * the file can't be opened or skipped. When a stream is already open, the skip counts from its
     * current position.
     */
    private boolean uploadResumeInit(long resumeOffset)
    {

        FileInputStream fs = fileStream;
        FileEntry fe = activeFile;

        if ( (fs == null) )
        {
            if(fe != null)
            {
                File localFileTemp = new File(activeFile.getPath());
                if(localFileTemp.length() < resumeOffset)
                {
                    return false;
                }
                try
                {
                    fs = new FileInputStream(fe.getPath());
                    fileStream = fs;
                }
                catch (FileNotFoundException e)
                {
                    Logging.error("SessionFiletransfer", "uploadResumeFileInit(): File not found");
                    return false;
                }
            }
            else
            {
                Logging.error("SessionFiletransfer", "uploadResumeFileInit(): Active file is null");
                return false;
            }
        }

        try
        {
            fs.skip(resumeOffset);
            return true;
        }
        catch (IOException e)
        {
            Logging.error("SessionFiletransfer", "uploadResumeFileInit(): Skipping failed.");
        }
        return false;
    }

    /**
     * Closes the previous file and picks the next entry: the head of the first non-empty list in
     * uploadMap's iteration order, dropping emptied lists on the way. A file is announced with
     * ReplyNewFile and the upload then waits for the partner's reply. A directory is announced
     * with ReplyNewDirectory, removed and followed at once by a recursive call, so a run of
     * directories recurses once per directory. With nothing left, uploadEnd finishes the upload.
     */
    private void uploadNextFile()
    {
        if (fileStream != null) // close old file
        { //stream open; close
            try
            {
                fileStream.close();
            }
            catch (IOException e)
            {
                Logging.error("SessionFiletransfer", "uploadNextFile(): Filestream IOException");
            }
            fileStream = null;
        }
        else
        { //no filestream
            Logging.info("SessionFiletransfer", "uploadNextFile(): no Filestream to close");
        }

        FileEntry file = null;
        boolean  bValidFileExists = false;
        String key = "";
        while(true)
        {
            Object[] list = uploadMap.keySet().toArray();
            if(list == null || list.length <= 0)
                break;
            key = list[0].toString();
            List<FileEntry> list2 = uploadMap.get(key);
            if(list2.size() == 0)
                uploadMap.remove(list[0]);
            else
            {
                file = list2.get(0);
                bValidFileExists = true;
                break;
            }
        }
        if(bValidFileExists)
        {
            activeFile = file;
            activeKey = key;
            if(file.getType() == FileEntry.EntryType.File)
            {
                StreamCommand cmdNewFile = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                // The item number is increased before it is sent, so the first file carries 1.
                // Overwrite and resume decrease it again, because uploadNextFile re-sends the
                // same head file and increases it once more.
                uploadItemCount++;
                cmdNewFile.put(FileTransferMessageType.FileTransferField.uiItemsNo, uploadItemCount);

                // The remote name is remoteBasePath plus the part of the local path after the key:
                // key "/sdcard/Pics" and path "/sdcard/Pics/a/b.jpg" give remoteBasePath +
                // "/a/b.jpg".
                String[] parts = file.getPath().split(Pattern.quote(activeKey));
                String relPath = parts[1];
                String filename = remoteBasePath + relPath;

                Logging.info("SessionFiletransfer", "uploading file '" + file.getName() + "' to '" + filename + "'");
                cmdNewFile.put(FileTransferMessageType.FileTransferField.sName, filename);
                // The last-modified time goes out as bytes from HelperFuncs.longToBytes, and the
                // size is the current length of the local file.
                cmdNewFile.put(FileTransferMessageType.FileTransferField.pFileTimeLastWrite, HelperFuncs.longToBytes(file.getLastModified()));

                File localFileTemp = new File(activeFile.getPath());
                cmdNewFile.put(FileTransferMessageType.FileTransferField.ui64Size, localFileTemp.length());
                sendCommand(cmdNewFile, false);

                // Per-file progress starts here: lastUpdateTime records the overall bytes before
                // this file and startTime its size.
                if(transferMetadata != null)
                {
                    transferMetadata.setWidth(uploadItemCount);
                    transferMetadata.setLastUpdateTime(transferMetadata.getLength());
                    transferMetadata.setName(activeFile.getPath());
                    transferMetadata.setStartTime(localFileTemp.length());
                    packetCount = 0;

                    if(uploadCallback != null)
                        uploadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyNewFile, transferMetadata);
                    else
                        Logging.error("SessionFiletransfer", "uploadNextFile : upload callback is null");
                }
                else
                {
                    Logging.error("SessionFiletransfer", "uploadNextFile: TransferMetadata is null");
                }
            }
            else if(file.getType() == FileEntry.EntryType.Directory)
            {
                StreamCommand cmdNewDir = new StreamCommand(FileTransferMessageType.ReplyNewDirectory, CommandFlags.destinationParticipantId);
                String[] parts = file.getPath().split(Pattern.quote(activeKey));
                String relPath = parts[1];
                String filename = remoteBasePath + relPath;
                cmdNewDir.put(FileTransferMessageType.FileTransferField.sServerPath, filename);
                sendCommand(cmdNewDir, false);

                if(transferMetadata != null)
                {
                    transferMetadata.setName(file.getPath());
                    if(uploadCallback != null)
                        uploadCallback.onTransferResult(DirectoryListener.ResultCode.Ok, FileTransferMessageType.ReplyNewDirectory, transferMetadata);
                    else
                        Logging.error("SessionFiletransfer", "uploadNextFile : upload callback is null");
                }
                else
                {
                    Logging.error("SessionFiletransfer", "uploadNextFile: TransferMetadata is null");
                }

                uploadMap.get(key).remove(0);
                uploadNextFile();
            }
            else
            {
                // An entry of any other type, such as a drive, goes through skipUploadFile.
                Logging.error("SessionFiletransfer", "uploadNextFile(): selected file is no file or directory");
                skipUploadFile();
            }
        }
        else
        {//finished
            Logging.info("SessionFiletransfer", "uploadNextFile(): no more files to upload");
            uploadEnd();
        }
    }

    /**
     * Tells the partner to skip only this file (bSkipAllFiles false) and counts the file as fully
     * done in overall progress: 500000 bytes before it plus a 200000-byte file gives 700000. It
     * then removes the entry from the head of its list and moves on.
     */
    private void skipUploadFile()
    {
        StreamCommand cmdAbortTransfer = new StreamCommand(FileTransferMessageType.Abort, CommandFlags.destinationParticipantId);
        cmdAbortTransfer.put(FileTransferMessageType.FileTransferField.bSkipAllFiles, false);
        sendCommand(cmdAbortTransfer, false);
        if(transferMetadata != null)
            transferMetadata.setLength(transferMetadata.getStartTime() + transferMetadata.getLastUpdateTime());
        else
            Logging.error("SessionFiletransfer", "uploadSkipFile: TransferMetadata");
        if(uploadMap != null)
            uploadMap.get(activeKey).remove(0);
        else
            Logging.error("SessionFiletransfer", "uploadSkipFile: no upload map - skip removal");

        uploadNextFile();
    }

    /**
     * Stops everything. Clearing the map first leaves uploadEnd nothing to continue with.
     */
    private void abortUpload()
    {
        // Sends bSkipAllFiles as true, where skipUploadFile sends false.
        StreamCommand cmdAbortTransfer = new StreamCommand(FileTransferMessageType.Abort, CommandFlags.destinationParticipantId);
        cmdAbortTransfer.put(FileTransferMessageType.FileTransferField.bSkipAllFiles, true);
        sendCommand(cmdAbortTransfer,false);
        uploadMap.clear();
        uploadEnd();
    }

    /**
     * Handles error replies that the transfer handlers did not claim. OperationDenied with no
     * transfer running is reported as an authentication error; during a transfer it fails
     * whichever callback is set and clears that transfer's state. Other known codes only show a
     * toast and log. In every case all directory listeners then get an Error result, but they stay
     * registered.
     */
    private void handleReplyError(StreamCommand iCmd)
    {
        byte errorId = iCmd.getByteField(FileTransferMessageType.FileTransferField.ErrorID).value;

        if(errorId == FileTransferError.OperationDenied.readByte())
        {
            Logging.error("SessionFiletransfer", "stateReplyError(): OperationDenied");
            if(transferType == null)
            {
                SessionManager.getInstance().onConnectionEvent(connection.sessionId, ConnectionEventType.ERROR_AUTHENTICATION);
            }
            else if(transferType == FileTransferOperation.Download || transferType == FileTransferOperation.Upload)
            {
                if(downloadCallback != null)
                {
                    downloadCallback.onTransferResult(DirectoryListener.ResultCode.Error, null, null);
                    transferMetadata = null;
                    downloadCallback = null;
                    transferType = null;
                }
                if(uploadCallback != null)
                {
                    uploadCallback.onTransferResult(DirectoryListener.ResultCode.Error, null, null);
                    uploadEnd();
                }
            }
        }
        else if(errorId == FileTransferError.GetDir.readByte())
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_getdir);
            Logging.error("SessionFiletransfer", "stateReplyError(): getDir");
        }
        else if(errorId == FileTransferError.InvalidSessionID.readByte())
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_invalsession);
            Logging.error("SessionFiletransfer", "stateReplyError(): InvalidSessionID");
        }
        else if(errorId == FileTransferError.GetDirAccessDenied.readByte())
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_getdiraccess);
            Logging.error("SessionFiletransfer", "stateReplyError(): GetDirAccessDenied");
        }
        else if(errorId == FileTransferError.FileSystemError.readByte())
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_fserror);
            Logging.error("SessionFiletransfer", "stateReplyError(): FileSystemError");
        }
        else if(errorId == FileTransferError.ServerError.readByte())
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_servererror);
            Logging.error("SessionFiletransfer", "stateReplyError(): ServerError");
        }
        else
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_session_err_other);
        }

        for (DirectoryListener listener : listeners.values())
        {
            listener.onListing(DirectoryListener.ResultCode.Error, "", 0, new FileEntry[0]);
        }
    }

    /**
     * Only shows a toast: upload aborts are consumed earlier, and the download state is left
     * unchanged.
     */
    private void handleAbort(StreamCommand iCmd)
    {
        TvNotificationManager.showToast(R.string.tv_filetransfer_session_abort);
    }

    /**
     * Delivers a directory listing to all listeners. A session id other than 1001 is reported as
     * an error to every listener. A non-empty listing is parsed and passed to every listener with
     * Ok, and the listeners are then removed; an empty listing sends an empty array with Ok and
     * keeps them registered.
     */
    private void handleReplyGetDir(StreamCommand iCmd)
    {
        int sessionID = iCmd.getIntField(FileTransferMessageType.FileTransferField.iSessionID).value;
        if(sessionID != 1001)
        {
            Logging.error("SessionFiletransfer", "stateReplyGetDir(): SessionIDs don't match");
            for (DirectoryListener listener : listeners.values())
                listener.onListing(DirectoryListener.ResultCode.Error, "", 0, new FileEntry[0]);
        }
        else
        {
            int itemCount = iCmd.getIntField(FileTransferMessageType.FileTransferField.uiItemsCount).value;
            if (itemCount > 0)
            {
                String path = iCmd.getStringField(FileTransferMessageType.FileTransferField.sDir).payload;
                byte[] entries = iCmd.getBytesField(FileTransferMessageType.FileTransferField.pDirList).payload;
                FileEntry[] files = parseDirectoryList(path, entries, itemCount);

                // A listing of the empty path is the top level. If every entry path starts with
                // "/", the OS type on PathHelper.getInstance() is set to Mac, otherwise to
                // Windows, so a single entry without a leading slash is enough for Windows.
                if (path.equals(""))
                {
                    boolean isMac = true;
                    for (int i = 0; i < files.length; i++)
                    {
                        if (!files[i].getPath().startsWith("/"))
                            isMac = false;
                    }
                    if (isMac)
                        PathHelper.getInstance().setOsType(PathHelper.OsType.Mac);
                    else
                        PathHelper.getInstance().setOsType(PathHelper.OsType.Windows);
                }
                for(DirectoryListener listener : listeners.values())
                    listener.onListing(DirectoryListener.ResultCode.Ok, "", 0, files);

                listeners.clear();
            }
            else
            {
                for(DirectoryListener listener : listeners.values())
                    listener.onListing(DirectoryListener.ResultCode.Ok, "", 0, new FileEntry[0]);
            }
        }
    }



    /**
     * ReplySession announces the started session to the event hub and the session manager;
     * EndSession removes all listing listeners and allows a new RequestSession.
     */
    private void handleSessionState(StreamCommand iCmd)
    {
        if(iCmd.getCommandSubType() == FileTransferMessageType.ReplySession.getCode())
        {
            EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_FILETRANSFER_SESSION_STARTED);
            SessionManager.getInstance().onConnectionEvent(connection.sessionId,
                    ConnectionEventType.ACTION_FILETRANSFER_SESSION_STARTED);

            Logging.info("SessionFiletransfer", "stateReplySesssion(): start session");
        }
        else if(iCmd.getCommandSubType() == FileTransferMessageType.EndSession.getCode())
        {
            EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_FILETRANSFER_SESSION_CLOSED_BY_PARTNER);

            Logging.info("SessionFiletransfer", "stateReplySesssion(): Session ended");
            listeners.clear();
            sessionRequested = false;
        }
    }

    /**
     * Decodes itemCount fixed-size little-endian records, 592 bytes each: a 4-byte attribute word,
     * 40 skipped bytes, a 260-character UTF-16 name and a 14-character alternate name. The buffer
     * must hold itemCount records; a shorter one raises BufferUnderflowException.
     */
    private FileEntry[] parseDirectoryList(String path, byte[] listData, int itemCount)
    {
        FileEntry[] list = new FileEntry[itemCount];

        ByteBuffer dataBuffer = ByteBuffer.wrap(listData);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < itemCount; ++i)
        {
            int idwFileAttributes = dataBuffer.getInt();
            // skip the file times, file size and reserved fields
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();
            dataBuffer.getInt();

            // All 260 characters are read so the next field starts at the right place. The name
            // ends at the first zero character and anything after it is ignored, so "ab", 0, "x"
            // gives "ab".
            char[] charName = new char[260];
            boolean nameTerminated = false;
            int nameLength = 0;
            for (int j = 0; j < charName.length; j++)
            {
                char character = dataBuffer.getChar();
                if (character == 0)
                {
                    nameTerminated = true;
                }
                if (!nameTerminated)
                {
                    nameLength++;
                    charName[j] = character;
                }
            }
            char[] charArrayFileName = new char[nameLength];
            for (int j = 0; j < charArrayFileName.length; j++)
            {
                charArrayFileName[j] = charName[j];
            }

            // The alternate name is read the same way, moving the buffer past its 28 bytes.
            char[] charNameAlt = new char[14];
            boolean nameAltTerminated = false;
            int nameAltLength = 0;
            for (int j = 0; j < charNameAlt.length; j++)
            {
                char character = dataBuffer.getChar();
                if (character == 0)
                {
                    nameAltTerminated = true;
                }
                if (!nameAltTerminated)
                {
                    nameAltLength++;
                    charNameAlt[j] = character;
                }
            }

            // Bit 0x10 makes the entry a directory and bit 0x2000000 a drive; the drive test runs
            // second, so it wins when both bits are set.
            EntryType type = EntryType.File;
            if ((idwFileAttributes & 0x10) == 16)
            {
                type = EntryType.Directory;
            }
            if ((idwFileAttributes & 0x2000000) == 33554432)
            {
                type = EntryType.Drive;
            }
            // The listed path and the name are joined with the remote separator unless the path is
            // empty or already ends with it: "/home" and "a.txt" give "/home/a.txt" with separator
            // "/", while an empty path gives just "a.txt".
            String fullPath = path;
            if (!fullPath.equals("") && !path.endsWith(remotePathHelper.getSeparator()))
            {
                fullPath += remotePathHelper.getSeparator();
            }
            fullPath += String.valueOf(charArrayFileName);
            FileEntry entry = new FileEntry(String.valueOf(charArrayFileName), fullPath, type, EntryLocation.Remote, idwFileAttributes);
            list[i] = entry;

        }
        return list;
    }


    /**
     * On disconnect the partner-closed event is fired and the connection is closed; other statuses
     * are ignored.
     */
    @Override
    public void setSessionListener(SessionStatus status)
    {
        if(status == SessionStatus.Disconnected)
        {
            Logging.info("SessionFiletransfer", "Connection was closed.");
            EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_FILETRANSFER_SESSION_CLOSED_BY_PARTNER);
            connection.close();
        }
    }

    /**
     * Sends this side's TVCmdInfo capability record: its own id, a user name, the version, the
     * operating system, a statistics flag taken from the session properties, and the participant
     * identifier.
     */
    @Override
    public void stop()
    {
        Settings s = Settings.getInstance();
        BuddyItem b = SessionManager.getInstance().getSessionProperties();


        StreamCommand command = new StreamCommand(CommandContext.TVCmdInfo, CommandFlags.destinationParticipantId);
        command.put(CommandContext.ClientCapabilityField.DyngateID, s.getDyngateId());

        // The device model names this side unless the keep-alive connection is online, in which
        // case the account name is used.
        String uName = android.os.Build.MODEL;
        BuddyListManager kL = KeepAliveManager.getInstance().getKeepAlive();
        if( kL.getConnectionState() == ConnectionState.online )
            uName = kL.getAccountName();
        command.put(CommandContext.ClientCapabilityField.UserName, uName);

        command.put(CommandContext.ClientCapabilityField.Version, s.getVersion());
        command.put(CommandContext.ClientCapabilityField.OperatingSystem, s.getOperatingSystem());
        command.put(CommandContext.ClientCapabilityField.SendStatistics, b.hasConnection);

        Participant partIdent = this.getWindow().getSelfParticipantId();
        command.put(CommandContext.ClientCapabilityField.ParticipantIdentifier, partIdent.getValue());
        Logging.info("SessionFiletransfer", "*** own ParticipantIdentifier: " + partIdent.getDynGateId() + " - " + partIdent.getSessionId());

        sendCommand(command, false);
    }

    /**
     * Reports the established connection before requesting the file-transfer session.
     */
    private void handleConnectionEstablished(StreamCommand command)
    {
        SessionManager.getInstance().onConnectionEvent(connection.sessionId,
                ConnectionEventType.ACTION_FILETRANSFER_CONNECTION_ESTABLISHED);
        requestSession();
    }

    /**
     * Applies the partner's access-control message, then shows a toast when file-transfer access
     * needs confirmation or is denied; no transfer is stopped here.
     */
    private void handleAccessControl(StreamCommand command)
    {
        accessControl.applyMessage(command);

        if(accessControl.currentAccessControl.getLevel(AccessControlManager.AccessRight.FileTransferAccess) == AccessLevel.AfterConfirmation)
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_access_confirm);
        }

        if(accessControl.currentAccessControl.getLevel(AccessControlManager.AccessRight.FileTransferAccess) == AccessLevel.Denied)
        {
            TvNotificationManager.showToast(R.string.tv_filetransfer_access_denied);
        }
    }

    /**
     * Starts a download of filelist into localpath. Only one transfer may run: while transferType
     * is set, the callback gets Error with null operation and metadata and nothing is sent. The
     * state is set before RequestFiles goes out so that replies are routed to the download
     * handler, and localpath becomes the folder that isInsideDownloadFolder checks against.
     */
    public void startDownload(String localpath, String filelist, TransferCallback callback)
    {

        if(transferType != null)
        {
            Logging.error("SessionFiletransfer", "startDownload: cannot start download - other operation is running");
            callback.onTransferResult(DirectoryListener.ResultCode.Error, null, null);
            return;
        }

        downloadCallback = callback;
        downloadBasePath = localpath;
        transferType = FileTransferOperation.Download;

        StreamCommand stateSend = new StreamCommand(FileTransferMessageType.RequestFiles, CommandFlags.destinationParticipantId);
        stateSend.put(FileTransferMessageType.FileTransferField.sDir, localpath);
        stateSend.put(FileTransferMessageType.FileTransferField.pFileList, filelist);
        sendCommand(stateSend, false);
    }



    /**
     * Shows the file-exists dialog on the main executor and blocks the calling thread until a
     * button stores an answer: 1 overwrite, 0 skip, or 2 resume, offered only when newer is true.
     * The title is the file name taken from transferMetadata's name, so transferMetadata must be
     * set. An interrupt returns 4 and dismisses the dialog.
     */
    private int showFileExistsDialog(boolean newer)
    {
        ConfirmationRegistry cr = DialogHolder.getDialogFactory();

        fileExistsDialog = cr.createDialog();
        // The dialog can't be cancelled, so only a button answer ends the wait.
        fileExistsDialog.setCancelable(false);

        String fileName = transferMetadata.getName();

        fileExistsDialog.setTitle(LocalFileHandler.getInstance().getFileName(fileName));
        fileExistsDialog.setMessage(R.string.tv_filetransfer_dialog_file_exists_header);

        //Overwrite button
        fileExistsDialog.setPositiveButton(R.string.tv_filetransfer_dialog_file_exists_override);
        cr.register(this, new DialogButtonEvent("fileExistsOverride", fileExistsDialog.getButtonResult(), ButtonType.Positive));

        //Skip button
        fileExistsDialog.setNegativeButton(R.string.tv_filetransfer_dialog_file_exists_skip);
        cr.register(this, new DialogButtonEvent("fileExistsSkip", fileExistsDialog.getButtonResult(), ButtonType.Negative));

        if(newer)
        {
            //Resume button
            fileExistsDialog.setNeutralButton(R.string.tv_filetransfer_dialog_file_exists_resume);
            cr.register(this, new DialogButtonEvent("fileExistsResume", fileExistsDialog.getButtonResult(), ButtonType.Neutral));
        }

        // Reset before showing, so an answer left over from an earlier dialog can't end this wait
        // at once.
        dialogResult = -1;
        ExecutorType.MAIN.execute(new Runnable()
        {
            @Override
            public void run()
            {
                fileExistsDialog.show();
            }
        });

        // block until a dialog button sets the result
        synchronized (lock)
        {
            try
            {
                // The loop re-checks after spurious wakeups; wait() releases lock, so
                // answerFileExistsDialog can enter.
                while (dialogResult < 0)
                {
                    lock.wait();
                }
            }
            catch (InterruptedException e)
            {
                Logging.error("SessionFiletransfer", "showAskDialogModal(): Interrupt Exception on waiting.");
                dialogResult = 4;
                fileExistsDialog.dismiss();
            }
        }

        return dialogResult;
    }

    /**
     * Stores the answer and wakes the waiting thread while holding lock, then dismisses the dialog
     * outside it.
     */
    private void answerFileExistsDialog(Dialog dialog, int result)
    {
        synchronized (lock)
        {
            dialogResult = result;
            lock.notifyAll();
        }
        dialog.dismiss();
    }

    /**
     * Creates the file-transfer session on a connection; accessControl is the inherited inputs
     * object, which handleAccessControl uses.
     */
    public SessionFileTransfer(SessionController connection)
    {
        super(connection, ConnectionTypes.SessionType.Filetransfer, false);
        lock = new Object();
        listeners = new HashMap<Integer, DirectoryListener>();
        remotePathHelper = PathHelper.getInstance();
        accessControl = inputs;
    }
}
