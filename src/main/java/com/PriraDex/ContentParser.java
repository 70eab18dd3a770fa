/*
 * Flattens a javax.mail message into one string the reader can display. parse handles a
 * single-part message itself and hands a multipart tree to walk. walk recurses through nested
 * multiparts, keeps the first HTML part, appends escaped plain-text parts to a shared
 * StringBuilder and records saved inline images in a shared map. parse then prefers the HTML,
 * falls back to the gathered text, and rewrites cid: references from that map, so the rewrite has
 * to run after walk returns.
 */
package com.PriraDex;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

/**
 * Turns a message into the body the reader shows. [0] is a text/plain message's text, a text/html
 * message's HTML, or for a multipart message its HTML alternative, else its text parts escaped
 * into HTML. With imagePermission, inline images (parts with a Content-ID) are written into
 * cacheDir and their cid: references pointed at those files.
 */
final class ContentParser {

    private ContentParser() {
    }

    static String[] parse(Part message, File cacheDir, boolean imagePermission) throws Exception {
        // A single part that is neither multipart nor text, such as a bare image, yields an empty
        // body rather than an exception.
        if (!message.isMimeType("multipart/*"))
            return new String[]{message.isMimeType("text/*") ? (String) message.getContent() : ""};
        Map<String, File> images = new HashMap<>();
        StringBuilder text = new StringBuilder();
        String html = walk((Multipart) message.getContent(), cacheDir, imagePermission, images, text);
        // Gathered text is used only when no HTML part exists anywhere in the tree; when HTML
        // wins, text collected alongside it is discarded.
        String body = html != null ? html : text.toString();
        // String.replace rewrites every occurrence of the reference; a saved image the body never
        // mentions leaves the body unchanged.
        for (Map.Entry<String, File> image : images.entrySet())
            body = body.replace("cid:" + image.getKey(), "file://" + image.getValue().getAbsolutePath());
        return new String[]{body};
    }

    /** Returns the first HTML part found, nested parts followed; text parts go into text, a break apart. */
    private static String walk(Multipart multipart, File cacheDir, boolean imagePermission,
                               Map<String, File> images, StringBuilder text) throws Exception {
        String html = null;
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String[] contentId = part.getHeader("Content-ID");
            if (part.isMimeType("multipart/*")) {
                String nested = walk((Multipart) part.getContent(), cacheDir, imagePermission, images, text);
                // Keeps the first HTML in document order, so a later nested HTML part never
                // replaces an earlier one.
                if (html == null)
                    html = nested;
            } else if (contentId != null && !part.isMimeType("text/*")) {
                if (imagePermission) {
                    // Strips one leading < and one trailing >, so <logo@x> becomes logo@x, the key
                    // that parse matches against cid:logo@x.
                    String id = contentId[0].replaceAll("^<|>$", "");
                    // Anything outside letters, digits, dot, underscore and dash becomes an
                    // underscore, so logo@x is saved as logo_x inside cacheDir.
                    File file = new File(cacheDir, id.replaceAll("[^A-Za-z0-9._-]", "_"));
                    ((MimeBodyPart) part).saveFile(file);
                    images.put(id, file);
                }
            } else if (part.isMimeType("text/html")) {
                if (html == null)
                    html = (String) part.getContent();
            } else if (part.isMimeType("text/plain")) {
                // Separate text parts are joined by a single <br/>, with none before the first.
                if (text.length() > 0)
                    text.append("<br/>");
                // Escaping runs before newlines become breaks, so a < b shows literally and c\nd
                // becomes c<br/>d.
                text.append(TextUtils.htmlEncode((String) part.getContent()).replaceAll("\\n", "<br/>"));
            }
        }
        return html;
    }
}
