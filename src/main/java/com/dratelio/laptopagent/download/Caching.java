package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.dao.PrepStepMappingDao;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.download.XMLCacheFile;
import com.dratelio.laptopagent.xml.download.XMLCacheMessage;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

 /**
 * The class provide services related to maintaining the downloaded files and the
 * details about its expiration and date. It also provide details like how many
 * days a file can be cached.
 */
public class Caching {

    /**
     * The Logger is used for debugging the status and errors in the class of
     * Caching.
     */
    private static Logger logger = Utility.getLogger(Caching.class);

    /**
     * CACHE_DIRECTORY string value is get using
     * getCacheDirectory of the configuration properties.
     */
    private static final String CACHE_DIRECTORY = EntityFactory.getConfProperties().getCacheDirectory();
    /**
     * CACHE_CONFIG_FILE string value is get using
     * getCacheIndexFile of the configuration properties.
     */
    private static final String CACHE_CONFIG_FILE = EntityFactory.getConfProperties().getCacheIndexFile();

    /**
     * cacheExpiryDays int value is get using
     * getCacheExpiryDays of the configuration properties.
     */
    private static int cacheExpiryDays = 1;
    /**
     * Declares the constant value of TIME_IN_MILLISECS as 86400000L.
     */
    private static final long TIME_IN_MILLISECS = 86400000L;

    private PrepStepMappingDao prepStepMappingDao;

    /**
     * Reads the cache expiry days from the configuration; keeps the default of
     * one day if the value is not a number.
     */
    static {
        // Static initialisers run in textual order, so logger is already set when the catch logs.
        // Integer.valueOf also throws NumberFormatException for a null value, which keeps the
        // default of 1.
        try {
            // The value is not range checked. With 0, entries whose expiration is 0 are deleted on
            // every clearCache run.
            cacheExpiryDays = Integer.valueOf(EntityFactory.getConfProperties().getCacheExpiryDays());
        } catch (NumberFormatException ex) {
            logger.error("Unable to get the cache expiry day", ex);

        }
    }

    /**
     * Creates the cache directory if it does not exist and, on Windows, marks
     * it as hidden system directory.
     */
    public Caching() {
        String osName = System.getProperty("os.name");
        File directory = new File(CACHE_DIRECTORY);
        if (!directory.exists()) {
            // mkdir creates only the last path element, so the parent of the cache directory must
            // already exist.
            directory.mkdir();
            if (osName.contains("Windows")) {
                try {
                    // Runs only when the directory was just created here, so an existing directory
                    // keeps its attributes. exec starts attrib and returns without waiting for it
                    // to finish.
                    Runtime.getRuntime().exec(new String[] {"attrib", "+H", "+S", directory.getPath()});
                } catch (IOException e) {
                    logger.error("Error in Directory creation" + e.getMessage());
                }
            }
        }
        prepStepMappingDao = new PrepStepMappingDao();
    }

    /**
     * After loading the files to the local system, to fetch the local location
     * of the corresponding file we use "getCachedFilePath" method. This is going to
     * return the result as a string, that specifies the path of the file in
     * the local system.
     * 
     * @param url
     *            string specifies the String URL of the loaded file.
     * @param updateTime
     *            boolean which specifies whether updateTime in cacheindex.xml.
     * @return String
     */
    public final String getCachedFilePath(String url, boolean updateTime) {
        synchronized (Caching.class) {

            // Returns the path of the first index entry whose URL equals url. Returns null when url is
            // null, the index has no entries, or nothing matches.
            Iterator<XMLCacheFile> files;
            XMLCacheMessage cacheMsg;
            XMLCacheFile file;
            String path = null;
            boolean writeRequired = false;

            cacheMsg = EntityFactory.getCacheIndexRW().readXMLCache();
            if (cacheMsg.getXmlCacheFile() != null) {

                files = cacheMsg.getXmlCacheFile().iterator();

                while (files.hasNext()) {
                    file = files.next();

                    if (url != null && file.getURL().equals(url)) {
                        path = file.getName();

                        // Date.toString output is the same format clearCache parses back with its
                        // English date pattern.
                        if (updateTime) {
                            Date currentDate = new Date();
                            file.setDate(currentDate.toString());
                            writeRequired = true;
                        }
                        break;
                    }
                }
            }

            // The index is rewritten only when a date was changed, so a lookup with updateTime false
            // never writes.
            if (writeRequired) {
                EntityFactory.getCacheIndexRW().writeEncrypted(cacheMsg);
            }

            return path;
        }
    }

