/*
 * Packs a folder into a zip archive or extracts an archive into a directory, with both paths
 * passed as Base64 of UTF-8 text. main checks the argument count and command, decodes the two
 * paths, then starts the zip4j operation in a background thread and polls its progress monitor
 * until it leaves the busy state. Before extraction, every entry name is resolved against the
 * target directory, and nothing is extracted if any entry would land outside it.
 */
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zip {
    static void printHelp() {
        System.out.println("jzip: Zip Uzip utils");
        System.out.println("version 1.0");
        System.out.println("Usage:");
        System.out.println("\t jzip zip from to");
        System.out.println("\t jzip unzip from to");
    }

    /**
     * UTF-8 is always available in the JVM, so the empty-string fallback is not expected to be
     * reached.
     */
    static String decode(String str) {
        byte[] decoded = DatatypeConverter.parseBase64Binary(str);
        try {
            return new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks, so with base /out an entry "../x"
     * resolves to /x, which neither equals /out nor starts with "/out/". The trailing separator on
     * prefix keeps a sibling such as /outside from passing as lying under /out.
     */
    private static void checkEntries(ZipFile zipfile, String to) throws ZipException {
        try {
            String base = new File(to).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            List headers = zipfile.getFileHeaders();
            if (headers == null) {
                return;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String target = new File(base, name).getCanonicalPath();
                // An entry that resolves to the base directory itself is allowed.
                if (!target.equals(base) && !target.startsWith(prefix)) {
                    throw new ZipException("entry outside target directory: " + name);
                }
            }
        } catch (IOException e) {
            // Wrapping the IOException lets main's single ZipException handler report it.
            throw new ZipException("cannot resolve target directory", e);
        }
    }

    public static void main(String[] args) {

        if (args.length < 1) {
            printHelp();
            return;
        }
        // The three arguments are the command, the Base64 source path and the Base64 destination
        // path.
        if (args.length != 3) {
            System.out.println("invalid arguments");
            printHelp();
            return;
        }
        String cmd = args[0];
        String from = decode(args[1]);
        String to = decode(args[2]);

        if (!cmd.equalsIgnoreCase("zip") && !cmd.equalsIgnoreCase("unzip")) {
            System.out.println("invalid command, can only support zip|unzip");
            printHelp();
            return;
        }

        File fromFile = new File(from);
        if (!fromFile.exists()) {
            System.out.println("from must be exists");
            printHelp();
            return;
        }
        try {
            ZipFile zipfile;
            if (cmd.equalsIgnoreCase("zip")) {
                zipfile = new ZipFile(to);
                // With this set, the following call returns at once, and the polling loop below
                // waits for the work to finish.
                zipfile.setRunInThread(true);
                zipfile.setFileNameCharset("utf8");
                ZipParameters parameters = new ZipParameters();
                // store without compression
                parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                // normal deflate level
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // This places the folder's contents at the top level of the archive.
                parameters.setIncludeRootFolder(false);
                zipfile.createZipFileFromFolder(from, parameters, false, 0L);
            } else {
                zipfile = new ZipFile(from);
                zipfile.setRunInThread(true);
                zipfile.setFileNameCharset("utf8");
                // This must run before extractAll so that an escaping entry is rejected before
                // anything is written.
                checkEntries(zipfile, to);
                zipfile.extractAll(to);

            }
            ProgressMonitor progressMonitor = zipfile.getProgressMonitor();
            // Prints the percentage every 100 ms; an interrupt is printed and polling continues.
            while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                System.out.println("finish: " + progressMonitor.getPercentDone());
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Result: " + progressMonitor.getResult());
        } catch (ZipException e) {
            System.out.println("invalid zip file or have no rights to access files");
        }

    }

}
