// Stand-in for the com.smartsquare.filemanager FileInfo class, written for this app.
package com.smartsquare.filemanager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One entry of a folder listing: name, type, modified time text and size text. */
public class FileInfo {

	public enum Type {
		FOLDER, FOLDER_FULL, DEFAULT, TEXT, HTML, XML, PDF, WORD, EXCEL, PPT,
		IMAGE, MUSIC, VIDEO, CONFIG, APK, TAR, ZIP, JAR
	}

	private final String fileName;
	private final Type fileType;
	private final String fileTime;
	private final String fileSize;

	FileInfo(File file) {
		fileName = file.getName();
		fileTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
		if (file.isDirectory()) {
			// A folder's size is its entry count.
			String[] entries = file.list();
			int count = (entries == null) ? 0 : entries.length;
			fileType = (count > 0) ? Type.FOLDER_FULL : Type.FOLDER;
			fileSize = String.valueOf(count);
		} else {
			fileType = typeOf(fileName);
			fileSize = sizeText(file.length());
		}
	}

	public String getFileName() {
		return fileName;
	}

	public Type getFileType() {
		return fileType;
	}

	public String getFileTime() {
		return fileTime;
	}

	public String getFileSize() {
		return fileSize;
	}

	boolean isFolder() {
		return fileType == Type.FOLDER || fileType == Type.FOLDER_FULL;
	}

	private static Type typeOf(String name) {
		int dot = name.lastIndexOf('.');
		String ext = (dot < 0) ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		switch (ext) {
			case "jpg": case "jpeg": case "png": case "gif": case "bmp":
				return Type.IMAGE;
			case "mp3": case "wav": case "m4a": case "ogg": case "aac": case "flac": case "amr": case "mid": case "wma":
				return Type.MUSIC;
			case "mp4": case "3gp": case "avi": case "mkv": case "mov": case "wmv": case "webm": case "flv": case "m4v":
				return Type.VIDEO;
			case "txt":
				return Type.TEXT;
			case "htm": case "html":
				return Type.HTML;
			case "xml":
				return Type.XML;
			case "pdf":
				return Type.PDF;
			case "doc": case "docx":
				return Type.WORD;
			case "xls": case "xlsx":
				return Type.EXCEL;
			case "ppt": case "pptx":
				return Type.PPT;
			case "ini": case "cfg": case "conf":
				return Type.CONFIG;
			case "apk":
				return Type.APK;
			case "tar": case "gz": case "tgz":
				return Type.TAR;
			case "zip":
				return Type.ZIP;
			case "jar":
				return Type.JAR;
			default:
				return Type.DEFAULT;
		}
	}

	private static String sizeText(long bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
		if (bytes < 1024L * 1024 * 1024) return (bytes / (1024L * 1024)) + " MB";
		return (bytes / (1024L * 1024 * 1024)) + " GB";
	}
}
