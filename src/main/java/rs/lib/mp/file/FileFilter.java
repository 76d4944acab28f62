/*
 * Predicate applied to one LocalFile at a time; returning true accepts that file.
 */
package rs.lib.mp.file;

public interface FileFilter {
    public boolean accept(LocalFile file);
}
