/*
 * Turns the text of one patch file into two lists of PackageEntry: entries to add and entries to
 * remove. Parsing runs in the constructor, and ConfigUpdater reads both lists directly afterwards.
 */
package com.teltario.configupdater;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PatchParser {
    private final String content;
    List<PackageEntry> additions;
    List<PackageEntry> removals;

    public PatchParser(String patchContent) {
        this.content = patchContent;
        this.additions = new ArrayList<>();
        this.removals = new ArrayList<>();
        parse();
    }

    /**
     * A parse or I/O error is only printed, so the lists keep whatever was read before it.
     */
    private void parse() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream inputStream = new ByteArrayInputStream(this.content.getBytes(StandardCharsets.UTF_8));
            String[] attrs = new String[2];
            parser.setInput(inputStream, "utf-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // Attributes are taken by position, not by name: the first becomes the
                        // package name and the second the version pattern, for every start tag.
                        attrs[0] = parser.getAttributeValue(0);
                        attrs[1] = parser.getAttributeValue(1);
                        String value = parser.nextText();
                        Log.i("AsusConfigUpdater", tag + " " + attrs[0] + " " + attrs[1] + " " + value);
                        // nextText() has read the element's text as the entry value; tags other
                        // than add and rmv are ignored.
                        if (tag.equals("add")) {
                            this.additions.add(new PackageEntry(attrs[0], attrs[1], value));
                        } else if (tag.equals("rmv")) {
                            this.removals.add(new PackageEntry(attrs[0], attrs[1], value));
                        }
                        break;
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
}
