/*
 * Holds one file-system entry's name, path, kind, size, counts and selection state;
 * getIconResourceId picks the folder or doc drawable by IsDirectory.
 */
package com.drameria.filelocker.fileutils;

import com.ixvoro.applock.R;

public class FileInfo
{
    public String Name;

    public String Path;

    public boolean IsDirectory = false;

    public long Size;

    public int FileCount = 0;

    public int FolderCount = 0;

    public int getIconResourceId()
    {
        return IsDirectory ? R.drawable.folder : R.drawable.doc;
    }

    public boolean isSelected;
}
