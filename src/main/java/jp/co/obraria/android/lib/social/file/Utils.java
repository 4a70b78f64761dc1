/*
 * Static helpers for the asset pipeline: listing files in an assets folder, copying one into a
 * directory, hashing files or asset streams to lowercase hex, extracting a zip into one flat
 * directory, and reading a text file. Both hash entry points end in getHash(InputStream, String),
 * which consumes and closes the stream. unZip calls ensureZipPathSafety on the zip's own path
 * first, and deletes the files it wrote if an IOException ends extraction. Errors go to
 * Consts.saveException and come back as null, false or an empty string rather than as exceptions.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

public class Utils {
    final static String TAG = "Utils";

    /**
     * zip file extract
     */
    public static boolean unZip(String zipFilePathName, String destinationDir) {
        // Holds the canonical path of each file written, so that the catch blocks can delete
        // everything already extracted when a later entry fails.
        List<String> extractedFiles = new ArrayList<String>();
        // zipFilePathName is relative to destinationDir, so a name such as "../x.zip" that
        // resolves outside it is refused before the zip is opened.
        if (!ensureZipPathSafety(destinationDir + zipFilePathName, destinationDir)) {
            DLog.w(Consts.TAG, "Utils#unZip() zipfile or extractPath is unsafe Path.");
            return false;
        }

        try {
            int BUFFER = 8192;
            String _zipFilePathName = destinationDir + zipFilePathName;
            BufferedOutputStream dest = null;
            ZipEntry entry;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFilePathName)));

            while ((entry = zis.getNextEntry()) != null) {
                // Ignore. "__MACOSX" directory and ".DS_Store" file.
                if (entry.getName().matches(".*__MACOSX.*") || entry.getName().matches(".*.DS_Store.*")) {
                    // skip this entry
                }else {
                    // Directory entries create nothing, since every file below is written straight
                    // into destinationDir.
                    if (entry.isDirectory()) {   // Directory
                        // directories are not created; files are flattened
                    } else {
                        String fileName = entry.getName();

                        // Entries in a folder are flattened to their own name, e.g.
                        // "img/a.png" becomes "a.png"; equal names from different folders
                        // overwrite each other.
                        if (fileName.matches(".*/.*")) {
                            // For a nested entry such as "img/sub/a.png", lastIndexOf("/") is 7,
                            // so substring(8) keeps "a.png".
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        }

                        // When destinationDir already ends with a separator, as the extractor task
                        // passes it, this path holds a doubled separator, which getCanonicalPath
                        // then collapses.
                        String fullPath = destinationDir +File.separator+ fileName;
                        fullPath = new File(fullPath).getCanonicalPath();

                        byte data[] = new byte[BUFFER];
                        // write the files to the disk
                        FileOutputStream fos = new FileOutputStream(fullPath);
                        dest = new BufferedOutputStream(fos);

                        int count;
                        // ZipInputStream returns -1 at the end of the current entry, not of the
                        // archive, so this loop copies exactly one entry.
                        while ((count = zis.read(data)) != -1) {
                            dest.write(data, 0, count);
                        }

                        extractedFiles.add(fullPath);
                        dest.flush();
                        dest.close();
                    }
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            // Removes only the files listed so far; the zip file itself is kept.
            deleteFiles(extractedFiles);
            return false;
        } catch (IOException e) {
            Consts.saveException(e);
            deleteFiles(extractedFiles);
            return false;
        }

        return true;
    }
    private static void deleteFiles(List<String> fileNames) {
        for (String fileName : fileNames) {
            File file = new File(fileName);
            file.delete();
        }
    }

    /**
     * Compute SHA-1 hash of a file
     *
     * @param filePathName
     * @return		string containing hex SHA-1 hash
     */
    public static String getSha1Hash(String filePathName){
        // Returns 40 lowercase hex characters, or null if the file cannot be opened or read.
        return getHash(filePathName, "SHA-1");
    }

    public static String getSha1HashFromAssets(AssetManager assetManager, String assetFilePathName) {
        return getHashFromAssets(assetManager, assetFilePathName, "SHA-1");
    }

    public static String getHashFromAssets(AssetManager assetManager, String assetFilePathName, String hashName) {
        InputStream is;
        try {
            is = assetManager.open(assetFilePathName);
        } catch (IOException e) {
            Consts.saveException(e);
            return null;
        }

        // A null return above means the asset could not be opened; otherwise getHash closes the
        // asset stream.
        return getHash(is, hashName);
    }

    /**
     * Compute hash of a file
     *
     * @param filePathName
     * @param hashMethod "MD5", "SHA-1", "SHA-256"..
     * @return		string containing hex hash
     */
    public static String getHash(String filePathName, String hashMethod ){
        FileInputStream fis;
        try {
            // FileNotFoundException is a subclass of IOException, so a missing file also yields
            // null.
            fis = new FileInputStream(filePathName.toString());
            return getHash(fis, hashMethod);
        } catch (IOException e) {
            Consts.saveException(e);
            return null;
        }
    }

    public static String getHash(InputStream is, String hashMethod ){
        DigestInputStream dis = null;
        String result = null;

        try{
            MessageDigest md = MessageDigest.getInstance(hashMethod);
            // The DigestInputStream updates md with every byte that passes through it, so reading
            // the stream to its end is enough to hash it.
            dis = new DigestInputStream(new BufferedInputStream(is), md);

            byte[] buffer = new byte[8192];
            while(dis.read(buffer) != -1);
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();

            for(byte b : hash){
                int c;
                // Turns the signed byte into 0 to 255; for example b = -1 becomes 255, which
                // prints as "ff".
                if(b < 0){
                    c = b + 256;
                }else{
                    c = b;
                }

                String s = Integer.toHexString(c);
                // Pads single digits, so c = 10 gives "0a" and every byte gives exactly two
                // characters.
                if(c < 16) sb.append("0");
                sb.append(s);
            }

            // result is set only after a full read, so any caught exception leaves it null.
            result = sb.toString();

        }catch(NoSuchAlgorithmException e) {
            Consts.saveException(e);
        }catch(FileNotFoundException e){
            Consts.saveException(e);
        }catch(IOException e){
            Consts.saveException(e);
        }catch(Exception e){
            Consts.saveException(e);
        }finally{
            // Closing the digest stream also closes the stream passed in.
            if(dis != null){
                try{
                    dis.close();
                }catch(IOException e){
                    Consts.saveException(e);
                }
            }
        }

        return result;
    }


    static String[] getAssetsFiles(Context context, String parentDirectory) {
        AssetManager assetManager = context.getResources().getAssets();
        String[] assetFiles = null;
        try {
            // Gives bare names relative to parentDirectory, which callers join back with the
            // folder name; null is returned when listing throws.
            assetFiles = assetManager.list(parentDirectory);
        } catch (IOException e) {
            Consts.saveException(e);
        }
        return assetFiles;
    }

    static boolean copyAssetsFile(Context context, AssetManager assetManager, String assetDirectory, String assetFileName, String destinationDir) {
        boolean result = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            String assetFilePathName = assetDirectory + File.separator + assetFileName;
            inputStream = assetManager.open(assetFilePathName);
            // destinationDir must end with a separator, since the file name is appended directly;
            // an existing file is overwritten.
            outputStream = new FileOutputStream(destinationDir + assetFileName);

            byte []buffer = new byte[2048];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, length);
            }

            // Set only after the last chunk is written, so any exception leaves false.
            result = true;
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
        } catch (IOException e) {
            Consts.saveException(e);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                Consts.saveException(e);
            }
        }
        return result;
    }

    /**
     * Reads a UTF-8 text file and returns "" when it does not exist.
     */
    public static String getFileContents(String fileName) {

        String text = "";

        if (new File(fileName.toString()).exists()) {

            try {
                FileInputStream fileInputStream = new FileInputStream(fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                BufferedReader in = new BufferedReader(inputStreamReader);

                String line;
                while((line = in.readLine() )!= null){
                    // Every line gets "\r\n", so "a\nb" comes back as "a\r\nb\r\n"; after a read
                    // error, the text read so far is returned.
                    text += line + "\r\n";
                }

                in.close();
                inputStreamReader.close();
                fileInputStream.close();

            } catch (FileNotFoundException e) {
                Consts.saveException(e);
            } catch (UnsupportedEncodingException e) {
                Consts.saveException(e);
            } catch (IOException e){
                Consts.saveException(e);
            }
        }

        return text;
    }

    /**
     * NG if zipfile path is into outer directory than destinationPath.
     * @param zipFilePathName
     * @param destinationPath
     */
    public static boolean ensureZipPathSafety(String zipFilePathName, String destinationPath){
        boolean result = false;
        String canonicalFilePath = null;
        String canonicaldDestinationPath = null;

        try {
            // Canonical paths resolve ".." and symlinks before comparing; for example, with
            // destination "/d", "/d/../e/z.zip" becomes "/e/z.zip" and is refused.
            canonicalFilePath = new File(zipFilePathName).getCanonicalPath();
            canonicaldDestinationPath = new File(destinationPath).getCanonicalPath();
            if (canonicalFilePath.startsWith(canonicaldDestinationPath)) {
                result = true;
            } else {
                DLog.w(Consts.TAG, "Utils#ensureZipPathSafety() zipFilePath is not safety.");
            }
        }catch (IOException e) {
            // Failing to resolve either path leaves the result false, which unZip treats as a
            // refusal.
            Consts.saveException(Consts.TAG, "Utils#ensureZipPathSafety() IOException", e);
        }catch (SecurityException e) {
            Consts.saveException(Consts.TAG, "Utils#ensureZipPathSafety() SecurityException", e);
        }

        return result;
    }
}
