package com.syrerio.xtela.core.appsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploadOutputStreamAdapterTest {

    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeFilesSendsEachFileAsAPartAndDeclaresTheLengthThatFollows() throws Exception {
        File txt = tmp.newFile("notes.txt");
        Files.write(txt.toPath(), "hello\n".getBytes(StandardCharsets.ISO_8859_1));
        File bin = tmp.newFile("data.xyz");
        Files.write(bin.toPath(), new byte[] {1, 2, (byte) 0xff});
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertEquals(2, new FileUploadOutputStreamAdapter("task-42", out).writeFiles(new File[] {txt, bin}));

        String[] msg = headersAndBody(out, "task-42");
        String b = msg[0];
        assertEquals(part(b, "notes.txt", "text/plain", "hello\n") + NL
                     + part(b, "data.xyz", "application/octet-stream", "\u0001\u0002\u00ff")
                     + b + "--" + NL,
                     msg[1]);
    }

    @Test
    public void writeFileContentsSendsTheBytesAsOnePart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertTrue(new FileUploadOutputStreamAdapter("task-7", out)
                   .writeFileContents("a=b".getBytes(StandardCharsets.ISO_8859_1), "report.log"));

        String[] msg = headersAndBody(out, "task-7");
        assertEquals(part(msg[0], "report.log", "text/plain", "a=b") + msg[0] + "--" + NL, msg[1]);
    }

    private static final Pattern HEADERS = Pattern.compile(
        "Content-Type: multipart/form-data; boundary=(-+[0-9a-f]{32})" + NL
        + "X-Tivoli-Internet-MgmtServer-TaskID: (.*)" + NL
        + "Content-length: (\\d+)" + NL);

    /**
     * Checks the message headers: the task ID, and a Content-length equal to the
     * bytes after the blank line that ends the headers. Returns the boundary and those bytes.
     */
    private static String[] headersAndBody(ByteArrayOutputStream out, String taskId) {
        String msg = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        Matcher m = HEADERS.matcher(msg);
        assertTrue(msg, m.lookingAt());
        assertEquals(taskId, m.group(2));
        String rest = msg.substring(m.end());
        assertTrue(rest.startsWith(NL));
        String body = rest.substring(NL.length());
        assertEquals(body.length(), Integer.parseInt(m.group(3)));
        return new String[] {m.group(1), body};
    }

    /** One part as written: boundary line, part headers, blank line, content. */
    private static String part(String boundary, String name, String type, String content) {
        return boundary + NL + "Content-Disposition: form-data; filename=\"" + name + "\"" + NL
               + "Content-Type: " + type + NL + "Content-length: " + content.length() + NL + NL
               + content;
    }
}
