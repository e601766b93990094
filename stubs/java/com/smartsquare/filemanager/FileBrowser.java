// Stand-in for the com.smartsquare.filemanager FileBrowser class, written for this app.
package com.smartsquare.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Walks folders by plain string paths (no canonicalisation, no trailing slash) and lists the
 * current one: folders first, then files, each sorted by name.
 */
public class FileBrowser {
	private String currentDir;
	private List<FileInfo> dataSource = new ArrayList<FileInfo>();

	public FileBrowser(String rootPath) {
		currentDir = rootPath;
	}

	public String getCurrentDir() {
		return currentDir;
	}

	/** Enters the child folder name of the current folder. */
	public void setNextDir(String name, boolean flag) {
		currentDir = currentDir + "/" + name;
	}

	/** Moves to the parent of dir by dropping its last segment. */
	public void toPreviousDir(String dir) {
		int slash = dir.lastIndexOf('/');
		currentDir = (slash > 0) ? dir.substring(0, slash) : "/";
	}

	/** Rereads the current folder into the data source. */
	public void populateList() {
		List<FileInfo> list = new ArrayList<FileInfo>();
		File[] files = new File(currentDir).listFiles();
		if (files != null) {
			for (File file : files) list.add(new FileInfo(file));
		}
		Collections.sort(list, new Comparator<FileInfo>() {
			public int compare(FileInfo a, FileInfo b) {
				if (a.isFolder() != b.isFolder()) return a.isFolder() ? -1 : 1;
				return a.getFileName().compareToIgnoreCase(b.getFileName());
			}
		});
		dataSource = list;
	}

	public List<FileInfo> getDataSource() {
		return dataSource;
	}
}
