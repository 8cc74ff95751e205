package org.daltenia.fxclientlauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.daltenia.fxclientlauncher.IStatusUpdate;

/**
 * Extracts zip file to output folder.
 */
public class ZipUtil
{
    List<String> fileList;
    
    /**
     * Manual run: unzips into a new timestamped folder, then renames that folder.
     */
    public static void main(String[] args)
    {
        try
        {
            String fileName = "C:/demo_user/eclipse/workspace/daltenia_demos/WebContent/eclntlaunchfx/jre.zip";
            FileInputStream fis = new FileInputStream(fileName);
            String dirName = "c:/temp/unzip"+System.currentTimeMillis();
            // The dummy file name makes ensureDirectoryForFileExists create dirName itself, since
            // it creates only the parents of the last segment.
            FileUtil.ensureDirectoryForFileExists(dirName+"/test.test");
            new ZipUtil().unZipIt(fis, dirName, null);
            fis.close();
            System.out.println("Finished unzipping");
            
            FileUtil.renameDirectory(dirName, dirName+"_renamed", null);
            System.out.println("Finished renaming");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
 
    /**
     * Unzip data to outputFolder
     * @param data
     */
    public void unZipIt(InputStream data, String outputFolder, IStatusUpdate su) {

        byte[] byteBuffer = new byte[1024];
        ZipInputStream inZip = null;

        try {

            //get the zip file content
            int counter = 0;
            inZip = new ZipInputStream(data);
            // The trailing separator keeps a sibling such as "unzip1x" from passing the prefix
            // check for "unzip1".
            String outputPath = new File(outputFolder).getCanonicalPath() + File.separator;
            //get the zipped file list entry
            ZipEntry inZipEntry = inZip.getNextEntry();
            while (inZipEntry != null) 
            {
                counter++;
                String fileName = inZipEntry.getName();
                File unZippedFile = new File(outputFolder + File.separator + fileName);
                // entries must not point outside of the output folder
                if (!unZippedFile.getCanonicalPath().startsWith(outputPath))
                    throw new Error("Zip entry outside of target folder: " + fileName);
 
                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                if (inZipEntry.isDirectory()) 
                {
                    unZippedFile.mkdirs();
                }
                else
                {
                    // Parent folders are created even when the zip has no directory entry for
                    // them.
                    new File(unZippedFile.getParent()).mkdirs();
                    unZippedFile.createNewFile();

                    FileOutputStream unZippedFileOutputStream = null;
                    int length;
                    try
                    {
                        unZippedFileOutputStream = new FileOutputStream(unZippedFile);
                        // read returns only the current entry's bytes and ends at its end, so each
                        // file gets just its own content.
                        while ((length = inZip.read(byteBuffer)) > 0) 
                        {
                            unZippedFileOutputStream.write(byteBuffer, 0, length);
                        }
                    }
                    catch (Throwable t)
                    {
                        // A failed entry is reported to su and ends the extraction.
                        if (su != null)
                            su.updateStatusProblem(t.toString());
                        throw new Error(t);
                    }
                    finally
                    {
                        try { unZippedFileOutputStream.close(); } catch (Throwable e) {};
                    }
                }
                inZipEntry = inZip.getNextEntry();
                if (su != null)
                {
                    // Progress is reported on every 10th entry.
                    if (counter % 10 == 0)
                        su.updateDetail("Number of unzipped files: "+counter, -1);
                }
            }
            // Closing the ZipInputStream also closes the caller's data stream.
            inZip.close();

        }
        catch (Throwable t)
        {
            // Any failure, including a failed entry or one outside the folder, aborts with an Error.
            // Files already written stay on disk. The zip stream and data are closed.
            try { inZip.close(); } catch (Throwable e) {};
            throw new Error(t);
        }
    }
}
