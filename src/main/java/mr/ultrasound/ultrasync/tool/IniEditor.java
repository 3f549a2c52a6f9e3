package mr.ultrasound.ultrasync.tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits an ini file in place. Sections are "[name]" lines and options are "key=value" lines
 * (spaces around '=' allowed); lines starting with ';' or '#' are comments. Every line that is
 * not changed through set, comments and blank lines included, is written back as it was read.
 */
public class IniEditor {
	private boolean isCaseSensitive;
	private List<String> lines = new ArrayList<String>();
	private String lineSeparator = "\n";

	/**
	 * With isCaseSensitive false, section and option names match regardless of case.
	 */
	public IniEditor(boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	public void load(String path) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				text.append(buf, 0, n);
			}
		} finally {
			reader.close();
		}
		String all = text.toString();
		lineSeparator = all.contains("\r\n") ? "\r\n" : "\n";
		lines.clear();
		for (String line : all.split("\r?\n", -1)) {
			lines.add(line);
		}
		// A trailing separator leaves one empty entry, which save writes back as that separator.
		if (lines.size() > 0 && lines.get(lines.size() - 1).length() == 0) {
			lines.remove(lines.size() - 1);
		}
	}

	public void save(String path) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			for (String line : lines) {
				writer.write(line);
				writer.write(lineSeparator);
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Returns the trimmed value, or null when the section or the option is absent.
	 */
	public String get(String section, String option) {
		int i = findOption(section, option);
		if (i < 0) {
			return null;
		}
		String line = lines.get(i);
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * Replaces the option's value where it stands, or adds "option=value" after the section's last
	 * non-blank line; a missing section is added at the end.
	 */
	public void set(String section, String option, String value) {
		int i = findOption(section, option);
		if (i >= 0) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			// Keeps the key as written; "key = old" becomes "key = value", "key=old" "key=value".
			boolean spaced = eq > 0 && Character.isWhitespace(line.charAt(eq - 1));
			lines.set(i, line.substring(0, eq + 1) + (spaced ? " " : "") + value);
			return;
		}

		int head = findSection(section);
		if (head < 0) {
			if (lines.size() > 0 && lines.get(lines.size() - 1).trim().length() > 0) {
				lines.add("");
			}
			lines.add("[" + section + "]");
			lines.add(option + "=" + value);
			return;
		}

		int last = head;
		for (int j = head + 1; j < lines.size() && sectionName(lines.get(j)) == null; j++) {
			if (lines.get(j).trim().length() > 0) {
				last = j;
			}
		}
		lines.add(last + 1, option + "=" + value);
	}

	private int findSection(String section) {
		for (int i = 0; i < lines.size(); i++) {
			String name = sectionName(lines.get(i));
			if (name != null && same(name, section)) {
				return i;
			}
		}
		return -1;
	}

	private int findOption(String section, String option) {
		int head = findSection(section);
		if (head < 0) {
			return -1;
		}
		for (int i = head + 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (sectionName(line) != null) {
				break;
			}
			String key = optionName(line);
			if (key != null && same(key, option)) {
				return i;
			}
		}
		return -1;
	}

	private boolean same(String a, String b) {
		return isCaseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	private static String sectionName(String line) {
		String t = line.trim();
		if (t.length() > 1 && t.charAt(0) == '[' && t.charAt(t.length() - 1) == ']') {
			return t.substring(1, t.length() - 1).trim();
		}
		return null;
	}

	private static String optionName(String line) {
		String t = line.trim();
		if (t.startsWith(";") || t.startsWith("#")) {
			return null;
		}
		int eq = t.indexOf('=');
		return eq > 0 ? t.substring(0, eq).trim() : null;
	}
}
