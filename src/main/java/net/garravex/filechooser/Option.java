package net.garravex.filechooser;

/**
 * One row of the file list: a name, the text shown under it and the full path. Sorted by name.
 */
class Option implements Comparable<Option> {

	private final String name;
	private final String data;
	private final String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option other) {
		return name.compareToIgnoreCase(other.getName());
	}
}
