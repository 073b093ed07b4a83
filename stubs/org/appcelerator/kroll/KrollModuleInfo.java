// Stand-in for Titanium's org.appcelerator.kroll.KrollModuleInfo: a native module's metadata.
package org.appcelerator.kroll;

/**
 * Titanium's class has a getter for every field, but here only id and version can be read.
 */
public class KrollModuleInfo {
    protected final String name, id, guid, version, description, author, license, copyright;

    public KrollModuleInfo(String name, String id, String guid, String version, String description,
                           String author, String license, String copyright) {
        this.name = name;
        this.id = id;
        this.guid = guid;
        this.version = version;
        this.description = description;
        this.author = author;
        this.license = license;
        this.copyright = copyright;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
