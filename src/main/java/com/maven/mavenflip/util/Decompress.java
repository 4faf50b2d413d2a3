package com.maven.mavenflip.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, keeping the folders of the archive. The target folder is
 * given with a trailing "/", e.g. new Decompress(".../12BIG", ".../Zip/12/").unzip() writes
 * "a/b.png" of the archive to ".../Zip/12/a/b.png".
 */
public class Decompress {
    private String zipFile;
    private String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /**
     * Existing files are overwritten. An unreadable or broken archive throws IOException, and
     * what was extracted before the error stays on disk.
     */
    public void unzip() throws IOException {
        // The target folder is made first, so even an archive with no entries leaves it on disk.
        dirChecker("");
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // The entry name is appended to location as is, which is why location needs
                    // its trailing "/". For example, ".../Zip/12" plus "a.png" would give
                    // ".../Zip/12a.png".
                    File f = new File(location + ze.getName());
                    // An archive may list a file before its folder entry, or without one, so the
                    // parent folders are made here as well.
                    if (f.getParentFile() != null && !f.getParentFile().isDirectory()) {
                        f.getParentFile().mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(f);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive; the outer loop then moves to the next entry.
                        while ((count = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
                zin.closeEntry();
            }
        } finally {
            zin.close();
        }
    }

    private void dirChecker(String dir) {
        File f = new File(location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
