/*
 * Tests the PDF-to-OFD command-line converter by running its main class in a child JVM whose
 * java.io.tmpdir is the test's temporary folder, then checking exit codes and the resulting zip
 * archive. One test builds an A4 page and a Letter page with PDFBox, converts them, and checks
 * that each page's PhysicalBox and ImageObject Boundary match that page's size in millimetres. The
 * other test checks the exit codes for bad input and that no pdf2ofd_ temporary entries are left
 * behind.
 */
package com.obrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main 以 System.exit 或 Runtime.halt 结束，所以每次转换都在子 JVM 中运行
 */
public class Pdf2OfdConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses the same java binary and classpath as the test JVM; waitFor blocks until the child
     * exits and returns its exit code. Pointing java.io.tmpdir at the rule's root lets the failure
     * test inspect the converter's temporary files.
     */
    private int convert(String... args) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> cmd = new ArrayList<>(Arrays.asList(java, "-Djava.io.tmpdir=" + tmp.getRoot(),
                "-cp", System.getProperty("java.class.path"), Pdf2OfdConverter.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        // The \A delimiter makes Scanner return the whole entry as one token; an empty entry would
        // make next() throw NoSuchElementException.
        try (InputStream in = zip.getInputStream(zip.getEntry(name));
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** 断言 regex 的第一组是 "0 0 宽 高"，以毫米计，误差 1 mm */
    private static void assertBox(PDRectangle page, String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        assertTrue(regex + " in " + xml, m.find());
        String[] box = m.group(1).trim().split(" ");
        assertEquals(m.group(1), 4, box.length);
        // The origin must be exactly zero, so the delta here is 0.0.
        assertEquals(m.group(1), 0.0, Double.parseDouble(box[0]), 0.0);
        assertEquals(m.group(1), 0.0, Double.parseDouble(box[1]), 0.0);
        // Points become millimetres as pt × 25.4 / 72; for example, A4 is 595.28 pt wide, which
        // gives about 210.0 mm.
        assertEquals(m.group(1), page.getWidth() * 25.4 / 72, Double.parseDouble(box[2]), 1.0);
        assertEquals(m.group(1), page.getHeight() * 25.4 / 72, Double.parseDouble(box[3]), 1.0);
    }

    @Test
    public void convertsEachPageToAFullPageImageOfItsSize() throws Exception {
        File pdf = tmp.newFile("in.pdf");
        PDRectangle[] sizes = {PDRectangle.A4, PDRectangle.LETTER};
        try (PDDocument doc = new PDDocument()) {
            for (PDRectangle size : sizes) {
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // The filled rectangle only gives each page some content; it is never checked.
                    cs.addRect(50, 50, 200, 300);
                    cs.fill();
                }
            }
            doc.save(pdf);
        }
        // The new/dir parents do not exist yet, so this test passes only if the converter creates
        // them.
        File ofd = new File(tmp.getRoot(), "new/dir/out.ofd");

        assertEquals(0, convert(pdf.getPath(), ofd.getPath()));

        try (ZipFile zip = new ZipFile(ofd)) {
            for (int i = 0; i < sizes.length; i++) {
                // Page entries are numbered from zero, so index i matches sizes[i].
                String xml = entry(zip, "Doc_0/Pages/Page_" + i + "/Content.xml");
                assertBox(sizes[i], xml, "<ofd:PhysicalBox>([^<]+)<");
                assertBox(sizes[i], xml, "<ofd:ImageObject[^>]*Boundary=\"([^\"]+)\"");
            }
        }
    }

    @Test
    public void exitCodesForBadUsageMissingInputAndFailedConversion() throws Exception {
        assertEquals(1, convert());
        assertEquals(2, convert(new File(tmp.getRoot(), "missing.pdf").getPath(), "out.ofd"));
        File notPdf = tmp.newFile("not.pdf");
        Files.write(notPdf.toPath(), "not a pdf".getBytes("UTF-8"));
        // A file that exists but is not a PDF must yield exit code 3, which is distinct from code
        // 2 for a missing file.
        assertEquals(3, convert(notPdf.getPath(), new File(tmp.getRoot(), "bad.ofd").getPath()));
        // 失败后临时目录也被删除
        assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.startsWith("pdf2ofd_")).length);
    }
}
