package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixnevan.sdk.screensharing.internal.FileTransferMessageType.FileTransferField;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * File transfer: the supporter lists, downloads and uploads through FileTransferModule as the session hands
 * its commands to RSModuleManager; the module is added as RSModuleManager's constructor does once the licence mask
 * allowed it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LinkedBlockingQueue<StreamCommand> sent = new LinkedBlockingQueue<>();
    private RSModuleManager manager;

    @Before
    public void setUp() {
        ContextHelper.setContext(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceHolder.init(RuntimeEnvironment.getApplication());
        ModuleConfig.setFactory(new ScreenModuleFilter());
        manager = RSModuleManager.getInstance();
        FileTransferModule module = new FileTransferModule();
        manager.addModule(module);
        manager.setConfig(new ScreenSharingListener2() {
            @Override public void onReset(StreamCommand c) { sent.add(c); }
            @Override public void onUpdate(StreamCommand c, ScreenSharingTypes.StreamType t) { sent.add(c); }
        });
        module.setRunState(ModuleState.initialized);
        module.setRunState(ModuleState.started);
    }

    @After
    public void tearDown() {
        RSModuleManager.release();
    }

    @Test
    public void directoryListingReadsBackOnTheSupporterSide() throws Exception {
        folder.newFolder("Photos");
        Files.write(folder.newFile("notes.txt").toPath(), new byte[] {1, 2, 3});
        folder.newFile(".hidden");
        String dir = folder.getRoot().getAbsolutePath() + "/";

        StreamCommand request = new StreamCommand(FileTransferMessageType.RequestGetDir, Participant.UNKNOWN);
        request.put(FileTransferField.sDir, dir);
        StreamCommand reply = send(request, FileTransferMessageType.ReplyGetDir);
        assertEquals(2, reply.getIntField(FileTransferField.uiItemsCount).value);

        // the viewer's side of the same protocol reads the records
        SessionController controller = new SessionController(
                new InstantSupportSession(new InstantSupportRequest("s1", new byte[256], new byte[16]), 4711));
        SessionFileTransfer viewer = new SessionFileTransfer(controller);
        Method parse = SessionFileTransfer.class.getDeclaredMethod("parseDirectoryList", String.class, byte[].class, int.class);
        parse.setAccessible(true);
        FileEntry[] entries = (FileEntry[]) parse.invoke(viewer, reply.getStringField(FileTransferField.sDir).payload,
                reply.getBytesField(FileTransferField.pDirList).payload, 2);
        assertEquals("Photos", entries[0].getName());
        assertEquals(FileEntry.EntryType.Directory, entries[0].getType());
        assertEquals("notes.txt", entries[1].getName());
        assertEquals(FileEntry.EntryType.File, entries[1].getType());
        SessionManager.getInstance().setCurrentSession(null);
    }

    @Test
    public void downloadSendsTheFileAndUploadWritesOne() throws Exception {
        byte[] content = "device file".getBytes(StandardCharsets.UTF_8);
        Files.write(folder.newFile("log.txt").toPath(), content);
        String dir = folder.getRoot().getAbsolutePath() + "/";

        // device -> supporter; the file list's last field names no file (FileTransferModule.parseFileList)
        StreamCommand request = new StreamCommand(FileTransferMessageType.RequestFiles, Participant.UNKNOWN);
        request.put(FileTransferField.sDir, dir);
        request.put(FileTransferField.pFileList, "log.txt\u0001\u0001end");
        send(request, FileTransferMessageType.ReplyBeginFileTransfer);
        assertEquals(content.length, next(FileTransferMessageType.ReplyFileRecursionStatus).getLongField(FileTransferField.ui64BytesCount).value);
        assertEquals(dir + "log.txt", next(FileTransferMessageType.ReplyNewFile).getStringField(FileTransferField.sName).payload);
        StreamCommand data = send(new StreamCommand(FileTransferMessageType.ReplyNewFile, Participant.UNKNOWN), FileTransferMessageType.ReplyFilePackage);
        assertArrayEquals(content, data.getBytesField(FileTransferField.pFileData).payload);
        send(new StreamCommand(FileTransferMessageType.ReceivedFilePackage, Participant.UNKNOWN), FileTransferMessageType.ReplyEndFileTransfer);

        // supporter -> device
        StreamCommand upload = new StreamCommand(FileTransferMessageType.RequestClientFiles, Participant.UNKNOWN);
        upload.put(FileTransferField.sServerPath, dir);
        send(upload, FileTransferMessageType.RequestFiles);
        StreamCommand newFile = new StreamCommand(FileTransferMessageType.ReplyNewFile, Participant.UNKNOWN);
        newFile.put(FileTransferField.sName, dir + "from-supporter.txt");
        newFile.put(FileTransferField.ui64Size, 5L);
        send(newFile, FileTransferMessageType.ReplyNewFile);
        StreamCommand pkg = new StreamCommand(FileTransferMessageType.ReplyFilePackage, Participant.UNKNOWN);
        pkg.put(FileTransferField.uiItemsNo, 1);
        pkg.put(FileTransferField.pFileData, "hello".getBytes(StandardCharsets.UTF_8));
        send(pkg, FileTransferMessageType.ReceivedFilePackage);
        assertTrue(manager.dispatchTvCommand(new StreamCommand(FileTransferMessageType.ReplyEndFileTransfer, Participant.UNKNOWN)));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "from-supporter.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDownloadCutShortByTheSessionsEndLeavesTheNextOneFree() throws Exception {
        Files.write(folder.newFile("log.txt").toPath(), new byte[] {1, 2, 3});
        StreamCommand request = new StreamCommand(FileTransferMessageType.RequestFiles, Participant.UNKNOWN);
        request.put(FileTransferField.sDir, folder.getRoot().getAbsolutePath() + "/");
        request.put(FileTransferField.pFileList, "log.txt\u0001\u0001end");
        send(request, FileTransferMessageType.ReplyBeginFileTransfer);
        next(FileTransferMessageType.ReplyFileRecursionStatus);
        next(FileTransferMessageType.ReplyNewFile);

        assertTrue(manager.dispatchTvCommand(new StreamCommand(FileTransferMessageType.EndSession, Participant.UNKNOWN)));
        sent.clear();
        send(request, FileTransferMessageType.ReplyBeginFileTransfer);
    }

    @Test
    public void aCommandOfAnotherSessionIsRefused() throws Exception {
        StreamCommand request = new StreamCommand(FileTransferMessageType.RequestGetDir, Participant.UNKNOWN);
        request.put(FileTransferField.iSessionID, 1002);
        StreamCommand error = send(request, FileTransferMessageType.ReplyError);
        assertEquals(FileTransferMessageType.FileTransferError.InvalidSessionID.readByte(), error.getIntField(FileTransferField.ErrorID).value);
    }

    private StreamCommand send(StreamCommand command, FileTransferMessageType expected) throws Exception {
        assertTrue(manager.dispatchTvCommand(command));
        return next(expected);
    }

    private StreamCommand next(FileTransferMessageType expected) throws Exception {
        StreamCommand c = sent.poll(5, TimeUnit.SECONDS);
        assertEquals(expected.getCode(), c.getCommandSubType());
        return c;
    }
}
