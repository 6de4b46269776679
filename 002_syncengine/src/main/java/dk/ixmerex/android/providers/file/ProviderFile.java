package dk.ixmerex.android.providers.file;

import java.util.Date;

/**
 * A file or folder as a provider reports it. Checksums are filled in by whoever computes them, and
 * a dummy file stands for an item that does not exist yet.
 */
public class ProviderFile {
    private final String name;
    private final String path;
    private final boolean directory;
    private long size;
    private Date modified;
    private String md5Checksum;
    private String sha1Checksum;
    private boolean dummyFile;
    private boolean onlineFileOnly;
    private boolean readOnly;
    private boolean hidden;

    public ProviderFile(String name, String path, boolean directory) {
        this.name = name;
        this.path = path;
        this.directory = directory;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public boolean isDirectory() { return directory; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public Date getModified() { return modified; }
    public void setModified(Date modified) { this.modified = modified; }
    public String getMd5Checksum() { return md5Checksum; }
    public void setMd5Checksum(String md5Checksum) { this.md5Checksum = md5Checksum; }
    public String getSha1Checksum() { return sha1Checksum; }
    public void setSha1Checksum(String sha1Checksum) { this.sha1Checksum = sha1Checksum; }
    public boolean getDummyFile() { return dummyFile; }
    public void setDummyFile(boolean dummyFile) { this.dummyFile = dummyFile; }
    public boolean getOnlineFileOnly() { return onlineFileOnly; }
    public void setOnlineFileOnly(boolean onlineFileOnly) { this.onlineFileOnly = onlineFileOnly; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /**
     * True when this file was modified later than the other; a file with no modified time is
     * never newer.
     */
    public boolean isNewerThan(ProviderFile other) {
        return modified != null && (other.modified == null || modified.after(other.modified));
    }
}
