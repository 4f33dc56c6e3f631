/*
 * Maps file-transfer message types to one-byte wire codes and back, and groups related enums for
 * operations, conflict actions, fields, errors and session-close reasons. Codes are stored as
 * signed bytes, so values above 127 become negative. Several request/reply pairs share a code. A
 * static SparseArray built from values() lets fromCode turn a received byte into a message type,
 * and the nested ByteReader enums expose their codes through readByte.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

public enum FileTransferMessageType {

	/**
	 * Paired constants such as RequestSession and ReplySession carry the same code, so the code
	 * alone does not tell which of the two a message is.
	 */
	RequestSession(200), ReplySession(200), RequestGetDir(201), ReplyGetDir(201), RequestFiles(
			202), RequestClientFiles(203), ReplyBeginFileTransfer(204), ReplyNewFile(205), ReplyFilePackage(
			206), ReceivedFilePackage(206), ReplyFileRecursionStatus(207), ReplyNewDirectory(
			208), ReplyEndFileTransfer(210), CreateNewUserDirectory(211), Rename(212), ReplyRename(
			212), Delete(213), ReplyDeleteStatus(213), Reset(233), ReplyError(253), Abort(
			254), EndSession(255);
	private byte code;

	FileTransferMessageType(int code) {
		// The cast keeps the low eight bits: 200 is stored as -56, and 255 as -1.
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * Static initializers run in textual order, so this field must be declared before the static
	 * block that fills it.
	 */
	private static SparseArray<FileTransferMessageType> codeLookup = new SparseArray<FileTransferMessageType>(
			FileTransferMessageType.values().length);

	static {
		// Constants are visited in declaration order, so for a shared code the later constant
		// replaces the earlier one: 200 resolves to ReplySession and 206 to ReceivedFilePackage.
		for (FileTransferMessageType msg : FileTransferMessageType.values()) {
			codeLookup.put(msg.getCode(), msg);
		}
	}

	/**
	 * The byte is widened to int the same way as the stored keys; a code with no constant yields
	 * null.
	 */
	public static FileTransferMessageType fromCode(byte code) {
		return codeLookup.get(code);
	}

	public static enum FileTransferOperation {

		Upload(65280), CreateDir(511), Rename(
				767), Move(1023), Delete(1279), Download(
				256);

		int value;

		FileTransferOperation(int value) {
			this.value = (byte) value;
		}
	}

	public static enum FileConflictAction {
		None(0),
		Overwrite(1),
		OverwriteAll(2),
		Resume(3),
		ResumeAll(4),
		Skip(5),
		SkipAll(6),
		Error(7);

		byte code;

		FileConflictAction(int code) {
			this.code = (byte) code;
		}

		public final byte getCode() {
			return code;
		}
	}

	public static enum FileTransferField implements ByteReader {
		ErrorID(0x00),
		iSessionID(0x01),
		sDir(0x02),
		pDirList(0x03),
		pFileList(0x04),
		iGetLastError(0x05),
		sSessionACL(0x06),
		iMessage(0x07),
		uiItemsCount(0x08),
		ui64BytesCount(0x09),
		bFileSumFinished(0x0a),
		sName(0x0b),
		pFileData(0x0d),
		ui64Size(0x0f),
		ui64Start(0x10),
		bSkipAllFiles(0x11),
		uiItemsNo(0x12),
		uiTicks(0x13),
		eFTResumeType(0x14),
		iFTVersion(0x15),
		eEntityAttributes(0x16),
		sPath(0x17),
		sClientPath(0x18),
		sServerPath(0x19),
		iID(0x1A),
		sFileOrPath(0x1B),
		sNewFileOrPath(0x1C),
		iCRC32(0x1D),
		bRevert(0x1E),
		bIsDirectory(0x1F),
		pFileTimeLastWrite(0x20);

		byte code;

		FileTransferField(int code) {
			this.code = (byte) code;
		}

		@Override
		public final byte readByte() {
			return code;
		}
	}

	public static enum FileTransferError implements ByteReader {
		NoError(0x00),
		InvalidSessionID(0x01),
		OperationDenied(0x02),
		GetDir(0x03),
		FileAlreadyExists(0x04),
		InvalidPath(0x05),
		NoFiles(0x06),
		GetDirAccessDenied(0x07),
		ServerError(0x08),
		FTisDisabled(0x09),
		InvalidResumePosition(0x0a),
		FileSystemError(0x0b),
		CreateDirFailed(0x0c);
		byte code;

		FileTransferError(int code) {
			this.code = (byte) code;
		}

		@Override
		public final byte readByte() {
			return code;
		}
	}

	public static enum SessionCloseReason implements ByteReader {
		SocketClosed(0x00),
		ServerClosed(0x01),
		DisconnectedByUse(0x02),
		Success(0x03),
		DeletionStarted(0x04),
		DeletionFinished(0x05),
		DeletingFile(0x06),
		DeletingEmptyFolder(0x07),
		ServerManuallyClosed(0x08);

		byte code;

		SessionCloseReason(int code) {
			this.code = (byte) code;
		}

		@Override
		public final byte readByte() {
			return code;
		}
	}
}
