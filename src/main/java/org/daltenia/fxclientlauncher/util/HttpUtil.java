/*
 * Downloads URL content through URLConnection, asking for gzip and unwrapping the stream when the
 * response's Content-Encoding says gzip. readUtf8File returns the body as UTF-8 text, or null on
 * any failure. The stream form of readBytesFromURL copies the body to a given OutputStream while
 * reporting progress to an optional IStatusUpdate, then closes both streams. The byte[] form
 * collects the body in memory and returns null on failure.
 */
package org.daltenia.fxclientlauncher.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.daltenia.fxclientlauncher.IStatusUpdate;

public class HttpUtil
{

    /**
     * Retrieves file from internet according to requester's proxy settings
     */
    static public String readUtf8File(String urlString)
    {
        InputStream in = null;
        try
        {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            // The header only asks for gzip; the stream is unwrapped only if the reply confirms
            // it.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            String response = "";
            in = conn.getInputStream();
            String contentEncoding = conn.getHeaderField("Content-Encoding");
            // A missing header is null, which gives false here.
            boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
            if (isGZipped)
            {
                in = new GZIPInputStream(in);
            }
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            while (true)
            {
                // readLine drops line terminators and "\n" is appended to each line, so "\r\n"
                // becomes "\n" and a last line without a terminator gains one.
                String s = br.readLine();
                if (s == null)
                    break;
                response += s + "\n";
            }
            br.close();
            isr.close();

            return response;
        }
        catch (Exception exc)
        {
            // Any failure, such as a bad URL, an HTTP error or a decoding problem, yields null
            // rather than an exception.
            return null;
        }
        finally
        {
            // in is still null if the connection failed; the catch absorbs that case.
            try { in.close(); } catch (Throwable e) {};
        }
    }

    /**
     * Retrieves (binary) file from internet according to requester's proxy settings.
     * If su is not null, the callback is fed with information about the progress of
     * the response processing.
     */
    static public byte[] readBytesFromURL(String urlString, IStatusUpdate su)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            readBytesFromURL(urlString, bos, su);
            // Runs only when the copy completed; a failed transfer returns null, not partial
            // bytes.
            return bos.toByteArray();
        }
        catch (Throwable exc)
        {
            return null;
        }
    }
    
    static public void readBytesFromURL(String urlString, OutputStream os, IStatusUpdate su) throws Exception
    {
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        InputStream in = conn.getInputStream();
        String contentEncoding = conn.getHeaderField("Content-Encoding");
        boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
        if (isGZipped)
        {
            in = new GZIPInputStream(in);
        }
        // Stays -1 when the header is missing or not a number; progress is then reported as
        // unknown.
        long contentLength = -1; 
        try
        {
            String s = conn.getHeaderField("Content-Length");
            if (s != null)
                contentLength = Long.parseLong(s);
        }
        catch (Throwable e)
        {
        }
        try
        {
            int count = 0;
            while (true)
            {
                int maxn = 1000;
                byte[] portion = new byte[maxn];
                // A read may return fewer than 1000 bytes; only the n bytes read are written.
                int n = in.read(portion);
                if (n == maxn)
                {
                    os.write(portion);
                }
                else if (n < 0)
                    break;
                else os.write(portion, 0, n);
                // count is the number of reads, each of at most 1000 bytes; the message reports it
                // as kBytes.
                count++;

                if (su != null)
                {
                    String message = count+" kBytes";
                    if (contentLength > 0)
                    {
                        message = count+" of "+(contentLength/1000)+" kBytes";
                    }
                    // count over contentLength/1000, so 250 reads of a 500,000-byte body give 0.5.
                    // Without a length of at least 1000 bytes the progress is unknown (-1).
                    double progress = -1;
                    if (contentLength >= 1000)
                        progress = ((float)count)/((float)(contentLength/1000));
                    su.updateDetail(message, progress); 
                }
            }
        }
        catch (Throwable exc)
        {
            if (su != null)
                su.updateStatus("Problem when receiving data: " + exc.toString());
            // The cause is wrapped after the status callback, so callers see a plain Exception.
            throw new Exception(exc);
        } finally
        {
            // os is closed here, on success as well as failure, so the caller cannot write further
            // to the stream it passed in.
            try { os.close(); } catch (Throwable e) {};
            try { in.close(); } catch (Throwable e) {};
        }
    }
    
}
