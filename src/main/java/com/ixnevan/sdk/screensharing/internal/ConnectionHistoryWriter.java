package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;

import com.ixnevan.corelib.logging.Logging;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Appends one fixed-width text line per ended session to connection.txt in app-private storage;
 * the stream is static, so every instance shares the most recently opened one.
 */
public class ConnectionHistoryWriter {

    private static BufferedOutputStream outputStream = null;

    private BufferedOutputStream openedStream = null;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.US);

    /**
     * Opens connection.txt for appending.
     **/
    public ConnectionHistoryWriter() {
        try {
            // MODE_APPEND, so earlier entries are kept. If opening fails, outputStream stays null
            // and writeEntry returns false.
            outputStream = new BufferedOutputStream(ContextHelper.getContext()
                    .openFileOutput("connection.txt", Context.MODE_APPEND));
            openedStream = outputStream;
        } catch (FileNotFoundException e) {
            Logging.error("ConnectionHistoryFileWriter", "caught FileNotFoundException on creation: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * flushing and closing outputstream
     **/
    @Override
    protected void finalize() throws Throwable {
        // Only the stream this instance opened is closed, and only once it is no longer the shared one.
        if (openedStream != null && openedStream != outputStream) {
            openedStream.flush();
            openedStream.close();
        }
    }

    /**
     * writes an ended connection into outputstream. includes ID (or target IP),
     * Session End and StartTime, PartnerName and Connection Type,
     * followed by the label in braces
     *
     * @return true if successful, else false
     */
    public boolean writeEntry(ConnectionEntryWithIPs connectionEntry) {
        boolean result = false;
        // Only entries whose result is Ended get written; a null stream or entry, or any other
        // state, returns false and writes nothing.
        if ((outputStream != null) && connectionEntry != null && connectionEntry.getResult() == SessionState.Ended) {
            String endTime = dateFormat.format(connectionEntry.getEndTime());
            String startTime = dateFormat.format(connectionEntry.getStartTime());
            String idString = String.valueOf(connectionEntry.getId());
            String ipString = String.valueOf(connectionEntry.getTargetIp());

            // The partner name comes from the current session rather than from the entry, so it
            // must be read before that session's info is replaced.
            String partnerName = SessionManager.getInstance().getSessionProperties().getDisplayName();
            String connectionTypeString = connectionEntry.getConnectionType().name();

            String label = connectionEntry.getLabel();

            StringBuilder builder = new StringBuilder();

            // entries with ID 77 are written with their target IP instead
            if (connectionEntry.getId() == 77L) {
                builder.append(ipString)
                        .append(createPadding(32 - ipString.length()));
            } else {
                builder.append(idString)
                        .append(createPadding(32 - idString.length()));
            }

            // Each column is padded to 32 characters. For example, "12-03-2020 01:05:09" has 19
            // characters and gets 13 spaces. Values of 32 or more characters still get one space,
            // which pushes later columns to the right.
            builder.append(endTime).append(createPadding(32 - endTime.length()))
                    .append(startTime).append(createPadding(32 - startTime.length()))
                    .append(partnerName).append(createPadding(32 - partnerName.length()))
                    .append(connectionTypeString).append(createPadding(32 - connectionTypeString.length()))
                    .append('{').append(label).append("}\r\n");

            try {
                outputStream.write(builder.toString().getBytes());
                outputStream.flush();
                result = true;
            } catch (FileNotFoundException e) {
                Logging.error("ConnectionHistoryFileWriter", "caught FileNotFoundException on writeEntry:" + e.getMessage());
            } catch (IOException e) {
                Logging.error("ConnectionHistoryFileWriter", "caught IOException on writeEntry:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * create padding that fills a column up to 32 characters, at least one space
     *
     * @param i number of spaces needed
     * @return a padding string
     */
    private char[] createPadding(int i) {
        // Zero or negative widths become a single space, so adjacent columns never run together.
        if (i <= 0) {
            i = 1;
        }
        char[] padding = new char[i];
        for (int j = 0; j < padding.length; j++) {
            padding[j] = ' ';
        }
        return padding;
    }
}
