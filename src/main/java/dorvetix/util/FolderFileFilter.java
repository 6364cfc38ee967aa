package dorvetix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the sub-folders of a folder (e.g. the user folders in a domain folder); plain files and
 * hidden folders (name starting with '.') are left out.
 */
public class FolderFileFilter implements FileFilter
{
	public FolderFileFilter()
	{
	}

	public boolean accept(File f)
	{
		// A null entry is rejected rather than throwing; "hidden" means only a leading dot.
		return f != null && f.isDirectory() && !f.getName().startsWith(".");
	}
}
