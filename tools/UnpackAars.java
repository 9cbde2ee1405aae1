/*
 * main sorts the archives, reads each one's classes.jar as a zip stream nested inside the outer
 * zip, and copies every file entry outside META-INF to the same relative path under the
 * destination. A source folder that does not exist leaves the destination empty but still created.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Usage: java tools/UnpackAars.java AAR_DIR CLASSES_DEST
 * Maven puts no AAR on a class path: for every *.aar in AAR_DIR this expands the classes of its
 * classes.jar into CLASSES_DEST.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    Path src = Paths.get(args[0]), dest = Paths.get(args[1]);
    Files.createDirectories(dest);
    List<Path> aars = new ArrayList<>();
    if (Files.isDirectory(src)) {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "*.aar")) { ds.forEach(aars::add); }
    }
    // Sorting makes overwrites repeatable: a class found in two archives ends up taken from the
    // one whose path sorts last.
    Collections.sort(aars);
    for (Path aar : aars) {
      try (ZipFile zf = new ZipFile(aar.toFile())) {
        ZipEntry cj = zf.getEntry("classes.jar");
        if (cj == null) continue;
        try (ZipInputStream in = new ZipInputStream(zf.getInputStream(cj))) {
          for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            // An entry name that normalizes to a path outside dest, such as ../x, stops the whole
            // run.
            if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }
}
