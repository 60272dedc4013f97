package com.teltario.configupdater;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConfigFile {
    private String baseVersion = "0";
    private String version = "0";
    private List<PackageEntry> packages = new ArrayList<>();
    private String path;

    public ConfigFile(String path) {
        this.path = path;
        parse();
    }

    private void parse() {
        File file = new File(this.path);
        XmlPullParser parser = Xml.newPullParser();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            String[] attrs = new String[2];
            parser.setInput(inputStream, "utf-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equals("pkg")) {
                            attrs[0] = parser.getAttributeValue(0);
                            attrs[1] = parser.getAttributeValue(1);
                            if (ConfigUpdateService.DEBUG) {
                                Log.d("AsusConfigUpdater", " - package: " + attrs[0] + "   version: " + attrs[1]);
                            }
                        }
                        String value = parser.nextText();
                        if (ConfigUpdateService.DEBUG) {
                            Log.d("AsusConfigUpdater", "name: " + tag + "   value: " + value);
                        }
                        if (tag.equals("base")) {
                            this.baseVersion = value;
                        } else if (tag.equals("version")) {
                            this.version = value;
                        } else if (tag.equals("pkg")) {
                            this.packages.add(new PackageEntry(attrs[0], attrs[1], value));
                        }
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            Log.w("AsusConfigUpdater", path + " Not Found!");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final String getBaseVersion() {
        return this.baseVersion;
    }

    public final List<PackageEntry> getPackages() {
        return this.packages;
    }

    public final void applyPatch(String patchVersion, List<PackageEntry> additions, List<PackageEntry> removals) {
        Log.i("AsusConfigUpdater", "Base: " + this.baseVersion + " apply patch: " + patchVersion);
        this.version = patchVersion;
        this.packages.removeAll(removals);
        this.packages.addAll(additions);
    }

    public final void save() {
        File file = new File(this.path);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            file.setReadable(true, false);
            fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            fos.write(("<base>" + this.baseVersion + "</base>\n").getBytes());
            fos.write(("<version>" + this.version + "</version>\n").getBytes());
            for (int i = 0; i < this.packages.size(); i++) {
                PackageEntry pkg = this.packages.get(i);
                fos.write(("<pkg name=\"" + pkg.packageName + "\" versionName=\"" + pkg.versionName + "\">" + pkg.entryValue + "</pkg>\n").getBytes());
            }
            fos.write("<!-- generate by System, DO NOT EDIT -->\n".getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final String getVersion() {
        return this.version;
    }
}
