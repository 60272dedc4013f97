/*
 * Compares a server version file with the local base and version, recording whether the base
 * differs and which patches are newer. Parsing happens in the constructor, and ConfigUpdater then
 * reads hasNewBase and newPatches.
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

public final class VersionParser {
    private String localBase;
    private String localVersion;
    List<String> newPatches;
    boolean hasNewBase = false;
    private final String content;

    public VersionParser(String versionContent, String localBaseVersion, String localVersion) {
        this.content = versionContent;
        // Null local values count as "0".
        this.localBase = localBaseVersion == null ? "0" : localBaseVersion;
        this.localVersion = localVersion == null ? "0" : localVersion;
        this.newPatches = new ArrayList<>();
        Log.i("AsusConfigUpdater", "X86VersionParser, local base: " + this.localBase + ", local version: " + this.localVersion);
        parse();
    }

    private void parse() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream inputStream = new ByteArrayInputStream(this.content.getBytes(StandardCharsets.UTF_8));
            parser.setInput(inputStream, "utf-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        String value = parser.nextText();
                        Log.i("AsusConfigUpdater", tag + ": " + value);
                        if (tag.equals("base")) {
                            // The base is compared as text, so "02" against a local "2" counts as
                            // a new base.
                            if (this.localBase == null || !this.localBase.equals(value)) {
                                this.hasNewBase = true;
                            }
                        } else if (tag.equals("patch")) {
                            // Patches are compared as integers after trimming and kept in document
                            // order, not sorted. Example: local version "3" with patches 2, 4, 5
                            // gives newPatches [4, 5]. A non-numeric value throws
                            // NumberFormatException, which this method does not catch.
                            if (Integer.parseInt(this.localVersion.trim()) < Integer.parseInt(value.trim())) {
                                Log.i("AsusConfigUpdater", "*-- new patch: " + value);
                                this.newPatches.add(value);
                            }
                        }
                        break;
                }
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            // An XML or I/O error is printed, and the fields keep what was found so far.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
