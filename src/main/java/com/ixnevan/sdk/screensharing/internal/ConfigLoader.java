/*
 * Downloads a zipped configuration bundle over HTTPS on a background AsyncTask, extracts it into a
 * per-configuration folder under the storage directory, and reports the outcome to a listener.
 * load starts ConfigDownloadTask. Its fetchConfig first calls isUpdateNeeded, which fetches a
 * remote revision text file and compares it with the "revision" field of the local JSON. Only when
 * that check calls for it does fetchConfig download the zip to a temporary file and unzip it. The
 * result comes back through onPostExecute to notifyResult, which drops it if no listener has been
 * set by then.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.AsyncTask;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;


public class ConfigLoader
{
    public interface ConfigListener
    {
        /**
         * Receives the outcome and the extraction folder path (storageDir plus "tvcfg_" and the
         * id); the same folder path is passed for every result, even when nothing was extracted.
         */
        public void onConfigReady( LoadResult result, String path );
    }

    public enum LoadResult
    {
        /**
         * Covers both a fresh extraction and keeping the local config because the remote revision
         * is not newer.
         */
        Success,
        /**
         * Returned when the zip download fails for any I/O reason, not only when the file is
         * missing remotely.
         */
        NonExistent,
        /**
         * Returned for a malformed download URL or a failed extraction.
         */
        IOError,
    }

    /**
     * Read only in notifyResult, so a listener set or replaced before onPostExecute runs still
     * receives the result.
     */
    private ConfigListener listener;
    /**
     * Used as-is in both download URLs and in the local folder and temp file names.
     */
    private final String configId;
    private final String storageDir;

    /**
     * Nothing is fetched here; work starts only when load is called.
     */
    public ConfigLoader( String configId, String storageDir )
    {
        this.configId = configId;
        this.storageDir = storageDir;
    }

    public void setListener( ConfigListener listener )
    {
        this.listener = listener;
    }

    /**
     * Each call starts a new task, and every task for the same id writes the same temp file and
     * folder; AsyncTask.execute is meant to be called from the UI thread.
     */
    public void load()
    {
        new ConfigDownloadTask().execute();
    }

    // The download host, "host[:port]"; a machine setting may point it elsewhere.
    private static String downloadHost()
    {
        String host = Settings.getString( Settings.Scope.MACHINE, ConfigKey.P_CONFIG_DOWNLOAD_HOST );
        return host != null ? host : "configdl.vendor.example";
    }

    /**
     * Builds the same folder path that fetchConfig extracts into, so the listener gets the folder
     * rather than the JSON file inside it.
     */
    private void notifyResult( LoadResult result )
    {
        if ( listener != null )
        {
            listener.onConfigReady( result, storageDir + File.separatorChar + "tvcfg_" + configId );
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
     * listener callbacks arrive on the UI thread; the params are passed through but never read.
     */
    class ConfigDownloadTask extends AsyncTask<Object, Void, LoadResult >
    {
        private ConfigDownloadTask()
        {
        }

        @Override
        protected LoadResult doInBackground( Object... params )
        {
            return fetchConfig( params );
        }

        @Override
        protected void onPostExecute( LoadResult result )
        {
            deliverResult( result );
        }

        protected LoadResult fetchConfig( Object... params )
        {
            // The JSON is expected directly inside the extraction folder, so the zip must hold it
            // at its root for later revision checks to find it.
            String canonicalTempPath = storageDir + File.separatorChar + "tvcfg_" + configId;
            String configJsonPath = canonicalTempPath + File.separatorChar + "TeamViewer.json";
            if ( isUpdateNeeded( configJsonPath ) )
            {
                URL url;
                try
                {
                    final String download_uri = "https://" + downloadHost() + "/configs/" + configId + ".zip";
                    url = new URL( download_uri );
                }
                catch ( MalformedURLException e )
                {
                    Logging.error( "CustomConfigurationLoader", "Downloading failed due to invalid url." );
                    return LoadResult.IOError;
                }

                Logging.debug( "CustomConfigurationLoader", "Downloading " + url.toString() );
                // The temp file sits beside the folder, not inside it, and has the same name
                // isUpdateNeeded used for the revision text, so the zip overwrites that file.
                File tmp = new File( storageDir + File.separatorChar + configId + ".tmp" );
                if ( ! downloadFile( url, tmp ) )
                    return LoadResult.NonExistent;

                File canonicalTempFolder = new File( canonicalTempPath );
                // If the folder cannot be created, unzip cannot write into it and the result
                // becomes IOError.
                if ( ! canonicalTempFolder.exists() )
                {
                    canonicalTempFolder.mkdirs();
                }

                // Existing files with the same names are overwritten, but files from an earlier
                // revision that the new zip lacks stay in the folder.
                if ( !unzip( tmp, canonicalTempFolder.getAbsolutePath() ) )
                {
                    Logging.error( "CustomConfigurationLoader", "Extracting config file failed." );
                    return LoadResult.IOError;
                }

                // The temp zip is deleted only after a successful extraction; after a failure it
                // stays until the next download overwrites it.
                tmp.delete();
            }
            else
            {
                Logging.info( "CustomConfigurationLoader", "Using local config" );
            }

            return LoadResult.Success;
        }

        protected void deliverResult( LoadResult result )
        {
            notifyResult( result );
        }

        // An update is needed unless a local config exists whose revision is at least the remote one.
        private boolean isUpdateNeeded( String configJsonPath )
        {
            // Starts true so that a missing local file, a bad URL or a failed revision download
            // all fall through to a full download.
            boolean result = true;
            File localConfigJsonFile = new File( configJsonPath );
            if ( localConfigJsonFile.exists() )
            {
                URL url;
                try
                {
                    final String download_uri = "https://" + downloadHost() + "/rev/" + configId + ".txt";
                    url = new URL( download_uri );
                }
                catch ( MalformedURLException e )
                {
                    Logging.warning( "CustomConfigurationLoader", "Downloading revision failed due to invalid url." );
                    return result;
                }

                File tmpRevisionFile = new File( storageDir + File.separatorChar + configId + ".tmp" );
                if ( downloadFile( url, tmpRevisionFile ) )
                {
                    // Example: remote 7 and local 7 keep the local config, remote 8 and local 7
                    // trigger a download; an unparsable remote gives MAX_VALUE and an unparsable
                    // local gives 0, and both force a download.
                    int remoteRevision = readRemoteRevision( tmpRevisionFile.getAbsolutePath() );
                    int localRevision = readLocalRevision( configJsonPath );
                    if ( remoteRevision <= localRevision )
                    {
                        result = false;
                    }
                }
            }
            return result;
        }

        // A failure while closing the streams is only logged and does not change the result.
        private boolean downloadFile( URL url, File targetFile )
        {
            // Set by either catch; the method returns its negation, so any I/O error, timeouts
            // included, yields false.
            boolean bNoConnection = false;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            HttpsURLConnection connection = null;
            try
            {
                connection = (HttpsURLConnection) url.openConnection();
                // Both the connect and the read timeouts are 20 seconds; a SocketTimeoutException
                // is caught on its own only to log a different message.
                connection.setConnectTimeout( 20 * 1000 );
                connection.setReadTimeout( 20 * 1000 );

                in = new BufferedInputStream( connection.getInputStream() );
                // Opening without append truncates the target, so a shorter download never leaves
                // stale bytes from an earlier one.
                out = new BufferedOutputStream(new FileOutputStream(targetFile, false));

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buf = new byte[1024];
                int byteRead;
                while ( ( byteRead = in.read( buf ) ) != -1 )
                {
                    out.write( buf, 0, byteRead );
                }
            }
            catch ( SocketTimeoutException e )
            {
                bNoConnection = true;
                Logging.error( "CustomConfigurationLoader", "Timeout while downloading " + url.toString() );
            }
            catch ( IOException e )
            {
                bNoConnection = true;
                Logging.error( "CustomConfigurationLoader", "Downloading file " + url.toString() + " failed" );
            }
            finally
            {
                if ( connection != null )
                {
                    connection.disconnect();
                }
                try
                {
                    if ( in != null )
                    {
                        in.close();
                    }
                    if ( out != null )
                    {
                        out.close();
                    }
                }
                catch ( IOException e )
                {
                    Logging.error( "CustomConfigurationLoader", "Error while closing download file streams." );
                }
            }

            return ! bNoConnection;
        }

        /**
         * Joins the lines without separators and parses them as one JSON object, returning its
         * integer "revision". It returns 0 when the read yields null, the text is not valid JSON
         * or the field is absent, so a broken local config always counts as older.
         */
        private int readLocalRevision( String inputFile )
        {
            List<String> readSegments = HelperFuncs.readFileLines( inputFile );
            if ( readSegments != null )
            {
                StringBuilder sb = new StringBuilder();
                for ( String str : readSegments )
                {
                    sb.append( str );
                }
                String configJson = sb.toString();
                try
                {
                    JSONObject reader = new JSONObject( configJson );
                    int rev = reader.getInt( "revision" );
                    return rev;
                }
                catch ( JSONException e )
                {
                    Logging.warning( "CustomConfigurationLoader", "Error at parsing local revision: " + e.getMessage() );

                }
            }

            return 0;
        }

        /**
         * Only the first line is parsed, without trimming, so "12 " or a blank first line fails.
         * Failure returns Integer.MAX_VALUE, which makes the remote count as newer than any local
         * revision.
         */
        private int readRemoteRevision( String inputFile )
        {
            List<String> readSegments = HelperFuncs.readFileLines( inputFile );
            if ( readSegments != null && readSegments.size() > 0 )
            {
                try
                {
                    return Integer.parseInt( readSegments.get( 0 ) );
                }
                catch ( NumberFormatException e )
                {
                    Logging.warning( "CustomConfigurationLoader", "Error at parsing remote revision: " + e.getMessage() );
                }
            }

            return Integer.MAX_VALUE;
        }

        /**
         * Writes each entry under the canonical output folder. It returns true only after every
         * entry is written, and false at the first entry resolving outside the folder or on any
         * I/O error; files already written are left in place.
         */
        private boolean unzip( File file, String outputFolderPath )
        {
            byte[] buffer = new byte[1024];

            ZipInputStream zipInputStream = null;
            try
            {
                zipInputStream = new ZipInputStream( new FileInputStream( file ) );
                // The canonical form lets the containment check compare resolved paths, with ".."
                // segments and symbolic links already resolved.
                File outputFolder = new File( outputFolderPath ).getCanonicalFile();
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                while ( zipEntry != null )
                {
                    String fileName = zipEntry.getName();
                    // Example: entry "../x.json" under /data/cfg resolves to /data/x.json, which
                    // fails isInsideFolder and aborts the extraction.
                    File fileToExtract = new File( outputFolder, fileName ).getCanonicalFile();
                    if ( !isInsideFolder( fileToExtract, outputFolder ) )
                    {
                        Logging.error( "CustomConfigurationLoader", "Zip entry outside of target folder: " + fileName );
                        return false;
                    }
                    if ( zipEntry.isDirectory() )
                    {
                        File newFolder = fileToExtract;
                        if ( !newFolder.exists() )
                        {
                            newFolder.mkdirs();
                        }
                    }
                    else
                    {
                        // Parent folders are created here because a zip may list a file before its
                        // directory entry, or without one.
                        File parentFolder = fileToExtract.getParentFile();
                        if ( parentFolder != null && !parentFolder.exists() )
                        {
                            parentFolder.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream( fileToExtract, false );
                        int len;
                        // ZipInputStream.read returns data only up to the end of the current
                        // entry, so each file gets just its own bytes.
                        while ( ( len = zipInputStream.read( buffer ) ) > 0 )
                        {
                            fos.write( buffer, 0, len );
                        }

                        fos.close();
                    }

                    zipEntry = zipInputStream.getNextEntry();
                }

                return true;
            }
            catch ( FileNotFoundException e )
            {
                Logging.error( "CustomConfigurationLoader", "File not found during unzip." );
            }
            catch ( IOException e )
            {
                Logging.error( "CustomConfigurationLoader", "Error reading zip file." );
            }
            finally
            {
                if ( zipInputStream != null )
                {
                    try
                    {
                        zipInputStream.close();
                    }
                    catch ( IOException e )
                    {
                        Logging.error( "CustomConfigurationLoader", "Error while closing zip file stream." );
                    }
                }
            }

            return false;
        }

        /**
         * A separator is appended before the prefix test so that /data/cfg2/a is not taken as
         * inside /data/cfg; the folder itself also counts as inside.
         */
        private boolean isInsideFolder( File target, File folder )
        {
            String folderPath = folder.getPath();
            String prefix = folderPath.endsWith( File.separator ) ? folderPath : folderPath + File.separator;
            return target.equals( folder ) || target.getPath().startsWith( prefix );
        }

    }
}
