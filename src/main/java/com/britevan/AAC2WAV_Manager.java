/*
 * Keeps one shared manager that maps each canonical file to a single converter, creating it on
 * first request and evicting converters reported older than 30 minutes by deleting their transport
 * stream. It also finds the archive folder from the "archive path" entry of a preferences plist,
 * falling back to a default under the user's home, and uses its "tmp" subfolder. Files starting
 * with "eyeTV_AAC" in that folder are deleted when a manager is built and when it is finalized.
 */
package com.britevan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class manages all created AAC2WAV converters.
 * 
 */
public class AAC2WAV_Manager {
    /**
     * Created lazily by getAAC2WAV_Manager and cleared by finalize only when it still points at
     * the instance being finalized.
     */
    private static AAC2WAV_Manager sAAC2WAV_Manager_Singleton = null;

    /**
     * The identity check keeps a newer manager stored in the static field from being dropped when
     * an older instance is collected.
     */
    protected void finalize() throws Throwable {
        this.cleanupTempFiles();
        if (sAAC2WAV_Manager_Singleton == this) {
            sAAC2WAV_Manager_Singleton = null;
        }
        super.finalize();
    }

    /**
     * Later calls return the same instance until finalize clears the field.
     */
    public static AAC2WAV_Manager getAAC2WAV_Manager() {
        if (sAAC2WAV_Manager_Singleton == null) {
            // creates the Singleton
            sAAC2WAV_Manager_Singleton = new AAC2WAV_Manager();
        }
        return sAAC2WAV_Manager_Singleton;
    }

    /**
     * Static shortcut used by the streaming code to get the converter for a file path.
     */
    public static AAC2WAV_Converter globGetAAC2WAVConverter(String inFileName) {
        return getAAC2WAV_Manager().getAAC2WAVConverter(inFileName);
    }

    /**
     * Any failure while reading or parsing the plist leaves the default archive path in place.
     */
    private static String getDVRPath_local() {
        // in case we cannot read the eyeTV plist
        String DefaultPath = System.getProperty("user.home") + "/Library/EyeTV Archive";
        {
            String plistpath = System.getProperty("user.home") + "/Library/Preferences/com.britevan.eyetv.plist";
            String dvrPath = DefaultPath;

            File f = new File(plistpath);
            if (f.exists()) {
                try {
                    String dvrpath_uri = "";
                    {
                        SAXReader reader = new SAXReader();
                        // Every external entity, such as the plist DTD, resolves to empty input,
                        // so reading the plist does not fetch it.
                        EntityResolver myResolver = new EntityResolver() {
                            public InputSource resolveEntity(String publicId, String systemId) {
                                return new InputSource(new ByteArrayInputStream(new byte[0]));
                            }
                        };
                        reader.setEntityResolver(myResolver);

                        Document document = reader.read(f);
                        // Matches each dict element that is a direct child of a plist element.
                        List list = document.selectNodes("//plist/dict");
                        for (Iterator iter = list.iterator(); iter.hasNext();) {
                            Element element = (Element) iter.next();
                            // now lets iterate over the keys as well
                            // Plist dicts alternate key and value elements, so the element after
                            // the key holds its value.
                            for (Iterator it = element.elementIterator(); it.hasNext();) {
                                Element e = (Element) it.next();
                                // look for the "archive path" key
                                if ((e.getTextTrim()).equals("archive path")) {
                                    // the next element holds the URL encoded path
                                    Element e2 = (Element) it.next();
                                    dvrpath_uri = e2.getTextTrim();
                                    // The stored value is URL-encoded, so for example "%20"
                                    // decodes to a space.
                                    dvrpath_uri = URLDecoder.decode(dvrpath_uri, "UTF-8");
                                    break;
                                }
                            }
                        }
                    }
                    // we found the proper string here. Cut the first 16 characters (the URL prefix) from that path.
                    dvrPath = (dvrpath_uri.substring(16));
                } catch (Exception e) {
                    dvrPath = DefaultPath;
                }
            }
            return dvrPath;
        }
    }

    /**
     * Computed once by getDVRPath and reused for every later call.
     */
    static private File sTempFilePath = null;

    static public File getDVRPath() {
        if (sTempFilePath == null) {
            // mkdirs also creates any missing parent folders of the tmp folder.
            sTempFilePath = new File(getDVRPath_local() + "/tmp");
            if (sTempFilePath.exists() == false) {
                sTempFilePath.mkdirs();
            }
        }
        return sTempFilePath;
    }

    static private void cleanupTempFiles() {
        try {
            File tmpPath = getDVRPath();
            if (tmpPath.exists()) {
                File[] Files = tmpPath.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return (name.startsWith("eyeTV_AAC"));
                    }
                });
                // If listFiles returns null, the loop throws and the outer catch ends the cleanup
                // silently.
                for (int i = 0; i < Files.length; i++) {
                    Files[i].delete();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void sDebugOut(String s) {
        getAAC2WAV_Manager().debugOut(s);
    }

    private PrintStream debugOutput;

    /* the converters, keyed by their canonical file */
    private Hashtable mConverters = new Hashtable();

    public AAC2WAV_Manager() {
        // standard output carries the WAV in main
        debugOutput = System.err;
        cleanupTempFiles();
    }

    /**
     * If canonicalization fails, the file as given becomes the key, so two spellings of one path
     * can map to separate converters.
     */
    public AAC2WAV_Converter getAAC2WAVConverter(String file) {
        File f = new File(file);
        try {
            // resolve links so that the same file always maps to the same converter
            f = f.getCanonicalFile();
        } catch (Throwable t1) {
        }
        // A missing entry yields null, which fails the instanceof test and causes a new converter
        // to be stored.
        Object o = mConverters.get(f);
        if (!(o instanceof AAC2WAV_Converter)) {
            o = new AAC2WAV_Converter(f);
            mConverters.put(f, o);
        }
        ((AAC2WAV_Converter) o).touch(); // update time it was last used
        // The converter is touched before checkOld runs, so the one being returned is not evicted
        // by this sweep.
        checkOld();
        return (AAC2WAV_Converter) o;
    }

    public void cleanUp() {
        for (Iterator i = mConverters.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            AAC2WAV_Converter c;
            // we remove all converters in this case
            c = (AAC2WAV_Converter) mConverters.get(key);
            // Removing through the iterator is the way to drop entries from a Hashtable key set
            // while iterating it.
            i.remove();
            c.deleteTransportStream();
        }
    }

    public void checkOld() {
        for (Iterator i = mConverters.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            AAC2WAV_Converter c;
            c = (AAC2WAV_Converter) mConverters.get(key);
            // Entries are removed from the map before their transport stream is deleted.
            if (c.getAgeInMinutes() > 30) {
                i.remove();
                c.deleteTransportStream();
            }
        }
    }

    public void debugOut(String s) {
        // Each message is flushed at once so it is visible even if the process stops.
        if (debugOutput != null) {
            debugOutput.println(s);
            debugOutput.flush();
        }
    }
}
