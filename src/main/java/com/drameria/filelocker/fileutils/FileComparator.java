/*
 * Orders FileInfo entries with directories before files, and within each group by Name using
 * case-sensitive String.compareTo.
 */
package com.drameria.filelocker.fileutils;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfo>
{

    @Override
    public int compare(FileInfo lhs, FileInfo rhs)
    {
        if (lhs.IsDirectory && !rhs.IsDirectory)
            return -1000;
        else if (!lhs.IsDirectory && rhs.IsDirectory)
            return 1000;
        return lhs.Name.compareTo(rhs.Name);
    }

}
