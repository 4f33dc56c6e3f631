package com.ixnevan.sdk.screensharing.internal;

import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileConflictAction;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferError;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferField;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferOperation;
import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.SessionCloseReason;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileTransferModule extends RemoteSupportModule
{

    private static final String LOGTAG = "ModuleFiletransfer";

    private String currentFileName = "";
    private long currentFileSize = 0;
    private int packageCount;
    private int packageExponent;

    private FileReadStream readStream = null;
    private FileWriteStream writeStream = null;

    private FileTransferOperation filetransferMode;
    private List<FileEntry> pendingFiles;
    private int itemNo;
    private FileEntry activeFile;
    private boolean overwriteAll;

    public FileTransferModule()
    {
        super(ModuleType.Filetransfer, 1L);
    }

    @Override
    protected boolean onStart()
    {
        return true;
    }

    @Override
    protected boolean onStop()
    {
        return true;
    }

    @Override
    protected boolean onInitialize()
    {
        return true;
    }

    @Override
    public boolean handleRsCommand(RemoteSupportMessage command)
    {
        return super.handleRsCommand(command);
    }

    @Override
    public boolean handleTvCommand(StreamCommand command)
    {
        boolean result = false;

        FileTransferMessageType type = FileTransferMessageType.fromCode(command.getCommandSubType());
        if(type != null)
        {
            if(processDownloadCommand(command, type))
            {
                result = true;
            }
            else if(processUploadCommand(command, type))
            {
                result = true;
            }
            else
            {
                switch(type)
                {

                case RequestSession:
                case ReplySession:
                    result = handleRequestSession(command);
                    break;

                case RequestGetDir:
                case ReplyGetDir:
                    result = handleRequestDir(command);
                    break;

                case Abort:
                    result = handleAbort(command);
                    break;

                case ReplyError:
                    result = handleReplyError(command);
                    break;

                case EndSession:
                    result = handleEndSession(command);
                    break;

                case RequestFiles:
                    result = handleRequestDownload(command);
                    break;

                case RequestClientFiles:
                    result = handleRequestUpload(command);
                    break;

                case CreateNewUserDirectory:
                    result = handleCreateDirectory(command);
                    break;

                case Rename:
                case ReplyRename:
                    result = handleRename(command);
                    break;

                case Delete:
                case ReplyDeleteStatus:
                    result = handleDelete(command);
                    break;

                default:
                    Logging.debug(LOGTAG, "unexpected TVCommand " + command.getCommandContext());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Deletes the files selected remotely and reports the deletion status
     * for each of them.
     */
    private boolean handleDelete(StreamCommand command)
    {
        if(checkSessionId(command))
        {
            EmptyStringParam fileListParam = command.getStringField(FileTransferField.pFileList);
            String fileList = fileListParam.code > 0 ? fileListParam.payload : "";
            EmptyStringParam dirParam = command.getStringField(FileTransferField.sDir);
            String dir = dirParam.code > 0 ? dirParam.payload : "";
            FileEntry[] files = parseFileList(dir, fileList);
            if(files != null)
            {
                for(FileEntry file : files)
                {
                    StreamCommand cmdStart = new StreamCommand(FileTransferMessageType.ReplyDeleteStatus, CommandFlags.destinationParticipantId);
                    cmdStart.put(FileTransferField.iMessage, (int)SessionCloseReason.DeletionStarted.readByte());
                    sendTvCommand(cmdStart);

                    StreamCommand cmdFile = new StreamCommand(FileTransferMessageType.ReplyDeleteStatus, CommandFlags.destinationParticipantId);
                    cmdFile.put(FileTransferField.iMessage, (int)SessionCloseReason.DeletingFile.readByte());
                    cmdFile.put(FileTransferField.sName, file.getPath());
                    sendTvCommand(cmdFile);

                    if(!LocalFileHandler.getInstance().deleteFile(file.getPath()))
                    {
                        StreamCommand cmdError = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
                        cmdError.put(FileTransferField.iMessage, (int)FileTransferMessageType.ReplyDeleteStatus.getCode());
                        sendTvCommand(cmdError);
                    }
                    else
                    {
                        triggerInfo(InfoLevel.Info, R.string.tv_rs_event_file_deleted, file.getPath());
                    }

                    StreamCommand cmdEnd = new StreamCommand(FileTransferMessageType.ReplyDeleteStatus, CommandFlags.destinationParticipantId);
                    cmdEnd.put(FileTransferField.iMessage, (int)SessionCloseReason.DeletionFinished.readByte());
                    sendTvCommand(cmdEnd);
                }
            }
            else
            {
                Logging.error(LOGTAG, "no files to delete");
                sendError(FileTransferError.NoFiles, 2L, null);
            }
        }

        return true;
    }

    /**
     * Method is used to rename a file or directory remotely on this client.
     */
    private boolean handleRename(StreamCommand command)
    {
        if(checkSessionId(command))
        {
            EmptyStringParam dirParam = command.getStringField(FileTransferField.sDir);
            String dir = dirParam.code > 0 ? dirParam.payload : "";

            EmptyStringParam fileParam = command.getStringField(FileTransferField.sFileOrPath);
            String file = fileParam.code > 0 ? fileParam.payload : "";

            String newFileOrPath = "";
            EmptyStringParam newParam = command.getStringField(FileTransferField.sNewFileOrPath);
            if(newParam.code > 0)
            {
                newFileOrPath = newParam.payload;
            }

            if(!LocalFileHandler.getInstance().renameFile(dir + file, newFileOrPath))
            {
                sendError(FileTransferError.ServerError, 123L, null);
            }
            else
            {
                StreamCommand cmd = new StreamCommand(FileTransferMessageType.ReplyRename, CommandFlags.destinationParticipantId);
                cmd.put(FileTransferField.sDir, dir);
                cmd.put(FileTransferField.sFileOrPath, file);
                cmd.put(FileTransferField.sNewFileOrPath, newFileOrPath);
                sendTvCommand(cmd);
            }
        }
        return true;
    }

    /**
     * Method creates a directory on the client. The directory is specified by
     * the complete path.
     */
    private boolean handleCreateDirectory(StreamCommand command)
    {
        if(checkSessionId(command))
        {
            EmptyStringParam serverPathParam = command.getStringField(FileTransferField.sServerPath);
            if(serverPathParam.code > 0)
            {
                String serverPath = serverPathParam.payload;
                if(!LocalFileHandler.getInstance().createDirectory(serverPath))
                {
                    Logging.error(LOGTAG, "creation of directory failed");
                    sendError(FileTransferError.CreateDirFailed, 82L, serverPath);
                }
                else
                {
                    triggerInfo(InfoLevel.MajorNews, SessionEvent.FileReceived, R.string.tv_rs_event_directory_created, serverPath);

                    StreamCommand replyCommand = new StreamCommand(FileTransferMessageType.CreateNewUserDirectory, CommandFlags.destinationParticipantId);
                    replyCommand.put(FileTransferField.sServerPath, serverPath);
                    sendTvCommand(replyCommand);
                }
            }
            else
            {
                Logging.error(LOGTAG, "no serverpath set");
                sendError(FileTransferError.InvalidPath, 3L, "");
            }
        }
        return true;
    }

    /**
     * Starts an upload into the given server path if that path exists.
     */
    private boolean handleRequestUpload(StreamCommand command)
    {
        if(filetransferMode != null)
        {
            Logging.error(LOGTAG, "stateRequestFiles: cannot start upload - other operation is running");
        }
        else
        {
            String serverPath = "";
            EmptyStringParam serverPathField = command.getStringField(FileTransferField.sServerPath);
            if(serverPathField.code > 0)
            {
                serverPath = serverPathField.payload;
            }
            boolean canWrite = LocalFileHandler.getInstance().fileExists(serverPath);
            if(canWrite)
            {
                filetransferMode = FileTransferOperation.Upload;
                overwriteAll = false;
                currentFileName = "";
                itemNo = 0;
                sendTvCommand(new StreamCommand(FileTransferMessageType.RequestFiles, CommandFlags.destinationParticipantId));
            }
            else
            {
                sendError(FileTransferError.InvalidPath, 3L, serverPath);
                Logging.error(LOGTAG, "stateRequestFiles: path did not exist");
            }
        }

        return true;
    }

    /**
     * Starts sending the requested files and directories.
     */
    private boolean handleRequestDownload(StreamCommand command)
    {
        if(filetransferMode != null)
        {
            Logging.error(LOGTAG, "stateRequestFiles: cannot start download - other operation is running");
        }
        else
        {
            EmptyStringParam dirParam = command.getStringField(FileTransferField.sDir);
            String dir = dirParam.code > 0 ? dirParam.payload : "";

            // check for files: If the file exists -> parse the file list
            // otherwise: stop.
            boolean canRead = LocalFileHandler.getInstance().fileExists(dir);
            if(canRead)
            {

                EmptyStringParam fileListParam = command.getStringField(FileTransferField.pFileList);
                String fileList = fileListParam.code > 0 ? fileListParam.payload : "";

                FileEntry[] fileEntries = parseFileList(dir, fileList);
                if(fileEntries == null)
                {
                    Logging.error(LOGTAG, "stateRequestFiles: no files to send");
                    sendError(FileTransferError.NoFiles, 2L, null);
                }
                else
                {
                    pendingFiles = new ArrayList<FileEntry>();
                    Collections.addAll(pendingFiles, fileEntries);

                    filetransferMode = FileTransferOperation.Download;
                    itemNo = 0;

                    sendTvCommand(new StreamCommand(FileTransferMessageType.ReplyBeginFileTransfer, CommandFlags.destinationParticipantId));

                    ArrayList<FileEntry> itemList = new ArrayList<FileEntry>();
                    Collections.addAll(itemList, fileEntries);
                    for(int i = 0; i < itemList.size(); i++)
                    {
                        FileEntry item = itemList.get(i);
                        if(item.getType() == FileEntry.EntryType.Directory)
                        {
                            pendingFiles.remove(item);
                            ((LocalFileHandler)LocalFileHandler.getInstance()).collectFiles(item.getPath(), pendingFiles);
                        }
                    }

                    StreamCommand replyFileRecursionStatus = new StreamCommand(FileTransferMessageType.ReplyFileRecursionStatus, CommandFlags.destinationParticipantId);
                    replyFileRecursionStatus.put(FileTransferField.bFileSumFinished, false);
                    replyFileRecursionStatus.put(FileTransferField.uiItemsCount, pendingFiles.size());
                    long totalBytes = 0L;
                    for(int i = 0; i < pendingFiles.size(); i++)
                    {
                        totalBytes += (new File(pendingFiles.get(i).getPath())).length();
                    }
                    replyFileRecursionStatus.put(FileTransferField.ui64BytesCount, totalBytes);
                    sendTvCommand(replyFileRecursionStatus);

                    downloadNextFile();
                }
            }
            else
            {
                sendError(FileTransferError.InvalidPath, 161L, dir);
                Logging.error(LOGTAG, "stateRequestFiles: path did not exist");
            }

        }
        return true;
    }

    /**
     * Closes any open upload or download stream.
     */
    private boolean handleEndSession(StreamCommand command)
    {
        if(writeStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, writeStream.getPath());
                writeStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "stateEndSession(): ReplyEndFileTransfer can't close FileOutputStream");
            }
            writeStream = null;
        }
        if(readStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, readStream.getPath());
                readStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "stateEndSession(): ReplyEndFileTransfer can't close FileInputStream");
            }
            readStream = null;
        }
        filetransferMode = null;
        return true;
    }

    private boolean handleReplyError(StreamCommand command)
    {
        Logging.info(LOGTAG, "stateReplyError(): received ReplyError but ignored it");
        return true;
    }

    /**
     * stateAbort. Clears the current transfer operation.
     */
    private boolean handleAbort(StreamCommand command)
    {
        filetransferMode = null;
        return true;
    }

    /**
     * Lists the requested directory. Falls back to the external storage or
     * the root directory if the path is empty or not readable.
     */
    private boolean handleRequestDir(StreamCommand command)
    {
        if(checkSessionId(command))
        {

            EmptyStringParam dirParam = command.getStringField(FileTransferField.sDir);

            String dir = dirParam.code > 0 ? dirParam.payload : "";
            dir = dir.replace('\\', File.separatorChar);
            if(dir.isEmpty() || !new File(dir).canRead())
            {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
                }
                else
                {
                    dir = "/";
                }
            }

            final String dirPath = dir;
            LocalFileHandler.getInstance().listDirectory(dir, (new DirectoryListener.ResultCallback() {
                @Override
                public void onResult(final Result result, final ArrayList<FileEntry> entries)
                {
                    if(result == Result.Ok)
                    {
                        byte[] sendFileList = new byte[0];
                        for(FileEntry fileEntry : entries)
                        {
                            byte[] nextEntryBytes = fileEntry.toBytes();
                            byte[] tmp = new byte[sendFileList.length + nextEntryBytes.length];
                            System.arraycopy(sendFileList, 0, tmp, 0, sendFileList.length);
                            System.arraycopy(nextEntryBytes, 0, tmp, sendFileList.length, nextEntryBytes.length);
                            sendFileList = tmp;
                        }

                        StreamCommand replyCommand = new StreamCommand(FileTransferMessageType.ReplyGetDir, CommandFlags.destinationParticipantId);
                        replyCommand.put(FileTransferField.sDir, dirPath);
                        replyCommand.put(FileTransferField.pDirList, sendFileList);
                        replyCommand.put(FileTransferField.uiItemsCount, entries.size());

                        sendTvCommand(replyCommand);

                    }
                    else
                    {
                        Logging.info(LOGTAG, "stateRequestDir: access denied");
                        sendError(FileTransferError.GetDirAccessDenied, 5L, dirPath);
                    }
                }
            }));

        }
        return true;
    }

    private boolean handleRequestSession(StreamCommand command)
    {
        if(checkSessionId(command))
        {
            final String acl = "download,upload,newfolder,newfile,delete,seek";
            IntField versionField = command.getIntField(FileTransferField.iFTVersion);
            int fileTransferVersion = versionField.type > 0 ? versionField.value : 0;

            StreamCommand replySession = new StreamCommand(FileTransferMessageType.ReplySession, CommandFlags.destinationParticipantId);
            replySession.put(FileTransferField.sSessionACL, acl);
            replySession.put(FileTransferField.iFTVersion, fileTransferVersion);
            sendTvCommand(replySession);
        }
        return true;
    }

    // UPLOAD Commands START ===========================================================
    private boolean processUploadCommand(StreamCommand command, FileTransferMessageType type)
    {
        boolean handled = false;
        if(filetransferMode == FileTransferOperation.Upload)
        {
            if(checkSessionId(command))
            {
                switch(type)
                {

                case Abort:
                    DisplayOption skipAllFilesOption = command.getDisplayOption(FileTransferField.bSkipAllFiles);
                    boolean skipAllFiles = skipAllFilesOption.scale > 0 ? skipAllFilesOption.filtered : true;
                    if(!skipAllFiles)
                    {
                        break;
                    }
                    endUpload();
                    break;

                case ReplyBeginFileTransfer:
                    Logging.info(LOGTAG, "processUploadFileTransferCommands(): ReplyBeginFileTransfer");
                    break;

                case ReplyFileRecursionStatus:
                    Logging.info(LOGTAG, "processUploadFileTransferCommands(): ReplyFileRecursionStatus");
                    break;

                case ReplyError:
                    Logging.info(LOGTAG, "processUploadFileTransferCommands(): ReplyError");
                    int resumeType = FileConflictAction.None.getCode();
                    IntField resumeTypeField = command.getIntField(FileTransferField.eFTResumeType);
                    if(resumeTypeField.type > 0)
                    {
                        resumeType = resumeTypeField.value;
                    }

                    if(resumeType == FileConflictAction.Overwrite.getCode())
                    {
                        createUploadFile(currentFileName, true, false, currentFileSize);
                    }
                    else if(resumeType == FileConflictAction.OverwriteAll.getCode())
                    {
                        overwriteAll = true;
                        createUploadFile(currentFileName, overwriteAll, false, currentFileSize);
                    }
                    else if(resumeType == FileConflictAction.Resume.getCode())
                    {
                        createUploadFile(currentFileName, false, true, currentFileSize);
                    }
                    else if(resumeType == FileConflictAction.Skip.getCode())
                    {
                        // Skip one file
                        Logging.info(LOGTAG, "Skip file");
                    }
                    else if(resumeType == FileConflictAction.SkipAll.getCode())
                    {
                        // Skip all files
                        Logging.info(LOGTAG, "Skip all files");
                    }
                    else
                    {
                        Logging.info(LOGTAG, "processUploadFileTransferCommands(): unhandled resumetype in ReplyError");
                    }
                    break;

                case ReplyNewDirectory:
                    EmptyStringParam serverPath = command.getStringField(FileTransferField.sServerPath);
                    createDirectory(serverPath.payload);
                    break;

                case ReplyNewFile:
                    Logging.info(LOGTAG, "processUploadFileTransferCommands(): ReplyNewFile");
                    packageExponent = 0;
                    packageCount = 0;
                    EmptyStringParam fileNameField = command.getStringField(FileTransferField.sName);
                    LongField fileSizeField = command.getLongField(FileTransferField.ui64Size);
                    String fileName = fileNameField.payload;
                    currentFileSize = fileSizeField.value;
                    currentFileName = fileName;
                    createUploadFile(fileName, overwriteAll, false, currentFileSize);
                    break;

                case ReplyFilePackage:
                case ReceivedFilePackage:
                    packageCount++;
                    // Log only for every power of two received packages
                    if(Math.pow(2, packageExponent) == packageCount)
                    {
                        packageExponent++;
                        Logging.debug(LOGTAG, "processUploadFileTransferCommands(): ReplyFilePackage");
                    }
                    IntField itemNoField = command.getIntField(FileTransferField.uiItemsNo);
                    int itemNoResp = itemNoField.value;
                    BytesField imageBytesField = command.getBytesField(FileTransferField.pFileData);
                    byte[] imageBytes = imageBytesField.payload;
                    imageBytes = imageBytes == null ? new byte[0] : imageBytes;
                    writeUploadBytes(imageBytes, itemNoResp);
                    break;

                case ReplyEndFileTransfer:
                    Logging.info(LOGTAG, "processUploadFileTransferCommands(): ReplyEndFileTransfer");
                    endUpload();
                    break;

                default:
                    Logging.error(LOGTAG, "processUploadFileTransferCommands(): Default ID: " + (int)command.getCommandSubType());
                    return handled;
                }
            }
            handled = true;
        }

        return handled;
    }

    private void createDirectory(final String path)
    {
        File file = new File(path);
        boolean successful = file.mkdirs();
        if(!successful)
        {
            Logging.error(LOGTAG, "uploadCreateDir(): creating Dir failed");
            sendError(FileTransferError.CreateDirFailed, 82L, file.getAbsolutePath());
        }
        else
        {
            triggerInfo(InfoLevel.MajorNews, SessionEvent.FileReceived, R.string.tv_rs_event_directory_created, path);
        }
    }

    private void createUploadFile(final String fileName, final boolean overwrite, final boolean resume, final long overallfilesize)
    {
        if(writeStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, writeStream.getPath());
                writeStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "uploadCreateFile(): Filestream IOException");
            }
            writeStream = null;
        }
        else
        {
            Logging.debug(LOGTAG, "uploadCreateFile(): no Filestream to close");
        }

        // Chances are that the file already exists and the user has chosen
        // to resume the transfer -> we need to check for this branch first!
        final File file = new File(fileName);
        if(file.exists() && resume)
        {
            try
            {
                writeStream = new FileWriteStream(file, true);
                StreamCommand replyNewFileCommand = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                replyNewFileCommand.put(FileTransferField.ui64Start, file.length());
                sendTvCommand(replyNewFileCommand);

                sendFileEventWithSizes(TransferEvent.UploadStarted, writeStream.getPath(), overallfilesize, file.length());
            }
            catch(FileNotFoundException e)
            {
                Logging.error(LOGTAG, "uploadCreateFile(): creating file failed");
                sendError(FileTransferError.FileSystemError, 29L, file.getAbsolutePath());
            }
        }
        else if(file.exists() && !overwrite)
        {
            Logging.error(LOGTAG, "uploadCreateFile(): file already exists");
            StreamCommand replyFileAlreadyExistsCommand = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
            replyFileAlreadyExistsCommand.put(FileTransferField.ErrorID, (int)FileTransferError.FileAlreadyExists.readByte());
            replyFileAlreadyExistsCommand.put(FileTransferField.eFTResumeType, FileConflictAction.Skip.getCode());
            replyFileAlreadyExistsCommand.put(FileTransferField.ui64Size, file.length());
            replyFileAlreadyExistsCommand.put(FileTransferField.sName, file.getName());

            FileEntry fileEntry = new FileEntry(file);
            replyFileAlreadyExistsCommand.put(FileTransferField.eEntityAttributes, fileEntry.toBytes());
            replyFileAlreadyExistsCommand.put(FileTransferField.iCRC32, 0);
            sendTvCommand(replyFileAlreadyExistsCommand);
        }
        else
        {
            try
            {
                writeStream = new FileWriteStream(file, false);
                StreamCommand replyNewFileCommand = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                replyNewFileCommand.put(FileTransferField.ui64Start, 0L);
                replyNewFileCommand.put(FileTransferField.ui64Size, file.length());
                sendTvCommand(replyNewFileCommand);

                sendFileEventWithSizes(TransferEvent.UploadStarted, writeStream.getPath(), overallfilesize, 0L);
            }
            catch(FileNotFoundException e)
            {
                Logging.error(LOGTAG, "uploadCreateFile(): creating file failed");
                sendError(FileTransferError.FileSystemError, 29L, file.getAbsolutePath());
            }
        }
    }

    private void writeUploadBytes(final byte[] bytesToWrite, final int itemNoResp)
    {
        if(writeStream != null && bytesToWrite != null)
        {
            try
            {
                writeStream.write(bytesToWrite);
                StreamCommand replyReceivedFilePackageCommand = new StreamCommand(FileTransferMessageType.ReceivedFilePackage, CommandFlags.destinationParticipantId);

                replyReceivedFilePackageCommand.put(FileTransferField.uiItemsNo, itemNoResp);
                sendTvCommand(replyReceivedFilePackageCommand);

                sendFileEventWithSizes(TransferEvent.Update, writeStream.getPath(), 0L, bytesToWrite.length);
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "uploadWriteBytes(): IOException");
                sendError(FileTransferError.FileSystemError, 14L, writeStream.getPath());
            }
        }
        else
        {
            sendError(FileTransferError.FileSystemError, 29L, null);
        }
    }

    private void endUpload()
    {
        if(writeStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, writeStream.getPath());
                writeStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "uploadEnd(): can't close FileOutputStream");
            }
            writeStream = null;
        }
        filetransferMode = null;
    }

    // UPLOAD Commands END ===========================================================

    // DOWNLOAD Commands START ===========================================================
    private boolean processDownloadCommand(StreamCommand command, FileTransferMessageType type)
    {
        boolean handled = false;
        if(filetransferMode == FileTransferOperation.Download)
        {
            if(checkSessionId(command))
            {
                switch(type)
                {

                case Abort:
                    DisplayOption skipAllFilesOption = command.getDisplayOption(FileTransferField.bSkipAllFiles);
                    boolean skipAllFiles = skipAllFilesOption.scale > 0 ? skipAllFilesOption.filtered : false;

                    Logging.debug(LOGTAG, "processDownloadFileTransferCommands(): Abort received while uploading. Ignored. ");
                    pendingFiles.remove(0);
                    if(skipAllFiles)
                    {
                        endDownload();
                    }
                    else
                    {
                        downloadNextFile();
                    }
                    break;
                case ReplyError:
                    Logging.info(LOGTAG, "processDownloadFileTransferCommands(): ReplyError");
                    break;

                case ReplyNewFile:
                    int resuming = 0;
                    Logging.info(LOGTAG, "processDownloadFileTransferCommands(): replyNewFile");
                    IntField resumeingField = command.getIntField(FileTransferField.eFTResumeType);
                    resuming = resumeingField.type > 0 ? resumeingField.value : 0;
                    if(resuming == FileConflictAction.Skip.getCode() || resuming == FileConflictAction.Error.getCode())
                    {
                        // Just skip the current file
                        pendingFiles.remove(0);
                        downloadNextFile();
                    }
                    else if(resuming == FileConflictAction.SkipAll.getCode())
                    {
                        endDownload();
                    }
                    else if(resuming == FileConflictAction.Overwrite.getCode() || resuming == FileConflictAction.OverwriteAll.getCode())
                    {
                        // Overwrite the existing file
                        downloadFileChunk();
                    }
                    else
                    {
                        LongField resumeStartField = command.getLongField(FileTransferField.ui64Start);
                        // Resume file
                        long resumeStart = resumeStartField.type > 0 ? resumeStartField.value : 0;
                        if(resumeDownload(resumeStart))
                        {
                            downloadFileChunk();
                        }
                        else
                        {
                            downloadNextFile();
                        }
                    }
                    packageExponent = 0;
                    packageCount = 0;
                    break;

                case ReceivedFilePackage:
                    packageCount++;
                    // Log only for every power of two received packages
                    if(Math.pow(2, packageExponent) == packageCount)
                    {
                        packageExponent++;
                        Logging.debug(LOGTAG, "processDownloadFileTransferCommands(): receivedFilePackage");
                    }
                    downloadFileChunk();
                    break;

                case ReplyEndFileTransfer:
                    Logging.info(LOGTAG, "processDownloadFileTransferCommands(): replyEndFiletransfer");
                    endDownload();
                    break;
                default:
                    return handled;
                }
            }
            handled = true;
        }
        return handled;
    }

    private void downloadNextFile()
    {
        if(readStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, readStream.getPath());
                readStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "downloadNextFile(): Filestream IOException");
            }
            readStream = null;
        }
        else
        {
            Logging.info(LOGTAG, "downloadNextFile(): no Filestream to close");
        }

        boolean hasNextFile;
        FileEntry nextFile = null;

        if(pendingFiles.size() == 0)
        {
            hasNextFile = false;
        }
        else
        {
            hasNextFile = true;
            nextFile = pendingFiles.get(0);
        }

        if(hasNextFile)
        {
            activeFile = nextFile;
            if(nextFile.getType() == FileEntry.EntryType.File)
            {
                File f = new File(nextFile.getPath());
                StreamCommand replyNewFileCommand = new StreamCommand(FileTransferMessageType.ReplyNewFile, CommandFlags.destinationParticipantId);
                itemNo++;
                replyNewFileCommand.put(FileTransferField.uiItemsNo, itemNo);
                replyNewFileCommand.put(FileTransferField.sName, nextFile.getPath());
                replyNewFileCommand.put(FileTransferField.pFileTimeLastWrite, HelperFuncs.longToBytes(nextFile.getLastModified()));
                replyNewFileCommand.put(FileTransferField.ui64Size, f.length());
                sendTvCommand(replyNewFileCommand);
            }
            else if(nextFile.getType() == FileEntry.EntryType.Directory)
            {
                triggerInfo(InfoLevel.Info, R.string.tv_rs_event_directory_sent, activeFile.getPath());

                itemNo++;
                StreamCommand replyNewDirectoryCommand = new StreamCommand(FileTransferMessageType.ReplyNewDirectory, CommandFlags.destinationParticipantId);

                replyNewDirectoryCommand.put(FileTransferField.sDir, nextFile.getPath());
                replyNewDirectoryCommand.put(FileTransferField.sServerPath, nextFile.getPath());
                replyNewDirectoryCommand.put(FileTransferField.uiItemsNo, itemNo);
                sendTvCommand(replyNewDirectoryCommand);
                pendingFiles.remove(0);
                downloadNextFile();
            }
            else
            {
                Logging.error(LOGTAG, "downloadNextFile(): selected file is no file or directory");
                pendingFiles.remove(0);
                downloadNextFile();
            }
        }
        else
        {
            Logging.info(LOGTAG, "downloadNextFile(): no more files to upload");
            endDownload();
        }
    }

    private void downloadFileChunk()
    {
        final FileReadStream fileStream = readStream;
        final FileEntry activeFileCopy = activeFile;

        if(fileStream == null)
        {
            if(activeFileCopy != null)
            {
                try
                {
                    readStream = new FileReadStream(activeFileCopy.getPath());
                    sendFileEventWithSizes(TransferEvent.DownloadStarted, readStream.getPath(), new File(readStream.getPath()).length(), 0L);
                }
                catch(FileNotFoundException e)
                {
                    Logging.error(LOGTAG, "downloadFileChunk(): File not found");
                    sendError(FileTransferError.InvalidPath, 2L, activeFileCopy.getPath());
                    pendingFiles.remove(0);
                    downloadNextFile();
                    return;
                }
            }
            else
            {
                Logging.error(LOGTAG, "downloadFileChunk(): Active file is null");
                sendError(FileTransferError.FileSystemError, 2L, null);
                pendingFiles.remove(0);
                downloadNextFile();
                return;
            }
        }

        byte[] buffer = new byte[81920];

        try
        {
            int readCount = readStream.read(buffer, 0, buffer.length);
            byte[] returnData;
            if(readCount == -1)
            {
                Logging.debug(LOGTAG, "downloadFileChunk(): EOF");
                pendingFiles.remove(0);
                downloadNextFile();
            }
            else
            {
                if(readCount != buffer.length)
                {
                    returnData = new byte[readCount < 0 ? 0 : readCount];
                    for(int t = 0; t < returnData.length; t++)
                    {
                        returnData[t] = buffer[t];
                    }
                }
                else
                {
                    returnData = buffer;
                }

                StreamCommand replyFilePackageCommand = new StreamCommand(FileTransferMessageType.ReplyFilePackage, CommandFlags.destinationParticipantId);
                replyFilePackageCommand.put(FileTransferField.uiItemsNo, itemNo);
                replyFilePackageCommand.put(FileTransferField.pFileData, returnData);
                sendTvCommand(replyFilePackageCommand);

                sendFileEventWithSizes(TransferEvent.Update, readStream.getPath(), 0L, returnData.length);
            }
        }
        catch(IOException e)
        {
            Logging.error(LOGTAG, "downloadFileChunk(): IOException - file will be skipped");
            sendError(FileTransferError.FileSystemError, 29L, null);
            pendingFiles.remove(0);
            downloadNextFile();
        }
    }

    private boolean resumeDownload(final long resumeStart)
    {
        boolean resumed = false;
        final FileReadStream fileStream = readStream;
        final FileEntry activeFileCopy = activeFile;
        long filesize = 0L;

        if(fileStream == null)
        {
            if(activeFileCopy != null)
            {
                filesize = new File(activeFileCopy.getPath()).length();
                if(filesize < resumeStart)
                {
                    // Resume not possible
                    return resumed;
                }
                try
                {
                    readStream = new FileReadStream(activeFileCopy.getPath());
                }
                catch(FileNotFoundException e)
                {
                    Logging.error(LOGTAG, "downloadResumeFile(): File not found");
                    sendError(FileTransferError.InvalidPath, 2L, activeFileCopy.getPath());
                    pendingFiles.remove(0);
                    downloadNextFile();
                    return resumed;
                }
            }
            else
            {
                Logging.error(LOGTAG, "downloadResumeFile(): Active file is null");
                sendError(FileTransferError.FileSystemError, 29L, null);
                pendingFiles.remove(0);
                downloadNextFile();
                return resumed;
            }
        }
        try
        {
            sendFileEventWithSizes(TransferEvent.DownloadStarted, readStream.getPath(), filesize, resumeStart);
            readStream.skip(resumeStart);
            resumed = true;
        }
        catch(IOException e)
        {
            resumed = false;
        }
        return resumed;
    }

    private void endDownload()
    {
        StreamCommand replyEndFileTransferCommand = new StreamCommand(FileTransferMessageType.ReplyEndFileTransfer, CommandFlags.destinationParticipantId);
        sendTvCommand(replyEndFileTransferCommand);
        filetransferMode = null;

        if(readStream != null)
        {
            try
            {
                sendFileEvent(TransferEvent.Finished, readStream.getPath());
                readStream.close();
            }
            catch(IOException e)
            {
                Logging.error(LOGTAG, "downloadEnd(): m_Filestream IOException");
            }
        }
        itemNo = 0;
        readStream = null;
        activeFile = null;
    }

    // DOWNLOAD Commands END ===========================================================

    /**
     * Sends an InvalidSessionID error if the session id is missing or wrong.
     * 
     * @return true if the sessionid is valid. false if not.
     */
    private boolean checkSessionId(StreamCommand command)
    {
        int sessionId = 0;
        boolean correct = false;
        IntField sessionIdField = command.getIntField(FileTransferField.iSessionID);

        if(sessionIdField.type == 0)
        {
            Logging.error(LOGTAG, "checkSessionId(): no session id");
            sendError(FileTransferError.InvalidSessionID, 0L, null);
        }
        else
        {
            sessionId = sessionIdField.value;
            if(sessionId != 1001)
            {
                Logging.error(LOGTAG, "checkSessionId(): wrong session id");
                sendError(FileTransferError.InvalidSessionID, 0L, null);
            }
            else
            {
                correct = true;
            }
        }
        return correct;
    }

    private FileEntry[] parseFileList(final String dir, final String fileList)
    {
        String[] entries = fileList.split("\u0001\u0001");
        FileEntry[] fileEntries = null;
        if(entries != null && entries.length >= 2 && (entries.length != 2 || !entries[0].equals("")))
        {
            fileEntries = new FileEntry[entries.length - 1];
            for(int t = 0; t < fileEntries.length; t++)
            {
                fileEntries[t] = new FileEntry(entries[t], dir + entries[t]);
            }
        }
        return fileEntries;
    }

    private void sendError(final FileTransferError errorType, final long additionalError, final String serverPath)
    {
        StreamCommand replyError = new StreamCommand(FileTransferMessageType.ReplyError, CommandFlags.destinationParticipantId);
        replyError.put(FileTransferField.ErrorID, (int)errorType.readByte());
        if(additionalError != 0)
        {
            replyError.put(FileTransferField.iGetLastError, (int)additionalError);
        }
        if(serverPath != null)
        {
            replyError.put(FileTransferField.sServerPath, serverPath);
        }
        sendTvCommand(replyError);
        sendFileEvent(TransferEvent.Error, serverPath != null ? serverPath : "");
    }

    static class FileReadStream extends FileInputStream
    {

        private final String path;

        public FileReadStream(final String s) throws FileNotFoundException
        {
            super(s);
            path = s;
        }

        public String getPath()
        {
            return path;
        }

    }

    static class FileWriteStream extends FileOutputStream
    {

        private final String path;

        public FileWriteStream(final File f, final boolean b) throws FileNotFoundException
        {
            super(f, b);
            path = f.getAbsolutePath();
        }

        public String getPath()
        {
            return path;
        }
    }

    private void sendFileEvent(final TransferEvent action, final String file)
    {
        sendFileEventWithSizes(action, file, 0L, 0L);
    }

    private void sendFileEventWithSizes(final TransferEvent action, final String file, final long overallSize, final long dataSize)
    {
        EventProperties e = new EventProperties();
        e.putEnumValue(EventParam.EP_RS_FILETRANSFER_ACTION, action);
        e.putString(EventParam.EP_RS_FILETRANSFER_FILE, file);
        e.putLong(EventParam.EP_RS_FILETRANSFER_OVERALLSIZE, overallSize);
        e.putLong(EventParam.EP_RS_FILETRANSFER_DATASIZE, dataSize);

        EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_FILETRANSFER_ACTION, e);
    }
}
