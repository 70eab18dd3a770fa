/*
 * Robolectric tests for ContentParser built from raw MIME strings. The parse helper turns a string
 * into a MimeMessage. One test checks escaping and joining of plain-text parts. The other runs a
 * nested related message twice against a temporary cache, first without and then with image
 * permission, and checks the body and the cache contents.
 */
package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ContentParserTest {
    @Rule
    public TemporaryFolder cache = new TemporaryFolder();

    private static MimeMessage parse(String raw) throws Exception {
        // MIME lines need CRLF, so each \n is converted before parsing.
        return new MimeMessage(Session.getInstance(System.getProperties()),
                new ByteArrayInputStream(raw.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * An outer mixed multipart holding a related multipart and then a trailing text part. The
     * related part contains an HTML part that references cid:logo@x and a base64 PNG carrying that
     * Content-ID, which the test expects to decode to 3 bytes.
     */
    private static final String RELATED = "Content-Type: multipart/mixed; boundary=out\n\n"
            + "--out\nContent-Type: multipart/related; boundary=in\n\n"
            + "--in\nContent-Type: text/html\n\n<img src=\"cid:logo@x\">\n"
            + "--in\nContent-Type: image/png\nContent-ID: <logo@x>\nContent-Transfer-Encoding: base64\n\nAAEC\n"
            + "--in--\n--out\nContent-Type: text/plain\n\nattached\n--out--\n";

    @Test
    public void textPartsAreEscapedIntoHtmlWhenThereIsNoHtmlPart() throws Exception {
        MimeMessage message = parse("Content-Type: multipart/mixed; boundary=b\n\n"
                + "--b\nContent-Type: text/plain\n\na < b\n--b\nContent-Type: text/plain\n\nc\nd\n--b--\n");
        // Part content keeps its CR, so c\r\nd becomes c\r<br/>d; removing \r gives the expected
        // string.
        assertEquals("a &lt; b<br/>c<br/>d", ContentParser.parse(message, cache.getRoot(), true)[0].replace("\r", ""));
    }

    @Test
    public void nestedHtmlWinsAndInlineImagesAreSavedOnlyWithPermission() throws Exception {
        // Without permission the cid reference stays and nothing is written, so the cache folder
        // is empty.
        String denied = ContentParser.parse(parse(RELATED), cache.getRoot(), false)[0];
        assertEquals("<img src=\"cid:logo@x\">", denied.trim());
        assertEquals(0, cache.getRoot().list().length);

        String allowed = ContentParser.parse(parse(RELATED), cache.getRoot(), true)[0];
        File image = new File(cache.getRoot(), "logo_x");
        assertEquals("<img src=\"file://" + image.getAbsolutePath() + "\">", allowed.trim());
        assertEquals(3, image.length());
        // The trailing text part is absent because the nested HTML part won.
        assertFalse(allowed.contains("attached"));
        assertTrue(image.isFile());
    }
}
