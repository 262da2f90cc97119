/*
 * Tests a command-line zip/unzip tool by calling Zip.main with base64-encoded path arguments and
 * checking what it prints to standard output. Helpers build sample trees and archives in a
 * per-test temporary folder, run the tool, then read files or archive entries back for comparison.
 * The tests cover a round trip with a nested folder, an archive entry that escapes the target
 * folder, and the message printed for each kind of bad argument.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
    /**
     * JUnit gives each test a fresh, empty root folder and deletes it afterwards, so the folder
     * listing checked in refusesEntryOutsideTarget starts with only the archive.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Runs Zip.main as the command line does, base64-encoding every argument after the command.
    static String run(String... args) {
        // Starting at 1 leaves the command word in args[0] unencoded; this rewrites the caller's
        // array in place.
        for (int i = 1; i < args.length; i++) {
            args[i] = Base64.getEncoder().encodeToString(args[i].getBytes(StandardCharsets.UTF_8));
        }
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is collected in the buffer, and the finally block restores the real System.out
        // even when main throws, so later tests still print normally.
        System.setOut(new PrintStream(buffer, true));
        try {
            Zip.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders so nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String readEntry(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    static File archive(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name/text pairs; an odd count makes namesAndTexts[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // Names containing a slash yield nested entries without separate directory
                // entries.
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void zipsFolderWithSubfolder() throws Exception {
        File from = tmp.newFolder("from");
        write(new File(from, "a.txt"), "alpha");
        write(new File(from, "sub/b.txt"), "beta");
        File to = new File(tmp.getRoot(), "out.zip");

        assertTrue(run("zip", from.getPath(), to.getPath()).contains("Result: 0"));
        try (ZipFile zip = new ZipFile(to)) {
            assertEquals("alpha", readEntry(zip, "a.txt"));
            assertEquals("beta", readEntry(zip, "sub/b.txt"));
        }
    }

    @Test
    public void unzipsArchiveWithSubfolder() throws Exception {
        File from = archive(tmp.newFile("in.zip"), "a.txt", "alpha", "sub/b.txt", "beta");
        File to = new File(tmp.getRoot(), "to");

        run("unzip", from.getPath(), to.getPath());
        assertEquals("alpha", read(new File(to, "a.txt")));
        assertEquals("beta", read(new File(to, "sub/b.txt")));
    }

    @Test
    public void refusesEntryOutsideTarget() throws Exception {
        // "../x.txt" resolves to the parent of the target folder.
        File from = archive(tmp.newFile("evil.zip"), "../x.txt", "bad");
        File to = new File(tmp.getRoot(), "to");

        assertTrue(run("unzip", from.getPath(), to.getPath())
                .contains("invalid zip file or have no rights to access files"));
        // The root holds only evil.zip, so neither the target folder nor x.txt was created.
        assertArrayEquals(new String[] {"evil.zip"}, tmp.getRoot().list());
    }

    @Test
    public void reportsWrongArguments() throws Exception {
        File notZip = tmp.newFile("plain.txt");
        String to = new File(tmp.getRoot(), "to").getPath();

        assertTrue(run().startsWith("jzip: Zip Uzip utils"));
        // Only one path is given where a source and a target are expected.
        assertTrue(run("zip", to).startsWith("invalid arguments"));
        assertTrue(run("copy", notZip.getPath(), to).startsWith("invalid command, can only support zip|unzip"));
        // The target path does not exist yet, so it fails as a source.
        assertTrue(run("zip", to, to).startsWith("from must be exists"));
        // plain.txt is an empty file, which is not a readable archive.
        assertTrue(run("unzip", notZip.getPath(), to).startsWith("invalid zip file or have no rights to access files"));
    }
}