    /** This method would get the file location where the files are to be downloaded, 
     * check the date of the file when the file was last updated in the local system 
     * and compare the date whether it needs to be updated or not.
     * 
     * @param downloadFileLocation
     *            The string which indicates the location where we need to
     *            download the file.
     * @param url
     *            This argument is specifics the String URL from which we need
     *            to download the download.
     * @param softExpiration
     *            This argument specifies the String of the software
     *            expiration time.
     * @param status
     *            The string value which specifies whether the cached file is to
     *            be deleted or to be added in the cacheindex.xml.
     * @param deviceType
     *            The string value which specifies the deviceType of file.
     */
    public final void updateCacheConfig(String downloadFileLocation, String url, String softExpiration, String status,
            String deviceType) {
        synchronized (Caching.class) {
            // A null location stops before the index is read or written, even when status is delete.
            if (downloadFileLocation == null) {
                logger.error("Download is null. Can't update cache config");
                return;
            } else {
                boolean update = true;
                ArrayList<XMLCacheFile> files;
                XMLCacheFile newFile;
                Date date = new Date();
                try {
                    File cacheConfig = new File(CACHE_CONFIG_FILE);
                    XMLCacheMessage msg = null;

                    // With no index file yet, a delete writes an empty message, and any other status
                    // writes a message holding only the new entry.
                    if (!cacheConfig.exists()) {
                        msg = new XMLCacheMessage();
                        if (!"delete".equals(status)) {
                            newFile = new XMLCacheFile();
                            newFile.setDate(date.toString());
                            newFile.setName(downloadFileLocation);
                            newFile.setURL(url);
                            newFile.setExpiration(softExpiration);
                            newFile.setDeviceType(deviceType);
                            files = new ArrayList<XMLCacheFile>();
                            files.add(newFile);
                            msg.setXmlCacheFile(files);
                        }
                    } else if ("delete".equals(status)) {
                        ArrayList<XMLCacheFile> cacheList = new ArrayList<XMLCacheFile>();
                        msg = EntityFactory.getCacheIndexRW().readXMLCache();
                        if (msg != null && msg.getXmlCacheFile() != null) {
                            for (XMLCacheFile file : msg.getXmlCacheFile()) {
                                if (!file.getURL().equals(url)) {
                                    cacheList.add(file);
                                }
                            }
                            msg = new XMLCacheMessage();
                            msg.setXmlCacheFile(cacheList);
                        }
                    } else {
                        msg = EntityFactory.getCacheIndexRW().readXMLCache();

                        if (msg != null && msg.getXmlCacheFile() != null) {

                            for (XMLCacheFile file : msg.getXmlCacheFile()) {
                                // An existing entry for url only gets a new date. Its name, expiration
                                // and device type stay, and no second entry is added.
                                if (file.getURL().equals(url)) {
                                    file.setDate(date.toString());
                                    update = false;
                                    break;
                                }
                            }
                        }
                        if (update) {
                            if (msg.getXmlCacheFile() == null) {
                                files = new ArrayList<XMLCacheFile>();
                            } else {
                                files = msg.getXmlCacheFile();
                            }
                            newFile = new XMLCacheFile();
                            newFile.setDate(date.toString());
                            newFile.setName(downloadFileLocation);
                            newFile.setURL(url);
                            newFile.setExpiration(softExpiration);
                            newFile.setDeviceType(deviceType);
                            // New entries are appended, so the index keeps the order in which files
                            // were added.
                            files.add(newFile);
                            msg.setXmlCacheFile(files);
                        }
                    }
                    // Every branch reaches this single write of the whole message.
                    EntityFactory.getCacheIndexRW().writeEncrypted(msg);
                } catch (Exception e) {
                    // Any failure, including one in the write, is logged with its message only and not
                    // passed to the caller.
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * This method clears the cache of files got expired.
     */
    public final void clearCache() {
        synchronized (Caching.class) {

            Date currentTime = new Date();
            // Days are whole UTC days since the epoch. For example, 172800000 ms is day 2. Two times
            // on the same UTC day differ by 0 days, however many hours apart they are.
            long currentDay = currentTime.getTime() / TIME_IN_MILLISECS;

            // Matches the Date.toString text stored in the index. The English locale lets day and
            // month names parse whatever the system locale is.
            DateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
            XMLCacheMessage msg;
            Date downloadFileDate;
            long downloadFileModiDate;
            long downloadFileDay = 0;

            msg = EntityFactory.getCacheIndexRW().readXMLCache();
            ArrayList<XMLCacheFile> newFiles = new ArrayList<XMLCacheFile>();

            if (msg.getXmlCacheFile() == null) {
                return;
            }

            for (XMLCacheFile file : msg.getXmlCacheFile()) {

                File downloadedFile = null;
                // Entries with no name, or whose file no longer exists, are never added to newFiles
                // and so drop out of the index.
                if (file.getName() != null) {
                    downloadedFile = new File(file.getName());
                    if (downloadedFile.exists()) {
                        downloadFileModiDate = downloadedFile.lastModified();
                        // The file's modification day is used only if the stored date fails to parse.
                        // A parsed date replaces it.
                        downloadFileDay = downloadFileModiDate / TIME_IN_MILLISECS;

                        try {
                            String date = file.getDate();
                            downloadFileDate = sdf.parse(date);
                            downloadFileDay = downloadFileDate.getTime() / TIME_IN_MILLISECS;
                        } catch (ParseException e) {
                            logger.error("Incorrect Date format in cacheindex.xml");
                        }

                        // Any nonzero expiration is the entry's own lifetime in days. With expiration
                        // 3, a file dated day 100 is deleted from day 103 on. A negative value deletes
                        // it on every run.
                        if ((isNumber(file.getExpiration())) && Integer.parseInt(file.getExpiration()) != 0) {
                            if ((currentDay - downloadFileDay) >= Integer.parseInt(file.getExpiration())) {
                                downloadedFile.delete();
                            } else {
                                newFiles.add(file);
                            }

                        } else if ((isNumber(file.getExpiration())) && Integer.parseInt(file.getExpiration()) == 0) {
                            if (currentDay - downloadFileDay >= cacheExpiryDays) {
                                downloadedFile.delete();
                            } else {
                                newFiles.add(file);
                            }
                        } else {
                            // A missing or non-numeric expiration keeps the entry and its file on
                            // every run.
                            newFiles.add(file);
                        }
                    }
                }
            }
            // The index is written back even when nothing was removed.
            msg.setXmlCacheFile(newFiles);
            EntityFactory.getCacheIndexRW().writeEncrypted(msg);
        }
    }

    /**
     * True for any text Integer.parseInt accepts, including a leading sign. False for null, empty
     * text, decimals and values outside the int range.
     */
    public final boolean isNumber(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * we need to set the new name for the files that are loaded in the local
     * system we use "nextFile" method. This is going to give the string of the
     * file corresponding to the URL given.
     *
     *
     * @param url
     *            This argument specifies the String URL from which we need to
     *            return the string.
     * @return This method is going to return us the String, after setting the
     *         new name for the file which is provided by the URL.
     */
    public synchronized final String nextfile(String url) {
        String name = url.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int pos = name.lastIndexOf(".");
        String ext = null;

        if (pos == -1) {
            ext = "";
        } else {
            ext = name.substring(pos);
        }
        // The name is the bits of a random double in hex, at most 16 digits, followed by the
        // extension.
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + ext;

    }

    /**
     * @param url
     *            This argument specifies the String URL from which we need to
     *            return the string.
     * @param deviceType
     *            the deviceType for the file to be downloaded.
     * @return the full file location of the file including new name we need to
     *         download.
     */
    public final String getDownloadFilePath(String url, String deviceType) {
        // When a cot name is found, the file goes under CACHE_DIRECTORY/cot/deviceType, created
        // with its parents if missing. Otherwise it goes directly in CACHE_DIRECTORY.
        String cot = prepStepMappingDao.findCotNameByDeviceType(deviceType);
        String dir = CACHE_DIRECTORY;
        if (cot != null && !cot.isEmpty()) {
            dir = dir + File.separator + cot + File.separator + deviceType;
            File deviceTypeDir = new File(dir);
            if (!deviceTypeDir.exists()) {
                deviceTypeDir.mkdirs();
            }
        }
        return dir + File.separator + nextfile(url);
    }
    /**
     * This function permits the client to delete a cached file.
     * 
     * @param url
     *            This argument specifies the String URL of the loaded file.
     * 
     */
    public final void delete(String url) {
        synchronized (Caching.class) {
            XMLCacheMessage message;
            ArrayList<XMLCacheFile> newFiles;
            message = EntityFactory.getCacheIndexRW().readXMLCache();
            newFiles = new ArrayList<XMLCacheFile>();

            if (message.getXmlCacheFile() == null) {
                return;
            }
            // Every entry with this URL loses its file and its index entry, even when the file is
            // already gone.
            for (XMLCacheFile file : message.getXmlCacheFile()) {
                if (file.getURL().equals(url)) {
                    new File(file.getName()).delete();
                } else {
                    newFiles.add(file);
                }
            }

            message.setXmlCacheFile(newFiles);
            EntityFactory.getCacheIndexRW().writeEncrypted(message);
        }
    }

    /**
     * This method is used to delete the cached file.
     * 
     * @param url
     *            url of the cached file to be deleted.
     * @return always true.
     */
    public final boolean deleteCachedFile(String url) {
        // Only the first matching entry's file is deleted. Its index entries are removed only if
        // that file still existed, so an entry whose file is missing stays listed.
        String localFile = getCachedFilePath(url, false);

        if (localFile != null) {
            File file = new File(localFile);
            if (file.exists()) {
                file.delete();
                // The delete status makes updateCacheConfig drop every entry with this URL.
                updateCacheConfig(localFile, url, null, "delete", null);
            }
        }
        return true;
    }


    /**
     * This method deletes, in a background thread, the cached files without device type
     * or belonging to the unselected training device types.
     * @param unselectedTrainingDevices unselected training devices.
     * @return always true.
     */
    public final boolean clearCachedFilesNotBelongDeviceTypes(final ArrayList<String> unselectedTrainingDevices) {
        // With a null or empty list nothing is removed, not even entries without a device type.
        if (unselectedTrainingDevices == null || unselectedTrainingDevices.size() == 0) {
            return true;
        }

        Thread clearThread = new Thread() {
            @Override
            public void run() {
                // The list is copied when the thread starts running, so changes the caller makes
                // before then are seen and later ones are not.
                ArrayList<String> deletedeviceTypes = (ArrayList<String>) unselectedTrainingDevices.clone();

                String deviceType = null;
                String localFilePath = null;
                synchronized (Caching.class) {
                    XMLCacheMessage cacheMsg = EntityFactory.getCacheIndexRW().readXMLCache();
                    ArrayList<XMLCacheFile> files = cacheMsg.getXmlCacheFile();
                    if (files != null) {
                        // Looping over a copy lets files be changed without a
                        // ConcurrentModificationException. files.remove drops the first element equal
                        // to the current one.
                        ArrayList<XMLCacheFile> tmpFiles = (ArrayList<XMLCacheFile>) files.clone();
                        for (XMLCacheFile file : tmpFiles) {
                            deviceType = file.getDeviceType();

                            // delete the cache files without device type or of an
                            // unselected training device type
                            if (deviceType == null || deletedeviceTypes.contains(deviceType)) {
                                logger.debug("delete cached file:" + file.getName());
                                files.remove(file);
                                localFilePath = file.getName();
                                File fileToDelete = new File(localFilePath);
                                if (fileToDelete.exists()) {
                                    fileToDelete.delete();
                                }
                            }
                        }

                        // Written back even when no entry matched.
                        EntityFactory.getCacheIndexRW().writeEncrypted(cacheMsg);
                    }
                }
            }
        };

        clearThread.setName("clearCachedFilesNotBelongDeviceTypesThread");
        // The method returns at once. The work runs on this thread, which belongs to the caller's
        // thread group, not to either AgentDownloadThreadFactory group.
        clearThread.start();

        return true;
    }

    /**
     * Reset isDownloading attribute of download model to false.
     */
    public final void resetTempIndexDownloadStatus() {
        DownloadManager downloadMng = EntityFactory.getDownloadManager();
        DownloadMessage downloadMsg = downloadMng.getDownloadMessage();

        // Only each model's downloading flag is cleared. The temp index is written only when at
        // least one URL is listed.
        Set<String> downloadURLs = downloadMsg.getDownloadMessage().keySet();
        if (downloadURLs.size() == 0) {
            return;
        }

        Iterator<String> itor = downloadURLs.iterator();
        String downloadURL;
        DownloadModel downloadModel;
        while (itor.hasNext()) {
            downloadURL = itor.next();
            downloadModel = downloadMsg.getDownloadMessage().get(downloadURL);
            downloadModel.setDownloading(false);
        }

        EntityFactory.getTempIndexRW().writeEncrypted(downloadMsg);
    }
}
