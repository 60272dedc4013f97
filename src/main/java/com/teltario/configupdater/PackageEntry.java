/*
 * Describes one package line of a config or patch file: package name, version pattern and the
 * element's text.
 */
package com.teltario.configupdater;

public final class PackageEntry {
    String entryValue;
    String packageName;
    String versionName;

    public PackageEntry(String packageName, String versionName, String entryValue) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.entryValue = entryValue;
    }

    /**
     * Equality uses package name and versionName only, so a removal matches a config entry
     * whatever its text.
     */
    @Override
    public final boolean equals(Object other) {
        boolean isEqual = false;
        if (other instanceof PackageEntry) {
            PackageEntry otherEntry = (PackageEntry) other;
            if (this.packageName.equals(otherEntry.packageName) &&
                this.versionName.equals(otherEntry.versionName)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields, consistent with equals; null fields hash as 0.
        int hash = this.packageName != null ? this.packageName.hashCode() : 0;
        hash = (hash + 445) * 89;
        return hash + (this.versionName != null ? this.versionName.hashCode() : 0);
    }
}
