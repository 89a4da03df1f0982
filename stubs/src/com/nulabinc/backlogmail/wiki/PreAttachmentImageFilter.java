/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): the pre-pass of attachment images. It rewrites #image(name) and #thumbnail(name) as
 * #image[hex] and #thumbnail[hex] (the name's UTF-8 bytes in hex), so that the link, emoticon and emoji
 * filters that run before the image filters leave the names alone.
 */
package com.nulabinc.backlogmail.wiki;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;

public class PreAttachmentImageFilter extends RegexFilter<Object> {

    public PreAttachmentImageFilter() {
        super(Pattern.compile("#(image|thumbnail)\\(([^()\\n<>]+)\\)"));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        StringBuilder hex = new StringBuilder();
        for (byte b : m.group(2).getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return "#" + m.group(1) + "[" + hex + "]";
    }

    /** Reverses the encoding of a name. */
    static String decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
